/*
 * Runs each plug-in job end to end through Fixture. Fixture takes a temporary directory, optional
 * config.yml text and optional extra plug-in names, and try-with-resources closes it at the end of
 * each scenario. Outcomes that arrive later are polled for with f.until. They are then read back
 * from region files, level.dat, state.yml, player and console messages, and the plug-in's state
 * and clock. Where a wait would be too long, a test shortens it by setting Settings fields
 * directly or by zeroing a private retry time through reflection.
 */
package fyi.coolapps.endresetscheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each job of the plug-in, run as a server admin would, in the stand-in server. */
class JobsTest {

    /**
     * JUnit makes a new directory for each test, so one test's world and data files never reach
     * another. Region files are laid out under it as world_the_end/DIM1/region.
     */
    @TempDir
    File dir;

    @Test
    void startWritesItsFilesArmsSchedulesAndWarnsBadValues() throws Exception {
        // Declared outside the try so the data folder can still be read after the first start has
        // been closed.
        File data;
        // A null config lets the plug-in write its own default files.
        try (Fixture f = new Fixture(dir, null)) {
            data = f.plugin.getDataFolder();
            for (String name : new String[] {"config.yml", "messages_en.yml", "messages_es.yml"}) {
                assertTrue(new File(data, name).isFile(), name);
            }
            // The defaults leave scheduling off, so nothing fires during this start.
            assertFalse(f.plugin.settings().enabled);
        }
        // state.yml is read only after close, and by then it already mentions monthly.
        assertTrue(Files.readString(new File(data, "state.yml").toPath()).contains("monthly"));
        // A second start in the same directory reads this edited file. The unknown mode is logged
        // and replaced by outer.
        Files.writeString(new File(data, "config.yml").toPath(), Fixture.config("mode: sideways"));
        try (Fixture f = new Fixture(dir, null)) {
            assertTrue(f.logged("config.yml: mode is \"sideways\""));
            assertEquals("outer", f.plugin.settings().mode);
        }
    }

    @Test
    void scheduledFullResetSweepsForgetsTheFightAndReloads() throws Exception {
        // Chunk indexes run x + z * 32 inside the 32 by 32 grid, so 0 and 33 are chunks 0,0 and
        // 1,1 near the centre.
        Fixture.region(new File(dir, "world_the_end/DIM1/region/r.0.0.mca"), 0, 33);
        // Chunk 37,37 lies in the protected area, 52,52 does not.
        Fixture.region(new File(dir, "world_the_end/DIM1/region/r.1.1.mca"), 5 + 5 * 32, 20 + 20 * 32);
        // Index 31 in region -2,0 is local chunk 31,0, which is world chunk -64 + 31 = -33,0.
        // Nothing here is protected, so the whole file must go.
        Fixture.region(new File(dir, "world_the_end/DIM1/region/r.-2.0.mca"), 31);
        // Chunk -40,3 falls in region -2,0, because -40 / 32 rounded down is -2. The file is
        // expected gone after the sweep.
        File mcc = new File(dir, "world_the_end/DIM1/region/c.-40.3.mcc");
        Files.write(mcc.toPath(), new byte[100]);
        // Full mode on a daily schedule at the current time, with a protected area from block
        // 600,600 to 620,620 and an after command using placeholders.
        try (Fixture f = new Fixture(dir, Fixture.config(Fixture.daily(Fixture.now(), "mode: full"),
                "protected-areas:", "  base: [600, 600, 620, 620]", "commands:", "  after: [\"say after {world} {mode}\"]"))) {
            File level = new File(dir, "world_the_end/level.dat");
            Nbt.Doc doc = Nbt.read(level);
            // Marks the dragon as killed, so the test can see the reset remove the whole
            // DragonFight compound.
            Nbt.child(doc.root, "Data").put("DragonFight", new LinkedHashMap<>(Map.of("DragonKilled", (byte) 1)));
            Nbt.write(level, doc);
            // Kept to prove that after the reset the world object is a new one, not the same one
            // reloaded in place.
            World before = Bukkit.getWorld("world_the_end");
            // Bob stands in the End at 1000,1000 when the reset starts and must end up in world.
            Player bob = f.join("bob", "world_the_end", 1000, 1000);
            f.armDayAgo();

            // The reset lands later, so its count is polled for, and every check below runs only
            // after it.
            assertTrue(f.until(() -> f.plugin.state().resets("world_the_end") == 1));
            assertEquals("world", bob.getWorld().getName());
            assertTrue(f.told(bob.messages, "evacuated"));
            assertFalse(f.endRegion("r.0.0.mca").exists());
            assertFalse(f.endRegion("r.-2.0.mca").exists());
            assertFalse(mcc.exists());
            // Chunk 37 covers blocks 592 to 607, which overlaps the area starting at 600, so it
            // stays. Chunk 52 covers 832 to 847 and is dropped. The trimmed file is 3 sectors of
            // 4096 bytes: the two header tables plus the one kept chunk.
            assertEquals(3 * 4096, f.endRegion("r.1.1.mca").length());
            assertNull(Nbt.child(Nbt.child(Nbt.read(level).root, "Data"), "DragonFight"));
            assertNotSame(before, Bukkit.getWorld("world_the_end"));
            assertEquals("full", f.plugin.state().lastMode("world_the_end"));
            assertTrue(f.host.console.messages.contains("[Server] after world_the_end full"));
            // Dropped chunks add up as 2 from r.0.0, 1 from r.-2.0 and 1 from r.1.1, giving 4. The
            // 2 deleted files are the two whose chunks all went.
            assertTrue(f.host.console.messages.stream().anyMatch(l -> l.contains("2 files deleted, 1 trimmed, 4 chunks dropped, 1 kept")));
            // The count must be on disk in state.yml as well as in memory.
            assertTrue(Files.readString(new File(f.plugin.getDataFolder(), "state.yml").toPath()).contains("resets: 1"));
        }
    }

    @Test
    void missedResetRunsOnlyWithRunMissed() throws Exception {
        // Each value runs in its own subdirectory, so the first run's state.yml cannot mark the
        // schedule as handled for the second.
        for (boolean runMissed : new boolean[] {true, false}) {
            File d = new File(dir, "run-missed-" + runMissed);
            // The daily time is three hours behind now, so at start the latest due time has
            // already passed without a reset.
            try (Fixture f = new Fixture(d, Fixture.config(Fixture.daily(Fixture.now().minusHours(3)), "run-missed: " + runMissed))) {
                f.armDayAgo();
                // handled for schedule t turns non-zero whether the missed reset was run or passed
                // over, so this one wait works for both values.
                assertTrue(f.until(() -> f.plugin.state().handled("t") != 0));
                assertEquals(runMissed ? 1 : 0, f.plugin.state().resets("world_the_end"));
                assertTrue(f.logged(runMissed ? "doing it now (run-missed)" : "run-missed is false"));
            }
        }
    }

    @Test
    void failedScheduledResetIsTriedThreeTimesThenGivenUp() throws Exception {
        // No world named nowhere exists, so every attempt fails and the retry path is taken.
        try (Fixture f = new Fixture(dir, Fixture.config(Fixture.daily(Fixture.now()), "worlds: [nowhere]"))) {
            f.armDayAgo();
            // The first failure is try 1. The loop waits for tries 2 and 3 and checks after each
            // that the schedule is still not marked handled.
            for (int tries = 2; tries <= 3; tries++) {
                int next = tries;
                assertTrue(f.until(() -> f.logged("(try " + next + " of 3)")));
                assertEquals(0, f.plugin.state().handled("t"));
                // Cuts the wait before the next try, so the test does not sit out the retry delay.
                expireRetry(f.plugin.clock());
            }
            // Once the third failure is logged, the schedule must be marked handled so it stops
            // being tried.
            assertTrue(f.until(() -> f.logged("failed 3 times and was given up")));
            assertTrue(f.plugin.state().handled("t") > 0);
        }
    }

    /** The minute a failed attempt waits, over at once. */
    private static void expireRetry(Clock clock) throws ReflectiveOperationException {
        // Looks up Clock's private attempt field by name. Renaming it, or nextTry, makes this
        // throw NoSuchFieldException.
        Field attempt = Clock.class.getDeclaredField("attempt");
        attempt.setAccessible(true);
        Object a = attempt.get(clock);
        // The field is found on the runtime class of the current attempt, so an attempt must be
        // pending when this is called or getClass fails on null.
        Field next = a.getClass().getDeclaredField("nextTry");
        next.setAccessible(true);
        // With nextTry at zero, the pending try counts as due at the clock's next check.
        next.setLong(a, 0);
    }

    @Test
    void nowConfirmCountsDownWarnsAndResetsThenStatusShowsIt() throws Exception {
        // Scheduling is off so no timed reset gets in the way. Of the two warnings, only 1s fits
        // inside the 2s countdown asked for below.
        try (Fixture f = new Fixture(dir, Fixture.config("enabled: false", "warnings: [1h, 1s]"))) {
            f.console("endreset status");
            assertTrue(f.consoleTold("status-world-never", "world", "world_the_end"));
            // Asks for a full reset two seconds out. The reply must name a 30 second confirm
            // window, since this config sets no other.
            f.console("endreset now full 2s");
            assertTrue(f.consoleTold("now-confirm", "world", "world_the_end", "mode", f.plugin.messages().mode("mode", "full"),
                    "time", f.plugin.messages().plain("now-in", "time", f.plugin.messages().duration(2)), "seconds", 30));
            f.console("endreset confirm");
            // Confirming turns the request into the pending manual reset.
            assertNotNull(f.plugin.clock().manual());
            // A second now while one is pending is refused as busy.
            f.console("endreset now");
            assertTrue(f.consoleTold("busy"));
            assertTrue(f.until(() -> f.plugin.state().resets("world_the_end") == 1));
            assertTrue(f.consoleTold("warning", "time", f.plugin.messages().duration(1), "what", f.plugin.messages().mode("what", "full")));
            // The 1h warning lies before the 2s countdown began, so it must never be sent.
            assertFalse(f.consoleTold("warning", "time", f.plugin.messages().duration(3600), "what", f.plugin.messages().mode("what", "full")));
            assertTrue(f.consoleTold("now-started", "world", "world_the_end", "mode", f.plugin.messages().mode("mode", "full")));
            f.console("endreset status");
            // Status now reports a last reset and a count of 1.
            assertTrue(f.host.console.messages.stream().anyMatch(l -> l.contains("world_the_end: last reset") && l.contains("1 reset(s)")));
        }
    }

    @Test
    void confirmTooLateAndCancel() throws Exception {
        try (Fixture f = new Fixture(dir, Fixture.config())) {
            // With a zero-second window and a 5 ms pause, the confirm always arrives late and
            // nothing is armed.
            f.plugin.settings().confirmSeconds = 0;
            f.console("endreset now");
            Thread.sleep(5);
            f.console("endreset confirm");
            assertTrue(f.consoleTold("confirm-late", "seconds", 0));
            assertNull(f.plugin.clock().manual());
            f.plugin.settings().confirmSeconds = 30;
            // A reset an hour away is confirmed and then cancelled long before it could run.
            f.console("endreset now 1h");
            f.console("endreset confirm");
            f.console("endreset cancel");
            assertTrue(f.consoleTold("cancelled"));
            assertNull(f.plugin.clock().manual());
            // An unrecognised word is echoed back in now-unknown. The overworld exists but is not
            // managed, so it gets now-not-managed instead.
            f.console("endreset now somewhere");
            assertTrue(f.consoleTold("now-unknown", "word", "somewhere"));
            f.console("endreset now world");
            assertTrue(f.consoleTold("now-not-managed", "world", "world"));
        }
    }

    @Test
    void skipMovesTheNextResetOnAndUnskipBringsItBack() throws Exception {
        // The daily time is two hours ahead, which makes today's run the next one, so a skip must
        // move it exactly one day on.
        try (Fixture f = new Fixture(dir, Fixture.config(Fixture.daily(Fixture.now().plusHours(2))))) {
            Clock.Due next = f.plugin.clock().next();
            f.console("endreset skip");
            assertTrue(f.consoleTold("skipped", "date", f.plugin.messages().date(next.when), "schedule", "t"));
            assertEquals(next.when.plusDays(1), f.plugin.clock().next().when);
            f.console("endreset status");
            // Status keeps naming the skipped date and schedule until unskip.
            assertTrue(f.consoleTold("status-skipped", "date", f.plugin.messages().date(next.when), "schedule", "t"));
            f.console("endreset unskip");
            assertTrue(f.consoleTold("unskipped"));
            assertEquals(next.when, f.plugin.clock().next().when);
        }
    }

    @Test
    void reloadReadsTheEditedConfigAndReportsABadValue() throws Exception {
        try (Fixture f = new Fixture(dir, Fixture.config())) {
            // Edits config.yml while the plug-in runs, so reload must pick up the change without a
            // restart.
            Files.writeString(new File(f.plugin.getDataFolder(), "config.yml").toPath(),
                    Fixture.config("mode: full", "warnings: [2m, soon]", "language: es"));
            f.console("endreset reload");
            assertEquals("full", f.plugin.settings().mode);
            // soon is not a span, so it is dropped and is the one problem counted. 2m becomes 120
            // seconds.
            assertEquals(List.of(120L), f.plugin.settings().warnings);
            assertTrue(f.consoleTold("reloaded", "problems", 1));
            // language: es takes effect within the same reload, so the reply is already in
            // Spanish.
            assertTrue(f.host.console.messages.get(f.host.console.messages.size() - 1).contains("Recargado"));
        }
    }

    @Test
    void guardKeepsPlayersOutDuringAResetAndMovesThemAfter() throws Exception {
        try (Fixture f = new Fixture(dir, Fixture.config())) {
            // Carol at 2000,2000 and Dan at 10,10 are in the End but log off before the reset
            // starts.
            f.join("carol", "world_the_end", 2000, 2000);
            f.join("dan", "world_the_end", 10, 10);
            f.host.quit("carol");
            f.host.quit("dan");
            // Ann is online in the overworld and tries to get in while the reset runs.
            Player ann = f.join("ann", "world", 0, 0);
            // A direct outer reset, started neither by a schedule nor by a command.
            f.plugin.reset(new Resetter.Request("world_the_end", "outer", false, "test", null), null);
            // Teleports into the End must be refused while the reset runs.
            assertFalse(ann.teleport(new Location(Bukkit.getWorld("world_the_end"), 0, 64, 0)));
            f.host.portal(ann);
            assertEquals("world", ann.getWorld().getName());
            // Colour codes are stripped so the line matches what the player's message list
            // records.
            String closed = org.bukkit.ChatColor.stripColor(f.plugin.messages().line("closed"));
            // Ann hears the closed line twice: once for the teleport and once for the portal.
            assertEquals(2, ann.messages.stream().filter(closed::equals).count());
            assertTrue(f.until(() -> !f.plugin.resetter().running()));
            Player carol = f.host.join("carol", null);
            Player dan = f.host.join("dan", null);
            // Carol was in the outer area, so she is moved out when she logs back in and told she
            // was away. Dan was on the main island, which an outer reset leaves in place, so he
            // stays.
            assertEquals("world", carol.getWorld().getName());
            assertTrue(f.told(carol.messages, "away"));
            assertEquals("world_the_end", dan.getWorld().getName());
            f.host.portal(ann);
            // Once the reset is over, the portal takes Ann into the End again.
            assertEquals("world_the_end", ann.getWorld().getName());
        }
    }

    @Test
    void stonesAreGivenBackOrOwedAndChunkyIsHandedTheEnd() throws Exception {
        // Starts with protectionstones and chunky present, and with the chunky hand-off enabled in
        // config.
        try (Fixture f = new Fixture(dir, Fixture.config("chunky:", "  enabled: true"), "protectionstones", "chunky")) {
            Player alice = f.join("alice", "world", 0, 0);
            // Alice's stone at 1000,1000 and Dave's at 1200,1200 are in the outer area. Alice's
            // stone at 10,10 is on the main island.
            f.console("ps create alice world_the_end 1000 1000 3 EMERALD_ORE");
            f.console("ps create dave world_the_end 1200 1200 3 DIAMOND_ORE");
            f.console("ps create alice world_the_end 10 10 3 GOLD_BLOCK");
            assertEquals(Material.EMERALD_ORE, Bukkit.getWorld("world_the_end").getBlockAt(1000, 64, 1000).getType());
            // A task is started first so the reset has one to cancel, which the log check below
            // confirms.
            assertEquals(null, ChunkyHook.start("world_the_end", "circle", 0, 0, 100, "concentric"));
            f.plugin.reset(new Resetter.Request("world_the_end", "outer", false, "test", null), null);
            assertTrue(f.until(() -> f.plugin.state().resets("world_the_end") == 1));

            assertEquals(Material.AIR, Bukkit.getWorld("world_the_end").getBlockAt(1000, 64, 1000).getType());
            // Alice is online, so her outer stone goes straight into her inventory.
            assertEquals(Material.EMERALD_ORE, alice.getInventory().getContents()[0].getType());
            assertTrue(f.told(alice.messages, "stones-returned", "count", 1, "why", f.plugin.messages().plain("stones-why-reset")));
            File owed = new File(f.plugin.getDataFolder(), "stones-owed.yml");
            // Dave is offline, so his stone is written to stones-owed.yml instead.
            assertTrue(Files.readString(owed.toPath()).contains("DIAMOND_ORE"));
            f.console("ps list world_the_end");
            // Only the main-island stone at 10,10 is left.
            assertTrue(f.host.console.messages.contains("1 region(s)"));
            assertTrue(f.logged("Task on world_the_end cancelled"));
            // The new task uses radius 3000, the chunky default, around 0,0.
            assertTrue(f.logged("Task started on world_the_end: circle at 0.0, 0.0 radius 3000.0"));

            Player dave = f.join("dave", "world", 0, 0);
            // The owed stone arrives 40 ticks after Dave joins: after 39 ticks the slot is still
            // empty, and the 40th fills it.
            f.host.tick(39);
            assertEquals(null, dave.getInventory().getContents()[0]);
            f.host.tick(1);
            assertEquals(Material.DIAMOND_ORE, dave.getInventory().getContents()[0].getType());
            // With the last owed stone handed over, the file is removed.
            assertFalse(owed.exists());
            f.console("endreset status");
            assertTrue(f.consoleTold("status-stones", "closed", 0, "owed", 0));
            assertTrue(f.consoleTold("status-chunky", "state", f.plugin.messages().plain("status-installed")));
        }
    }

    @Test
    void spanishMessagesAndDates() throws Exception {
        // A daily time two hours ahead gives skip a date to print in Spanish.
        try (Fixture f = new Fixture(dir, Fixture.config("language: es", Fixture.daily(Fixture.now().plusHours(2))))) {
            f.console("endreset skip");
            String reply = f.host.console.messages.get(f.host.console.messages.size() - 1);
            // The month name is built with the same Spanish locale, so the check holds on whatever
            // day the test runs.
            String month = f.plugin.clock().skipped().when.format(DateTimeFormatter.ofPattern("MMMM", new Locale("es")));
            assertTrue(reply.startsWith("[End Reset] El reinicio del ") && reply.contains(" de " + month + ", "), reply);
            f.console("endreset now");
            assertTrue(f.host.console.messages.get(f.host.console.messages.size() - 1).contains("¿Reiniciar world_the_end"));
        }
    }

    @Test
    void refusedLicenceRunsLiteWithItsLimits() throws Exception {
        // The key is padded with spaces. The two indented lines add a weekly schedule named second
        // under the same schedules block, next to new-seed.
        try (Fixture f = new Fixture(dir, Fixture.config("license:", "  key: \" abc-123 \"", "new-seed: true",
                Fixture.daily(Fixture.now().plusHours(1)), "  second:", "    every: 1 week", "    at: \"07:00\""))) {
            assertFalse(f.plugin.pro());
            assertTrue(f.logged("The licence key was not accepted"));
            assertTrue(f.logged("- Lite -"));
            // A second End world is created after start, yet Lite still manages only
            // world_the_end.
            Bukkit.createWorld(new WorldCreator("other_end").environment(World.Environment.THE_END));
            assertEquals(List.of("world_the_end"), f.plugin.managedWorlds());
            // The weekly schedule is held in waitingForPro rather than run.
            assertEquals("second", f.plugin.clock().waitingForPro().get(0).name);
            assertEquals(512, f.plugin.islandHalf());
            // A manual new-seed reset is refused with the Pro-only reply.
            f.console("endreset now new-seed");
            assertTrue(f.consoleTold("now-seed-pro"));
        }
    }
}
