// A stand-in for the game server's API, not the real one.
package org.bukkit.configuration;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {
    private final Map<?, ?> values;

    public ConfigurationSection(Map<?, ?> values) {
        this.values = values;
    }

    /**
     * The keys in file order. Deep listing adds the keys of nested sections, joined with '.'.
     */
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();

        for (Map.Entry<?, ?> entry : values.entrySet()) {
            String key = String.valueOf(entry.getKey());
            keys.add(key);

            if (deep && entry.getValue() instanceof Map)
                for (String child : new ConfigurationSection((Map<?, ?>) entry.getValue()).getKeys(true))
                    keys.add(key + "." + child);
        }
        return keys;
    }

    /**
     * The value at a dotted path, a section for a nested map, or null when there is none.
     */
    public Object get(String path) {
        Object value = this;

        for (String key : path.split("\\.")) {
            if (!(value instanceof ConfigurationSection)) return null;

            value = ((ConfigurationSection) value).values.get(key);

            if (value instanceof Map) value = new ConfigurationSection((Map<?, ?>) value);
        }
        return value;
    }
}
