// Working replacement for Firebase's Query, written from the app's calls (FeedFragment): children
// ordered by a child's value (missing values first, then false, true, numbers, strings, maps; equal
// values by key), bounded above by endAt and cut to the last N; the answer comes on the main thread.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {
    final FirebaseDatabase db;
    final List<String> path;
    private final String orderBy;
    private final Double end;
    private final int limit;

    Query(FirebaseDatabase db, List<String> path, String orderBy, Double end, int limit) {
        this.db = db;
        this.path = path;
        this.orderBy = orderBy;
        this.end = end;
        this.limit = limit;
    }

    public Query orderByChild(String childKey) {
        return new Query(db, path, childKey, end, limit);
    }

    public Query endAt(double value) {
        return new Query(db, path, orderBy, value, limit);
    }

    public Query limitToLast(int count) {
        return new Query(db, path, orderBy, end, count);
    }

    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        final DataSnapshot snapshot = snapshot();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(snapshot);
            }
        });
    }

    @SuppressWarnings("unchecked")
    private DataSnapshot snapshot() {
        String key = path.isEmpty() ? null : path.get(path.size() - 1);
        Object node = db.read(path);
        if (!(node instanceof Map)) return new DataSnapshot(key, node);

        List<Map.Entry<String, Object>> children = new ArrayList<>(((Map<String, Object>) node).entrySet());
        Collections.sort(children, new Comparator<Map.Entry<String, Object>>() {
            @Override
            public int compare(Map.Entry<String, Object> a, Map.Entry<String, Object> b) {
                int c = compareValues(orderValue(a.getValue()), orderValue(b.getValue()));
                // Ties, and every child when no orderByChild was set, fall back to plain string
                // order of keys. Firebase instead puts keys that parse as 32-bit integers first,
                // in numeric order.
                return c != 0 ? c : a.getKey().compareTo(b.getKey());
            }
        });
        LinkedHashMap<String, Object> kept = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : children) {
            if (end == null || compareValues(orderValue(e.getValue()), end) <= 0) kept.put(e.getKey(), e.getValue());
        }
        List<String> keys = new ArrayList<>(kept.keySet());
        // Here a limit of zero or less keeps every child, whereas Firebase's limitToLast throws on
        // any limit below 1.
        if (limit > 0) {
            for (String k : keys.subList(0, Math.max(0, keys.size() - limit))) kept.remove(k);
        }
        return new DataSnapshot(key, kept.isEmpty() ? null : kept);
    }

    private Object orderValue(Object child) {
        if (orderBy == null) return null;
        Object v = child;
        for (String k : orderBy.split("/")) v = v instanceof Map ? ((Map<?, ?>) v).get(k) : null;
        return v;
    }

    private static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return (Boolean) v ? 2 : 1;
        if (v instanceof Number) return 3;
        if (v instanceof String) return 4;
        return 5;
    }

    private static int compareValues(Object a, Object b) {
        int c = rank(a) - rank(b);
        if (c != 0) return c;
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String) return ((String) a).compareTo((String) b);
        return 0;
    }
}
