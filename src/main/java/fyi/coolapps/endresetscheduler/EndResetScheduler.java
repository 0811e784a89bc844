package fyi.coolapps.endresetscheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plugin: makes the parts on enable and joins them, and does what a finished reset owes.
 * Public, as the server makes it by reflection.
 */
public final class EndResetScheduler extends JavaPlugin {

    private Settings settings;
    private Messages messages;
    private State state;
    private Resetter resetter;
    private Clock clock;
    private Stones stones;
    /** Whether the licence server accepted the key. */
    private boolean pro;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        settings = Settings.load(getConfig(), getLogger());
        messages = new Messages(this);
        messages.load(settings.language);
        pro = License.check(settings.licenseKey, getLogger());
        String version = getDescription().getVersion();
        getLogger().info(settings.banner ? Banner.art(version, tier())
                : Banner.line(version, tier(), Banner.consoleIsUtf8()));
        state = new State(getDataFolder(), getLogger());
        resetter = new Resetter(this);
        clock = new Clock(this);
        clock.arm();
        Bukkit.getPluginManager().registerEvents(new Guard(this), this);
        stones = new Stones(this);
        Bukkit.getPluginManager().registerEvents(stones, this);
        stones.hook();
        if (pro) {
            stones.clearClosedZones();
        }
        getCommand("endreset").setExecutor(new EndResetCommand(this));
        Bukkit.getScheduler().runTaskTimer(this, clock::tick, 20L, 20L);
    }

    @Override
    public void onDisable() {
        // Each part may be missing when the enable failed half way.
        if (clock != null) {
            clock.hideBar();
        }
        if (resetter != null) {
            resetter.await();
        }
        if (state != null) {
            state.save();
        }
    }

    /** config.yml and the messages read again, the licence checked again, the clock and stones set anew. */
    void reload() {
        reloadConfig();
        settings = Settings.load(getConfig(), getLogger());
        messages.load(settings.language);
        pro = License.check(settings.licenseKey, getLogger());
        clock.arm();
        stones.hook();
        if (pro) {
            stones.clearClosedZones();
        }
    }

    Settings settings() { return settings; }
    Messages messages() { return messages; }
    State state() { return state; }
    Resetter resetter() { return resetter; }
    Clock clock() { return clock; }
    Stones stones() { return stones; }
    boolean pro() { return pro; }

    String tier() {
        return pro ? "Pro" : "Lite";
    }

    /** The worlds in config.yml, else every loaded End in load order; Lite keeps the first. */
    List<String> managedWorlds() {
        List<String> out = new ArrayList<>(settings.worlds);
        if (out.isEmpty()) {
            for (World w : Bukkit.getWorlds()) {
                if (w.getEnvironment() == World.Environment.THE_END) {
                    out.add(w.getName());
                }
            }
        }
        return pro || out.size() <= Settings.FREE_WORLDS ? out : new ArrayList<>(out.subList(0, Settings.FREE_WORLDS));
    }

    /** The main island's half-width in blocks, in whole chunks. */
    int islandHalf() {
        return 16 * EndFiles.Keep.chunksOf(pro ? settings.islandRadius : Settings.FREE_RADIUS);
    }

    /** What a reset of this world in this mode keeps: the island unless full, and the protected areas. */
    EndFiles.Keep keepFor(String world, String mode) {
        EndFiles.Keep keep = new EndFiles.Keep(mode.equals("full") ? 0 : islandHalf() / 16);
        for (Settings.Area a : settings.areas) {
            if (a.world == null || a.world.equalsIgnoreCase(world)) {
                keep.protect(a.x1, a.z1, a.x2, a.z2);
            }
        }
        return keep;
    }

    /** Where a player leaving a reset End goes: their respawn point when it is safe, else the main spawn. */
    Location safePlace(Player p) {
        if (settings.evacuateTo.equals("respawn")) {
            Location r = Resetter.respawnOf(p);
            if (r != null && r.getWorld() != null && !managedWorlds().contains(r.getWorld().getName())
                    && !resetter.closed(r.getWorld())) {
                return r;
            }
        }
        return Bukkit.getWorlds().get(0).getSpawnLocation();
    }

    /** Sends a message to one sender, unless it is empty or there is nobody to tell. */
    void tellKey(CommandSender to, String key, Object... kv) {
        if (to == null) {
            return;
        }
        String line = messages.line(key, kv);
        if (!line.isEmpty()) {
            to.sendMessage(line);
        }
    }

    /** Sends a message to every player and the console, unless it is empty. */
    void broadcast(String key, Object... kv) {
        String line = messages.line(key, kv);
        if (line.isEmpty()) {
            return;
        }
        for (Player p : Bukkit.getOnlinePlayers()) {
            p.sendMessage(line);
        }
        Bukkit.getConsoleSender().sendMessage(line);
    }

    /** Posts to Discord, in Pro with a webhook set. */
    void discord(String text) {
        if (pro && !settings.webhook.isEmpty()) {
            Discord.send(settings.webhook, text, getLogger());
        }
    }

    /** Runs the configured commands as the console; one that fails is logged and the rest still run. */
    void runCommands(boolean before, String world, String mode) {
        for (String c : before ? settings.before : settings.after) {
            String line = c.replace("{world}", world).replace("{mode}", mode);
            try {
                if (!Bukkit.dispatchCommand(Bukkit.getConsoleSender(), line)) {
                    getLogger().warning("The command \"" + line + "\" did not run.");
                }
            } catch (RuntimeException e) {
                getLogger().warning("The command \"" + line + "\" failed (" + e + ").");
            }
        }
    }

    /** Runs one reset and does what its outcome owes; {@code done}, when given, hears whether it worked. */
    void reset(Resetter.Request request, Consumer<Boolean> done) {
        resetter.run(request, out -> {
            Resetter.Request r = out.request;
            if (out.ok) {
                state.recordReset(r.world, System.currentTimeMillis(), r.mode, out.seed != null);
                state.save();
                runCommands(false, r.world, r.mode);
                broadcast("open", "world", r.world);
                // A scheduled reset has nobody who asked, so the console hears its figures.
                CommandSender to = r.who != null ? r.who : Bukkit.getConsoleSender();
                EndFiles.Report f = out.report;
                tellKey(to, "done", "world", r.world, "mode", messages.mode("mode", r.mode),
                        "deleted", f.filesDeleted, "trimmed", f.filesTrimmed, "dropped", f.chunksDropped,
                        "kept", f.chunksKept, "freed", EndFiles.size(f.bytesFreed), "seconds", Resetter.seconds(out.millis));
                if (out.seed != null) {
                    tellKey(to, "done-seed", "seed", out.seed);
                }
                if (out.gateways > 0) {
                    tellKey(to, "done-gateways", "count", out.gateways);
                }
                for (String note : out.notes) {
                    tellKey(to, "done-note", "note", note);
                }
                if (settings.discordDone) {
                    discord(messages.bare("discord-done", "world", r.world, "what", messages.bare("what." + r.mode)));
                }
                if (settings.chunky) {
                    String why = ChunkyHook.start(r.world, settings.chunkyShape, settings.chunkyX, settings.chunkyZ,
                            settings.chunkyRadius, settings.chunkyPattern);
                    if (why != null) {
                        getLogger().warning("Chunky: " + why);
                    }
                }
            } else {
                tellKey(r.who, "failed", "world", r.world, "why", out.error);
            }
            if (done != null) {
                done.accept(out.ok);
            }
        });
    }

    /** Runs the resets one after another, then tells whether every one worked. */
    void resetAll(List<Resetter.Request> requests, Consumer<Boolean> allOk) {
        resetFrom(requests, 0, true, allOk);
    }

    private void resetFrom(List<Resetter.Request> requests, int i, boolean ok, Consumer<Boolean> allOk) {
        if (i >= requests.size()) {
            allOk.accept(ok);
            return;
        }
        reset(requests.get(i), worked -> resetFrom(requests, i + 1, ok && worked, allOk));
    }
}
