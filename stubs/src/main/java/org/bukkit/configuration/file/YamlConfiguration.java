// Stand-in of the Paper host for Phantom's tests and console runs: not Paper's code.
package org.bukkit.configuration.file;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {
    public YamlConfigurationOptions options() { return options; }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration c = new YamlConfiguration();
        try {
            c.loadFromString(Files.readString(file.toPath()));
        } catch (NoSuchFileException e) {
            // as in Bukkit: a missing file is just an empty configuration
        } catch (Exception e) {
            Logger.getLogger("").log(Level.SEVERE, "Cannot load " + file, e);
        }
        return c;
    }

    @Override
    public void loadFromString(String contents) {
        Object o = new Yaml().load(contents);
        // Throws IllegalArgumentException, where Bukkit throws the checked
        // InvalidConfigurationException.
        if (o != null && !(o instanceof Map)) throw new IllegalArgumentException("Top level is not a Map.");
        map = o == null ? new LinkedHashMap<>() : copy((Map<?, ?>) o);
    }

    @Override
    public String saveToString() {
        // Comments in loaded text are dropped, and only options.header is written back; Bukkit's
        // YamlConfiguration keeps the comments attached to each key.
        Map<String, Object> out = options.copyDefaults() && defs != null ? merge(defs, map) : map;
        DumperOptions d = new DumperOptions();
        d.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        d.setIndent(2);
        StringBuilder sb = new StringBuilder();
        if (options.header != null) {
            for (String line : options.header.split("\n", -1)) sb.append(line.isEmpty() ? "#" : "# " + line).append('\n');
            sb.append('\n');
        }
        return sb.append(out.isEmpty() ? "" : new Yaml(d).dump(out)).toString();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> merge(Map<String, Object> defaults, Map<String, Object> own) {
        Map<String, Object> r = new LinkedHashMap<>(defaults);
        own.forEach((k, v) -> r.put(k, v instanceof Map && r.get(k) instanceof Map ? merge((Map<String, Object>) r.get(k), (Map<String, Object>) v) : v));
        return r;
    }
}
