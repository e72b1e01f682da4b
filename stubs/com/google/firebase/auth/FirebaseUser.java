// Stand-in for Firebase Auth's user (not served here): one in-memory account.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {
    private final String uid;
    private final String email;
    final String password;
    private String displayName;

    FirebaseUser(String uid, String email, String password) {
        this.uid = uid;
        this.email = email;
        this.password = password;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public Task<Void> updateProfile(UserProfileChangeRequest request) {
        displayName = request.displayName;
        return Tasks.forResult(null);
    }

    public Task<Void> reauthenticate(AuthCredential credential) {
        if (FirebaseAuth.accounts.get(email) != this || !email.equals(credential.email)
                || !password.equals(credential.password)) {
            return Tasks.forException(new Exception("The password is invalid or the user does not have a password."));
        }
        return Tasks.forResult(null);
    }

    /**
     * Unlike Firebase Auth, deletion here never demands a recent sign-in and completes at once.
     */
    public Task<Void> delete() {
        FirebaseAuth.accounts.remove(email, this);
        FirebaseAuth auth = FirebaseAuth.getInstance();
        if (auth.currentUser == this) {
            auth.signOut();
        }
        return Tasks.forResult(null);
    }
}
