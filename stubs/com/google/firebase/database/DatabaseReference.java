package com.google.firebase.database;

/**
 * Stand-in for Firebase's DatabaseReference: a path into the in-memory FirebaseDatabase.
 */
public class DatabaseReference {
    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    public DatabaseReference child(String name) {
        return new DatabaseReference(database, path.isEmpty() ? name : path + "/" + name);
    }

    /**
     * A child under a new key that sorts after every key pushed before it.
     */
    public DatabaseReference push() {
        // Keys here are decimal digits, not Firebase's 20-character push IDs.
        return child(database.pushKey());
    }

    public void setValue(Object value) {
        database.write(path, value);
    }

    public void removeValue() {
        database.write(path, null);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.listen(path, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        database.unlisten(path, listener);
    }
}
