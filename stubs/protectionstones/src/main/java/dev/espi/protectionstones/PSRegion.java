/* Stand-in for ProtectionStones' PSRegion: a WorldGuard region made by a stone. */
package dev.espi.protectionstones;

import java.util.ArrayList;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;

import com.sk89q.worldguard.protection.regions.ProtectedRegion;

import dev.espi.protectionstones.utils.WGUtils;

public class PSRegion {
    private final World world;
    private final ProtectedRegion wg;

    PSRegion(World world, ProtectedRegion wg) {
        this.world = world;
        this.wg = wg;
    }

    /** The PS region behind a WorldGuard one, or null when a stone did not make it. */
    public static PSRegion fromWGRegion(World world, ProtectedRegion wg) {
        return ProtectionStones.isPSRegion(wg) ? new PSRegion(world, wg) : null;
    }

    public World getWorld() { return world; }
    public ProtectedRegion getWGRegion() { return wg; }
    public ArrayList<UUID> getOwners() { return new ArrayList<>(wg.owners); }

    public Block getProtectBlock() {
        String[] at = wg.flags.get("ps-block").split(" ");
        return world.getBlockAt(Integer.parseInt(at[0]), Integer.parseInt(at[1]), Integer.parseInt(at[2]));
    }

    public PSProtectBlock getTypeOptions() {
        return ProtectionStones.getBlockOptions(wg.flags.get("ps-type"));
    }

    /** Removes the region, and its stone block when asked. */
    public boolean deleteRegion(boolean deleteBlock) {
        if (deleteBlock) getProtectBlock().setType(Material.AIR);
        WGUtils.getRegionManagerWithWorld(world).removeRegion(wg.getId());
        return true;
    }
}
