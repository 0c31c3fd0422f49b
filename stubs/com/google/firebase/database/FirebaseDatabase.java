// Working replacement for Firebase Realtime Database, written from the app's calls
// (ScreenCastActivity, FeedFragment): one database kept in memory as a tree of HashMaps.
// Numbers are kept as Long or Double; empty maps and null values are not kept.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static final String KEY_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static FirebaseDatabase instance;

    private Object root;
    private long lastPushTime, pushCount;

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) instance = new FirebaseDatabase();
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new ArrayList<String>());
    }

    // 8 characters of time, then 12 of a running count: unique, and sorted as they were made.
    synchronized String pushKey() {
        lastPushTime = Math.max(lastPushTime, System.currentTimeMillis());
        return encode(lastPushTime, 8) + encode(pushCount++, 12);
    }

    private static String encode(long n, int width) {
        char[] out = new char[width];
        for (int i = width - 1; i >= 0; i--, n >>>= 6) out[i] = KEY_CHARS.charAt((int) (n & 63));
        return new String(out);
    }

    synchronized Object read(List<String> path) {
        Object node = root;
        for (String key : path) node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        return copy(node);
    }

    synchronized void write(List<String> path, Object value) {
        root = put(root, path, 0, store(value));
    }

    private static Object put(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) return value;
        @SuppressWarnings("unchecked")
        HashMap<String, Object> map = node instanceof HashMap ? (HashMap<String, Object>) node : new HashMap<String, Object>();
        Object child = put(map.get(path.get(i)), path, i + 1, value);
        if (child == null) map.remove(path.get(i));
        else map.put(path.get(i), child);
        return map.isEmpty() ? null : map;
    }

    /**
     * Lists and other objects are kept as given rather than turned into child nodes as Firebase
     * does.
     */
    private static Object store(Object value) {
        if (value instanceof Map) {
            HashMap<String, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                Object v = store(e.getValue());
                if (v != null) map.put(String.valueOf(e.getKey()), v);
            }
            return map.isEmpty() ? null : map;
        }
        if (value instanceof Float || value instanceof Double) return ((Number) value).doubleValue();
        if (value instanceof Number) return ((Number) value).longValue();
        return value;
    }

    // Maps are copied in key order so that the caller never shares the stored tree.
    static Object copy(Object node) {
        if (!(node instanceof Map)) return node;
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        // Keys sort as plain strings, so "10" precedes "9"; Firebase puts integer keys first, in
        // numeric order.
        for (Map.Entry<?, ?> e : new TreeMap<>((Map<?, ?>) node).entrySet()) out.put((String) e.getKey(), copy(e.getValue()));
        return out;
    }
}
