// Working replacement for Firebase's DatabaseReference, written from the app's calls
// (ScreenCastActivity, FeedFragment): a path in the in-memory FirebaseDatabase.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;

public class DatabaseReference extends Query {
    DatabaseReference(FirebaseDatabase db, List<String> path) {
        super(db, path, null, null, 0);
    }

    /**
     * Keys are not checked for . # $ [ ], which Firebase rejects with DatabaseException.
     */
    public DatabaseReference child(String pathString) {
        List<String> childPath = new ArrayList<>(path);
        for (String key : pathString.split("/")) if (!key.isEmpty()) childPath.add(key);
        return new DatabaseReference(db, childPath);
    }

    public DatabaseReference push() {
        return child(db.pushKey());
    }

    public void setValue(Object value) {
        db.write(path, value);
    }

    public void removeValue() {
        db.write(path, null);
    }
}
