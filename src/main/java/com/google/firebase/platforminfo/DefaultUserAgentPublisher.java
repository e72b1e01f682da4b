package com.google.firebase.platforminfo;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

import java.util.Iterator;
import java.util.Set;

public class DefaultUserAgentPublisher implements UserAgentPublisher {
    private final String libraryUserAgent;
    private final GlobalLibraryVersionRegistrar registrar;

    DefaultUserAgentPublisher(Set<LibraryVersion> libraryVersions, GlobalLibraryVersionRegistrar registrar) {
        this.libraryUserAgent = toUserAgent(libraryVersions);
        this.registrar = registrar;
    }

    public static Component<UserAgentPublisher> component() {
        Component.Builder builder = Component.builder(UserAgentPublisher.class);
        builder.add(Dependency.setOf(LibraryVersion.class));
        // The LibraryVersion set is resolved from the container when the factory runs; the
        // registrar is GlobalLibraryVersionRegistrar.getInstance().
        builder.factory(container -> new DefaultUserAgentPublisher(container.setOf(LibraryVersion.class), GlobalLibraryVersionRegistrar.getInstance()));
        return builder.build();
    }

    /**
     * Joins entries as "name/version" pairs separated by one space, with no trailing space. Two
     * entries give "x/1 y/2"; an empty set gives "". Order follows the set's iteration order.
     */
    private static String toUserAgent(Set<LibraryVersion> libraryVersions) {
        StringBuilder sb = new StringBuilder();
        Iterator<LibraryVersion> it = libraryVersions.iterator();
        while (it.hasNext()) {
            LibraryVersion next = it.next();
            sb.append(next.getLibraryName());
            sb.append('/');
            sb.append(next.getVersion());
            if (it.hasNext()) {
                sb.append(' ');
            }
        }
        return sb.toString();
    }

    @Override
    public String getUserAgent() {
        // The first part is fixed at construction, but the registrar's set is read again on every
        // call and appended after one space.
        if (this.registrar.getRegisteredVersions().isEmpty()) {
            return this.libraryUserAgent;
        }
        return this.libraryUserAgent + ' ' + toUserAgent(this.registrar.getRegisteredVersions());
    }
}
