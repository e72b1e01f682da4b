/*
 * Exercises the Firebase platform classes built into the app: the user agent publisher, Kotlin
 * version detection, the token value class and the storage connection factory. The user agent test
 * builds a component runtime, registers the context and two library versions, and asks it for the
 * publisher. It compares the agent's space-separated parts as a set, so their order does not
 * matter. The other tests call their classes directly, with no runtime.
 */
package com.google.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRuntime;
import com.google.firebase.internal.InternalTokenResult;
import com.google.firebase.platforminfo.DefaultUserAgentPublisher;
import com.google.firebase.platforminfo.KotlinDetector;
import com.google.firebase.platforminfo.LibraryVersionComponent;
import com.google.firebase.platforminfo.UserAgentPublisher;
import com.google.firebase.storage.network.connection.HttpURLConnectionFactoryImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

/** The Firebase platform pieces in src/main/java/com/google/firebase. */
@RunWith(RobolectricTestRunner.class)
public class PlatformPiecesTest {

    @Test
    public void userAgentJoinsTheRegisteredLibraryVersions() {
        Context context = RuntimeEnvironment.getApplication();
        // Runnable::run as the executor runs any work the runtime hands off inline on the test
        // thread, and the empty list adds no component registrars beyond the components listed
        // here.
        ComponentRuntime runtime = new ComponentRuntime(Runnable::run, Collections.emptyList(),
                Component.of(context, Context.class), DefaultUserAgentPublisher.component(),
                LibraryVersionComponent.create("fire-core", "20.0.0"),
                LibraryVersionComponent.fromContext("app", Context::getPackageName));
        String userAgent = runtime.get(UserAgentPublisher.class).getUserAgent();
        assertEquals(new HashSet<>(Arrays.asList("fire-core/20.0.0", "app/" + context.getPackageName())),
                new HashSet<>(Arrays.asList(userAgent.split(" "))));
    }

    @Test
    public void kotlinVersionIsDetected() {
        // The detected version doubles as the failure message, so a mismatch shows what was found;
        // the pattern needs exactly three dot-separated number groups, as in 1.9.0.
        assertTrue(KotlinDetector.detectVersion(), KotlinDetector.detectVersion().matches("\\d+\\.\\d+\\.\\d+"));
    }

    @Test
    public void tokenValueComparesByToken() {
        InternalTokenResult token = new InternalTokenResult("abc");
        assertEquals(new InternalTokenResult("abc"), token);
        assertEquals(new InternalTokenResult("abc").hashCode(), token.hashCode());
        assertNotEquals(new InternalTokenResult("xyz"), token);
        assertEquals("InternalTokenResult{token=abc}", token.toString());
    }

    @Test
    public void connectionFactoryOpensHttpOnly() throws Exception {
        HttpURLConnectionFactoryImpl factory = new HttpURLConnectionFactoryImpl();
        // example.invalid uses a reserved name that never resolves, and the test reads back only
        // the URL.
        HttpURLConnection connection = factory.createInstance(new URL("http://example.invalid/file"));
        assertEquals("http://example.invalid/file", connection.getURL().toString());
        assertThrows(ClassCastException.class, () -> factory.createInstance(new URL("file:/tmp/x")));
    }
}
