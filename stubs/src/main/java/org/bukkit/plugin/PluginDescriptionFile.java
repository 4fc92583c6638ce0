// Stand-in for the game server's API.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/** The contents of a plug-in's plugin.yml. */
public class PluginDescriptionFile {
    private final Map<String, Object> map;

    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(InputStream in) {
        Object o = new Yaml().load(in);
        // Only name and main are required, and failures throw IllegalArgumentException, while the
        // server's class also requires a version and throws its checked
        // InvalidDescriptionException.
        if (!(o instanceof Map)) {
            throw new IllegalArgumentException("plugin.yml is not a map");
        }
        map = (Map<String, Object>) o;
        if (getName() == null || getMain() == null) {
            throw new IllegalArgumentException("plugin.yml lacks name or main");
        }
    }

    public String getName() {
        return str("name");
    }

    public String getVersion() {
        return str("version");
    }

    public String getMain() {
        return str("main");
    }

    /** Command name to its properties (aliases, usage, description, permission). */
    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getCommands() {
        Map<String, Map<String, Object>> out = new LinkedHashMap<>();
        Object c = map.get("commands");
        if (c instanceof Map) {
            for (Map.Entry<String, Object> e : ((Map<String, Object>) c).entrySet()) {
                out.put(String.valueOf(e.getKey()), e.getValue() instanceof Map ? (Map<String, Object>) e.getValue() : new LinkedHashMap<>());
            }
        }
        return out;
    }

    private String str(String key) {
        Object o = map.get(key);
        return o == null ? null : String.valueOf(o);
    }
}
