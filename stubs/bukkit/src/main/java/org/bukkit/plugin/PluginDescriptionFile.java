/* Stand-in for the Bukkit API's PluginDescriptionFile: what plugin.yml says. */
package org.bukkit.plugin;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class PluginDescriptionFile {
    private final Map<String, Object> yml;

    public PluginDescriptionFile(InputStream in) throws IOException {
        try (in) {
            Object o = new Yaml().load(in);
            // Only name and main are required here; Bukkit also requires version, and reports a
            // bad file with InvalidDescriptionException.
            if (!(o instanceof Map<?, ?> m) || m.get("name") == null || m.get("main") == null) {
                throw new IOException("plugin.yml needs a name and a main");
            }
            yml = (Map<String, Object>) o;
        }
    }

    public String getName() { return String.valueOf(yml.get("name")); }
    /**
     * A plugin.yml without version gives the text "null" here.
     */
    public String getVersion() { return String.valueOf(yml.get("version")); }
    public String getMain() { return String.valueOf(yml.get("main")); }

    public List<String> getSoftDepend() {
        List<String> out = new ArrayList<>();
        if (yml.get("softdepend") instanceof List<?> l) for (Object o : l) out.add(String.valueOf(o));
        return out;
    }

    /** Each command with its settings (permission among them). */
    public Map<String, Map<String, Object>> getCommands() {
        Map<String, Map<String, Object>> out = new LinkedHashMap<>();
        if (yml.get("commands") instanceof Map<?, ?> m) {
            for (Map.Entry<?, ?> e : m.entrySet()) {
                out.put(String.valueOf(e.getKey()), e.getValue() instanceof Map<?, ?> v
                        ? (Map<String, Object>) v : new LinkedHashMap<>());
            }
        }
        return out;
    }
}
