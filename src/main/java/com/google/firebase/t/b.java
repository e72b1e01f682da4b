package com.google.firebase.t;

import com.google.android.gms.common.internal.Objects;

/**
 * Value wrapper around a single token string.
 */
public class b {
    private String a;

    public b(String token) {
        this.a = token;
    }

    public String a() {
        return this.a;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality and hash use only the token, so instances with equal tokens, or both null,
        // compare equal.
        if (!(obj instanceof b)) {
            return false;
        }
        return Objects.equal(this.a, ((b) obj).a);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(this.a);
    }

    @Override
    public String toString() {
        Objects.ToStringHelper helper = Objects.toStringHelper(this);
        helper.add("token", this.a);
        return helper.toString();
    }
}
