package fyi.coolapps.endresetscheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EndFilesTest {

    @TempDir
    File dir;

    private static Nbt.Doc doc(String outer, Map<String, Object> inner) {
        Nbt.Doc d = new Nbt.Doc();
        d.root.put(outer, new LinkedHashMap<>(inner));
        return d;
    }

    private static int entry(File region, int index) throws IOException {
        try (RandomAccessFile f = new RandomAccessFile(region, "r")) {
            f.seek(index * 4L);
            return f.readInt();
        }
    }

    @Test
    void locatesBothLayouts() throws IOException {
        File legacy = new File(dir, "world_the_end");
        new File(legacy, "DIM1").mkdirs();
        Files.write(new File(legacy, "level.dat").toPath(), new byte[1]);
        EndFiles.Layout l = EndFiles.locate(legacy);
        assertTrue(l.legacy);
        assertEquals(new File(legacy, "DIM1"), l.dimension);

        File overworld = new File(dir, "world");
        new File(overworld, "region").mkdirs();
        Files.write(new File(overworld, "level.dat").toPath(), new byte[1]);
        assertNull(EndFiles.locate(overworld));

        File end = new File(overworld, "dimensions/minecraft/the_end");
        new File(end, "data").mkdirs();
        EndFiles.Layout d = EndFiles.locate(end);
        assertFalse(d.legacy);
        assertEquals(new File(end, "data/minecraft/ender_dragon_fight.dat"), d.fightDat);
        File stray = new File(dir, "a/b/c");
        new File(stray, "data").mkdirs();
        assertNull(EndFiles.locate(stray));
    }

    @Test
    void keepCoversTheIslandHalfOpenAndAreasInclusive() {
        EndFiles.Keep k = new EndFiles.Keep(2);
        k.protect(100, -1, 70, -20);
        assertTrue(k.chunk(-2, 1));
        assertFalse(k.chunk(2, 0));
        assertTrue(k.block(70, -20));
        assertTrue(k.chunk(6, -1));
        assertFalse(k.chunk(3, -2));
        assertTrue(k.anyIn(-1, -1));
        assertFalse(k.anyIn(1, 0));
        assertEquals(7, EndFiles.Keep.chunksOf(100));
        assertEquals(0, EndFiles.Keep.chunksOf(-5));
        assertFalse(new EndFiles.Keep(0).anyIn(0, 0));
    }

    @Test
    void sweepTrimsDeletesAndDryRunTouchesNothing() throws IOException {
        File dim = new File(dir, "DIM1");
        File mixed = new File(dim, "region/r.0.0.mca");
        // Local chunk 0 is kept (island of one chunk); 1 is not, and neither is 33.
        Fixture.region(mixed, 0, 1, 33);
        File out = new File(dim, "entities/r.1.0.mca");
        Fixture.region(out, 0);
        File linear = new File(dim, "region/r.-1.-1.linear");
        Files.write(linear.toPath(), new byte[10]);
        File mcc = new File(dim, "poi/c.40.3.mcc");
        mcc.getParentFile().mkdirs();
        Files.write(mcc.toPath(), new byte[7]);
        File keptMcc = new File(dim, "region/c.0.0.mcc");
        Files.write(keptMcc.toPath(), new byte[7]);
        EndFiles.Layout layout = new EndFiles.Layout(dim, true, null, null, null);
        EndFiles.Keep keep = new EndFiles.Keep(1);

        EndFiles.Report dry = EndFiles.sweep(layout, keep, true);
        assertEquals(5 * 4096, mixed.length());
        assertTrue(out.exists() && mcc.exists());

        EndFiles.Report r = EndFiles.sweep(layout, keep, false);
        assertEquals(dry.filesDeleted, r.filesDeleted);
        assertEquals(1, r.filesTrimmed);
        assertEquals(2, r.chunksDropped);
        assertEquals(1, r.chunksKept);
        assertEquals(1, r.problems.size());
        assertEquals(3 * 4096, mixed.length());
        assertEquals(2 << 8 | 1, entry(mixed, 0));
        assertEquals(0, entry(mixed, 1));
        assertEquals(0, entry(mixed, 33));
        assertFalse(out.exists() || mcc.exists());
        assertTrue(linear.exists() && keptMcc.exists());
        assertEquals(2 * 4096 + 3 * 4096 + 7, r.bytesFreed);
    }

    @Test
    void resetsTheFightAndSetsTheSeedInBothLayouts() throws IOException {
        File level = new File(dir, "level.dat");
        Nbt.Doc d = doc("Data", Map.of("DragonFight", new LinkedHashMap<>(), "WorldGenSettings",
                new LinkedHashMap<>(Map.of("seed", 1L, "dimensions", new LinkedHashMap<>(Map.of("seed", 1L))))));
        Nbt.write(level, d);
        EndFiles.Layout legacy = new EndFiles.Layout(new File(dir, "DIM1"), true, level, null, null);
        assertEquals("dragon fight forgotten (level.dat)", EndFiles.resetFight(legacy));
        assertEquals("no dragon fight on file", EndFiles.resetFight(legacy));
        assertEquals(2, EndFiles.setSeed(legacy, 77L));
        Map<String, Object> gen = Nbt.child(Nbt.child(Nbt.read(level).root, "Data"), "WorldGenSettings");
        assertEquals(77L, gen.get("seed"));

        File mc = new File(dir, "the_end/data/minecraft");
        mc.mkdirs();
        EndFiles.Layout dims = new EndFiles.Layout(new File(dir, "the_end"), false, null,
                new File(mc, "ender_dragon_fight.dat"), new File(mc, "world_gen_settings.dat"));
        assertThrows(IOException.class, () -> EndFiles.setSeed(dims, 5L));
        Files.write(dims.fightDat.toPath(), new byte[3]);
        assertEquals("dragon fight forgotten (ender_dragon_fight.dat)", EndFiles.resetFight(dims));
        assertFalse(dims.fightDat.exists());
        Nbt.write(dims.genDat, doc("data", Map.of("other", 3)));
        assertThrows(IOException.class, () -> EndFiles.setSeed(dims, 5L));
        Nbt.write(dims.genDat, doc("data", Map.of("seed", 3L)));
        assertEquals(1, EndFiles.setSeed(dims, 5L));
        assertEquals(5L, Nbt.child(Nbt.read(dims.genDat).root, "data").get("seed"));
    }
}
