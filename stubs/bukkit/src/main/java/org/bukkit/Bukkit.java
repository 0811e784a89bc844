/* Stand-in for the Bukkit API's Bukkit: static calls handed to the stand-in host. */
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

import standin.Host;

public final class Bukkit {
    private static volatile Host host;

    private Bukkit() { }

    /** The running stand-in host; a new host replaces the last. */
    public static Host host() { return host; }
    public static void setHost(Host h) { host = h; }

    public static Logger getLogger() { return Logger.getLogger("Server"); }
    public static World getWorld(String name) { return host.getWorld(name); }
    public static List<World> getWorlds() { return host.getWorlds(); }
    public static World createWorld(WorldCreator creator) { return host.createWorld(creator); }
    public static boolean unloadWorld(World world, boolean save) { return host.unloadWorld(world, save); }
    public static BukkitScheduler getScheduler() { return host.scheduler; }
    public static PluginManager getPluginManager() { return host.plugins; }
    public static ServicesManager getServicesManager() { return host.services; }
    public static ConsoleCommandSender getConsoleSender() { return host.console; }
    public static Collection<Player> getOnlinePlayers() { return host.getOnlinePlayers(); }
    public static Player getPlayer(UUID id) { return host.getPlayer(id); }
    public static boolean dispatchCommand(CommandSender sender, String line) { return host.dispatchCommand(sender, line); }

    /**
     * Colour, style and flags are ignored in this stub, unlike Bukkit, whose bar keeps them.
     */
    public static BossBar createBossBar(String title, BarColor color, BarStyle style, BarFlag... flags) {
        return new BossBar(title);
    }
}
