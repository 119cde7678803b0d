/*
 * A Context backed by a Map: lookups and writes go straight to the map, with no fallback.
 */
package com.caldavik.jmustache;

import java.util.HashMap;
import java.util.Map;

/**
 * A context over a map, which addValue writes into.
 */
public class MapContext extends Context {

    private final Map<String, Object> values;

    public MapContext() {
        this(new HashMap<String, Object>());
    }

    public MapContext(Map<String, Object> values) {
        // The map is kept, not copied, so addValue writes show up in the caller's map.
        this.values = values;
    }

    @Override
    public Object getValue(String name) {
        return values.get(name);
    }

    @Override
    public void addValue(String name, Object value) {
        values.put(name, value);
    }

}
