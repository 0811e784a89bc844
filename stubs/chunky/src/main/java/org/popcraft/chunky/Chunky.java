/*
 * Stand-in for Chunky's core: the pre-generation tasks by world, which it logs and never runs.
 * It generates nothing.
 */
package org.popcraft.chunky;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.popcraft.chunky.api.ChunkyAPI;

/**
 * Tasks are only recorded and logged here, never run, so unlike Chunky, whose tasks end when
 * generation finishes, isRunning stays true for a world until cancelTask removes it.
 */
public class Chunky implements ChunkyAPI {
    private static final List<String> SHAPES = List.of("circle", "square", "rectangle", "ellipse", "diamond", "pentagon", "hexagon", "star", "triangle");
    private static final List<String> PATTERNS = List.of("concentric", "loop", "spiral", "region", "csv");
    private final Map<String, String> tasks = new ConcurrentHashMap<>();
    private final Logger log;

    Chunky(Logger log) {
        this.log = log;
    }

    public Map<String, String> getGenerationTasks() { return tasks; }

    @Override
    public boolean isRunning(String world) { return tasks.containsKey(world); }

    @Override
    public boolean startTask(String world, String shape, double centerX, double centerZ, double radiusX, double radiusZ, String pattern) {
        if (tasks.containsKey(world) || !SHAPES.contains(shape) || !PATTERNS.contains(pattern)) return false;
        String task = shape + " at " + centerX + ", " + centerZ + " radius " + radiusX + " x " + radiusZ + ", " + pattern;
        tasks.put(world, task);
        log.info("Task started on " + world + ": " + task);
        return true;
    }

    @Override
    public boolean cancelTask(String world) {
        boolean had = tasks.remove(world) != null;
        log.info(had ? "Task on " + world + " cancelled" : "No task on " + world + " to cancel");
        return had;
    }
}
