package com.google.firebase.u;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

import java.util.Iterator;
import java.util.Set;

public class d_2 implements i {
    private final String a;
    private final e_2 b;

    d_2(Set<g_2> set, e_2 registry) {
        this.a = d(set);
        this.b = registry;
    }

    public static Component<i> b() {
        Component.Builder builder = Component.builder(i.class);
        builder.add(Dependency.setOf(g_2.class));
        // The g_2 set is resolved from the container when the factory runs; the registry is taken
        // from e_2.a().
        builder.factory(container -> new d_2(container.setOf(g_2.class), e_2.a()));
        return builder.build();
    }

    /**
     * Joins entries as "b/c" pairs separated by one space, with no trailing space. Two entries
     * give "x/1 y/2"; an empty set gives "". Order follows the set's iteration order.
     */
    private static String d(Set<g_2> set) {
        StringBuilder sb = new StringBuilder();
        Iterator<g_2> it = set.iterator();
        while (it.hasNext()) {
            g_2 next = it.next();
            sb.append(next.b());
            sb.append('/');
            sb.append(next.c());
            if (it.hasNext()) {
                sb.append(' ');
            }
        }
        return sb.toString();
    }

    @Override
    public String a() {
        // The first part is fixed at construction, but the registry's set is read again on every
        // call and appended after one space.
        if (this.b.b().isEmpty()) {
            return this.a;
        }
        return this.a + ' ' + d(this.b.b());
    }
}
