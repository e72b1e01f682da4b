/*
 * Builds container components that each add one LibraryVersion to the set collected under
 * LibraryVersion.class. The name and version are either fixed up front, or the version is read
 * from the Context by a VersionExtractor.
 */
package com.google.firebase.platforminfo;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

public class LibraryVersionComponent {

    public interface VersionExtractor<T> {
        String extract(T value);
    }

    /**
     * Registers a fixed name and version pair, built once, under LibraryVersion.class.
     */
    public static Component<?> create(String name, String version) {
        return Component.intoSet(LibraryVersion.create(name, version), LibraryVersion.class);
    }

    public static Component<?> fromContext(String name, VersionExtractor<Context> extractor) {
        Component.Builder builder = Component.intoSetBuilder(LibraryVersion.class);
        builder.add(Dependency.required(Context.class));
        // The extractor runs only when the container calls this factory, after it has resolved the
        // required Context.
        builder.factory(container -> LibraryVersion.create(name, extractor.extract(container.get(Context.class))));
        return builder.build();
    }
}
