package com.google.firebase.storage.d0.i;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class b implements a {
    @Override
    public HttpURLConnection a(URL url) throws IOException {
        // The cast only succeeds for HTTP or HTTPS URLs; any other scheme throws
        // ClassCastException here.
        return (HttpURLConnection) url.openConnection();
    }
}
