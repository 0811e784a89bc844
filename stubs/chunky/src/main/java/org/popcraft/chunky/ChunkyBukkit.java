/* Stand-in for the Chunky plug-in: registers its API service. */
package org.popcraft.chunky;

import org.bukkit.Bukkit;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;
import org.popcraft.chunky.api.ChunkyAPI;

/**
 * Unlike Chunky's plug-in, enabling sets up no commands.
 */
public class ChunkyBukkit extends JavaPlugin {
    private Chunky chunky;

    @Override
    public void onEnable() {
        chunky = new Chunky(getLogger());
        Bukkit.getServicesManager().register(ChunkyAPI.class, chunky, this, ServicePriority.Normal);
    }

    public Chunky getChunky() { return chunky; }
}
