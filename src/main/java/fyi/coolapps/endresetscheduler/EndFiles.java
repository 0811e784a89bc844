package fyi.coolapps.endresetscheduler;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Sweeps chunk data out of an End dimension's folder, and edits the files that hold the dragon
 * fight and the generation seed.
 */
final class EndFiles {

    /**
     * The folders inside a dimension that hold chunk data, each laid out as 32x32-chunk region
     * files plus an external .mcc file per oversized chunk.
     */
    static final String[] CHUNK_FOLDERS = {"region", "entities", "poi"};

    /**
     * Matches region file names such as r.-1.2.mca; the coordinates may be negative, and the third
     * group picks the format.
     */
    private static final Pattern REGION = Pattern.compile("r\\.(-?\\d+)\\.(-?\\d+)\\.(mca|linear)");
    /**
     * Matches an oversized chunk's own file, named by its chunk coordinates, such as c.-33.5.mcc.
     */
    private static final Pattern EXTERNAL = Pattern.compile("c\\.(-?\\d+)\\.(-?\\d+)\\.mcc");

    private EndFiles() {
    }

    /** Where a world's files live on disk. */
    static final class Layout {
        /** The folder holding region/, entities/ and poi/: the world itself or its DIM1 sub-folder. */
        final File dimension;
        /** True for the old single-folder layout, where data/ lives inside the world and not each dimension. */
        final boolean legacy;
        /** The world's level.dat; legacy layout only. */
        final File levelDat;
        /** The dimension's own dragon fight file; per-dimension layout only. */
        final File fightDat;
        /** The dimension's own world generation settings file; per-dimension layout only. */
        final File genDat;

        Layout(File dimension, boolean legacy, File levelDat, File fightDat, File genDat) {
            this.dimension = dimension;
            this.legacy = legacy;
            this.levelDat = levelDat;
            this.fightDat = fightDat;
            this.genDat = genDat;
        }
    }

    /**
     * Finds a world's files, through both the old single-folder layout and the per-dimension
     * layout. Null when the folder does not look like a world's.
     */
    static Layout locate(File folder) {
        File level = new File(folder, "level.dat");
        File dim1 = new File(folder, "DIM1");
        if (level.isFile()) {
            // A level.dat with DIM1, or with no region/ folder, counts as the old layout. A world
            // folder with region/ but no DIM1 gives null.
            if (dim1.isDirectory() || !new File(folder, "region").isDirectory()) {
                return new Layout(dim1, true, level, null, null);
            }
            return null;
        }
        // A dimension folder under <world>/dimensions/<namespace>/<name>, holding data/ or region/.
        File data = new File(folder, "data");
        File parent = folder.getParentFile();
        File grand = parent == null ? null : parent.getParentFile();
        // Only a folder whose grandparent is named "dimensions" counts, so any other folder
        // holding data/ is rejected.
        boolean underDimensions = grand != null && grand.getName().equals("dimensions");
        if (underDimensions && (data.isDirectory() || new File(folder, "region").isDirectory())) {
            File mc = new File(data, "minecraft");
            // Both file paths are set even when data/minecraft does not exist yet; callers check
            // isFile themselves.
            return new Layout(folder, false, null,
                    new File(mc, "ender_dragon_fight.dat"), new File(mc, "world_gen_settings.dat"));
        }
        return null;
    }

    /**
     * The chunks worth keeping: a square of chunks around 0,0 plus any protected areas.
     */
    static final class Keep {
        final int islandChunks;
        final List<int[]> areas = new ArrayList<>();

        Keep(int islandChunks) {
            this.islandChunks = Math.max(0, islandChunks);
        }

        /** Smallest number of chunks that wholly contain a block radius around the origin. */
        static int chunksOf(int radius) {
            // Rounds up, and negative radii count as 0: radius 100 gives (100 + 15) / 16 = 7
            // chunks, radius 0 gives none.
            return (Math.max(0, radius) + 15) / 16;
        }

        /** Also keep the chunks spanned by two block corners. */
        void protect(int x1, int z1, int x2, int z2) {
            // The shift floors toward negative infinity, so block -1 falls in chunk -1 and block
            // 17 in chunk 1. The stored box is inclusive at both ends.
            areas.add(new int[]{Math.min(x1, x2) >> 4, Math.min(z1, z2) >> 4,
                    Math.max(x1, x2) >> 4, Math.max(z1, z2) >> 4});
        }

        boolean chunk(int cx, int cz) {
            // The island square is half-open: islandChunks 2 keeps chunks -2 through 1 on each
            // axis.
            if (cx >= -islandChunks && cx < islandChunks && cz >= -islandChunks && cz < islandChunks) {
                return true;
            }
            for (int[] a : areas) {
                if (cx >= a[0] && cx <= a[2] && cz >= a[1] && cz <= a[3]) {
                    return true;
                }
            }
            return false;
        }

        boolean block(int x, int z) {
            return chunk(x >> 4, z >> 4);
        }

        /** True when any chunk inside a 32x32-chunk region is kept: such a file must not go whole. */
        boolean anyIn(int rx, int rz) {
            // Region -1 spans chunks -32 to -1 (x0 = -32, x1 = -31 + ... = -1); the overlap tests
            // mirror chunk() over that 32-chunk span.
            int x0 = rx << 5, z0 = rz << 5, x1 = x0 + 31, z1 = z0 + 31;
            if (islandChunks > 0 && x1 >= -islandChunks && x0 < islandChunks
                    && z1 >= -islandChunks && z0 < islandChunks) {
                return true;
            }
            for (int[] a : areas) {
                if (x1 >= a[0] && x0 <= a[2] && z1 >= a[1] && z0 <= a[3]) {
                    return true;
                }
            }
            return false;
        }

        boolean nothing() {
            return islandChunks == 0 && areas.isEmpty();
        }
    }

    /** True when a block box reaches inside the square of the given half-width around 0,0. */
    static boolean touchesIsland(int minX, int minZ, int maxX, int maxZ, int half) {
        return half > 0 && maxX >= -half && minX < half && maxZ >= -half && minZ < half;
    }

    /** True when a block box reaches outside the square of the given half-width around 0,0. */
    static boolean touchesOuter(int minX, int minZ, int maxX, int maxZ, int half) {
        // With no island (half <= 0), every box counts as outer.
        return half <= 0 || minX < -half || maxX >= half || minZ < -half || maxZ >= half;
    }

    /** What a sweep changed. */
    static final class Report {
        int filesDeleted;
        int filesTrimmed;
        int filesKept;
        int chunksDropped;
        int chunksKept;
        long bytesFreed;
        final List<String> problems = new ArrayList<>();
    }

    /**
     * Deletes or trims the chunk files of a dimension that hold chunks not worth keeping.
     *
     * Region files without kept chunks and external .mcc files of dropped chunks are deleted;
     * .mca files with kept chunks are stripped to those chunks. Other region files with kept
     * chunks are kept whole and reported as a problem.
     */
    static Report sweep(Layout layout, Keep keep, boolean dryRun) {
        Report r = new Report();
        for (String name : CHUNK_FOLDERS) {
            File dir = new File(layout.dimension, name);
            File[] files = dir.isDirectory() ? dir.listFiles() : null;
            if (files == null) {
                continue;
            }
            // entities/ and poi/ files share the region grid, so only region/ adds to the chunk
            // counts, which keeps each chunk from being counted three times.
            boolean count = name.equals("region");
            for (File f : files) {
                if (!f.isFile()) {
                    continue;
                }
                Matcher m = REGION.matcher(f.getName());
                if (m.matches()) {
                    try {
                        region(f, parse(m.group(1)), parse(m.group(2)), m.group(3).equals("mca"),
                                keep, dryRun, count, r);
                    } catch (IOException | RuntimeException e) {
                        r.problems.add(name + "/" + f.getName() + ": " + e.getMessage());
                    }
                    continue;
                }
                Matcher x = EXTERNAL.matcher(f.getName());
                // An .mcc file in a kept chunk stays. A deleted one adds to bytesFreed but not to
                // filesDeleted.
                if (x.matches() && !keep.chunk(parse(x.group(1)), parse(x.group(2)))) {
                    long size = f.length();
                    if (dryRun || f.delete()) {
                        r.bytesFreed += size;
                    } else {
                        r.problems.add(name + "/" + f.getName() + ": could not be deleted");
                    }
                }
            }
        }
        return r;
    }

    private static int parse(String n) {
        return Integer.parseInt(n);
    }

    private static void region(File f, int rx, int rz, boolean mca, Keep keep, boolean dryRun,
                               boolean count, Report r) throws IOException {
        long size = f.length();
        boolean some = keep.anyIn(rx, rz);
        if (!mca) {
            // Only .mca files can be trimmed.
            if (some) {
                r.filesKept++;
                r.problems.add(f.getName() + " holds chunks to keep and is not an .mca file: kept whole");
            } else {
                delete(f, size, dryRun, r);
            }
            return;
        }
        // Shorter than the two 4096-byte header tables, so it is not trimmed: it is kept whole or
        // deleted.
        if (size < 8192) {
            if (some) {
                r.filesKept++;
            } else {
                delete(f, size, dryRun, r);
            }
            return;
        }
        byte[] header = new byte[8192];
        int kept = 0;
        int dropped = 0;
        // Sector 0 holds the locations and sector 1 the timestamps, so a trimmed file never ends
        // before byte 8192.
        int lastSector = 2;
        // The file opens read-only when nothing will be written: on a dry run, or when no chunk is
        // kept and the file is deleted afterwards.
        try (RandomAccessFile file = new RandomAccessFile(f, dryRun || !some ? "r" : "rw")) {
            file.readFully(header);
            for (int i = 0; i < 1024; i++) {
                int at = i * 4;
                // Each entry is a big-endian int: the upper three bytes give the starting sector,
                // and the low byte gives the sector count. 0 means the chunk was never saved.
                int loc = (header[at] & 0xff) << 24 | (header[at + 1] & 0xff) << 16
                        | (header[at + 2] & 0xff) << 8 | (header[at + 3] & 0xff);
                if (loc == 0) {
                    continue;
                }
                // Entry i covers local chunk x = i & 31 and z = i >> 5. For example, i = 33 is
                // local chunk 1,1.
                if (some && keep.chunk((rx << 5) + (i & 31), (rz << 5) + (i >> 5))) {
                    kept++;
                    // Tracks the end of the furthest kept chunk: offset 10 with length 2 ends at
                    // sector 12.
                    lastSector = Math.max(lastSector, (loc >>> 8) + (loc & 0xff));
                } else {
                    dropped++;
                    for (int b = 0; b < 4; b++) {
                        header[at + b] = 0; // forget the chunk's location
                        header[4096 + at + b] = 0; // and its timestamp
                    }
                }
            }
            // Only a mixed file is rewritten. A file with nothing kept is deleted below, and a
            // file with nothing dropped is left as it is.
            if (!dryRun && kept > 0 && dropped > 0) {
                file.seek(0);
                file.write(header);
                // Only the tail past the last kept chunk is cut off. Sectors of dropped chunks
                // that lie before it stay in the file and are not counted as freed.
                long end = (long) lastSector * 4096;
                if (end < size) {
                    file.setLength(end);
                    r.bytesFreed += size - end;
                }
            }
        }
        if (count) {
            r.chunksKept += kept;
            r.chunksDropped += dropped;
        }
        if (kept == 0) {
            delete(f, size, dryRun, r);
        } else if (dropped > 0) {
            r.filesTrimmed++;
        } else {
            r.filesKept++;
        }
    }

    private static void delete(File f, long size, boolean dryRun, Report r) {
        if (dryRun || f.delete()) {
            r.filesDeleted++;
            r.bytesFreed += size;
        } else {
            r.problems.add(f.getName() + ": could not be deleted");
        }
    }

    /**
     * Forgets the dragon fight: deletes the dimension's fight file, or removes DragonFight from
     * level.dat under the old layout.
     */
    static String resetFight(Layout layout) throws IOException {
        if (!layout.legacy) {
            if (!layout.fightDat.isFile()) {
                return "no dragon fight on file";
            }
            if (!layout.fightDat.delete()) {
                throw new IOException(layout.fightDat.getName() + " could not be deleted");
            }
            return "dragon fight forgotten (" + layout.fightDat.getName() + ")";
        }
        // Under the old layout the fight lives in level.dat's Data compound, so the whole file is
        // read, edited and written back.
        Nbt.Doc doc = Nbt.read(layout.levelDat);
        Map<String, Object> data = Nbt.child(doc.root, "Data");
        if (data == null) {
            throw new IOException("level.dat has no Data");
        }
        if (data.remove("DragonFight") == null) {
            return "no dragon fight on file";
        }
        Nbt.write(layout.levelDat, doc);
        return "dragon fight forgotten (level.dat)";
    }

    /** Sets a world's generation seed; returns how many seed values were changed. */
    static int setSeed(Layout layout, long seed) throws IOException {
        File f = layout.legacy ? layout.levelDat : layout.genDat;
        if (!f.isFile()) {
            throw new IOException(f.getName() + " is missing");
        }
        Nbt.Doc doc = Nbt.read(f);
        Map<String, Object> in = layout.legacy
                ? Nbt.child(Nbt.child(doc.root, "Data"), "WorldGenSettings")
                : Nbt.child(doc.root, "data");
        int n = in == null ? 0 : Nbt.setLongs(in, "seed", seed);
        // Nothing is written when no seed was found, so the file is left untouched.
        if (n == 0) {
            throw new IOException(f.getName() + " has no seed to change");
        }
        Nbt.write(f, doc);
        return n;
    }

    /** Human-readable byte count, base 1024. */
    static String size(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double v = bytes;
        int u = -1;
        do {
            // Divides at least once, so 1536 bytes gives "1.5 KB" and 150 * 1024 * 1024 gives "150
            // MB". Values stop at TB however large they are.
            v /= 1024;
            u++;
        } while (v >= 1024 && u < units.length - 1);
        // Locale.ROOT keeps a dot as the decimal separator whatever the server locale is.
        return String.format(Locale.ROOT, v >= 100 ? "%.0f %s" : "%.1f %s", v, units[u]);
    }
}
