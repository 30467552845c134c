/*
 * Connects tests to the local HTTP backend in stubs/backend. start launches the server only the
 * first time in a JVM and keeps its port in a system property. It sets ApiClient's base-URL
 * property on every call, so a test that pointed the client elsewhere is sent back. received
 * fetches a stored request body over HTTP.
 */
package com.quavavia.missinginformation.testing;

import com.quavavia.missinginformation.api.ApiClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import backend.BackendServer;

/**
 * The backend stand-in (stubs/backend) as the app's server in tests. Call {@code Backend.start()} in @Before,
 * after {@code AppState.reset()}: it starts the stand-in once per JVM on a free port, points the app's REST
 * client at it (property nysoh.api.url) and returns its address; {@code Backend.received("path")} reads back
 * what the app sent ("" lists the stored files, e.g. "submission/<id>/submissionData.json", "requests.log").
 */
public final class Backend {
    private static final String PORT = "nysoh.test.backend.port";

    private Backend() {
    }

    public static String start() throws IOException {
        if (System.getProperty(PORT) == null) {
            System.setProperty(PORT, String.valueOf(BackendServer.start(0)));
        }
        String url = "http://127.0.0.1:" + System.getProperty(PORT) + "/";
        System.setProperty(ApiClient.BASE_URL_SETTING, url);
        return url;
    }

    public static String received(String path) throws IOException {
        // Calling start() yields the address and starts the server if needed. Any status other
        // than 200, such as 404 for a file not yet stored, gives null.
        HttpURLConnection connection = (HttpURLConnection) new URL(start() + "received/" + path).openConnection();
        if (connection.getResponseCode() != 200) {
            return null;
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
