// Stand-in for Firebase Realtime Database (not served here): a JSON tree (Gson) kept in memory;
// listeners run on the main thread.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class DatabaseReference {

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    private static class Registration {
        DatabaseReference ref;
        ValueEventListener listener;
        JsonElement last;
    }

    // The root node is the "" member of this holder; a path "/pos/users" reads holder[""]["pos"]["users"].
    private static final JsonObject tree = new JsonObject();
    private static final List<Registration> registrations = new ArrayList<>();
    private final String path;

    DatabaseReference(String path) {
        this.path = path;
    }

    /**
     * Firebase rejects keys containing '.', '#', '$', '[' or ']'; this child accepts any text and
     * only drops empty segments.
     */
    public DatabaseReference child(String pathString) {
        StringBuilder sb = new StringBuilder(path);
        for (String key : pathString.split("/")) {
            if (!key.isEmpty()) {
                sb.append('/').append(key);
            }
        }
        return new DatabaseReference(sb.toString());
    }

    public DatabaseReference getRef() {
        return this;
    }

    public Task<Void> setValue(Object value) {
        String[] keys = path.split("/");
        JsonObject node = tree;
        for (int i = 0; i < keys.length - 1; i++) {
            JsonElement e = node.get(keys[i]);
            if (!(e instanceof JsonObject)) {
                if (value == null) {
                    return Tasks.forResult(null);
                }
                e = new JsonObject();
                node.add(keys[i], e);
            }
            node = (JsonObject) e;
        }
        if (value == null) {
            node.remove(keys[keys.length - 1]);
        } else {
            // Gson serializes every non-transient field, private ones too, whereas Firebase's own
            // mapper reads public getters and fields, so the stored JSON can differ.
            node.add(keys[keys.length - 1], new Gson().toJsonTree(value));
        }
        prune(tree);
        for (Registration r : new ArrayList<>(registrations)) {
            JsonElement now = read(r.ref.path);
            if (!Objects.equals(now, r.last)) {
                r.last = now;
                post(r.listener, new DataSnapshot(r.ref, now));
            }
        }
        return Tasks.forResult(null);
    }

    public void setValue(Object value, CompletionListener listener) {
        setValue(value);
        // Firebase calls this once the server has stored the write; here it is posted at once with
        // a null error.
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(null, this));
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        Registration r = new Registration();
        r.ref = this;
        r.listener = listener;
        r.last = read(path);
        registrations.add(r);
        post(listener, new DataSnapshot(this, r.last));
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        post(listener, new DataSnapshot(this, read(path)));
    }

    // Child listeners are never added here, so there is none to remove.
    public void removeEventListener(ChildEventListener listener) {
    }

    private static void post(ValueEventListener listener, DataSnapshot snapshot) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onDataChange(snapshot));
    }

    // A copy of the node at path, or null when nothing is stored there.
    private static JsonElement read(String path) {
        JsonElement e = tree;
        for (String key : path.split("/")) {
            if (!(e instanceof JsonObject)) {
                return null;
            }
            e = ((JsonObject) e).get(key);
        }
        return e == null ? null : e.deepCopy();
    }

    // Drops empty objects, as the database keeps no node without a value.
    private static boolean prune(JsonElement e) {
        if (!e.isJsonObject()) {
            return false;
        }
        e.getAsJsonObject().entrySet().removeIf(m -> prune(m.getValue()));
        return e.getAsJsonObject().size() == 0;
    }
}
