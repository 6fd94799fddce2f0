/*
 * Signs in to the cloud once over plain HTTP, keeps the token it gets back, and sends later
 * requests with that token as a bearer header, so tests can read or change what the cloud holds
 * without going through the app. The login and all later requests go through send. send writes an
 * optional JSON body, reads a 404 as null and fails the test on any status other than 200.
 */
package com.sysaLor.halo;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Another phone signed in to the same account, sending its requests straight to the cloud. */
final class OtherPhone {

    /**
     * Taken from the login answer's "jwt" field and sent with every request made through request.
     */
    private final String jwt;

    OtherPhone(String email, String password) throws Exception {
        // The login goes out with no token; a status other than 200 fails the test here, so no
        // OtherPhone exists without a token.
        jwt = send("POST", "https://id.xively.com/api/v1/auth/login-user", null,
                "{\"emailAddress\":\"" + email + "\",\"password\":\"" + password + "\"}").getString("jwt");
    }

    /** The cloud's answer (200) to a request with a JSON body or none; null when it holds nothing there (404). */
    JSONObject request(String method, String url, String body) throws Exception {
        return send(method, url, jwt, body);
    }

    /**
     * A null jwt leaves out the Authorization header, and a null body sends no body at all.
     */
    private static JSONObject send(String method, String url, String jwt, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Content-Type", "application/json");
        if (jwt != null) {
            connection.setRequestProperty("Authorization", "Bearer " + jwt);
        }
        if (body != null) {
            // HttpURLConnection only gives an output stream once doOutput is set, and writing to
            // it turns the request into one with a body.
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // getResponseCode sends the request if it is still unsent; 404 is checked first so a
        // missing object reads as null instead of failing the 200 assertion.
        if (connection.getResponseCode() == 404) {
            return null;
        }
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            // The whole answer is read as UTF-8; an answer that is not a JSON object makes
            // JSONObject throw.
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
