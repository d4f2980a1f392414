// Stand-in of the Paper 1.21 server API type org.bukkit.configuration.MemorySection: a tree of values addressed by dotted paths.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final MemorySection parent;
    private final String name;

    protected MemorySection() { this.parent = null; this.name = ""; }

    protected MemorySection(MemorySection parent, String name) { this.parent = parent; this.name = name; }

    private MemoryConfiguration root() {
        MemorySection s = this;
        while (s.parent != null) s = s.parent;
        return s instanceof MemoryConfiguration ? (MemoryConfiguration) s : null;
    }

    public String getName() { return name; }

    public String getCurrentPath() {
        if (parent == null) return "";
        String p = parent.getCurrentPath();
        return p.isEmpty() ? name : p + "." + name;
    }

    private String full(String path) {
        String c = getCurrentPath();
        return c.isEmpty() ? path : c + "." + path;
    }

    public ConfigurationSection getDefaultSection() {
        MemoryConfiguration r = root();
        if (r == null || r.getDefaults() == null) return null;
        if (parent == null) return r.getDefaults();
        return r.getDefaults().getConfigurationSection(getCurrentPath());
    }

    private Object own(String path) {
        if (path.isEmpty()) return this;
        MemorySection s = this;
        String[] parts = path.split("\\.", -1);
        for (int i = 0; i < parts.length - 1; i++) {
            Object o = s.map.get(parts[i]);
            if (!(o instanceof MemorySection)) return null;
            s = (MemorySection) o;
        }
        return s.map.get(parts[parts.length - 1]);
    }

    public Object get(String path) {
        Object v = own(path);
        if (v != null) return v;
        MemoryConfiguration r = root();
        return r != null && r.getDefaults() != null ? r.getDefaults().get(full(path)) : null;
    }

    public Object get(String path, Object def) {
        Object v = own(path);
        return v != null ? v : def;
    }

    public boolean contains(String path) { return get(path) != null; }

    public boolean isSet(String path) { return get(path, null) != null; }

    public void set(String path, Object value) {
        MemorySection s = this;
        // Paths here always split on '.', where Bukkit reads the separator from the root's
        // options; an empty path is stored under the key "" instead of being refused as Bukkit
        // does.
        String[] parts = path.split("\\.", -1);
        for (int i = 0; i < parts.length - 1; i++) {
            Object o = s.map.get(parts[i]);
            if (!(o instanceof MemorySection)) {
                if (value == null) return;
                MemorySection n = new MemorySection(s, parts[i]);
                s.map.put(parts[i], n);
                o = n;
            }
            s = (MemorySection) o;
        }
        // Bukkit's set stores a Map value as it is, but here it becomes a nested section.
        String key = parts[parts.length - 1];
        if (value == null) s.map.remove(key);
        else if (value instanceof Map) s.map.put(key, s.section(key, (Map<?, ?>) value));
        else s.map.put(key, value);
    }

    /** Turns a map (as read from YAML) into a section below this one. */
    protected MemorySection section(String key, Map<?, ?> values) {
        MemorySection n = new MemorySection(this, key);
        for (Map.Entry<?, ?> e : values.entrySet()) {
            String k = String.valueOf(e.getKey());
            // as on a server, a dotted key read from YAML makes nested sections
            n.set(k, e.getValue());
        }
        return n;
    }

    public ConfigurationSection createSection(String path) {
        set(path, new LinkedHashMap<>());
        return getConfigurationSection(path);
    }

    public ConfigurationSection getConfigurationSection(String path) {
        Object v = own(path);
        if (v instanceof ConfigurationSection) return (ConfigurationSection) v;
        if (v != null) return null;
        // When only the defaults hold a section, Bukkit creates and returns an empty section of
        // its own at the path; this stub returns the defaults' section itself.
        Object d = get(path);
        return d instanceof ConfigurationSection ? (ConfigurationSection) d : null;
    }

    public boolean isConfigurationSection(String path) { return get(path) instanceof ConfigurationSection; }

    public Set<String> getKeys(boolean deep) { return getValues(deep).keySet(); }

    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            out.put(e.getKey(), e.getValue());
            if (deep && e.getValue() instanceof MemorySection)
                for (Map.Entry<String, Object> s : ((MemorySection) e.getValue()).getValues(true).entrySet())
                    out.put(e.getKey() + "." + s.getKey(), s.getValue());
        }
        return out;
    }

    public String getString(String path) { return getString(path, null); }

    public String getString(String path, String def) {
        Object v = get(path, null);
        // Bukkit skips the defaults when def is given and returns a section's text; this stub
        // checks the defaults first and returns def for a section.
        if (v == null) { Object d = get(path); return d != null && !(d instanceof ConfigurationSection) ? d.toString() : def; }
        return v instanceof ConfigurationSection ? def : v.toString();
    }

    private Object value(String path) { return get(path); }

    /**
     * In this getter and the one-argument getters below, a set value of the wrong type gives
     * false, 0 or null here, where Bukkit falls back to a default of the right type.
     */
    public boolean getBoolean(String path) { Object d = value(path); return d instanceof Boolean ? (Boolean) d : false; }
    public boolean getBoolean(String path, boolean def) { Object v = get(path, null); return v instanceof Boolean ? (Boolean) v : def; }
    public int getInt(String path) { Object d = value(path); return d instanceof Number ? ((Number) d).intValue() : 0; }
    public int getInt(String path, int def) { Object v = get(path, null); return v instanceof Number ? ((Number) v).intValue() : def; }
    public long getLong(String path) { Object d = value(path); return d instanceof Number ? ((Number) d).longValue() : 0L; }
    public long getLong(String path, long def) { Object v = get(path, null); return v instanceof Number ? ((Number) v).longValue() : def; }
    public double getDouble(String path) { Object d = value(path); return d instanceof Number ? ((Number) d).doubleValue() : 0D; }
    public double getDouble(String path, double def) { Object v = get(path, null); return v instanceof Number ? ((Number) v).doubleValue() : def; }
    public List<?> getList(String path) { Object v = value(path); return v instanceof List ? (List<?>) v : null; }

    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        List<?> l = getList(path);
        if (l != null) for (Object o : l) if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) out.add(String.valueOf(o));
        return out;
    }

    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> out = new ArrayList<>();
        List<?> l = getList(path);
        if (l != null) for (Object o : l) if (o instanceof Map) out.add((Map<?, ?>) o);
        return out;
    }

    public boolean isString(String path) { return value(path) instanceof String; }
    public boolean isInt(String path) { return value(path) instanceof Integer; }
    /**
     * Bukkit counts only a Long here, not an Integer.
     */
    public boolean isLong(String path) { Object v = value(path); return v instanceof Long || v instanceof Integer; }
    public boolean isDouble(String path) { return value(path) instanceof Double; }
    public boolean isList(String path) { return value(path) instanceof List; }

    /** The section as plain nested maps, for writing YAML. */
    public Map<String, Object> toMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : map.entrySet())
            out.put(e.getKey(), e.getValue() instanceof MemorySection ? ((MemorySection) e.getValue()).toMap() : e.getValue());
        return out;
    }

    @Override
    public String toString() { return getClass().getSimpleName() + "[path='" + getCurrentPath() + "']"; }
}
