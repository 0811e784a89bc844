/* Stand-in for WorldGuard's ProtectedRegion: a box, its owners and flags. */
package com.sk89q.worldguard.protection.regions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.sk89q.worldedit.math.BlockVector3;

public class ProtectedRegion {
    private final String id;
    private final BlockVector3 min, max;
    /**
     * Owners and flags are plain fields, not WorldGuard's domains and typed flags.
     */
    public final List<UUID> owners = new ArrayList<>();
    public final Map<String, String> flags = new HashMap<>();

    public ProtectedRegion(String id, BlockVector3 min, BlockVector3 max) {
        this.id = id;
        this.min = min;
        this.max = max;
    }

    public String getId() { return id; }
    public BlockVector3 getMinimumPoint() { return min; }
    public BlockVector3 getMaximumPoint() { return max; }
}
