// Stand-in for the game server's API.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A section held in memory. Child sections are MemorySections; other values are stored as given.
 */
public class MemorySection implements ConfigurationSection {

    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final MemorySection parent;
    private final String fullPath;

    /** Root section. */
    protected MemorySection() {
        this.parent = null;
        this.fullPath = "";
    }

    protected MemorySection(MemorySection parent, String key) {
        this.parent = parent;
        this.fullPath = parent.fullPath.isEmpty() ? key : parent.fullPath + "." + key;
    }

    private Configuration root() {
        MemorySection section = this;
        while (section.parent != null) {
            section = section.parent;
        }
        return section instanceof Configuration ? (Configuration) section : null;
    }

    private boolean copyDefaults() {
        Configuration root = root();
        return root != null && root.options().copyDefaults();
    }

    /** The value at this path in the root's defaults, or null. */
    private Object defaultValue(String path) {
        Configuration root = root();
        Configuration defaults = root == null ? null : root.getDefaults();
        if (defaults == null || (path.isEmpty() && fullPath.isEmpty())) {
            return null;
        }
        return defaults.get(fullPath.isEmpty() ? path : path.isEmpty() ? fullPath : fullPath + "." + path);
    }

    /** The value stored in this tree only, without defaults. */
    private Object own(String path) {
        // Paths are always split on '.', unlike Bukkit, where the separator comes from
        // options().pathSeparator(). The -1 limit keeps empty parts, so "a..b" or a trailing dot
        // addresses a key named "".
        String[] parts = path.split("\\.", -1);
        MemorySection section = this;
        for (int i = 0; i < parts.length - 1; i++) {
            Object child = section.map.get(parts[i]);
            if (!(child instanceof MemorySection)) {
                return null;
            }
            section = (MemorySection) child;
        }
        return section.map.get(parts[parts.length - 1]);
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            keys.add(entry.getKey());
            if (deep && entry.getValue() instanceof MemorySection) {
                for (String child : ((MemorySection) entry.getValue()).getKeys(true)) {
                    keys.add(entry.getKey() + "." + child);
                }
            }
        }
        if (copyDefaults()) {
            Object defaults = fullPath.isEmpty() ? root().getDefaults() : defaultValue("");
            if (defaults instanceof ConfigurationSection) {
                keys.addAll(((ConfigurationSection) defaults).getKeys(deep));
            }
        }
        return keys;
    }

    @Override
    public boolean contains(String path) {
        return get(path) != null;
    }

    @Override
    public boolean isSet(String path) {
        return own(path) != null || (copyDefaults() && defaultValue(path) != null);
    }

    @Override
    public Object get(String path) {
        return get(path, null);
    }

    @Override
    public Object get(String path, Object def) {
        if (path.isEmpty()) {
            return this;
        }
        Object value = own(path);
        if (value == null) {
            // Stored defaults are consulted even when the caller passes its own def, so a default
            // value wins over def here. In Bukkit, get(path, def) returns def for an unset path
            // and only get(path) falls back to the defaults.
            value = defaultValue(path);
        }
        return value != null ? value : def;
    }

    @Override
    public void set(String path, Object value) {
        String[] parts = path.split("\\.", -1);
        MemorySection section = this;
        for (int i = 0; i < parts.length - 1; i++) {
            Object child = section.map.get(parts[i]);
            if (!(child instanceof MemorySection)) {
                if (value == null) {
                    return;
                }
                child = new MemorySection(section, parts[i]);
                section.map.put(parts[i], child);
            }
            section = (MemorySection) child;
        }
        String key = parts[parts.length - 1];
        if (value instanceof ConfigurationSection) {
            value = toMap((ConfigurationSection) value);
        }
        if (value == null) {
            section.map.remove(key);
        } else if (value instanceof Map) {
            MemorySection child = new MemorySection(section, key);
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                child.set(String.valueOf(entry.getKey()), entry.getValue());
            }
            section.map.put(key, child);
        } else {
            section.map.put(key, value);
        }
    }

    /** Plain nested maps of a section's values (defaults included when copyDefaults is on). */
    public static Map<String, Object> toMap(ConfigurationSection section) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (String key : section.getKeys(false)) {
            Object value = section.get(key);
            result.put(key, value instanceof ConfigurationSection ? toMap((ConfigurationSection) value) : value);
        }
        return result;
    }

    @Override
    public ConfigurationSection createSection(String path) {
        return createSection(path, new LinkedHashMap<>());
    }

    @Override
    public ConfigurationSection createSection(String path, Map<?, ?> values) {
        set(path, values);
        return (ConfigurationSection) own(path);
    }

    /** A section that exists only in the defaults is created here (empty), so edits stay here. */
    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object value = own(path);
        if (value != null) {
            return value instanceof ConfigurationSection ? (ConfigurationSection) value : null;
        }
        return defaultValue(path) instanceof ConfigurationSection ? createSection(path) : null;
    }

    @Override
    public String getString(String path) {
        return getString(path, null);
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path, null);
        return value == null || value instanceof ConfigurationSection ? def : value.toString();
    }

    @Override
    public int getInt(String path) {
        return getInt(path, 0);
    }

    @Override
    public int getInt(String path, int def) {
        Object value = get(path, null);
        return value instanceof Number ? ((Number) value).intValue() : def;
    }

    @Override
    public long getLong(String path) {
        return getLong(path, 0L);
    }

    @Override
    public long getLong(String path, long def) {
        Object value = get(path, null);
        return value instanceof Number ? ((Number) value).longValue() : def;
    }

    @Override
    public double getDouble(String path) {
        return getDouble(path, 0.0d);
    }

    @Override
    public double getDouble(String path, double def) {
        Object value = get(path, null);
        return value instanceof Number ? ((Number) value).doubleValue() : def;
    }

    @Override
    public boolean getBoolean(String path) {
        return getBoolean(path, false);
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        Object value = get(path, null);
        return value instanceof Boolean ? (Boolean) value : def;
    }

    /** A new list of the scalar entries as strings; empty when the path holds no list. */
    @Override
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        Object value = get(path, null);
        if (value instanceof List) {
            for (Object item : (List<?>) value) {
                if (item instanceof String || item instanceof Number || item instanceof Boolean || item instanceof Character) {
                    result.add(String.valueOf(item));
                }
            }
        }
        return result;
    }

    @Override
    public boolean isList(String path) {
        return get(path, null) instanceof List;
    }

    @Override
    public boolean isString(String path) {
        return get(path, null) instanceof String;
    }

    @Override
    public boolean isBoolean(String path) {
        return get(path, null) instanceof Boolean;
    }
}
