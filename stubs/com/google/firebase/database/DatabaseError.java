// Stand-in for Firebase Realtime Database's error (not served here): the in-memory tree reports none.
package com.google.firebase.database;

public class DatabaseError {
}
