// Stand-in for Firebase Realtime Database's child listener (not served here): only held by the app.
package com.google.firebase.database;

public interface ChildEventListener {
}
