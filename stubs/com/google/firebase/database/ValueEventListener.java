// Working replacement for Firebase's ValueEventListener, written from the app's calls (FeedFragment).
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot dataSnapshot);

    void onCancelled(DatabaseError databaseError);
}
