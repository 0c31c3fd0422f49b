/*
 * Turns a Firebase snapshot whose children are keyed by program id into VideoItem objects. A child
 * gives an item only when its key is non-empty and its value is a non-null map.
 */
package com.pelrerel.cast.parser;

import android.text.TextUtils;

import com.google.firebase.database.DataSnapshot;
import com.pelrerel.cast.model.VideoItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class ChatParser {
    public static VideoItem buildChat(String programId, HashMap<String, Object> itemMap) {
        // Returns null for a null map or for a null or empty id, so every caller must check the
        // result.
        if (itemMap != null && !TextUtils.isEmpty(programId)) {
            VideoItem item = new VideoItem(programId);
            item.populate(itemMap);

            return item;
        }

        return null;
    }

    public static ArrayList<VideoItem> parseChats(DataSnapshot dataSnapshot) {
        // A missing snapshot or an empty node yields null. A node that has no usable children
        // yields an empty list instead.
        if (dataSnapshot == null || dataSnapshot.getValue() == null)
            return null;

        ArrayList<VideoItem> videoItems = new ArrayList<>();
        // getValue(true) returns the data in Firebase's export format, which keeps priority
        // entries alongside the values.
        HashMap watchProgramMapList = (HashMap) dataSnapshot.getValue(true);

        if (watchProgramMapList != null) {
            // HashMap iteration order is unspecified, so the order of the returned list does not
            // follow key order.
            for (String programId : (Set<String>) watchProgramMapList.keySet()) {
                VideoItem watchItem = buildChat(programId, (HashMap) watchProgramMapList.get(programId));
                if (watchItem != null) {
                    videoItems.add(watchItem);
                }
            }
        }
        return videoItems;
    }
}
