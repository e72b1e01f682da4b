package com.google.firebase.u;

public final class f_2 {
    // Returns null when the class is not available at runtime.
    public static String a() {
        try {
            return kotlin.KotlinVersion.CURRENT.toString();
        } catch (NoClassDefFoundError e) {
            return null;
        }
    }
}
