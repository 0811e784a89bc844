package fyi.coolapps.endresetscheduler;

import java.time.DateTimeException;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * config.yml, validated: a bad value becomes the safe default and a warning in problems.
 */
final class Settings {

    /** The default main island radius in blocks. */
    static final int FREE_RADIUS = 512;
    /** The smallest main island radius accepted. */
    static final int MIN_RADIUS = 256;
    /** The largest main island radius accepted. */
    static final int MAX_RADIUS = 4096;

    /** How many schedules and worlds are free. */
    static final int FREE_SCHEDULES = 1;
    static final int FREE_WORLDS = 1;

    /** A protected area, given by two opposite corners. Read from either written form:
     * <pre>
     * name: [x1, z1, x2, z2]
     * name:
     *   world: world_the_end
     *   corners: [x1, z1, x2, z2]
     * </pre>
     */
    static final class Area {
        final String name;
        final String world;
        final int x1;
        final int z1;
        final int x2;
        final int z2;

        /**
         * @param name  the key the area is under
         * @param world the world it belongs to, or null for none given
         * @param x1
         * @param z1
         * @param x2
         * @param z2    any two opposite corners
         */
        Area(String name, String world, int x1, int z1, int x2, int z2) {
            // Corners are stored as given, not sorted, so code comparing them must take min and
            // max first, as load does.
            this.name = name;
            this.world = world;
            this.x1 = x1;
            this.z1 = z1;
            this.x2 = x2;
            this.z2 = z2;
        }
    }

    /** Whether anything runs at all. */
    boolean enabled = false;
    /** Language code for messages. Accepted: en, es. */
    String language = "en";
    /** Whether to show the startup banner. */
    boolean banner = true;
    /** World names from config.yml, trimmed, blanks dropped. */
    List<String> worlds = new ArrayList<>();
    /** "outer" or "full". */
    String mode = "outer";
    /** The main island radius in blocks. */
    int islandRadius = FREE_RADIUS;
    /**
     * Only areas whose corners all parsed; a rejected one is in problems instead.
     */
    List<Area> areas = new ArrayList<>();
    /** The zone times are written and read in. "server" means the machine's own clock. */
    ZoneId zone = ZoneId.systemDefault();
    /** "server" or the zone id as written, for messages; the parsed zone is what compares. */
    String zoneText = "server";
    /** Every schedule that parsed; one that failed is in problems instead. */
    List<Schedule> schedules = new ArrayList<>();
    /** Whether a restart runs a reset missed while the server was off. */
    boolean runMissed = true;
    /** The warning times in seconds, longest first, duplicates dropped. */
    List<Long> warnings = new ArrayList<>();
    /** Whether a countdown bar is shown. */
    boolean bar = true;
    /** The seconds before a reset the bar starts from, 5m by default. */
    long barSeconds = 300;
    /** Where players are sent: "respawn" or "spawn". */
    String evacuateTo = "respawn";
    /** Whether a reset uses a new seed. */
    boolean newSeed = false;

    /** Whether a reset runs Chunky pregeneration. */
    boolean chunky = false;
    /** Chunky's shape. */
    String chunkyShape = "circle";
    /** Chunky's pattern. */
    String chunkyPattern = "concentric";
    /** Chunky's radius in blocks, from 16 to 1000000. */
    int chunkyRadius = 3000;
    /** Chunky's center X coordinate. */
    int chunkyX = 0;
    /** Chunky's center Z coordinate. */
    int chunkyZ = 0;
    /** Commands run before a reset, without the leading slash. */
    List<String> before = new ArrayList<>();
    /** Commands run after a reset, without the leading slash. */
    List<String> after = new ArrayList<>();

    /** The Discord webhook address; empty means Discord messages are off. */
    String webhook = "";
    /** The Discord warning times in seconds, longest first. */
    List<Long> discordWarnings = new ArrayList<>();
    /** Whether a finished reset announces itself on Discord. */
    boolean discordDone = true;
    /** Seconds a confirmation stays open. */
    int confirmSeconds = 30;
    /** Whether to look for plugin updates. */
    boolean updatesCheck = true;
    /** Whether found updates are downloaded. */
    boolean updatesDownload = true;
    /** Whether anonymous statistics are sent. */
    boolean telemetry = true;
    /** The license key as normalized by License.normalize. */
    String licenseKey = "";
    /** Whether protection stones are allowed on the main island. */
    boolean stonesIsland = true;
    /** Whether protection stones are allowed outside the main island. */
    boolean stonesOuter = true;
    /** "return", "delete" or "keep": what happens to existing protection stones. */
    String stonesExisting = "return";

    /** Every problem found while loading, as warned. */
    final List<String> problems = new ArrayList<>();

    /** "allow" or "block" as written; "allow" accepted as "true"/"yes", "block" as "false"/"no". Anything else is a problem and allows. */
    private static boolean allowed(Settings s, FileConfiguration c, Logger log, String key) {
        Object raw = c.get(key, "allow");
        // String.valueOf also turns an unquoted true or false, which YAML reads as a Boolean, into
        // text that matches below.
        String v = String.valueOf(raw).trim().toLowerCase(Locale.ROOT);
        if (v.equals("allow") || v.equals("true") || v.equals("yes")) {
            return true;
        }
        if (v.equals("block") || v.equals("false") || v.equals("no")) {
            return false;
        }
        s.problem(log, key + " is \"" + raw + "\", not allow or block; using allow");
        return true;
    }

    /**
     * Reads and validates config.yml; a bad value comes back as the safe default and a reason in problems.
     *
     * @param log where problems are warned
     * @return the validated settings
     */
    static Settings load(FileConfiguration c, Logger log) {
        // A new Settings already holds every default, so a branch that only reports a problem
        // keeps that default.
        Settings s = new Settings();
        s.enabled = c.getBoolean("enabled", false);
        String lang = c.getString("language", "en").trim().toLowerCase(Locale.ROOT);
        if (lang.equals("en") || lang.equals("es")) {
            s.language = lang;
        } else {
            s.problem(log, "language is \"" + lang + "\", not en or es; using en");
        }
        s.banner = c.getBoolean("banner", true);
        // Entries are trimmed and blanks dropped, but repeats are kept.
        for (String w : c.getStringList("worlds")) {
            if (!w.trim().isEmpty()) {
                s.worlds.add(w.trim());
            }
        }
        s.mode = mode(c.getString("mode", "outer"));
        if (s.mode == null) {
            s.problem(log, "mode is \"" + c.getString("mode") + "\", not outer or full; using outer");
            s.mode = "outer";
        }
        s.islandRadius = range(s, c, log, "main-island.radius", FREE_RADIUS, MIN_RADIUS, MAX_RADIUS);
        // When protected-areas is set to something that is not a section, Bukkit returns null
        // here, and areas are skipped without a problem.
        ConfigurationSection areas = c.isSet("protected-areas") ? c.getConfigurationSection("protected-areas") : null;
        if (areas != null) {
            for (String name : areas.getKeys(false)) {
                String world = null;
                List<?> corners;
                if (areas.isConfigurationSection(name)) {
                    ConfigurationSection a = areas.getConfigurationSection(name);
                    world = a.getString("world");
                    corners = a.getList("corners");
                } else {
                    // In the short form the value must itself be the list. A scalar gives no list,
                    // and ints then reports the area.
                    corners = areas.getList(name);
                }
                int[] v = ints(corners, 4);
                if (v == null) {
                    s.problem(log, "protected-areas." + name + " needs four whole numbers: [x1, z1, x2, z2]; the area is not protected");
                    continue;
                }
                // The area is kept whether or not it touches the main island; the message below
                // only informs. A blank world becomes null, the same as no world given.
                s.areas.add(new Area(name, world != null && !world.trim().isEmpty() ? world.trim() : null, v[0], v[1], v[2], v[3]));
                // The main island spans x and z from -128 to 143.
                if (Math.min(v[0], v[2]) <= 143 && Math.max(v[0], v[2]) >= -128 && Math.min(v[1], v[3]) <= 143 && Math.max(v[1], v[3]) >= -128) {
                    log.info("config.yml: protected-areas." + name + " covers part of the main island. A full reset keeps it; if it holds a gateway or an exit portal, the game takes the dragon for already killed and no new dragon appears until a player respawns it with end crystals.");
                }
            }
        }
        String zone = c.getString("time-zone", "server").trim();
        s.zoneText = zone.isEmpty() ? "server" : zone;
        // "Server" is matched in any case and stored as lowercase "server".
        if (!s.zoneText.equalsIgnoreCase("server")) {
            try {
                // On failure s.zone is never assigned, so it keeps the server default set at
                // construction.
                s.zone = ZoneId.of(s.zoneText);
            } catch (DateTimeException e) {
                s.problem(log, "time-zone is \"" + s.zoneText + "\", which is not a zone id such as America/Argentina/Buenos_Aires, Europe/Madrid or UTC; using the server's clock");
                s.zoneText = "server";
            }
        } else {
            s.zoneText = "server";
        }
        ConfigurationSection sched = c.isSet("schedules") ? c.getConfigurationSection("schedules") : null;
        if (sched != null) {
            for (String name : sched.getKeys(false)) {
                // A scalar or a list under schedules has no section, so it comes back null and is
                // skipped with a problem.
                ConfigurationSection one = sched.getConfigurationSection(name);
                if (one == null) {
                    s.problem(log, "schedules." + name + " is not a schedule (it needs every and at); skipped");
                    continue;
                }
                List<String> bad = new ArrayList<>();
                // The LinkedHashMap keeps the keys in the order the section lists them.
                Map<String, Object> raw = new LinkedHashMap<>(one.getValues(false));
                Schedule parsed = Schedule.parse(name, raw, bad);
                // Problems from parsing are reported even when the schedule still parses. A null
                // result means it failed outright.
                for (String b : bad) {
                    s.problem(log, b);
                }
                if (parsed == null) {
                    s.problem(log, "schedules." + name + " will not run until that is fixed");
                    continue;
                }
                s.schedules.add(parsed);
            }
        }
        s.runMissed = c.getBoolean("run-missed", true);
        s.warnings = durations(s, c, log, "warnings", 1, 604800);
        s.bar = c.getBoolean("countdown-bar.enabled", true);
        // Whatever comes back outside 10 to 86400 keeps the default of 300 seconds.
        long bar = Times.seconds(c.get("countdown-bar.from", "5m"));
        if (bar >= 10 && bar <= 86400) {
            s.barSeconds = bar;
        } else {
            s.problem(log, "countdown-bar.from is \"" + c.get("countdown-bar.from") + "\", not a time from 10s to 24h; using 5m");
        }
        String evac = c.getString("evacuate-to", "respawn").trim().toLowerCase(Locale.ROOT);
        if (evac.equals("respawn") || evac.equals("spawn")) {
            s.evacuateTo = evac;
        } else {
            s.problem(log, "evacuate-to is \"" + evac + "\", not respawn or spawn; using respawn");
        }
        s.newSeed = c.getBoolean("new-seed", false);
        s.stonesIsland = allowed(s, c, log, "protection-stones.main-island");
        s.stonesOuter = allowed(s, c, log, "protection-stones.outer");
        String ex = c.getString("protection-stones.existing", "return").trim().toLowerCase(Locale.ROOT);
        if (ex.equals("return") || ex.equals("delete") || ex.equals("keep")) {
            s.stonesExisting = ex;
        } else {
            s.problem(log, "protection-stones.existing is \"" + ex + "\", not return, delete or keep; using return");
        }
        s.chunky = c.getBoolean("chunky.enabled", false);
        // An unset radius uses 3000 silently; a set one outside 16 to 1000000 is reported and also
        // gives 3000.
        s.chunkyRadius = range(s, c, log, "chunky.radius", 3000, 16, 1000000);
        String shape = c.getString("chunky.shape", "circle").trim().toLowerCase(Locale.ROOT);
        // Only one word of 1 to 24 lowercase letters, digits or underscores passes; a space or any
        // other character falls back to the default.
        if (shape.matches("[a-z0-9_]{1,24}")) {
            s.chunkyShape = shape;
        } else {
            s.problem(log, "chunky.shape is \"" + shape + "\"; using circle");
        }
        String pattern = c.getString("chunky.pattern", "concentric").trim().toLowerCase(Locale.ROOT);
        if (pattern.matches("[a-z0-9_]{1,24}")) {
            s.chunkyPattern = pattern;
        } else {
            s.problem(log, "chunky.pattern is \"" + pattern + "\"; using concentric");
        }
        // When unset, the center stays [0, 0] without a problem. When set, both numbers must pass
        // or neither is used.
        if (c.isSet("chunky.center")) {
            int[] center = ints(c.getList("chunky.center"), 2);
            if (center == null) {
                s.problem(log, "chunky.center needs two whole numbers: [x, z]; using [0, 0]");
            } else {
                s.chunkyX = center[0];
                s.chunkyZ = center[1];
            }
        }
        s.before = commands(c.getStringList("commands.before"));
        s.after = commands(c.getStringList("commands.after"));
        String hook = c.getString("discord.webhook-url", "").trim();
        // An empty address is accepted and turns Discord off. A non-empty address that fails
        // Discord.valid leaves webhook empty too, but it is reported.
        if (hook.isEmpty() || Discord.valid(hook)) {
            s.webhook = hook;
        } else {
            s.problem(log, "discord.webhook-url is not a Discord webhook address (https://discord.com/api/webhooks/...); nothing is sent to Discord");
        }
        s.discordWarnings = durations(s, c, log, "discord.warnings", 1, 604800);
        s.discordDone = c.getBoolean("discord.announce-done", true);
        s.updatesCheck = c.getBoolean("updates.check", true);
        s.updatesDownload = c.getBoolean("updates.download", true);
        s.telemetry = c.getBoolean("telemetry.enabled", true);
        s.licenseKey = License.normalize(c.getString("license.key", ""));
        return s;
    }

    /**
     * Every problem is both kept for later display and warned at once with the file name in front.
     */
    private void problem(Logger log, String text) {
        problems.add(text);
        log.warning("config.yml: " + text);
    }

    /** Reads one mode word: "outer" or "exterior" mean outer, "full", "completo" or "todo" mean full; anything else is null. */
    static String mode(String raw) {
        String m = Schedule.fold(raw);
        if (m.equals("outer") || m.equals("exterior")) {
            return "outer";
        }
        if (m.equals("full") || m.equals("completo") || m.equals("todo")) {
            return "full";
        }
        return null;
    }

    /** Trims commands, drops their leading slashes and drops the blank ones. */
    private static List<String> commands(List<String> raw) {
        List<String> out = new ArrayList<>();
        for (String c : raw) {
            String t = c == null ? "" : c.trim();
            // A loop rather than a single strip, so "//say hi" becomes "say hi". Null entries
            // become blank and are dropped.
            while (t.startsWith("/")) {
                t = t.substring(1);
            }
            if (!t.isEmpty()) {
                out.add(t);
            }
        }
        return out;
    }

    /** Exactly n whole numbers, each within ±30000000; null otherwise. */
    private static int[] ints(List<?> list, int n) {
        if (list == null || list.size() != n) {
            return null;
        }
        int[] out = new int[n];
        for (int i = 0; i < n; i++) {
            Object o = list.get(i);
            // A decimal, text or any other type rejects the whole list, not just that entry. The
            // bound is checked on the long, so the int cast below never truncates.
            if (!(o instanceof Integer) && !(o instanceof Long) && !(o instanceof Short)) {
                return null;
            }
            long v = ((Number) o).longValue();
            if (v < -30000000 || v > 30000000) {
                return null;
            }
            out[i] = (int) v;
        }
        return out;
    }

    /** Reads a list of time spans into deduplicated seconds, longest first, dropping values outside [min, max] with a problem line. */
    private static List<Long> durations(Settings s, FileConfiguration c, Logger log, String key, long min, long max) {
        // The reverse-order set sorts longest first and drops repeats. Entries reading as 600, 30
        // and 600 seconds give [600, 30]. The bounds 1 to 604800 are one second to seven days.
        TreeSet<Long> set = new TreeSet<>(Collections.reverseOrder());
        // A missing key gives null here, and the result is then an empty list with no problem
        // reported.
        List<?> raw = c.getList(key);
        if (raw != null) {
            for (Object o : raw) {
                long sec = Times.seconds(o);
                if (sec >= min && sec <= max) {
                    set.add(sec);
                } else {
                    s.problem(log, key + ": \"" + o + "\" is not a time such as 10m, 30s or 1h; skipped");
                }
            }
        }
        return new ArrayList<>(set);
    }

    /**
     * Reads one whole number that must fit the range, or says why not and returns the default.
     *
     * @param s     collects the problem
     * @param c     the configuration
     * @param log   where a problem is warned
     * @param key   the dotted key
     * @param def   what stands in when the key is unset or invalid
     * @param min
     * @param max   inclusive
     * @return an int inside [min, max] or def
     */
    private static int range(Settings s, FileConfiguration c, Logger log, String key, int def, int min, int max) {
        if (!c.isSet(key)) {
            return def;
        }
        Object raw = c.get(key);
        // Any value that is not an Integer, Long or Short becomes Long.MIN_VALUE, so text or a
        // decimal such as 600.5 always fails the range test and is reported. Checking the long
        // before the cast means a value like 5000000000 is caught instead of wrapping to a
        // different int.
        long v = (raw instanceof Integer) || (raw instanceof Long) || (raw instanceof Short) ? ((Number) raw).longValue() : Long.MIN_VALUE;
        if (v < min || v > max) {
            s.problem(log, key + " is " + raw + ", which is not a whole number from " + min + " to " + max + "; using " + def);
            return def;
        }
        return (int) v;
    }

    /** The mode a schedule resets with: its own mode, else the general one. */
    String modeOf(Schedule s) {
        // A null mode on the schedule means it inherits the general mode.
        return s.mode != null ? s.mode : this.mode;
    }

    /** Whether a schedule resets with a new seed: its own setting, else the general one. */
    boolean newSeedOf(Schedule s) {
        // The schedule's Boolean is null when it sets nothing, and then the general setting
        // applies.
        return s.newSeed != null ? s.newSeed : this.newSeed;
    }
}
