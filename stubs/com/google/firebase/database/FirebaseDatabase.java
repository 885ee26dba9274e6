package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the Firebase Realtime Database: an in-memory tree in this JVM, one per started
 * FirebaseApp. Nodes are maps in key order; writing null or an empty map removes a node. A value
 * listener hears the current value at once, then every change at, above or below its path; it is
 * called on the main looper, while writes may come from any thread.
 */
public class FirebaseDatabase {
    private static FirebaseApp app;
    private static FirebaseDatabase instance;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Listen> listens = new ArrayList<>();
    private Object root;
    private long lastKey;

    private static class Listen {
        final String path;
        final ValueEventListener listener;
        boolean active = true;

        Listen(String path, ValueEventListener listener) {
            this.path = path;
            this.listener = listener;
        }
    }

    public static synchronized FirebaseDatabase getInstance() {
        // Firebase's getInstance throws when no default app is initialized, but here a null app
        // still gets a database, and a new app replaces it.
        if (instance == null || app != FirebaseApp.getInstance()) {
            app = FirebaseApp.getInstance();
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    synchronized String pushKey() {
        // Firebase push keys are 20-character strings; this key is a decimal number, the larger of
        // the last key plus one or the current milliseconds times 1000.
        lastKey = Math.max(lastKey + 1, System.currentTimeMillis() * 1000);
        return String.valueOf(lastKey);
    }

    synchronized void write(String path, Object value) {
        Map<Listen, Object> before = new HashMap<>();
        for (Listen listen : listens) {
            if (related(listen.path, path)) before.put(listen, read(listen.path));
        }
        root = put(root, keys(path), 0, copy(value));
        for (Map.Entry<Listen, Object> entry : before.entrySet()) {
            Object after = read(entry.getKey().path);
            if (after == null ? entry.getValue() != null : !after.equals(entry.getValue())) {
                deliver(entry.getKey(), after);
            }
        }
    }

    synchronized void listen(String path, ValueEventListener listener) {
        Listen listen = new Listen(path, listener);
        listens.add(listen);
        deliver(listen, read(path));
    }

    synchronized void unlisten(String path, ValueEventListener listener) {
        for (Listen listen : new ArrayList<>(listens)) {
            if (listen.path.equals(path) && listen.listener == listener) {
                listen.active = false;
                listens.remove(listen);
            }
        }
    }

    private void deliver(final Listen listen, final Object value) {
        final String[] keys = keys(listen.path);
        main.post(new Runnable() {
            @Override
            public void run() {
                if (listen.active) {
                    listen.listener.onDataChange(new DataSnapshot(keys.length == 0 ? null : keys[keys.length - 1], value));
                }
            }
        });
    }

    private Object read(String path) {
        Object node = root;
        for (String key : keys(path)) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return copy(node);
    }

    @SuppressWarnings("unchecked")
    private static Object put(Object node, String[] keys, int i, Object value) {
        if (i == keys.length) return value;
        Map<String, Object> map = node instanceof Map ? (Map<String, Object>) node : new TreeMap<String, Object>();
        Object child = put(map.get(keys[i]), keys, i + 1, value);
        if (child == null) map.remove(keys[i]);
        else map.put(keys[i], child);
        return map.isEmpty() ? null : map;
    }

    /**
     * A deep copy in which maps become key-ordered nodes and empty ones vanish.
     */
    private static Object copy(Object value) {
        // Non-map values, lists included, are stored as given, whereas Firebase reads numbers back
        // as Long or Double.
        if (!(value instanceof Map)) return value;
        TreeMap<String, Object> node = new TreeMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
            Object child = copy(entry.getValue());
            if (child != null) node.put(String.valueOf(entry.getKey()), child);
        }
        return node.isEmpty() ? null : node;
    }

    private static String[] keys(String path) {
        return path.isEmpty() ? new String[0] : path.split("/");
    }

    private static boolean related(String a, String b) {
        return a.isEmpty() || b.isEmpty() || a.equals(b) || a.startsWith(b + "/") || b.startsWith(a + "/");
    }
}
