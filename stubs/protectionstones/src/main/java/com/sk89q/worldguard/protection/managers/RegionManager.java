/* Stand-in for WorldGuard's RegionManager: one world's regions by id. */
package com.sk89q.worldguard.protection.managers;

import java.util.LinkedHashMap;
import java.util.Map;

import com.sk89q.worldguard.protection.regions.ProtectedRegion;

public class RegionManager {
    private final Map<String, ProtectedRegion> regions = new LinkedHashMap<>();

    public Map<String, ProtectedRegion> getRegions() { return new LinkedHashMap<>(regions); }
    /**
     * Ids keep their case here; WorldGuard lower-cases them.
     */
    public void addRegion(ProtectedRegion r) { regions.put(r.getId(), r); }
    public void removeRegion(String id) { regions.remove(id); }
}
