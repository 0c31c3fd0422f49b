// Working replacement for Firebase's DatabaseError, written from the app's calls (FeedFragment):
// the in-memory database has no failing reads, so it never reports one.
package com.google.firebase.database;

public class DatabaseError {
    private DatabaseError() {
    }
}
