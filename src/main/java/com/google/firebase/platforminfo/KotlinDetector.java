package com.google.firebase.platforminfo;

public final class KotlinDetector {
    // Returns null when the class is not available at runtime.
    public static String detectVersion() {
        try {
            return kotlin.KotlinVersion.CURRENT.toString();
        } catch (NoClassDefFoundError e) {
            return null;
        }
    }
}
