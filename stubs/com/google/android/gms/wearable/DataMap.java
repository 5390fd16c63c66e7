// Stand-in for Google Play services' DataMap (com.google.android.gms.wearable):
// typed key/value pairs; a getter on a missing or other-typed key returns null, 0 or false.
package com.google.android.gms.wearable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class DataMap {
    private final HashMap<String, Object> map = new HashMap<String, Object>();

    public Set<String> keySet() {
        return map.keySet();
    }

    public void putString(String key, String value) {
        map.put(key, value);
    }

    public String getString(String key) {
        Object value = map.get(key);
        return value instanceof String ? (String) value : null;
    }

    public void putLong(String key, long value) {
        map.put(key, value);
    }

    public long getLong(String key) {
        Object value = map.get(key);
        return value instanceof Long ? (Long) value : 0L;
    }

    public void putBoolean(String key, boolean value) {
        map.put(key, value);
    }

    public boolean getBoolean(String key) {
        Object value = map.get(key);
        return value instanceof Boolean ? (Boolean) value : false;
    }

    public void putDouble(String key, double value) {
        map.put(key, value);
    }

    public double getDouble(String key) {
        Object value = map.get(key);
        return value instanceof Double ? (Double) value : 0d;
    }

    public void putDataMap(String key, DataMap value) {
        map.put(key, value);
    }

    public DataMap getDataMap(String key) {
        Object value = map.get(key);
        return value instanceof DataMap ? (DataMap) value : null;
    }

    public void putDataMapArrayList(String key, ArrayList<DataMap> value) {
        map.put(key, value);
    }

    @SuppressWarnings("unchecked")
    public ArrayList<DataMap> getDataMapArrayList(String key) {
        Object value = map.get(key);
        return value instanceof ArrayList ? (ArrayList<DataMap>) value : null;
    }

    public void putAsset(String key, Asset value) {
        map.put(key, value);
    }

    public Asset getAsset(String key) {
        Object value = map.get(key);
        return value instanceof Asset ? (Asset) value : null;
    }

    // A deep copy: nested maps and lists are copied too (assets are shared, they are not changed).
    DataMap copy() {
        DataMap copy = new DataMap();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof DataMap) {
                value = ((DataMap) value).copy();
            } else if (value instanceof ArrayList) {
                ArrayList<Object> list = new ArrayList<Object>();
                for (Object item : (ArrayList<?>) value) {
                    list.add(item instanceof DataMap ? ((DataMap) item).copy() : item);
                }
                value = list;
            }
            copy.map.put(entry.getKey(), value);
        }
        return copy;
    }
}
