/* Stand-in for ProtectionStones' PSCreateEvent, fired before a region is made. */
package dev.espi.protectionstones.event;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

import dev.espi.protectionstones.PSRegion;

/**
 * No handler list here, though Bukkit events must define getHandlers and getHandlerList.
 */
public class PSCreateEvent extends Event implements Cancellable {
    private final PSRegion region;
    private final Player player;
    private boolean cancelled;

    public PSCreateEvent(PSRegion region, Player player) {
        this.region = region;
        this.player = player;
    }

    public PSRegion getRegion() { return region; }
    public Player getPlayer() { return player; }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
