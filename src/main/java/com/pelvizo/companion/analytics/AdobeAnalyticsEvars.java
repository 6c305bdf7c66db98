/*
 * Holds two string maps of analytics evar data, keys and values, and merges another instance's
 * entries into them. getValue returns an empty string when the values map is null, but null for a
 * key that is absent.
 */
package com.pelvizo.companion.analytics;

import com.google.gson.internal.LinkedTreeMap;

import java.util.Map;

public class AdobeAnalyticsEvars {

    LinkedTreeMap<String, String> keys;
    LinkedTreeMap<String, String> values;

    public LinkedTreeMap<String, String> getKeys() {
        return keys;
    }

    public LinkedTreeMap<String, String> getValues() {
        return values;
    }

    public String getValue(final String key) {
        return values != null ? values.get(key) : "";
    }

    public void combine(AdobeAnalyticsEvars vars) {
        if (vars != null) {
            if (vars.keys != null) {
                for (Map.Entry<String, String> entry : vars.keys.entrySet()) {
                    // This instance's own maps must already be non-null, because they are written
                    // to without a check; an incoming key overwrites one already present.
                    keys.put(entry.getKey(), entry.getValue());
                }
            }
            if (vars.values != null) {
                for (Map.Entry<String, String> entry : vars.values.entrySet()) {
                    values.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }
}
