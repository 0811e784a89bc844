/* Stand-in for the Bukkit API's BlockState: a copy of a block that update() writes back. */
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

public class BlockState {
    private final Block block;
    Material type;
    Location exit;
    boolean exact;

    BlockState(Block block) {
        this.block = block;
    }

    public Block getBlock() { return block; }
    public Material getType() { return type; }

    /** Writes the copy back; without force, only onto a block still of the same type. */
    public boolean update(boolean force, boolean applyPhysics) {
        if (!force && block.getType() != type) return false;
        World.Stored s = new World.Stored();
        s.type = type;
        s.exit = exit;
        s.exact = exact;
        block.getWorld().store(block.getX(), block.getY(), block.getZ(), s);
        return true;
    }
}
