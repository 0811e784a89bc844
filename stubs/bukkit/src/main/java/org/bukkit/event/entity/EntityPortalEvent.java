/* Stand-in for the Bukkit API's EntityPortalEvent, for entities other than players. */
package org.bukkit.event.entity;

import org.bukkit.Location;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/**
 * No setTo and no entity here; Bukkit's EntityPortalEvent gets both through EntityTeleportEvent.
 */
public class EntityPortalEvent extends Event implements Cancellable {
    private final Location from;
    private final Location to;
    private boolean cancelled;

    public EntityPortalEvent(Location from, Location to) {
        this.from = from;
        this.to = to;
    }

    public Location getFrom() { return from; }
    public Location getTo() { return to; }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
