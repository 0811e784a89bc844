package fyi.coolapps.endresetscheduler;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPortalEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

/**
 * Keeps players and entities out of a world that is being reset, closes End portals while a reset
 * runs, and moves players who join in an End that was reset since they were last there.
 */
final class Guard implements Listener {

    private final EndResetScheduler plugin;

    Guard(EndResetScheduler plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent e) {
        Location to = e.getTo();
        // Only moves into a closed world are considered; teleports elsewhere are never touched.
        if (to == null || to.getWorld() == null || !plugin.resetter().closed(to.getWorld())) {
            return;
        }
        // Players already inside the closed world may still be moved within it, for example to be
        // moved off dropped terrain.
        if (plugin.resetter().closed(e.getFrom().getWorld())) {
            return;
        }
        e.setCancelled(true);
        plugin.tellKey(e.getPlayer(), "closed");
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPortal(PlayerPortalEvent e) {
        // Applies only while a reset is running, and only to End portals.
        if (e.getCause() != PlayerTeleportEvent.TeleportCause.END_PORTAL || !plugin.resetter().running()) {
            return;
        }
        // Players can still leave the End through its exit portal while the End is closed.
        if (e.getFrom().getWorld() != null && e.getFrom().getWorld().getEnvironment() == World.Environment.THE_END) {
            return;
        }
        e.setCancelled(true);
        plugin.tellKey(e.getPlayer(), "closed");
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityPortal(EntityPortalEvent e) {
        Location to = e.getTo();
        if (to != null && to.getWorld() != null && plugin.resetter().closed(to.getWorld())) {
            e.setCancelled(true);
        }
    }

    /**
     * MONITOR lets the join finish first; the player is then moved by an ordinary teleport.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent e) {
        Player p = e.getPlayer();
        World w = p.getWorld();
        if (w.getEnvironment() != World.Environment.THE_END) {
            return;
        }
        long reset = plugin.state().lastReset(w.getName());
        long last = p.getLastPlayed();
        // Both values are compared as timestamps. 0 means the world was never reset, or the player
        // never played before.
        if (reset == 0 || last == 0 || last >= reset) {
            return; // no reset since the player was last here
        }
        // Unless the reset was full, a player standing on kept terrain can stay.
        String mode = plugin.state().lastMode(w.getName());
        Location at = p.getLocation();
        if (!"full".equals(mode)
                && plugin.keepFor(w.getName(), "outer").block(at.getBlockX(), at.getBlockZ())) {
            return;
        }
        // The message is sent only when the teleport succeeded.
        if (p.teleport(plugin.safePlace(p), PlayerTeleportEvent.TeleportCause.PLUGIN)) {
            plugin.tellKey(p, "away");
        }
    }
}
