package com.google.firebase.u;

import java.util.Objects;

public final class g_2 {
    private final String b;
    private final String c;

    private g_2(String name, String version) {
        this.b = name;
        this.c = version;
    }

    public static g_2 a(String name, String version) {
        return new g_2(name, version);
    }

    public String b() {
        return b;
    }

    public String c() {
        return c;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof g_2 && Objects.equals(b, ((g_2) o).b) && Objects.equals(c, ((g_2) o).c);
    }

    @Override
    public int hashCode() {
        return Objects.hash(b, c);
    }
}
