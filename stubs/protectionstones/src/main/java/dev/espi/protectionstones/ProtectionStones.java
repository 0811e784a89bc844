/*
 * Stand-in for the ProtectionStones plug-in. Its console command makes a region:
 *   ps create PLAYER WORLD X Z RADIUS TYPE   (fires PSCreateEvent, then places the stone at y 64)
 *   ps list WORLD
 */
package dev.espi.protectionstones;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;

import dev.espi.protectionstones.event.PSCreateEvent;
import dev.espi.protectionstones.utils.WGUtils;

public class ProtectionStones extends JavaPlugin {

    @Override
    public void onEnable() {
        getCommand("ps").setExecutor(this::command);
    }

    public static boolean isPSRegion(ProtectedRegion r) {
        return r.flags.containsKey("ps-type");
    }

    /** The stone kind of a block type; any block but air is one here. */
    public static PSProtectBlock getBlockOptions(String type) {
        try {
            return type == null || Material.valueOf(type) == Material.AIR ? null : new PSProtectBlock(type);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static ItemStack createProtectBlockItem(PSProtectBlock b) {
        return new ItemStack(Material.valueOf(b.type));
    }

    private boolean command(CommandSender sender, Command cmd, String label, String[] a) {
        if (a.length == 2 && a[0].equals("list") && Bukkit.getWorld(a[1]) != null) {
            var regions = WGUtils.getRegionManagerWithWorld(Bukkit.getWorld(a[1])).getRegions().values();
            for (ProtectedRegion r : regions) sender.sendMessage(r.getId() + " " + r.flags);
            sender.sendMessage(regions.size() + " region(s)");
            return true;
        }
        if (a.length != 7 || !a[0].equals("create") || Bukkit.getWorld(a[2]) == null || getBlockOptions(a[6]) == null) {
            sender.sendMessage("Usage: ps create PLAYER WORLD X Z RADIUS TYPE | ps list WORLD");
            return true;
        }
        World w = Bukkit.getWorld(a[2]);
        int x = Integer.parseInt(a[3]), z = Integer.parseInt(a[4]), r = Integer.parseInt(a[5]);
        // The owner is always the offline-mode UUID for the name, so on an online-mode server
        // getPlayer finds nobody and the event's player is null.
        UUID owner = UUID.nameUUIDFromBytes(("OfflinePlayer:" + a[1]).getBytes(StandardCharsets.UTF_8));
        Player online = Bukkit.getPlayer(owner);
        ProtectedRegion wg = new ProtectedRegion("ps" + x + "x64y" + z + "z",
                BlockVector3.at(x - r, 0, z - r), BlockVector3.at(x + r, 255, z + r));
        wg.owners.add(owner);
        wg.flags.put("ps-type", a[6]);
        wg.flags.put("ps-block", x + " 64 " + z);
        PSCreateEvent e = new PSCreateEvent(new PSRegion(w, wg), online);
        Bukkit.getPluginManager().callEvent(e);
        if (e.isCancelled()) {
            sender.sendMessage("The region was not created: the creation was cancelled.");
            return true;
        }
        // The stone always goes at y 64 and the box spans y 0 to 255; ProtectionStones uses the
        // placed block's position and its configured size.
        w.getBlockAt(x, 64, z).setType(Material.valueOf(a[6]));
        WGUtils.getRegionManagerWithWorld(w).addRegion(wg);
        sender.sendMessage("Region " + wg.getId() + " created for " + a[1] + " in " + w.getName());
        return true;
    }
}
