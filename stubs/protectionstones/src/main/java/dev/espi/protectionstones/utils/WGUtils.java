/* Stand-in for ProtectionStones' WGUtils: each world's region manager, kept by world name. */
package dev.espi.protectionstones.utils;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.World;

import com.sk89q.worldguard.protection.managers.RegionManager;

public final class WGUtils {
    private static final Map<String, RegionManager> MANAGERS = new HashMap<>();

    private WGUtils() { }

    public static RegionManager getRegionManagerWithWorld(World w) {
        return MANAGERS.computeIfAbsent(w.getName(), k -> new RegionManager());
    }
}
