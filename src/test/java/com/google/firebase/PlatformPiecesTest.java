package com.google.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRuntime;
import com.google.firebase.u.d_2;
import com.google.firebase.u.f_2;
import com.google.firebase.u.h;
import com.google.firebase.u.i;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

/** J18: the Firebase platform pieces in src/main/java/com/google/firebase. */
@RunWith(RobolectricTestRunner.class)
public class PlatformPiecesTest {

    @Test
    public void userAgentJoinsTheRegisteredLibraryVersions() {
        Context context = RuntimeEnvironment.getApplication();
        ComponentRuntime runtime = new ComponentRuntime(Runnable::run, Collections.emptyList(),
                Component.of(context, Context.class), d_2.b(), h.a("fire-core", "20.0.0"),
                h.b("app", Context::getPackageName));
        String userAgent = runtime.get(i.class).a();
        assertEquals(new HashSet<>(Arrays.asList("fire-core/20.0.0", "app/" + context.getPackageName())),
                new HashSet<>(Arrays.asList(userAgent.split(" "))));
    }

    @Test
    public void kotlinVersionIsDetected() {
        assertTrue(f_2.a(), f_2.a().matches("\\d+\\.\\d+\\.\\d+"));
    }

    @Test
    public void tokenValueComparesByToken() {
        com.google.firebase.t.b token = new com.google.firebase.t.b("abc");
        assertEquals(new com.google.firebase.t.b("abc"), token);
        assertEquals(new com.google.firebase.t.b("abc").hashCode(), token.hashCode());
        assertNotEquals(new com.google.firebase.t.b("xyz"), token);
        assertEquals("b{token=abc}", token.toString());
    }

    @Test
    public void connectionFactoryOpensHttpOnly() throws Exception {
        com.google.firebase.storage.d0.i.b factory = new com.google.firebase.storage.d0.i.b();
        HttpURLConnection connection = factory.a(new URL("http://example.invalid/file"));
        assertEquals("http://example.invalid/file", connection.getURL().toString());
        assertThrows(ClassCastException.class, () -> factory.a(new URL("file:/tmp/x")));
    }
}
