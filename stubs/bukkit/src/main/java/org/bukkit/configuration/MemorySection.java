/*
 * Stand-in for the Bukkit API's MemorySection: dotted paths into nested sections. As in Bukkit,
 * a read without a default of its own falls back to the root's defaults; isSet and getKeys do not.
 */
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final MemorySection root;
    private final String path;
    /** The defaults, on a root section only. */
    protected MemorySection defaults;

    protected MemorySection() {
        root = this;
        path = "";
    }

    private MemorySection(MemorySection root, String path) {
        this.root = root;
        this.path = path;
    }

    public void setDefaults(MemorySection defaults) { root.defaults = defaults; }

    private Object defaultOf(String key) {
        return root.defaults == null ? null : root.defaults.get(path.isEmpty() ? key : path + "." + key, null);
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> out = new LinkedHashSet<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            out.add(e.getKey());
            if (deep && e.getValue() instanceof MemorySection s) {
                for (String k : s.getKeys(true)) out.add(e.getKey() + "." + k);
            }
        }
        return out;
    }

    @Override
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String k : getKeys(deep)) out.put(k, get(k, null));
        return out;
    }

    @Override
    public Object get(String key) { return get(key, defaultOf(key)); }

    @Override
    public Object get(String key, Object def) {
        int dot = key.indexOf('.');
        if (dot < 0) {
            Object v = map.get(key);
            return v == null ? def : v;
        }
        Object child = map.get(key.substring(0, dot));
        return child instanceof MemorySection s ? s.get(key.substring(dot + 1), def) : def;
    }

    @Override
    public void set(String key, Object value) {
        int dot = key.indexOf('.');
        if (dot >= 0) {
            String head = key.substring(0, dot);
            Object child = map.get(head);
            if (!(child instanceof MemorySection)) {
                if (value == null) return;
                child = new MemorySection(root, path.isEmpty() ? head : path + "." + head);
                map.put(head, child);
            }
            ((MemorySection) child).set(key.substring(dot + 1), value);
        } else if (value == null) {
            map.remove(key);
        } else if (value instanceof Map<?, ?> m) {
            MemorySection s = new MemorySection(root, path.isEmpty() ? key : path + "." + key);
            for (Map.Entry<?, ?> e : m.entrySet()) s.set(String.valueOf(e.getKey()), e.getValue());
            map.put(key, s);
        } else {
            map.put(key, value);
        }
    }

    @Override
    public boolean isSet(String key) { return get(key, null) != null; }

    @Override
    public String getString(String key) {
        Object def = defaultOf(key);
        return getString(key, def == null ? null : def.toString());
    }

    @Override
    public String getString(String key, String def) {
        Object v = get(key, def);
        return v == null ? def : v.toString();
    }

    @Override
    public boolean getBoolean(String key, boolean def) {
        return get(key, def) instanceof Boolean b ? b : def;
    }

    @Override
    public int getInt(String key, int def) {
        return get(key, def) instanceof Number n ? n.intValue() : def;
    }

    @Override
    public long getLong(String key, long def) {
        return get(key, def) instanceof Number n ? n.longValue() : def;
    }

    @Override
    public List<?> getList(String key) {
        return get(key) instanceof List<?> l ? l : null;
    }

    @Override
    public List<String> getStringList(String key) {
        List<String> out = new ArrayList<>();
        List<?> l = getList(key);
        if (l == null) return out;
        for (Object o : l) {
            if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) {
                out.add(o.toString());
            }
        }
        return out;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String key) {
        // Looks only at set values, unlike Bukkit, which creates a section here when only the
        // defaults hold one.
        return get(key, null) instanceof ConfigurationSection s ? s : null;
    }

    @Override
    public boolean isConfigurationSection(String key) {
        return get(key) instanceof ConfigurationSection;
    }

    /** The section as plain maps and lists, for writing out. */
    protected Map<String, Object> plain() {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            out.put(e.getKey(), e.getValue() instanceof MemorySection s ? s.plain() : e.getValue());
        }
        return out;
    }
}
