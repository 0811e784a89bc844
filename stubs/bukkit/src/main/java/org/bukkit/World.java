/*
 * Stand-in for the Bukkit API's World. A world is a folder on disk; its blocks are a map of what
 * was set, kept in the region files of its dimension folder so that a chunk deleted on disk is
 * gone when the world loads again.
 */
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class World {

    public enum Environment { NORMAL, NETHER, THE_END }

    /** One block that was set: its type and, for a gateway, its exit. */
    public static final class Stored {
        public Material type;
        public Location exit;
        public boolean exact;
    }

    /** Marks a chunk written by this stand-in, in the compression byte of its sector. */
    private static final int MARK = 0x7f;

    private final String name;
    private final File folder;
    private final File dimension;
    private final Environment environment;
    private final long seed;
    private final Map<String, Stored> blocks = new LinkedHashMap<>();
    private final Set<Long> generated = new HashSet<>();
    public final List<ItemStack> drops = new ArrayList<>();
    private boolean pvp = true, animals = true, monsters = true, autoSave = true;
    private Difficulty difficulty = Difficulty.NORMAL;

    public World(String name, File folder, File dimension, Environment environment, long seed) {
        this.name = name;
        this.folder = folder;
        this.dimension = dimension;
        this.environment = environment;
        this.seed = seed;
        readBlocks();
    }

    public String getName() { return name; }
    public File getWorldFolder() { return folder; }
    public Environment getEnvironment() { return environment; }
    public long getSeed() { return seed; }
    public boolean getPVP() { return pvp; }
    public void setPVP(boolean pvp) { this.pvp = pvp; }
    public boolean getAllowAnimals() { return animals; }
    public boolean getAllowMonsters() { return monsters; }
    public void setSpawnFlags(boolean monsters, boolean animals) { this.monsters = monsters; this.animals = animals; }
    public boolean isAutoSave() { return autoSave; }
    public void setAutoSave(boolean autoSave) { this.autoSave = autoSave; }
    public Difficulty getDifficulty() { return difficulty; }
    public void setDifficulty(Difficulty difficulty) { this.difficulty = difficulty; }

    /**
     * Fixed places in this stub, unlike Bukkit, which gives the spawn point the world has stored.
     */
    public Location getSpawnLocation() {
        return environment == Environment.THE_END ? new Location(this, 100, 49, 0) : new Location(this, 0, 64, 0);
    }

    public List<Player> getPlayers() {
        List<Player> out = new ArrayList<>();
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.getWorld() == this) out.add(p);
        }
        return out;
    }

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    /** The block stored at a place, or null for air. */
    public Stored stored(int x, int y, int z) {
        return blocks.get(x + " " + y + " " + z);
    }

    public void store(int x, int y, int z, Stored s) {
        if (s == null || s.type == Material.AIR) blocks.remove(x + " " + y + " " + z);
        else blocks.put(x + " " + y + " " + z, s);
    }

    /**
     * A chunk counts as generated once it is saved or read back, or while any stored block lies in
     * it, rather than by asking the server's chunk storage as Bukkit does.
     */
    public boolean isChunkGenerated(int cx, int cz) {
        if (generated.contains(key(cx, cz))) return true;
        for (String k : blocks.keySet()) {
            String[] p = k.split(" ");
            if (Integer.parseInt(p[0]) >> 4 == cx && Integer.parseInt(p[2]) >> 4 == cz) return true;
        }
        return false;
    }

    /**
     * Only records the stack in drops and returns it, unlike Bukkit, which spawns an item entity
     * in the world and returns that entity.
     */
    public ItemStack dropItemNaturally(Location at, ItemStack item) {
        drops.add(item);
        return item;
    }

    private static long key(int cx, int cz) {
        return ((long) cx << 32) | (cz & 0xffffffffL);
    }

    /** Writes the blocks, chunk by chunk, as new sectors of the region files. */
    public void save() throws IOException {
        Map<Long, StringBuilder> chunks = new LinkedHashMap<>();
        for (Map.Entry<String, Stored> e : blocks.entrySet()) {
            String[] p = e.getKey().split(" ");
            int cx = Integer.parseInt(p[0]) >> 4, cz = Integer.parseInt(p[2]) >> 4;
            Stored s = e.getValue();
            StringBuilder b = chunks.computeIfAbsent(key(cx, cz), k -> new StringBuilder());
            b.append(e.getKey()).append(' ').append(s.type);
            if (s.exit != null) b.append(' ').append(s.exit.getBlockX()).append(' ').append(s.exit.getBlockY())
                    .append(' ').append(s.exit.getBlockZ()).append(' ').append(s.exact);
            b.append('\n');
        }
        File dir = new File(dimension, "region");
        dir.mkdirs();
        for (Map.Entry<Long, StringBuilder> e : chunks.entrySet()) {
            int cx = (int) (e.getKey() >> 32), cz = (int) (long) e.getKey();
            byte[] data = e.getValue().toString().getBytes(StandardCharsets.UTF_8);
            try (RandomAccessFile f = new RandomAccessFile(new File(dir, "r." + (cx >> 5) + "." + (cz >> 5) + ".mca"), "rw")) {
                long end = Math.max(8192, (f.length() + 4095) / 4096 * 4096);
                int sectors = (data.length + 5 + 4095) / 4096;
                f.setLength(end + sectors * 4096L);
                f.seek(end);
                f.writeInt(data.length + 1);
                f.writeByte(MARK);
                f.write(data);
                int i = (cx & 31) + (cz & 31) * 32;
                f.seek(i * 4L);
                f.writeInt((int) (end / 4096) << 8 | sectors);
                f.seek(4096 + i * 4L);
                f.writeInt((int) (System.currentTimeMillis() / 1000));
            }
            generated.add(e.getKey());
        }
    }

    /** Reads back what the region files still hold: each chunk counts as generated, and its blocks return. */
    private void readBlocks() {
        File[] files = new File(dimension, "region").listFiles((d, n) -> n.matches("r\\.-?\\d+\\.-?\\d+\\.mca"));
        if (files == null) return;
        for (File file : files) {
            String[] n = file.getName().split("\\.");
            int rx = Integer.parseInt(n[1]), rz = Integer.parseInt(n[2]);
            try (RandomAccessFile f = new RandomAccessFile(file, "r")) {
                if (f.length() < 8192) continue;
                for (int i = 0; i < 1024; i++) {
                    f.seek(i * 4L);
                    int loc = f.readInt();
                    if (loc == 0) continue;
                    generated.add(key((rx << 5) + (i & 31), (rz << 5) + (i >> 5)));
                    long at = (long) (loc >>> 8) * 4096;
                    if (at + 5 > f.length()) continue;
                    f.seek(at);
                    int len = f.readInt();
                    if (f.readUnsignedByte() != MARK || len < 1 || at + 4 + len > f.length()) continue;
                    byte[] data = new byte[len - 1];
                    f.readFully(data);
                    for (String line : new String(data, StandardCharsets.UTF_8).split("\n")) {
                        String[] p = line.split(" ");
                        if (p.length < 4) continue;
                        Stored s = new Stored();
                        s.type = Material.valueOf(p[3]);
                        if (p.length >= 8) {
                            s.exit = new Location(this, Integer.parseInt(p[4]), Integer.parseInt(p[5]), Integer.parseInt(p[6]));
                            s.exact = Boolean.parseBoolean(p[7]);
                        }
                        blocks.put(p[0] + " " + p[1] + " " + p[2], s);
                    }
                }
            } catch (IOException | RuntimeException e) {
                Bukkit.getLogger().warning(name + ": " + file.getName() + " could not be read (" + e + ")");
            }
        }
    }
}
