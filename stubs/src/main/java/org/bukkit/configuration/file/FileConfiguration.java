// Stand-in of the Bukkit API for running the plug-in here: a YAML file read with SnakeYAML, whose
// values are found by dotted paths, the caller's default standing in for an absent or mistyped key.
package org.bukkit.configuration.file;

import java.io.InputStream;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public final class FileConfiguration {
    private final Map<?, ?> root;

    public FileConfiguration(InputStream yaml) {
        Object loaded = new Yaml().load(yaml);
        root = loaded instanceof Map ? (Map<?, ?>) loaded : Map.of();
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value != null ? value.toString() : def;
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number number ? number.intValue() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean bool ? bool : def;
    }

    private Object get(String path) {
        Object node = root;
        for (String key : path.split("\\.")) {
            if (!(node instanceof Map<?, ?> map)) {
                return null;
            }
            node = map.get(key);
        }
        return node;
    }
}
