/*
 * Holds one token string as a value type: equality, hash code and the string form all derive from
 * that token alone, so two results whose tokens are equal, or both null, compare equal.
 */
package com.google.firebase.internal;

import com.google.android.gms.common.internal.Objects;

public class InternalTokenResult {
    private String token;

    public InternalTokenResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return this.token;
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof also rejects null and accepts subclass instances.
        if (!(obj instanceof InternalTokenResult)) {
            return false;
        }
        return Objects.equal(this.token, ((InternalTokenResult) obj).token);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(this.token);
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(this).add("token", this.token).toString();
    }
}
