// Stand-in for the Firebase Realtime Database client: a path in the database document. Listeners
// are called back on the main thread with the node read from the document.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

public class DatabaseReference {
    private final FirebaseDatabase database;
    private final String path;
    private final java.util.Set<ValueEventListener> removed = new java.util.HashSet<>();

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    public ValueEventListener addValueEventListener(final ValueEventListener listener) {
        final Object document = database.read();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (removed.contains(listener)) {
                    return;
                } else if (path.equals(".info/connected")) {
                    listener.onDataChange(new DataSnapshot(document != null));
                } else if (document == null) {
                    listener.onCancelled(new DatabaseError());
                } else {
                    listener.onDataChange(new DataSnapshot(document).child(path));
                }
            }
        });
        return listener;
    }

    /** The document is read once, so this is the same single call back. */
    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        addValueEventListener(listener);
    }

    /** A listener removed before its call back is not called. */
    public void removeEventListener(ValueEventListener listener) {
        removed.add(listener);
    }
}
