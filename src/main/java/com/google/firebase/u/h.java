package com.google.firebase.u;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

public class h {

    public interface a<T> {
        String a(T value);
    }

    /**
     * Registers a fixed name and version pair, built once, under g_2.class.
     */
    public static Component<?> a(String name, String version) {
        return Component.intoSet(g_2.a(name, version), g_2.class);
    }

    public static Component<?> b(String name, a<Context> extractor) {
        Component.Builder builder = Component.intoSetBuilder(g_2.class);
        builder.add(Dependency.required(Context.class));
        // The extractor runs only when the factory runs, using the Context resolved from the
        // container at that moment.
        builder.factory(container -> g_2.a(name, extractor.a(container.get(Context.class))));
        return builder.build();
    }
}
