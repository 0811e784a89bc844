package fyi.coolapps.endresetscheduler;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * The watch behind the schedules: ticked on the main thread, it decides what
 * is due, warns, counts down, and runs at most one scheduled attempt at a
 * time. When occurrences coincide, they become one reset: a world runs the
 * most demanding mode among those due, merged, never twice.
 *
 * Everything that must survive a restart goes through {@link State}. The clock
 * itself owns only what has no meaning without the run it decided to start.
 */
final class Clock {

    /**
     * How late an occurrence from before the clock started may be found and
     * still count as on time. Later than this, it is treated as missed.
     */
    static final long LATE_MILLIS = 120_000L;

    /** How many times the attempt is made if the resetter fails. */
    static final int TRIES = 3;

    /** How long to wait before trying again. */
    static final long RETRY_MILLIS = 60_000L;

    /** One occurrence of a schedule. */
    static final class Due {
        final Schedule schedule;
        final ZonedDateTime when;

        Due(Schedule schedule, ZonedDateTime when) {
            this.schedule = schedule;
            this.when = when;
        }
    }

    /** A countdown started by hand. */
    static final class Manual {
        final String world;
        final String mode;
        final boolean newSeed;
        final long at;          /* epoch millis of the run */
        final CommandSender who;
        /**
         * Seconds left at the last tick; at first the countdown's length plus one, so the first
         * tick announces a lead equal to the countdown and none longer.
         */
        long lastRemaining;

        Manual(String world, String mode, boolean newSeed, long at, CommandSender who) {
            this.world = world;
            this.mode = mode;
            this.newSeed = newSeed;
            this.at = at;
            this.who = who;
            this.lastRemaining = (at - System.currentTimeMillis() + 999) / 1000 + 1;
        }
    }

    /** The scheduled attempt in flight, with what it has to come back for. */
    private static final class Attempt {
        /**
         * Insertion order fixes the order of worlds in merge() and of names in the joined reason
         * text.
         */
        final Map<Schedule, Long> occurrences = new LinkedHashMap<>();
        final List<Resetter.Request> requests = new ArrayList<>();
        int tries;
        long nextTry;
        boolean inFlight;
    }

    private final EndResetScheduler plugin;
    /** When this clock began watching: only an occurrence before it fell while the server was off. */
    private final long watchingSince = System.currentTimeMillis();

    /** schedule name -> seconds left at the last tick. */
    private final Map<String, Long> lastRemaining = new LinkedHashMap<>();
    /** occurrence/seconds: do not repeat a warning. Cleared on re-arm. */
    private final Set<String> announced = new HashSet<>();

    private Attempt attempt;
    private Manual manual;
    private BossBar bar;

    Clock(EndResetScheduler plugin) {
        this.plugin = plugin;
    }

    Manual manual() { return manual; }

    boolean busy() { return attempt != null || manual != null || plugin.resetter().running(); }

    /**
     * Marks the start of a watch: schedules whose stored signature does not
     * match the current one, that were never armed, or that are seen again
     * after the switch was turned on, are re-anchored "from now".
     */
    void arm() {
        Settings s = plugin.settings();
        State state = plugin.state();
        long now = System.currentTimeMillis();
        // True only on the first arm after enabled goes from false to true; the previous value is
        // stored below.
        boolean switchedOn = s.enabled && !state.wasEnabled();
        for (Schedule sc : s.schedules) {
            // The zone is part of the signature, so changing the time zone re-anchors every
            // schedule.
            String sig = sc.signature() + "/" + s.zone.getId();
            /* Only a schedule already armed with the same signature, while the
             * watch stayed on, is left alone. */
            if (!switchedOn && sig.equals(state.signature(sc.name))
                    && state.armedSince(sc.name) != 0) {
                continue;
            }
            // Anchoring at now means no occurrence before this moment is owed.
            state.arm(sc.name, sig, now);
        }
        state.setEnabled(s.enabled);
        state.save();
        lastRemaining.clear();
        announced.clear();
    }

    /** The enabled schedules this tick watches; Lite runs only the first one. */
    List<Schedule> active() {
        List<Schedule> out = new ArrayList<>();
        for (Schedule sc : plugin.settings().schedules) {
            if (!sc.enabled) continue;
            out.add(sc);
            if (!plugin.pro() && out.size() >= Settings.FREE_SCHEDULES) break;
        }
        return out;
    }

    /** The schedules enabled on paper but not run because this is Lite. */
    List<Schedule> waitingForPro() {
        List<Schedule> out = new ArrayList<>();
        if (plugin.pro()) return out;
        int on = 0;
        for (Schedule sc : plugin.settings().schedules) {
            if (!sc.enabled) continue;
            // The first enabled schedule is the one active() runs in Lite; every later one waits.
            if (++on > Settings.FREE_SCHEDULES) out.add(sc);
        }
        return out;
    }

    /** The moment the schedule's clock is measured from: last handled run, or anchor. */
    private ZonedDateTime base(Schedule sc, ZoneId zone) {
        State state = plugin.state();
        // The later of the two wins: a fresh re-arm overrides an older handled run, and a handled
        // run moves the base past the anchor.
        long from = Math.max(state.handled(sc.name), state.armedSince(sc.name));
        return ZonedDateTime.ofInstant(Instant.ofEpochMilli(from), zone);
    }

    private LocalDate anchor(Schedule sc, ZoneId zone) {
        return ZonedDateTime.ofInstant(Instant.ofEpochMilli(plugin.state().armedSince(sc.name)),
                zone).toLocalDate();
    }

    /** The occurrence that {@code sc} owes next, ignoring skips. */
    Due due(Schedule sc) {
        ZoneId zone = plugin.settings().zone;
        ZonedDateTime when = sc.next(base(sc, zone), anchor(sc, zone));
        return when == null ? null : new Due(sc, when);
    }

    /**
     * The next occurrence of a scheduled reset. A skipped occurrence is
     * replaced by the one after it.
     */
    Due next() {
        if (!plugin.settings().enabled) return null;
        Due best = null;
        for (Schedule sc : active()) {
            Due d = due(sc);
            if (d == null) continue;
            if (plugin.state().skip(sc.name) == d.when.toInstant().toEpochMilli()) {
                ZonedDateTime after = sc.next(d.when, anchor(sc, plugin.settings().zone));
                if (after == null) continue;
                d = new Due(sc, after);
            }
            if (best == null || d.when.isBefore(best.when)) best = d;
        }
        return best;
    }

    /** One tick, on the main thread. */
    void tick() {
        Settings s = plugin.settings();
        long now = System.currentTimeMillis();

        long barLeft = Long.MAX_VALUE;
        Set<String> barWorlds = new HashSet<>();

        /* A manual countdown warns and shows the bar like a scheduled reset,
         * then runs once. */
        if (manual != null) {
            // Rounds up to whole seconds: 1,001 ms left shows as 2 s, 1 ms as 1 s.
            long left = Math.max(0, (manual.at - now + 999) / 1000);
            if (now >= manual.at) {
                Manual m = manual;
                manual = null;
                hideBar();
                plugin.tellKey(m.who, "now-started", "world", m.world,
                        "mode", plugin.messages().mode("mode", m.mode));
                // Returns at once: the reset it starts makes the resetter busy, so the scheduled
                // checks wait for later ticks.
                plugin.reset(new Resetter.Request(m.world, m.mode, m.newSeed, "manual", m.who), null);
                return;
            }
            warn(left, manual.lastRemaining, "manual:" + manual.at, manual.mode);
            manual.lastRemaining = left;
            barLeft = left;
            barWorlds.add(manual.world);
        }

        /* A scheduled attempt already running, or waiting to be tried again. */
        if (attempt != null) {
            // A retry waits for both the delay and an idle resetter, and never overlaps a try
            // still in flight.
            if (!attempt.inFlight && !plugin.resetter().running() && now >= attempt.nextTry) {
                launch(attempt);
            }
            showBar(barLeft, barWorlds);
            return;
        }

        if (plugin.resetter().running() || !s.enabled) {
            showBar(barLeft, barWorlds);
            return;
        }

        ZonedDateTime zoned = ZonedDateTime.ofInstant(Instant.ofEpochMilli(now), s.zone);
        Attempt starting = null;

        /* The most demanding mode among the occurrences falling at the same
         * instant, so that coinciding resets are warned as one. */
        Map<Long, String> modeAt = new HashMap<>();
        for (Schedule sc : active()) {
            Due d = due(sc);
            if (d == null) continue;
            long at = d.when.toInstant().toEpochMilli();
            // A skipped occurrence is left out so it cannot raise the mode warned for others.
            if (plugin.state().skip(sc.name) == at) continue;
            modeAt.merge(at, s.modeOf(sc), Schedule::merged);
        }

        for (Schedule sc : active()) {
            Due d = due(sc);
            if (d == null) continue;
            long at = d.when.toInstant().toEpochMilli();
            String mode = modeAt.getOrDefault(at, s.modeOf(sc));

            if (now < at) {
                if (plugin.state().skip(sc.name) == at) continue;
                long left = (at - now + 999) / 1000;
                Long before = lastRemaining.get(sc.name);
                // With no earlier reading, before is left + 1, so only a lead equal to the
                // remaining seconds fires; leads already passed stay silent.
                warn(left, before == null ? left + 1 : before, sc.name + ":" + at, mode);
                lastRemaining.put(sc.name, left);
                // The bar follows the nearest occurrence; schedules tied on the same second add
                // their worlds.
                if (left < barLeft) { barLeft = left; barWorlds.clear(); }
                if (left == barLeft) barWorlds.addAll(worldsOf(sc));
                continue;
            }

            lastRemaining.remove(sc.name);
            /* The occurrence that is now due: the latest one up to now since the
             * base, or the owed one if there is none. */
            ZonedDateTime last = sc.previous(zoned, base(sc, s.zone), anchor(sc, s.zone));
            // Several occurrences that passed while the server was off collapse into the latest
            // one; earlier ones are never run one by one.
            long occurrence = last == null ? at : last.toInstant().toEpochMilli();

            // The skip may hold either the owed occurrence or the latest one, so both are checked.
            if (plugin.state().skip(sc.name) == occurrence
                    || plugin.state().skip(sc.name) == at) {
                plugin.state().setHandled(sc.name, occurrence);
                plugin.state().setSkip(sc.name, 0);
                plugin.state().save();
                plugin.getLogger().info("The reset of schedule \"" + sc.name + "\" was skipped, as asked with /endreset skip.");
                continue;
            }

            // An occurrence from before the watch began, found more than 120,000 ms (2 minutes)
            // late, counts as missed; one that fell while another reset ran is still run.
            boolean missed = occurrence < watchingSince && now - occurrence > LATE_MILLIS;
            if (missed && !s.runMissed) {
                plugin.state().setHandled(sc.name, occurrence);
                plugin.state().save();
                plugin.getLogger().info("Schedule \"" + sc.name + "\": the reset of "
                        + plugin.messages().date(ZonedDateTime.ofInstant(Instant.ofEpochMilli(occurrence), s.zone))
                        + " was missed while the server was off, and run-missed is false: waiting for the next one.");
                continue;
            }
            if (missed) {
                plugin.getLogger().info("Schedule \"" + sc.name + "\": the reset of "
                        + plugin.messages().date(ZonedDateTime.ofInstant(Instant.ofEpochMilli(occurrence), s.zone))
                        + " was missed while the server was off; doing it now (run-missed).");
            }
            if (starting == null) starting = new Attempt();
            starting.occurrences.put(sc, occurrence);
        }

        if (starting != null) {
            starting.requests.addAll(merge(starting.occurrences.keySet()));
            // The occurrences are still marked handled, so this warning is not repeated every
            // tick.
            if (starting.requests.isEmpty()) {
                plugin.getLogger().warning("A reset was due, but this server has no End to reset.");
                for (var e : starting.occurrences.entrySet()) {
                    plugin.state().setHandled(e.getKey().name, e.getValue());
                }
                plugin.state().save();
            } else {
                attempt = starting;
                launch(starting);
            }
            hideBar();
            return;
        }

        showBar(barLeft, barWorlds);
    }

    /**
     * The worlds a schedule resets, among the worlds the plugin manages.
     * Empty in the schedule means all of them.
     */
    private List<String> worldsOf(Schedule sc) {
        List<String> managed = plugin.managedWorlds();
        if (sc.worlds.isEmpty()) return managed;
        List<String> out = new ArrayList<>();
        for (String w : managed) {
            for (String mine : sc.worlds) {
                if (mine.equalsIgnoreCase(w)) out.add(w);
            }
        }
        return out;
    }

    /**
     * The due schedules as reset requests, merged per world: a world is reset
     * once, with the most demanding mode among those scheduled for it.
     */
    private List<Resetter.Request> merge(Set<Schedule> due) {
        Settings s = plugin.settings();
        /* Keeps the worlds in the order they were first met. */
        Map<String, Resetter.Request> byWorld = new LinkedHashMap<>();
        for (Schedule sc : due) {
            for (String w : worldsOf(sc)) {
                Resetter.Request have = byWorld.get(w);
                String mode = s.modeOf(sc);
                // Full wins over outer: full + outer on one world gives full, whatever the order.
                boolean full = mode.equals("full") || (have != null && have.mode.equals("full"));
                // A new seed needs Pro; once any merged schedule asks for one, it stays.
                boolean seed = (plugin.pro() && s.newSeedOf(sc)) || (have != null && have.newSeed);
                String reason = have == null ? "schedule " + sc.name
                        : have.reason + " + " + sc.name;
                byWorld.put(w, new Resetter.Request(w, full ? "full" : "outer", seed, reason, null));
            }
        }
        return new ArrayList<>(byWorld.values());
    }

    private void launch(Attempt a) {
        // Set before resetAll so a tick while it runs does not launch a second try.
        a.inFlight = true;
        a.tries++;
        plugin.resetAll(a.requests, allOk -> {
            a.inFlight = false;
            // After the last failed try the occurrences are still marked handled, so the next tick
            // does not start them again.
            if (allOk || a.tries >= TRIES) {
                if (!allOk) {
                    plugin.getLogger().severe("The scheduled reset failed " + TRIES
                            + " times and was given up. /endreset now tries it by hand.");
                }
                for (var e : a.occurrences.entrySet()) {
                    plugin.state().setHandled(e.getKey().name, e.getValue());
                }
                plugin.state().save();
                // Cleared only if this is still the current attempt.
                if (attempt == a) attempt = null;
            } else {
                a.nextTry = System.currentTimeMillis() + RETRY_MILLIS;
                plugin.getLogger().warning("The scheduled reset will be tried again in a minute (try "
                        + (a.tries + 1) + " of " + TRIES + ").");
            }
        });
    }

    private void warn(long left, long before, String occurrence, String mode) {
        Settings s = plugin.settings();
        Messages m = plugin.messages();
        /* Keeps the set of announced warnings from growing without bound. */
        if (announced.size() > 500) announced.clear();
        for (long lead : s.warnings) {
            // The key drops everything up to the first colon, so occurrences at the same
            // millisecond share it: "a:5000" and "b:5000" both give "5000/60", one broadcast per
            // lead.
            if (left <= lead && lead < before
                    && announced.add(occurrence.substring(occurrence.indexOf(':') + 1) + "/" + lead)) {
                plugin.broadcast("warning",
                        "time", m.duration(lead),
                        "what", m.mode("what", mode));
            }
        }
        if (plugin.pro() && !s.webhook.isEmpty()) {
            for (long lead : s.discordWarnings) {
                if (left <= lead && lead < before
                        && announced.add("discord/" + occurrence.substring(occurrence.indexOf(':') + 1) + "/" + lead)) {
                    plugin.discord(m.bare("discord-warning",
                            "time", m.duration(lead), "what", m.bare("what." + mode)));
                }
            }
        }
    }

    private void showBar(long left, Set<String> worlds) {
        Settings s = plugin.settings();
        // The bar is shown only in Pro, when enabled, within barSeconds of the run and with at
        // least one world.
        if (!plugin.pro() || !s.bar || left > s.barSeconds || worlds.isEmpty()) {
            hideBar();
            return;
        }
        /* An empty translation turns the bar off. */
        String title = plugin.messages().plain("bar", "clock", Times.clock(left));
        if (title.isEmpty()) {
            hideBar();
            return;
        }
        if (bar == null) {
            bar = Bukkit.createBossBar(title, BarColor.PURPLE, BarStyle.SOLID);
        }
        bar.setTitle(title);
        // Fraction of the window left: 30 s left of a 60 s window gives 0.5, clamped to 0..1.
        bar.setProgress(Math.max(0d, Math.min(1d, (double) left / s.barSeconds)));
        Set<Player> in = new HashSet<>();
        for (String name : worlds) {
            World w = Bukkit.getWorld(name);
            if (w != null) in.addAll(w.getPlayers());
        }
        // Iterates over a copy, since removePlayer changes the set being read.
        for (Player p : new ArrayList<>(bar.getPlayers())) {
            if (!in.contains(p)) bar.removePlayer(p);
        }
        for (Player p : in) {
            if (!bar.getPlayers().contains(p)) bar.addPlayer(p);
        }
        bar.setVisible(true);
    }

    void hideBar() {
        if (bar == null) return;
        bar.removeAll();
        bar.setVisible(false);
        // Dropped so the next showBar creates a fresh bar.
        bar = null;
    }

    // ---- manual countdown ----

    void startManual(Manual m) { this.manual = m; }

    boolean cancelManual() {
        if (manual == null) return false;
        manual = null;
        hideBar();
        return true;
    }

    /**
     * Skips the next occurrence of any schedule. Storing its time is enough:
     * {@link #tick} consumes it when time reaches it. Returns the occurrence
     * skipped, if any.
     */
    Due skipNext() {
        Due best = null;
        for (Schedule sc : active()) {
            Due d = due(sc);
            if (d == null) continue;
            // An already-skipped schedule is passed over, so a second call skips another
            // schedule's next occurrence.
            if (plugin.state().skip(sc.name) == d.when.toInstant().toEpochMilli()) continue;
            if (best == null || d.when.isBefore(best.when)) best = d;
        }
        if (best == null) return null;
        // The schedule holds one skip time, so this replaces any earlier skip on it.
        plugin.state().setSkip(best.schedule.name, best.when.toInstant().toEpochMilli());
        plugin.state().save();
        return best;
    }

    /** Cancels whatever skip is armed, on every schedule. */
    boolean unskip() {
        boolean any = false;
        for (Schedule sc : plugin.settings().schedules) {
            if (plugin.state().skip(sc.name) != 0) {
                plugin.state().setSkip(sc.name, 0);
                any = true;
            }
        }
        if (any) plugin.state().save();
        return any;
    }

    /** The next occurrence armed to be skipped, if any. */
    Due skipped() {
        for (Schedule sc : active()) {
            Due d = due(sc);
            // Only the owed occurrence is compared, not the one next() moves on to.
            if (d != null && plugin.state().skip(sc.name) == d.when.toInstant().toEpochMilli()) {
                return d;
            }
        }
        return null;
    }
}
