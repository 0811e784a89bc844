package fyi.coolapps.endresetscheduler;

import java.io.File;
import java.io.IOException;
import java.util.logging.Logger;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * state.yml: when each schedule last ran and each End was last reset. Everything in it reads with a default.
 */
final class State {

    private final File file;
    private final Logger log;
    private YamlConfiguration y = new YamlConfiguration();

    State(File dataFolder, Logger log) {
        this.file = new File(dataFolder, "state.yml");
        this.log = log;
        if (file.exists()) {
            y = YamlConfiguration.loadConfiguration(file);
        }
    }

    /** Writes the file. Best effort: a failure is only logged. */
    void save() {
        try {
            y.options().header("End Reset Scheduler: when each schedule last ran and each End was last reset. Times are milliseconds since 1970.\nDo not edit while the server runs. Deleting this file makes every schedule count again from today.");
            y.save(file);
        } catch (IOException e) {
            log.warning("Could not save state.yml: " + e.getMessage());
        }
    }

    /** Whether the previous run had the plugin enabled. */
    boolean wasEnabled() {
        return y.getBoolean("enabled", false);
    }

    /** Records whether this run enabled the plugin. */
    void setEnabled(boolean on) {
        y.set("enabled", on);
    }

    /** Dots in a name would nest YAML keys, so they become underscores. */
    private static String key(String name) {
        return "schedules." + name.replace('.', '_');
    }

    /** The schedule's signature when it was armed; "" if never. */
    String signature(String schedule) {
        return y.getString(key(schedule) + ".signature", "");
    }

    /** When this schedule was armed, 0 if never. */
    long armedSince(String schedule) {
        return y.getLong(key(schedule) + ".armed-since", 0);
    }

    /** Millis of the occurrence this schedule last handled, 0 if none. */
    long handled(String schedule) {
        return y.getLong(key(schedule) + ".handled", 0);
    }

    /**
     * The occurrence this schedule must skip.
     *
     * @param schedule the name
     * @return the skipped occurrence in millis, 0 if none
     */
    long skip(String schedule) {
        return y.getLong(key(schedule) + ".skip", 0);
    }

    /** Records a newly armed schedule: its signature and arming time, with handled and skip cleared. */
    void arm(String schedule, String signature, long now) {
        y.set(key(schedule) + ".signature", signature);
        y.set(key(schedule) + ".armed-since", now);
        y.set(key(schedule) + ".handled", 0L);
        y.set(key(schedule) + ".skip", 0L);
    }

    /** @param at millis of the occurrence this schedule last handled. */
    void setHandled(String schedule, long at) {
        y.set(key(schedule) + ".handled", at);
    }

    /** @param occurrence millis of the occurrence to skip. */
    void setSkip(String schedule, long occurrence) {
        y.set(key(schedule) + ".skip", occurrence);
    }

    /** Dots in a name would nest YAML keys, so they become underscores. */
    private static String worldKey(String name) {
        return "worlds." + name.replace('.', '_');
    }

    /**
     * When this world's End was last reset, 0 if never recorded.
     *
     * @param world the world's name
     * @return millis, or 0
     */
    long lastReset(String world) {
        return y.getLong(worldKey(world) + ".last-reset", 0);
    }

    /** The mode this world's last reset ran with; "" until its first reset. */
    String lastMode(String world) {
        return y.getString(worldKey(world) + ".last-mode", "");
    }

    /** How many resets were recorded for this world. */
    int resets(String world) {
        return y.getInt(worldKey(world) + ".resets", 0);
    }

    /**
     * Records that this world's End was just reset.
     *
     * @param world   the world's name
     * @param at      millis
     * @param mode    the mode it ran with
     * @param newSeed whether it used a new seed
     */
    void recordReset(String world, long at, String mode, boolean newSeed) {
        y.set(worldKey(world) + ".last-reset", at);
        y.set(worldKey(world) + ".last-mode", mode);
        y.set(worldKey(world) + ".last-new-seed", newSeed);
        y.set(worldKey(world) + ".resets", resets(world) + 1);
    }

    /** Whether this world's last reset used a new seed; false until its first reset. */
    boolean lastNewSeed(String world) {
        return y.getBoolean(worldKey(world) + ".last-new-seed", false);
    }

}
