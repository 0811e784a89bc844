/* Stand-in for the Bukkit API's BukkitScheduler: tasks run by tick on the main thread. */
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public class BukkitScheduler {

    private final class Task implements BukkitTask {
        final int id;
        final Plugin plugin;
        final Runnable run;
        final long period;
        long due;
        boolean cancelled;

        Task(int id, Plugin plugin, Runnable run, long due, long period) {
            this.id = id;
            this.plugin = plugin;
            this.run = run;
            this.due = due;
            this.period = period;
        }

        @Override
        public int getTaskId() { return id; }
        @Override
        public boolean isCancelled() { return cancelled; }
        @Override
        public void cancel() { cancelled = true; }
    }

    private final List<Task> tasks = new ArrayList<>();
    private long tick;
    private int ids;

    private synchronized BukkitTask add(Plugin plugin, Runnable run, long delay, long period) {
        // Throws IllegalStateException, where Bukkit throws IllegalPluginAccessException.
        if (!plugin.isEnabled()) throw new IllegalStateException(plugin.getName() + " is not enabled");
        Task t = new Task(++ids, plugin, run, tick + Math.max(1, delay), period);
        tasks.add(t);
        return t;
    }

    public BukkitTask runTask(Plugin plugin, Runnable run) { return add(plugin, run, 1, -1); }
    public BukkitTask runTaskLater(Plugin plugin, Runnable run, long delay) { return add(plugin, run, delay, -1); }
    public BukkitTask runTaskTimer(Plugin plugin, Runnable run, long delay, long period) {
        // Any period below one repeats every tick here; Bukkit raises only zero to one and runs a
        // task with a negative period once.
        return add(plugin, run, delay, Math.max(1, period));
    }

    public synchronized void cancelTasks(Plugin plugin) {
        for (Task t : tasks) if (t.plugin == plugin) t.cancelled = true;
    }

    /** Advances one tick and runs what is due, in the order it was scheduled. */
    public void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            tick++;
            tasks.removeIf(t -> t.cancelled);
            for (Task t : tasks) if (t.due <= tick) due.add(t);
        }
        for (Task t : due) {
            if (t.cancelled) continue;
            try {
                t.run.run();
            } catch (RuntimeException e) {
                Bukkit.getLogger().log(Level.WARNING, "A task of " + t.plugin.getName() + " failed", e);
            }
            synchronized (this) {
                if (t.period > 0) t.due = tick + t.period;
                else t.cancelled = true;
            }
        }
    }
}
