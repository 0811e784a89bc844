/*
 * Stand-in for the Bukkit API's Player: a location, an inventory, the messages it was sent and a
 * last-played time. Teleports fire PlayerTeleportEvent and honour its cancellation.
 */
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.PlayerInventory;

public class Player implements CommandSender {
    private final String name;
    private final UUID id;
    private final PlayerInventory inventory = new PlayerInventory();
    /** Every line the player was sent, colour codes stripped. */
    public final List<String> messages = new ArrayList<>();
    public final Set<String> permissions = new HashSet<>();
    private Location location;
    private Location respawn;
    private long lastPlayed;
    private boolean online = true;
    private boolean dead;
    private boolean inVehicle;

    public Player(String name, Location location, long lastPlayed) {
        this.name = name;
        // Always the offline-mode UUID of the name, which a real server gives only in offline
        // mode.
        this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.location = location;
        this.lastPlayed = lastPlayed;
    }

    @Override
    public String getName() { return name; }
    public UUID getUniqueId() { return id; }
    public Location getLocation() { return location; }
    public World getWorld() { return location.getWorld(); }
    public PlayerInventory getInventory() { return inventory; }
    public long getLastPlayed() { return lastPlayed; }
    public void setLastPlayed(long lastPlayed) { this.lastPlayed = lastPlayed; }
    public boolean isOnline() { return online; }
    public void setOnline(boolean online) { this.online = online; }
    public boolean isDead() { return dead; }
    public void setDead(boolean dead) { this.dead = dead; }
    public boolean isInsideVehicle() { return inVehicle; }
    public void setInsideVehicle(boolean inVehicle) { this.inVehicle = inVehicle; }
    public boolean leaveVehicle() { boolean was = inVehicle; inVehicle = false; return was; }
    public Location getRespawnLocation() { return respawn; }
    public void setRespawnLocation(Location respawn) { this.respawn = respawn; }

    /**
     * Only names added to permissions count; Bukkit also weighs operator status and permission
     * defaults.
     */
    @Override
    public boolean hasPermission(String permission) { return permissions.contains(permission); }

    @Override
    public void sendMessage(String message) {
        String plain = ChatColor.stripColor(message);
        synchronized (messages) {
            messages.add(plain);
        }
        System.out.println("[to " + name + "] " + plain);
    }

    public boolean teleport(Location to) {
        return teleport(to, PlayerTeleportEvent.TeleportCause.PLUGIN);
    }

    public boolean teleport(Location to, PlayerTeleportEvent.TeleportCause cause) {
        PlayerTeleportEvent e = new PlayerTeleportEvent(this, location, to, cause);
        Bukkit.getPluginManager().callEvent(e);
        if (e.isCancelled()) return false;
        location = e.getTo();
        return true;
    }

    /** Moves the player without any event, as the server does on a join or a portal. */
    public void place(Location at) { location = at; }

    /**
     * Fires no PlayerKickEvent, unlike Bukkit's kick; it only prints and hands the name to the
     * host's quit.
     */
    public void kickPlayer(String reason) {
        System.out.println(name + " was kicked: " + ChatColor.stripColor(reason));
        Bukkit.host().quit(name);
    }

    public Spigot spigot() { return new Spigot(); }

    /** The respawn a dead player is given. */
    public class Spigot {
        /**
         * Fires no PlayerRespawnEvent, unlike Bukkit, and without a respawn location it falls back
         * to the first world's spawn.
         */
        public void respawn() {
            if (!dead) return;
            dead = false;
            location = respawn != null ? respawn : Bukkit.getWorlds().get(0).getSpawnLocation();
        }
    }
}
