/*
 * Stand-in for the Bukkit API's PluginManager: the loaded plugins, and events dispatched to
 * @EventHandler methods and registered executors of the event's own class, by priority,
 * honouring ignoreCancelled.
 */
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {

    private record Registration(Class<?> type, Listener listener, EventPriority priority,
                                EventExecutor executor, Plugin plugin, boolean ignoreCancelled) { }

    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<Registration> handlers = new ArrayList<>();

    public void addPlugin(Plugin p) { plugins.put(p.getName(), p); }
    public Plugin getPlugin(String name) { return plugins.get(name); }
    public Plugin[] getPlugins() { return plugins.values().toArray(new Plugin[0]); }

    /**
     * Registers for a disabled plugin too, where Bukkit throws IllegalPluginAccessException.
     */
    public void registerEvents(Listener listener, Plugin plugin) {
        // getMethods gives only public methods, so a non-public handler is never registered, where
        // Bukkit also scans the class's declared methods.
        for (Method m : listener.getClass().getMethods()) {
            EventHandler h = m.getAnnotation(EventHandler.class);
            if (h == null || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
            // A listener class may be package-private, as a plugin's often is.
            m.setAccessible(true);
            registerEvent(m.getParameterTypes()[0].asSubclass(Event.class), listener, h.priority(), (l, e) -> {
                try {
                    m.invoke(l, e);
                } catch (InvocationTargetException ex) {
                    throw new RuntimeException(ex.getCause());
                } catch (IllegalAccessException ex) {
                    throw new RuntimeException(ex);
                }
            }, plugin, h.ignoreCancelled());
        }
    }

    public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority,
                              EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {
        synchronized (handlers) {
            handlers.add(new Registration(event, listener, priority, executor, plugin, ignoreCancelled));
        }
    }

    public void callEvent(Event e) {
        List<Registration> mine = new ArrayList<>();
        synchronized (handlers) {
            for (Registration r : handlers) if (r.type == e.getClass() && r.plugin.isEnabled()) mine.add(r);
        }
        mine.sort(Comparator.comparing(Registration::priority));
        for (Registration r : mine) {
            if (r.ignoreCancelled && e instanceof Cancellable c && c.isCancelled()) continue;
            try {
                r.executor.execute(r.listener, e);
            } catch (RuntimeException ex) {
                Bukkit.getLogger().log(Level.SEVERE, "Could not pass " + e.getEventName() + " to " + r.plugin.getName(), ex);
            }
        }
    }

    public void enablePlugin(Plugin p) {
        if (p instanceof JavaPlugin j) j.setEnabled(true);
    }

    /** Disables a plugin and drops its handlers, tasks and services, as a server does. */
    public void disablePlugin(Plugin p) {
        // Runs the removals even for a plugin that is already disabled, where Bukkit's
        // disablePlugin does nothing.
        if (p instanceof JavaPlugin j) j.setEnabled(false);
        synchronized (handlers) {
            handlers.removeIf(r -> r.plugin == p);
        }
        Bukkit.getScheduler().cancelTasks(p);
        Bukkit.getServicesManager().unregisterAll(p);
    }
}
