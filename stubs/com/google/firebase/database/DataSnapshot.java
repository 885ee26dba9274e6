package com.google.firebase.database;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Firebase's DataSnapshot: a copy of one node. As in Firebase, each iterator() of
 * getChildren() starts again at the first child, in key order.
 */
public class DataSnapshot {
    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    /**
     * A leaf's value, a node as a map of its children's values, or null where nothing is.
     */
    public Object getValue() {
        if (!(value instanceof Map)) return value;
        // Always a HashMap here, while Firebase gives a List for children with array-like integer
        // keys.
        Map<String, Object> map = new HashMap<>();
        for (DataSnapshot child : children()) map.put(child.key, child.getValue());
        return map;
    }

    public long getChildrenCount() {
        return value instanceof Map ? ((Map<?, ?>) value).size() : 0;
    }

    public Iterable<DataSnapshot> getChildren() {
        return children();
    }

    private List<DataSnapshot> children() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                children.add(new DataSnapshot(String.valueOf(entry.getKey()), entry.getValue()));
            }
        }
        return children;
    }
}
