/* Stand-in for the Bukkit API's JavaPlugin: data folder, resources, config.yml, commands, logger. */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
    PluginDescriptionFile description;
    File dataFolder;
    Logger logger;
    private boolean enabled;
    private FileConfiguration config;

    public void onLoad() { }
    public void onEnable() { }
    public void onDisable() { }

    @Override
    public String getName() { return description.getName(); }
    @Override
    public PluginDescriptionFile getDescription() { return description; }
    @Override
    public boolean isEnabled() { return enabled; }
    @Override
    public Logger getLogger() { return logger; }
    @Override
    public File getDataFolder() { return dataFolder; }

    /** Enables or disables the plugin, calling onEnable or onDisable; a failing enable disables it again. */
    public final void setEnabled(boolean on) {
        // Public here, where Bukkit's setEnabled is protected and its plugin loader, not this
        // method, catches and logs a failing onEnable.
        if (enabled == on) return;
        enabled = on;
        try {
            if (on) onEnable();
            else onDisable();
        } catch (RuntimeException | LinkageError e) {
            logger.log(Level.SEVERE, "Error while " + (on ? "enabling" : "disabling") + " " + getName(), e);
            if (on) Bukkit.getPluginManager().disablePlugin(this);
        }
    }

    /** A resource of the plugin's own jar, or null. */
    public InputStream getResource(String name) {
        URL url = getClass().getClassLoader().getResource(name);
        try {
            return url == null ? null : url.openStream();
        } catch (IOException e) {
            return null;
        }
    }

    public void saveResource(String path, boolean replace) {
        File out = new File(dataFolder, path);
        try (InputStream in = getResource(path)) {
            if (in == null) throw new IllegalArgumentException("The resource " + path + " is not in the plugin");
            // Returns silently here, where Bukkit logs a warning that the file already exists.
            if (out.exists() && !replace) return;
            out.getParentFile().mkdirs();
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save " + path, e);
        }
    }

    public void saveDefaultConfig() {
        if (!new File(dataFolder, "config.yml").exists()) saveResource("config.yml", false);
    }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    /** Reads config.yml from the data folder, with the jar's copy as defaults. */
    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        InputStream jar = getResource("config.yml");
        if (jar != null) {
            config.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(jar, StandardCharsets.UTF_8)));
        }
    }

    public PluginCommand getCommand(String name) {
        PluginCommand c = Bukkit.host().command(name);
        // Gives null when another plugin holds the name; Bukkit then also tries this plugin's
        // name, a colon and the command.
        return c != null && c.getPlugin() == this ? c : null;
    }
}
