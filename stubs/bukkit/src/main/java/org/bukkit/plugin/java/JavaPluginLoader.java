/* Stand-in for the Bukkit API's JavaPluginLoader: makes a plugin from its plugin.yml and classes. */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.PluginDescriptionFile;

public final class JavaPluginLoader {

    private JavaPluginLoader() { }

    /** The plugin.yml inside a jar. */
    public static PluginDescriptionFile describe(File jar) throws IOException {
        try (JarFile j = new JarFile(jar)) {
            var entry = j.getJarEntry("plugin.yml");
            if (entry == null) throw new IOException(jar.getName() + " has no plugin.yml");
            return new PluginDescriptionFile(j.getInputStream(entry));
        }
    }

    /** A class loader for a plugin jar that looks in the jar before the server. */
    public static ClassLoader loaderFor(File jar) throws IOException {
        return new URLClassLoader(new URL[] {jar.toURI().toURL()}, JavaPluginLoader.class.getClassLoader()) {
            @Override
            public URL getResource(String name) {
                URL own = findResource(name);
                return own != null ? own : super.getResource(name);
            }
        };
    }

    /** Makes the plugin's main class, gives it its folder and logger, and registers its commands. */
    public static JavaPlugin load(PluginDescriptionFile desc, ClassLoader loader, File pluginsFolder)
            throws ReflectiveOperationException {
        JavaPlugin p = (JavaPlugin) Class.forName(desc.getMain(), true, loader).getDeclaredConstructor().newInstance();
        p.description = desc;
        p.dataFolder = new File(pluginsFolder, desc.getName());
        p.logger = Logger.getLogger(desc.getName());
        for (Map.Entry<String, Map<String, Object>> c : desc.getCommands().entrySet()) {
            Object perm = c.getValue().get("permission");
            Bukkit.host().addCommand(new PluginCommand(c.getKey(), perm == null ? null : perm.toString(), p));
        }
        Bukkit.getPluginManager().addPlugin(p);
        p.onLoad();
        return p;
    }
}
