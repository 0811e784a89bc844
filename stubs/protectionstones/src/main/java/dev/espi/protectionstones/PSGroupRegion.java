/* Stand-in for ProtectionStones' PSGroupRegion: a region that others were merged into. */
package dev.espi.protectionstones;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.World;

import com.sk89q.worldguard.protection.regions.ProtectedRegion;

public class PSGroupRegion extends PSRegion {
    private final List<PSMergedRegion> merged = new ArrayList<>();

    PSGroupRegion(World world, ProtectedRegion wg) {
        super(world, wg);
    }

    public List<PSMergedRegion> getMergedRegions() { return merged; }
}
