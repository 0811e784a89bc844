/* Stand-in for the Bukkit API's Block: a place in a world. */
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.World;

public class Block {
    private final World world;
    private final int x, y, z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }

    public Material getType() {
        World.Stored s = world.stored(x, y, z);
        return s == null ? Material.AIR : s.type;
    }

    /**
     * Stores only the type and runs no physics, unlike Bukkit's setType, which applies physics by
     * default.
     */
    public void setType(Material type) {
        World.Stored s = new World.Stored();
        s.type = type;
        world.store(x, y, z, s);
    }

    /** A snapshot of the block; a gateway's is an {@link EndGateway}. */
    public BlockState getState() {
        World.Stored s = world.stored(x, y, z);
        BlockState state = getType() == Material.END_GATEWAY ? new EndGateway(this) : new BlockState(this);
        state.type = getType();
        if (s != null) {
            state.exit = s.exit;
            state.exact = s.exact;
        }
        return state;
    }
}
