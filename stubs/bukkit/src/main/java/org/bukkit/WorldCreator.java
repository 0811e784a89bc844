/* Stand-in for the Bukkit API's WorldCreator: name, environment and seed. */
package org.bukkit;

public class WorldCreator {
    private final String name;
    private World.Environment environment = World.Environment.NORMAL;
    private long seed = new java.util.Random().nextLong();

    public WorldCreator(String name) {
        this.name = name;
    }

    /**
     * Copies only environment and seed; Bukkit's copy also takes the generator.
     */
    public WorldCreator copy(World world) {
        environment = world.getEnvironment();
        seed = world.getSeed();
        return this;
    }

    public WorldCreator seed(long seed) {
        this.seed = seed;
        return this;
    }

    public WorldCreator environment(World.Environment environment) {
        this.environment = environment;
        return this;
    }

    public String name() { return name; }
    public long seed() { return seed; }
    public World.Environment environment() { return environment; }

    public World createWorld() {
        return Bukkit.createWorld(this);
    }
}
