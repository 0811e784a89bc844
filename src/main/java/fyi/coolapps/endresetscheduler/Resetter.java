package fyi.coolapps.endresetscheduler;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Difficulty;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.EndGateway;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerTeleportEvent;

/**
 * Runs a reset. The order is fixed and each step only happens when the
 * previous one worked:
 *
 * 1. cancel any Chunky task on the world, run the configured commands and
 *    broadcast the start;
 * 2. evacuate everyone still in the End, then kick what is left;
 * 3. unload the world, saving it and deleting neither it nor its files;
 * 4. sweep the files (and, on a full reset, the dragon progress), optionally
 *    change the seed, sparing what the keep covers;
 * 5. load the world again with the settings it had, and put its flags back;
 * 6. on an outer reset only, relink the main island's gateways;
 * 7. ask the stones to drop the regions they can no longer defend.
 *
 * Only one reset runs at a time.
 */
final class Resetter {

    private final EndResetScheduler plugin;

    /** Name of the End being reset, from before the evacuation until it is loaded again. */
    private volatile String closing;

    /** The thread sweeping the files, while it runs. */
    private volatile Thread worker;

    Resetter(EndResetScheduler plugin) {
        this.plugin = plugin;
    }

    boolean running() {
        return closing != null;
    }

    /**
     * Matches by name, so a World loaded again under that name also counts.
     */
    boolean closed(World w) {
        return w != null && w.getName().equals(closing);
    }

    boolean closedName(String name) {
        return name != null && name.equals(closing);
    }

    /** Waits up to a minute for the file sweep to finish. */
    void await() {
        Thread t = worker;
        if (t == null) return;
        try {
            // Waits at most a minute and keeps the interrupt flag for the caller.
            t.join(60_000L);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    void run(Request r, Consumer<Outcome> done) {
        Outcome out = new Outcome(r);
        long started = System.currentTimeMillis();

        if (running()) {
            fail(out, "another reset is running", done);
            return;
        }
        World world = Bukkit.getWorld(r.world);
        if (world == null) {
            fail(out, "no world named " + r.world + " is loaded", done);
            return;
        }
        if (world.getEnvironment() != World.Environment.THE_END) {
            fail(out, r.world + " is not an End", done);
            return;
        }
        // The first world in the list is the main world, which the server will not unload.
        if (Bukkit.getWorlds().indexOf(world) == 0) {
            fail(out, r.world + " is the server's main world, which cannot be unloaded", done);
            return;
        }
        File folder = world.getWorldFolder();
        EndFiles.Layout layout = EndFiles.locate(folder);
        if (layout == null) {
            fail(out, "this server keeps the files of " + r.world + " in a way this version"
                    + " does not know (" + folder.getPath() + "): nothing was touched", done);
            return;
        }
        String clash = clash(world, layout);
        if (clash != null) {
            fail(out, clash + ": nothing was touched", done);
            return;
        }

        EndFiles.Keep keep = plugin.keepFor(r.world, r.mode);
        // Copied while the world is loaded, because its settings cannot be read once it is
        // unloaded.
        WorldCreator creator = new WorldCreator(world.getName()).copy(world);
        // Read before the unload for the same reason; a flag left null here is simply not
        // restored.
        Flags flags = flags(world);
        String name = world.getName();
        // Set before the commands and the evacuation so that running() and closed() hold through
        // every later step; each failure path after this point clears it again.
        closing = name;
        try {
            // Chunky is checked first so cancel runs only when it is present.
            if (ChunkyHook.installed() && ChunkyHook.cancel(name, plugin.getLogger())) {
                out.notes.add("a Chunky task on " + name + " was cancelled");
            }
            plugin.runCommands(true, name, r.mode);
            plugin.broadcast("starting");
            evacuate(world);
        } catch (RuntimeException e) {
            closing = null; // nothing has been touched yet
            fail(out, "getting ready failed (" + e + ")", done);
            return;
        }
        // Give the teleports two ticks, kick anyone left, then unload two ticks later.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            World w = Bukkit.getWorld(name);
            if (w != null) {
                // Copied, since kicking changes the world's player list.
                for (Player p : new ArrayList<>(w.getPlayers())) p.kickPlayer(plugin.messages().bare("kicked"));
            }
            Bukkit.getScheduler().runTaskLater(plugin,
                    () -> unload(out, name, layout, keep, creator, flags, started, done), 2L);
        }, 2L);
    }

    private void fail(Outcome out, String why, Consumer<Outcome> done) {
        out.ok = false;
        out.error = why;
        plugin.getLogger().warning("The reset of " + out.request.world + " did not happen: " + why);
        done.accept(out);
    }

    /**
     * Returns why the world's files cannot be swept on their own when another
     * loaded world shares their folder, lives inside it or uses it as its
     * dimension folder; null when there is no such world.
     */
    private static String clash(World world, EndFiles.Layout layout) {
        try {
            // Canonical paths, so links or relative names cannot hide a shared folder.
            File mine = layout.dimension.getCanonicalFile();
            for (World other : Bukkit.getWorlds()) {
                if (other.equals(world)) continue;
                File theirs = other.getWorldFolder().getCanonicalFile();
                EndFiles.Layout theirLayout = EndFiles.locate(theirs);
                File dim = theirLayout == null ? theirs : theirLayout.dimension.getCanonicalFile();
                // Matches the same folder, the other world's dimension folder being ours, or the
                // other world living inside ours.
                if (mine.equals(theirs) || mine.equals(dim)
                        || theirs.toPath().startsWith(mine.toPath())) {
                    return "the files of " + world.getName() + " share a folder with the world "
                            + other.getName();
                }
            }
            return null;
        } catch (IOException e) {
            return "the folder of " + world.getName() + " could not be read (" + e.getMessage() + ")";
        }
    }

    private static final class Flags {
        Boolean pvp;
        Boolean animals;
        Boolean monsters;
        Boolean autoSave;
        Difficulty difficulty;
    }

    private static Flags flags(World w) {
        Flags f = new Flags();
        // Each flag is read on its own so that one failure leaves the others set.
        try { f.pvp = w.getPVP(); } catch (Throwable ignored) { }
        try {
            f.animals = w.getAllowAnimals();
            f.monsters = w.getAllowMonsters();
        } catch (Throwable ignored) { }
        try { f.autoSave = w.isAutoSave(); } catch (Throwable ignored) { }
        try { f.difficulty = w.getDifficulty(); } catch (Throwable ignored) { }
        return f;
    }

    private static void restore(World w, Flags f) {
        // A failure here is not worth the reset.
        try { if (f.pvp != null && w.getPVP() != f.pvp) w.setPVP(f.pvp); } catch (Throwable ignored) { }
        try {
            if (f.animals != null && f.monsters != null
                    && (w.getAllowAnimals() != f.animals || w.getAllowMonsters() != f.monsters)) {
                w.setSpawnFlags(f.monsters, f.animals);
            }
        } catch (Throwable ignored) { }
        try { if (f.autoSave != null && w.isAutoSave() != f.autoSave) w.setAutoSave(f.autoSave); } catch (Throwable ignored) { }
        try { if (f.difficulty != null && w.getDifficulty() != f.difficulty) w.setDifficulty(f.difficulty); } catch (Throwable ignored) { }
    }

    private void evacuate(World world) {
        // Copied, since teleporting changes the world's player list.
        for (Player p : new ArrayList<>(world.getPlayers())) {
            try {
                // Respawning can move a dead player elsewhere, hence the world check next.
                if (p.isDead()) p.spigot().respawn();
                if (!p.getWorld().equals(world)) continue;
                // A player in a vehicle is not teleported, so they are taken out first.
                if (p.isInsideVehicle()) p.leaveVehicle();
                if (p.teleport(plugin.safePlace(p), PlayerTeleportEvent.TeleportCause.PLUGIN)) {
                    plugin.tellKey(p, "evacuated");
                }
            } catch (RuntimeException e) {
                // One player must not cost the others their world.
                plugin.getLogger().warning("Could not move " + p.getName() + " out of "
                        + world.getName() + " (" + e + "); they will be kicked");
            }
        }
    }

    private void unload(Outcome out, String name, EndFiles.Layout layout, EndFiles.Keep keep,
            WorldCreator creator, Flags flags, long started, Consumer<Outcome> done) {
        World world = Bukkit.getWorld(name);
        if (world == null) {
            closing = null;
            fail(out, name + " was unloaded by something else meanwhile", done);
            return;
        }
        // The evacuation and kicks have run by now; anyone still here means the unload must not go
        // ahead.
        if (!world.getPlayers().isEmpty()) {
            closing = null;
            fail(out, "players are still in " + name, done);
            return;
        }
        boolean unloaded;
        try {
            // Saving first, so what the keep spares is current on disk before the sweep.
            unloaded = Bukkit.unloadWorld(world, true); // save; never delete
        } catch (RuntimeException e) {
            closing = null;
            fail(out, "the server could not unload " + name + " (" + e + ")", done);
            return;
        }
        if (!unloaded) {
            closing = null;
            fail(out, "the server refused to unload " + name
                    + " (another plugin may be keeping it loaded)", done);
            return;
        }
        Request r = out.request;
        boolean full = r.mode.equals("full");
        Thread t = new Thread(() -> {
            try {
                out.report = EndFiles.sweep(layout, keep, false);
                out.notes.addAll(out.report.problems);
                if (full) {
                    try {
                        out.notes.add(EndFiles.resetFight(layout));
                    } catch (IOException | RuntimeException inner) {
                        out.notes.add("the dragon fight could not be reset (" + inner.getMessage() + ")");
                    }
                }
                if (r.newSeed) {
                    // Any long, negative included; out.seed is set only once the write succeeded.
                    long seed = new SecureRandom().nextLong();
                    try {
                        EndFiles.setSeed(layout, seed);
                        out.seed = seed;
                    } catch (IOException | RuntimeException inner) {
                        out.notes.add("the seed could not be changed (" + inner.getMessage() + ")");
                    }
                }
            } catch (RuntimeException e) {
                out.notes.add("deleting the files stopped (" + e + ")");
            } finally {
                worker = null;
                // A disabled plugin cannot schedule tasks, so on shutdown the load is skipped and
                // done is never called.
                if (plugin.isEnabled()) {
                    // Worlds are loaded on the main thread.
                    Bukkit.getScheduler().runTask(plugin, () -> load(out, name, keep, creator, flags, started, done));
                }
            }
        }, "EndResetScheduler files");
        // Assigned before start so that await() sees the thread and the finally block, which
        // clears it, always runs after this assignment.
        worker = t;
        t.start();
    }

    private void load(Outcome out, String name, EndFiles.Keep keep, WorldCreator creator,
            Flags flags, long started, Consumer<Outcome> done) {
        World world = null;
        try {
            // The creator still holds the old seed; it is replaced only when the new one was
            // written to disk.
            if (out.seed != null) creator.seed(out.seed);
            world = creator.createWorld();
        } catch (RuntimeException e) {
            out.notes.add("loading it again threw " + e);
        }
        // Cleared only after createWorld, so the world being loaded still counts as closed while
        // it loads.
        closing = null;
        if (world == null) {
            // Set here because fail does not set it.
            out.millis = System.currentTimeMillis() - started;
            fail(out, name + " was reset on disk but the server could not load it again;"
                    + " it loads at the next restart", done);
            return;
        }
        restore(world, flags);
        // Only an outer reset relinks the gateways.
        if (out.request.mode.equals("outer")) {
            try {
                out.gateways = relinkGateways(world, keep);
            } catch (RuntimeException e) {
                out.notes.add("the main island's gateways could not be relinked (" + e + ")");
            }
        }
        try {
            String stones = plugin.stones() == null ? null : plugin.stones().afterReset(world, keep);
            if (stones != null) out.notes.add(stones);
        } catch (RuntimeException e) {
            out.notes.add("the protection stone regions could not be cleared (" + e + ")");
        }
        out.ok = true;
        out.millis = System.currentTimeMillis() - started;
        done.accept(out);
    }

    /**
     * Clears the exit of each of the main island's twenty gateways whose exit
     * lies outside what is kept, and returns how many were changed.
     */
    static int relinkGateways(World world, EndFiles.Keep keep) {
        int n = 0;
        for (int i = 0; i < 20; i++) {
            // The twenty gateways sit 18 degrees apart on a circle of radius 96, all at height 75;
            // for i = 0 the angle is -2π, giving x = 96 and z = 0.
            double angle = 2 * (-Math.PI + (Math.PI / 20) * i);
            int x = (int) Math.floor(96.0 * Math.cos(angle));
            int z = (int) Math.floor(96.0 * Math.sin(angle));
            // Skips chunks never generated, so that reading the block does not generate them.
            if (!world.isChunkGenerated(x >> 4, z >> 4)) continue;
            Block block = world.getBlockAt(x, 75, z);
            if (block.getType() != Material.END_GATEWAY) continue;
            BlockState state = block.getState();
            if (!(state instanceof EndGateway gate)) continue;
            Location exit = gate.getExitLocation();
            if (exit == null) continue;
            // Only exits outside what is kept are cleared; gateways leading into kept land keep
            // their link.
            if (!keep.block(exit.getBlockX(), exit.getBlockZ())) {
                // Without an exit point the next entry looks for a new outer
                // island, as in vanilla.
                gate.setExitLocation(null);
                gate.setExactTeleport(false);
                // Forced, without physics, so the state is written even if the block changed.
                gate.update(true, false);
                n++;
            }
        }
        return n;
    }

    /**
     * A player's respawn point, read by reflection: getRespawnLocation where
     * the server has it, else getBedSpawnLocation; null when neither works.
     */
    static Location respawnOf(Player p) {
        // The first name the server has wins; a return value that is not a Location yields null.
        for (String name : new String[] {"getRespawnLocation", "getBedSpawnLocation"}) {
            try {
                Method m = Player.class.getMethod(name);
                Object loc = m.invoke(p);
                return loc instanceof Location ? (Location) loc : null;
            } catch (NoSuchMethodException ok) {
                // The next spelling.
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                return null;
            }
        }
        return null;
    }

    static String seconds(long millis) {
        // Locale.ROOT keeps a dot as the separator; 1234 ms gives "1.2".
        return String.format(Locale.ROOT, "%.1f", millis / 1000.0);
    }

    /** What was asked, by whom, in which mode. */
    static final class Request {
        final String world;
        final String mode;
        final String reason;
        final boolean newSeed;
        final CommandSender who;

        Request(String world, String mode, boolean newSeed, String reason, CommandSender who) {
            this.world = world;
            this.mode = mode;
            this.newSeed = newSeed;
            this.reason = reason;
            this.who = who;
        }
    }

    /** The result of a reset, for the caller to report. */
    static final class Outcome {
        final Request request;
        boolean ok;
        /**
         * Empty rather than null, so it can be printed even on success.
         */
        String error = "";
        EndFiles.Report report = new EndFiles.Report();
        long millis;
        /**
         * Null when the seed was not changed.
         */
        Long seed;
        int gateways;
        final List<String> notes = new ArrayList<>();

        Outcome(Request request) {
            this.request = request;
        }
    }
}
