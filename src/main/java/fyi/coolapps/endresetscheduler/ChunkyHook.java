package fyi.coolapps.endresetscheduler;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Hands pre-generation of a reset End to Chunky.
 *
 * Chunky is optional and the compile does not need it, so everything goes
 * through reflection by name: a typed call would make this class fail to load
 * on every server without Chunky. When Chunky registers its API service, its
 * methods are called; otherwise this falls back to typing Chunky's own console
 * commands, as an operator would. Every reflective call is caught, so a
 * failing Chunky never stops the reset.
 */
final class ChunkyHook {

    private static final String API = "org.popcraft.chunky.api.ChunkyAPI";

    private ChunkyHook() {}

    private static Plugin plugin() {
        Plugin p = Bukkit.getPluginManager().getPlugin("Chunky");
        // A disabled Chunky counts as absent, so every caller treats it exactly like no Chunky.
        return p != null && p.isEnabled() ? p : null;
    }

    static boolean installed() {
        return plugin() != null;
    }

    private static Object api(Plugin p) {
        try {
            // Resolved through Chunky's class loader, which is the one that holds the API class; a
            // class found but unlinkable arrives as a LinkageError.
            Class<?> type = Class.forName(API, true, p.getClass().getClassLoader());
            RegisteredServiceProvider<?> reg = Bukkit.getServicesManager().getRegistration(type);
            // A null here sends both callers to the console fallback.
            return reg == null ? null : reg.getProvider();
        } catch (ClassNotFoundException | LinkageError e) {
            return null;
        }
    }

    private static Method method(Plugin p, String name, Class<?>... args)
            throws ReflectiveOperationException {
        return Class.forName(API, true, p.getClass().getClassLoader()).getMethod(name, args);
    }

    /** Whether Chunky currently has a task on {@code world}, read from its {@code getGenerationTasks()}. */
    private static Boolean listed(Plugin p, String world) {
        try {
            Object chunky = p.getClass().getMethod("getChunky").invoke(p);
            Object tasks = chunky.getClass().getMethod("getGenerationTasks").invoke(chunky);
            // A result that is not a map gives null, as a failed call does: unknown, never "no
            // task".
            return tasks instanceof Map ? ((Map<?, ?>) tasks).containsKey(world) : null;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return null; /* cannot tell: let the caller decide */
        }
    }

    /** Runs a Chunky command as the console. */
    private static void console(String command) {
        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
    }

    /**
     * Stops Chunky's pre-generation on a world.
     *
     * @return {@code true} if it cancelled something. A Chunky that has no task
     * there, or that cannot be talked to, gives {@code false}.
     */
    static boolean cancel(String world, Logger log) {
        Plugin p = plugin();
        if (p == null) { return false; }
        try {
            Object api = api(p);
            if (api != null) {
                // Only a literal TRUE counts, so a null or non-boolean answer is treated as
                // nothing to cancel.
                if (!Boolean.TRUE.equals(method(p, "isRunning", String.class).invoke(api, world))) {
                    return false;
                }
                method(p, "cancelTask", String.class).invoke(api, world);
                return true;
            }
            /* Console fallback: no API to ask, only the tasks list to consult.
             * A world known to have no task has nothing to cancel; a world name
             * with spaces cannot be typed into the console unambiguously, so it
             * is not typed there at all. */
            Boolean running = listed(p, world);
            if (Boolean.FALSE.equals(running) || world.indexOf(' ') >= 0) { return false; }
            console("chunky cancel " + world);
            // Chunky asks for confirmation before it drops a task, hence the second command.
            console("chunky confirm");
            return running != null; /* the commands are sent either way; only a known task counts as cancelled */
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            log.warning("Chunky's task on " + world + " could not be cancelled ("
                    + e + ")");
            return false;
        }
    }

    /**
     * Starts Chunky's pre-generation on a world.
     *
     * @return {@code null} when the task was given to Chunky, otherwise the
     *         reason it was not.
     */
    static String start(String world, String shape, int centerX, int centerZ, int radius, String pattern) {
        Plugin p = plugin();
        if (p == null) { return "Chunky is not installed"; }
        try {
            Object api = api(p);
            if (api != null) {
                // Chunky takes doubles and separate X and Z radii; the same radius goes to both,
                // so radius 500 covers 1000 blocks on each axis.
                Object ok = method(p, "startTask", String.class, String.class, double.class,
                        double.class, double.class, double.class, String.class)
                        .invoke(api, world, shape, (double) centerX, (double) centerZ,
                                (double) radius, (double) radius, pattern);
                return Boolean.TRUE.equals(ok) ? null
                        : "Chunky refused the task (one is already running on " + world
                        + ", or it does not know the shape \"" + shape + "\")";
            }
            /* Console fallback: the same sequence an operator types, then read
             * back from the tasks list. */
            if (world.indexOf(' ') >= 0) {
                return "this Chunky cannot be given a world with a space in its name";
            }
            // Each line sets Chunky's console selection, which start then uses, so the order
            // matters.
            console("chunky world " + world);
            console("chunky shape " + shape);
            console("chunky center " + centerX + " " + centerZ);
            console("chunky radius " + radius);
            console("chunky start");
            // If the task is not listed after start, a confirm is sent in case start is waiting
            // for one; an unreadable list (null) sends none.
            if (Boolean.FALSE.equals(listed(p, world))) {
                console("chunky confirm");
            }
            // Read again after the possible confirm. Only a list known to lack the world is a
            // failure; an unreadable one counts as started.
            return Boolean.FALSE.equals(listed(p, world))
                    ? "Chunky did not start the task: its own lines above say why"
                    : null;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return "Chunky could not be called (" + e + ")";
        }
    }
}
