package fyi.coolapps.endresetscheduler;

import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

/**
 * /endreset: help, status, now and confirm, cancel, skip, unskip, reload.
 */
final class EndResetCommand implements CommandExecutor {

    /** A reset asked for with now, waiting for confirm. */
    private static final class Pending {
        final String world;
        final String mode;
        final boolean newSeed;
        final long countdown;
        final long until;

        Pending(String world, String mode, boolean newSeed, long countdown, long until) {
            this.world = world;
            this.mode = mode;
            this.newSeed = newSeed;
            this.countdown = countdown;
            this.until = until;
        }
    }

    private final EndResetScheduler plugin;
    /** Sender name to the reset it asked for; one each. */
    private final Map<String, Pending> pending = new HashMap<>();

    EndResetCommand(EndResetScheduler plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        String sub = args.length == 0 ? "help" : args[0].toLowerCase(Locale.ROOT);
        Clock clock = plugin.clock();
        switch (sub) {
            case "help" -> plugin.messages().lines("help").forEach(sender::sendMessage);
            case "status" -> status(sender);
            case "now" -> now(sender, args);
            case "confirm" -> confirm(sender);
            case "cancel" -> plugin.tellKey(sender, clock.cancelManual() ? "cancelled" : "cancel-nothing");
            case "skip" -> {
                Clock.Due d = clock.skipNext();
                if (d == null) {
                    plugin.tellKey(sender, "skip-nothing");
                } else {
                    plugin.tellKey(sender, "skipped", "date", plugin.messages().date(d.when), "schedule", d.schedule.name);
                }
            }
            case "unskip" -> plugin.tellKey(sender, clock.unskip() ? "unskipped" : "unskip-nothing");
            case "reload" -> {
                plugin.reload();
                plugin.tellKey(sender, "reloaded", "problems", plugin.settings().problems.size());
            }
            default -> plugin.tellKey(sender, "unknown", "word", args[0]);
        }
        return true;
    }

    private void status(CommandSender to) {
        Settings s = plugin.settings();
        Messages m = plugin.messages();
        Clock clock = plugin.clock();
        State state = plugin.state();
        plugin.tellKey(to, "status-tier", "line",
                Banner.line(plugin.getDescription().getVersion(), plugin.tier(), Banner.consoleIsUtf8()));
        plugin.tellKey(to, "status-enabled", "state", m.plain(s.enabled ? "status-on" : "status-off"), "zone", s.zoneText);
        Clock.Due next = clock.next();
        if (next == null) {
            plugin.tellKey(to, "status-next-none");
        } else {
            plugin.tellKey(to, "status-next", "date", m.date(next.when), "schedule", next.schedule.name,
                    "left", m.duration((next.when.toInstant().toEpochMilli() - System.currentTimeMillis()) / 1000));
        }
        Clock.Due skipped = clock.skipped();
        if (skipped != null) {
            plugin.tellKey(to, "status-skipped", "date", m.date(skipped.when), "schedule", skipped.schedule.name);
        }
        List<String> waiting = new ArrayList<>();
        for (Schedule sc : clock.waitingForPro()) {
            waiting.add(sc.name);
        }
        if (!waiting.isEmpty()) {
            plugin.tellKey(to, "status-waiting", "schedules", String.join(", ", waiting));
        }
        for (String w : plugin.managedWorlds()) {
            long last = state.lastReset(w);
            if (last == 0) {
                plugin.tellKey(to, "status-world-never", "world", w);
            } else {
                plugin.tellKey(to, "status-world", "world", w, "count", state.resets(w),
                        "date", m.date(ZonedDateTime.ofInstant(Instant.ofEpochMilli(last), s.zone)),
                        "mode", m.mode("mode", state.lastMode(w)),
                        "seed", m.plain(state.lastNewSeed(w) ? "status-seed-new" : "status-seed-same"));
            }
        }
        Clock.Manual manual = clock.manual();
        if (manual != null) {
            plugin.tellKey(to, "status-manual", "world", manual.world, "mode", m.mode("mode", manual.mode),
                    "left", m.duration((manual.at - System.currentTimeMillis() + 999) / 1000));
        }
        plugin.tellKey(to, "status-problems", "count", s.problems.size());
        Stones stones = plugin.stones();
        if (!stones.installed()) {
            plugin.tellKey(to, "status-stones-none");
        } else if (stones.ready()) {
            plugin.tellKey(to, "status-stones", "closed", stones.inClosedZones(), "owed", stones.owedCount());
        } else {
            plugin.tellKey(to, "status-stones-problem", "problem", stones.problem());
        }
        plugin.tellKey(to, "status-chunky", "state", m.plain(ChunkyHook.installed() ? "status-installed" : "status-missing"));
    }

    /** now [outer|full] [world] [new-seed] [countdown], in any order: asks to confirm. */
    private void now(CommandSender to, String[] args) {
        Settings s = plugin.settings();
        if (plugin.clock().busy()) {
            plugin.tellKey(to, "busy");
            return;
        }
        List<String> managed = plugin.managedWorlds();
        String world = managed.isEmpty() ? null : managed.get(0);
        String mode = s.mode;
        boolean seed = plugin.pro() && s.newSeed;
        long countdown = 0;
        for (int i = 1; i < args.length; i++) {
            String a = args[i];
            String named = null;
            for (String w : managed) {
                if (w.equalsIgnoreCase(a)) {
                    named = w;
                }
            }
            if (named != null) {
                world = named;
            } else if (Settings.mode(a) != null) {
                mode = Settings.mode(a);
            } else if (a.equalsIgnoreCase("new-seed")) {
                if (!plugin.pro()) {
                    plugin.tellKey(to, "now-seed-pro");
                    return;
                }
                seed = true;
            } else if (Times.seconds(a) >= 0) {
                countdown = Times.seconds(a);
            } else if (Bukkit.getWorld(a) != null) {
                plugin.tellKey(to, "now-not-managed", "world", a);
                return;
            } else {
                plugin.tellKey(to, "now-unknown", "word", a);
                return;
            }
        }
        if (world == null) {
            plugin.tellKey(to, "now-no-world");
            return;
        }
        pending.put(to.getName(), new Pending(world, mode, seed, countdown,
                System.currentTimeMillis() + s.confirmSeconds * 1000L));
        plugin.tellKey(to, "now-confirm", "world", world, "mode", plugin.messages().mode("mode", mode),
                "time", when(countdown), "seconds", s.confirmSeconds);
    }

    private void confirm(CommandSender to) {
        Pending p = pending.remove(to.getName());
        if (p == null) {
            plugin.tellKey(to, "confirm-nothing");
        } else if (System.currentTimeMillis() > p.until) {
            plugin.tellKey(to, "confirm-late", "seconds", plugin.settings().confirmSeconds);
        } else if (plugin.clock().busy()) {
            plugin.tellKey(to, "busy");
        } else {
            plugin.clock().startManual(new Clock.Manual(p.world, p.mode, p.newSeed,
                    System.currentTimeMillis() + p.countdown * 1000L, to));
            plugin.tellKey(to, "countdown", "world", p.world, "time", when(p.countdown));
        }
    }

    /** "at once", or "in" the countdown. */
    private String when(long countdown) {
        Messages m = plugin.messages();
        return countdown == 0 ? m.plain("now-at-once") : m.plain("now-in", "time", m.duration(countdown));
    }
}
