// Stand-in of the Paper host for Phantom's tests and console runs: not Paper's code.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

// Bukkit's MemorySection flattened in: nested sections are plain maps.
public abstract class FileConfiguration {
    Map<String, Object> map = new LinkedHashMap<>(), defs;
    final YamlConfigurationOptions options = new YamlConfigurationOptions();

    /**
     * An empty path gives null (or the default) in this stub, whereas Bukkit returns the section
     * itself.
     */
    public Object get(String path) { Object v = raw(map, path); return v != null ? v : def(path); }
    public Object get(String path, Object def) { Object v = raw(map, path); return v != null ? v : def; }
    public boolean getBoolean(String path) { return getBoolean(path, def(path) instanceof Boolean b && b); }
    public boolean getBoolean(String path, boolean def) { return raw(map, path) instanceof Boolean b ? b : def; }
    public int getInt(String path) { return getInt(path, def(path) instanceof Number n ? n.intValue() : 0); }
    public int getInt(String path, int def) { return raw(map, path) instanceof Number n ? n.intValue() : def; }
    public String getString(String path) { Object d = def(path); return getString(path, d != null ? d.toString() : null); }
    public String getString(String path, String def) { Object v = raw(map, path); return v != null ? v.toString() : def; }
    public boolean isList(String path) { return get(path) instanceof List; }
    public boolean isSet(String path) { return options.copyDefaults() ? contains(path) : raw(map, path) != null; }
    public boolean contains(String path) { return contains(path, false); }
    public boolean contains(String path, boolean ignoreDefault) { return (ignoreDefault ? raw(map, path) : get(path)) != null; }
    public void set(String path, Object value) { put(map, path, value); }

    public void addDefault(String path, Object value) {
        if (defs == null) defs = new LinkedHashMap<>();
        put(defs, path, value);
    }

    public List<String> getStringList(String path) {
        Object v = raw(map, path);
        if (!(v instanceof List)) v = def(path);
        List<String> out = new ArrayList<>();
        if (v instanceof List<?> l) for (Object o : l) if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) out.add(String.valueOf(o));
        return out;
    }

    /**
     * Only keys set in map are listed. Bukkit's getKeys also adds the default keys when
     * copyDefaults is on.
     */
    public Set<String> getKeys(boolean deep) { Set<String> s = new LinkedHashSet<>(); keys(map, "", deep, s); return s; }

    public void save(File file) throws IOException {
        if (file.getParentFile() != null) Files.createDirectories(file.getParentFile().toPath());
        Files.writeString(file.toPath(), saveToString());
    }

    public abstract String saveToString();
    public abstract void loadFromString(String contents);

    private Object def(String path) { return defs == null ? null : raw(defs, path); }

    /**
     * Nested levels are plain Maps, so reading a section path returns a Map rather than a
     * ConfigurationSection as in Bukkit.
     */
    private static Object raw(Map<String, Object> m, String path) {
        Object o = m;
        for (String k : path.split("\\.", -1)) {
            if (!(o instanceof Map<?, ?> s)) return null;
            o = s.get(k);
        }
        return o;
    }

    @SuppressWarnings("unchecked")
    private static void put(Map<String, Object> m, String path, Object value) {
        String[] k = path.split("\\.", -1);
        for (int i = 0; i < k.length - 1; i++) {
            if (!(m.get(k[i]) instanceof Map)) {
                if (value == null) return;
                m.put(k[i], new LinkedHashMap<String, Object>());
            }
            m = (Map<String, Object>) m.get(k[i]);
        }
        if (value == null) m.remove(k[k.length - 1]);
        else m.put(k[k.length - 1], value instanceof Map<?, ?> x ? copy(x) : value);
    }

    static Map<String, Object> copy(Map<?, ?> x) {
        Map<String, Object> r = new LinkedHashMap<>();
        x.forEach((k, v) -> r.put(String.valueOf(k), v instanceof Map<?, ?> y ? copy(y) : v));
        return r;
    }

    @SuppressWarnings("unchecked")
    private static void keys(Map<String, Object> m, String prefix, boolean deep, Set<String> out) {
        m.forEach((k, v) -> {
            out.add(prefix + k);
            if (deep && v instanceof Map) keys((Map<String, Object>) v, prefix + k + ".", true, out);
        });
    }
}
