/*
 * Stand-in for the Bukkit API's YamlConfiguration. SnakeYAML does the YAML work: keys come back as
 * text (a bare on: key as "true") and dates as java.util.Date.
 */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {

    /** The header written above the values. */
    public final class Options {
        private String header;

        public Options header(String header) {
            this.header = header;
            return this;
        }
    }

    private final Options options = new Options();

    public Options options() { return options; }

    /**
     * Throws unchecked exceptions, either SnakeYAML's or one for a top level that is not a map,
     * whereas Bukkit throws the checked InvalidConfigurationException.
     */
    public void loadFromString(String text) {
        map.clear();
        Object o = new Yaml().load(text);
        if (o instanceof Map<?, ?> m) {
            for (Map.Entry<?, ?> e : m.entrySet()) set(String.valueOf(e.getKey()), e.getValue());
        } else if (o != null) {
            throw new IllegalArgumentException("the top level is not a map");
        }
    }

    @Override
    public String saveToString() {
        DumperOptions d = new DumperOptions();
        d.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        StringBuilder b = new StringBuilder();
        if (options.header != null) {
            for (String line : options.header.split("\n")) b.append("# ").append(line).append('\n');
        }
        return b.append(map.isEmpty() ? "" : new Yaml(d).dump(plain())).toString();
    }

    /** The file's values; a missing or unreadable file gives an empty configuration, logged. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration y = new YamlConfiguration();
        if (!file.isFile()) return y;
        try {
            y.loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException e) {
            Bukkit.getLogger().log(Level.SEVERE, "Cannot load " + file + ": " + e.getMessage());
        }
        return y;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration y = new YamlConfiguration();
        try (reader) {
            StringBuilder b = new StringBuilder();
            char[] buf = new char[4096];
            for (int n; (n = reader.read(buf)) > 0; ) b.append(buf, 0, n);
            y.loadFromString(b.toString());
        } catch (IOException | RuntimeException e) {
            Bukkit.getLogger().log(Level.SEVERE, "Cannot load configuration: " + e.getMessage());
        }
        return y;
    }
}
