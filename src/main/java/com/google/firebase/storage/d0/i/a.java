package com.google.firebase.storage.d0.i;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Lets the code that opens connections be swapped, so callers never call URL.openConnection
 * themselves.
 */
public interface a {
    HttpURLConnection a(URL url) throws IOException;
}
