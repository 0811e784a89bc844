/* Stand-in for Chunky's API service, as the plug-in calls it. */
package org.popcraft.chunky.api;

public interface ChunkyAPI {
    boolean isRunning(String world);

    boolean startTask(String world, String shape, double centerX, double centerZ, double radiusX, double radiusZ, String pattern);

    boolean cancelTask(String world);
}
