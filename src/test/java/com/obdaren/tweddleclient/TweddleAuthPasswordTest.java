/*
 * Tests the password step of Tweddle sign-in against a local server that takes the place of the
 * toolbox host. Each test calls postAuthPassword, which binds the server and points the host
 * resource at it through withHost. It then posts fixed credentials with a fixed salt and nonce,
 * and pumps the main looper until the callback gives a result. The server records the raw query it
 * got and answers with two Set-Cookie headers, so the tests can check both the hash that was sent
 * and the cookie that was kept.
 */
package com.obdaren.tweddleclient;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Looper;

import com.google.gson.Gson;
import com.obdaren.tweddleclient.data.TweddleAuthCredentials;
import com.obdaren.tweddleclient.data.TweddleSaltNonce;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Tweddle sign-in's second step: the salted, nonce-bound password hash and the session cookie. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TweddleAuthPasswordTest {

    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
    }

    @Test
    public void postsTheSaltedNonceHashAndKeepsTheSessionCookie() throws Exception {
        AtomicReference<String> query = new AtomicReference<>();
        // The session cookie carries an expiry and a path; only its name=value part is expected
        // back.
        Object result = postAuthPassword("idn_session=s1; expires=Wed, 01-Jan-2031 00:00:00 GMT; path=/", query);

        assertTrue(String.valueOf(result), result instanceof TweddleAuthCredentials);
        assertEquals("idn_session=s1", ((TweddleAuthCredentials) result).getSessionCookie());
        // The hash is built innermost first: the password is hashed, prefixed with the salt and
        // hashed, hashed again, then prefixed with the nonce and hashed once more, each step as 64
        // lowercase hex digits.
        String expected = sha256("n0nce" + sha256(sha256("NaCl" + sha256("secret"))));
        // The query is URL-decoded first, since the raw query keeps its percent escapes.
        assertTrue(query.get(), URLDecoder.decode(query.get(), "UTF-8").contains("pass=" + expected));
    }

    @Test
    public void keepsASessionCookieThatHasNoExpiry() throws Exception {
        // Same as above but without an expires attribute; the name=value part must still be kept.
        Object result = postAuthPassword("idn_session=s1; path=/", new AtomicReference<>());

        assertTrue(String.valueOf(result), result instanceof TweddleAuthCredentials);
        assertEquals("idn_session=s1", ((TweddleAuthCredentials) result).getSessionCookie());
    }

    /**
     * Posts the password to a local toolbox host that answers with the given session cookie and a
     * user cookie, keeps the query it got, and returns what the callback was given.
     */
    private Object postAuthPassword(String sessionCookie, AtomicReference<String> query) throws Exception {
        // Uri.Builder encodes an authority's ':', so the toolbox host carries no port: a loopback
        // address of its own on port 80 (needs root, as CI has).
        final String authority = "127.1.2.3";
        server = HttpServer.create(new InetSocketAddress(authority, 80), 0);
        server.createContext("/", exchange -> {
            query.set(exchange.getRequestURI().getRawQuery());
            exchange.getResponseHeaders().add("Set-Cookie", sessionCookie);
            exchange.getResponseHeaders().add("Set-Cookie", "idn_user=u1; expires=Wed, 01-Jan-2031 00:00:00 GMT; path=/");
            // A length of -1 sends no body, so the answer is headers only.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();

        // The toolbox host comes from resources; point it at the local server.
        Context context = withHost(R.string.authority_production, authority);

        TweddleSaltNonce saltNonce = new Gson().fromJson("{\"salt\":\"NaCl\",\"nonce\":\"n0nce\"}", TweddleSaltNonce.class);
        AtomicReference<Object> result = new AtomicReference<>();
        TweddleAuthClient.postAuthPassword(1, context, "user@example.com", "secret", saltNonce,
                new TweddleAsyncCallback<TweddleAuthCredentials, Exception>() {
                    @Override public void start() {}
                    @Override public void success(TweddleAuthCredentials data) { result.set(data); }
                    @Override public void failure(Exception e) { result.set(e); }
                    @Override public void complete() {}
                });
        // Up to 1000 rounds of running the queued main-looper tasks and sleeping 10 ms; null comes
        // back if the callback never fires.
        for (int i = 0; i < 1000 && result.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return result.get();
    }

    /** The app's context, with the host that this string resource names replaced by the given one. */
    static Context withHost(final int hostId, final String authority) {
        final Application app = RuntimeEnvironment.getApplication();
        final Resources base = app.getResources();
        final Resources resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String getString(int id) {
                // Only getString(int) is overridden: the chosen id returns the given authority,
                // and every other id falls through to the app's resources.
                return id == hostId ? authority : super.getString(id);
            }
        };
        return new ContextWrapper(app) {
            @Override public Resources getResources() { return resources; }
            // Returning this keeps the swapped resources for code that asks for the application
            // context.
            @Override public Context getApplicationContext() { return this; }
        };
    }

    private static String sha256(String s) throws Exception {
        byte[] d = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
        // Signum 1 reads the digest as unsigned, and %064x restores the leading zeros that
        // BigInteger drops; for example, a digest starting with 0x0a prints as "0a…", not "a…".
        return String.format("%064x", new BigInteger(1, d));
    }
}
