/*
 * Holds two string maps, props and eVars, that AnalyticsUtil.adobeTrackAction translates and
 * sends; the constructor copies the given maps, and the add methods overwrite any existing entry
 * with the same key. The getters return the live maps, so changes callers make through them alter
 * this object.
 */
package com.pelvizo.companion.analytics;

import androidx.collection.ArrayMap;

import java.util.Map;

public class PropsAndEvars {

    private ArrayMap<String, String> props = new ArrayMap<>();
    private ArrayMap<String, String> eVars = new ArrayMap<>();

    public PropsAndEvars(){}

    public PropsAndEvars(Map<String, String> props, Map<String, String> eVars){
        this.props.putAll(props);
        this.eVars.putAll(eVars);
    }

    public void addBothEvarAndProp(String key, String value){
        addEvar(key, value);
        addProp(key, value);
    }

    public void addEvar(String key, String value){
        eVars.put(key, value);
    }

    public void addProp(String key, String value){
        props.put(key, value);
    }

    public ArrayMap<String, String> getEVars() {
        return eVars;
    }

    public ArrayMap<String, String> getProps() {
        return props;
    }
}
