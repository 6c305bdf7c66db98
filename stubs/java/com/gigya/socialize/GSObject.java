// Stand-in for the Gigya Android SDK (com.gigya.socialize), which no registry serves: a plain
// key/value map with the members the app uses.
package com.gigya.socialize;

import java.util.LinkedHashMap;
import java.util.Map;

public class GSObject {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public void put(String key, String value) {
        values.put(key, value);
    }

    public void put(String key, boolean value) {
        values.put(key, value);
    }

    public String getString(String key, String defaultValue) {
        Object value = values.get(key);
        return value == null ? defaultValue : String.valueOf(value);
    }

    public boolean getBool(String key, boolean defaultValue) {
        Object value = values.get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value == null ? defaultValue : Boolean.parseBoolean(String.valueOf(value));
    }
}
