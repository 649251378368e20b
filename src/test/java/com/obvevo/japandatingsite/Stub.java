/*
 * Helpers that tests use to talk to the server over HTTP. Each Stub signs up a new user and signs
 * in to the dating API, keeping its name and both tokens; logIn() stores those tokens so the app
 * starts as that user. kept() reads the server's stored record for checks. waitFor() drives
 * Robolectric's main looper until an asynchronous result is ready.
 */
package com.obvevo.japandatingsite;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

// the tests' side of stubs/server.py, which the test run starts on this machine
class Stub {

    /**
     * The host comes from the simple.domain system property, which the test run must set.
     */
    static final String URL = "http://" + System.getProperty("simple.domain");
    static final String SIMPLE = "/api/1/simple_japan/";
    /**
     * Counts every Stub made in this JVM, so two made in the same millisecond still get different
     * names.
     */
    static int count;

    final String name;
    final String melonToken;
    final String simpleToken;

    // a new user of the stand-in server, signed up and signed in to the dating API
    Stub(String prefix) throws Exception {
        // For example prefix "fan", a time of 123456 modulo 1000000 and a count of 3 give
        // "fan123456x3".
        name = prefix + System.currentTimeMillis() % 1000000 + "x" + count++;
        // The server's own token comes first, and it is then traded for the dating API's token.
        melonToken = new JSONObject(post("/api/1/create_user", "username", name, "password", "secret")).getString("token");
        simpleToken = new JSONObject(post(SIMPLE + "melon_signin", "melon_token", melonToken)).getString("token");
    }

    // saves what log-in saves, so that the app starts logged in as this user
    Stub logIn() {
        // commit() writes at once, so an activity built right after reads these values.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("username", name).putString("melon_token", melonToken)
                .putString("simple_token", simpleToken).commit();
        return this;
    }

    // what the server keeps of this user
    JSONObject kept() throws Exception {
        return new JSONObject(request(new URL(URL + "/stub/user/" + name), null));
    }

    /**
     * keyValues must come in key, value pairs, and the user's simple token is put in front of
     * them.
     */
    Stub update(String... keyValues) throws Exception {
        String[] all = new String[keyValues.length + 2];
        all[0] = "token";
        all[1] = simpleToken;
        System.arraycopy(keyValues, 0, all, 2, keyValues.length);
        post(SIMPLE + "profile_update", all);
        return this;
    }

    static String post(String path, String... keyValues) throws Exception {
        StringBuilder body = new StringBuilder();
        // Expects an even count. Only values are URL-encoded, so ("bio", "a b") gives "bio=a+b".
        for (int i = 0; i < keyValues.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(keyValues[i]).append('=').append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
        }
        return request(new URL(URL + path), body.toString());
    }

    private static String request(URL url, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // A null body leaves the request a GET. Setting doOutput makes HttpURLConnection send a
        // POST.
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // getInputStream throws on an HTTP error status, so a failed server call fails the test.
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    // runs the main looper, where Ion hands its answers, until the condition holds (10 s at most)
    static <T> T waitFor(Callable<T> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = condition.call();
            // null and Boolean.FALSE mean keep waiting, and any other value, TRUE or an object, is
            // returned.
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            // Checked after each try, so the condition always runs at least once and a timeout
            // fails the test.
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // The pause gives Ion's background threads time to post their answers to the looper.
            Thread.sleep(20);
        }
    }
}
