/*
 * Tests rules of the VADB helpers: the data-size key hash, and how a sign-in POST that gets HTTP
 * 400 is turned into a failure type. Each failure case starts a local HTTP server on a free
 * loopback port that answers every request with a fixed body. It sends the form through
 * makeVADBPOSTCall with stub shared methods, then pumps the paused main looper until the callback
 * reports the failure. The server is kept in a field so the @After step stops it whichever way the
 * test ends.
 */
package com.obdaren.fcaclient;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import androidx.collection.ArrayMap;

import com.obdaren.fcaclient.data.oauth.UserOAuthCredentials;
import com.obdaren.fcaclient.exception.FCAClientException;
import com.obdaren.fcaclient.util.FCAAsyncCallback;
import com.obdaren.fcaclient.util.FCAVADBHelpers;
import com.solbelia.networkingclient.util.StringHeadersResponse;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLSocketFactory;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** VADB rules the sign-in and profile jobs rest on: request signing, URLs, sign-in error codes. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FCAVADBRequestRulesTest {

    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
    }

    @Test
    public void dataSizeKeyIsLowercaseHexSha1KeepingLeadingZeros() throws Exception {
        // SHA-1("abc") has the bytes 0x06 and 0x0c, which must keep their leading zero.
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", FCAVADBHelpers.getDataSizeKey("abc"));
    }

    @Test
    public void wrongPasswordAnswerMapsToBadCredentialsCode() throws Exception {
        String body = "{\"error_description\":\"System error: fail to process username & password combination.\",\"error\":\"invalid_grant\"}";
        // A 400 body whose error is invalid_grant must come back as failure type 13.
        assertEquals(13, signInFailure(body).getType());
    }

    @Test
    public void lockedAccountAnswerMapsToLockedCode() throws Exception {
        // The error value is taken from the app's account_locked string resource, so the test
        // follows that resource if its text changes; such a body must give failure type 15.
        String locked = RuntimeEnvironment.getApplication().getString(R.string.account_locked);
        assertEquals(15, signInFailure("{\"error\":\"" + locked + "\"}").getType());
    }

    /** Posts a sign-in form to a local server answering 400 with body; returns the failure. */
    private FCAClientException signInFailure(String body) throws Exception {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The length is given up front, so the body is sent with a fixed Content-Length.
            exchange.sendResponseHeaders(400, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/oauth/token";

        ArrayMap<String, String> form = new ArrayMap<>();
        form.put("username", "someone@example.com");
        form.put("password", "wrong");
        AtomicReference<FCAClientException> failure = new AtomicReference<>();
        FCAVADBHelpers.makeVADBPOSTCall(RuntimeEnvironment.getApplication(), "test", url, form, "queue",
                new FCAVADBClient.SharedMethods() {
                    @Override
                    public void checkRefreshUserOAuthCredentials(int brand, Context context, String requestTag,
                            UserOAuthCredentials credentials, String socialToken,
                            FCAAsyncCallback<UserOAuthCredentials, FCAClientException> callback) {
                        // Throws if the helper asks for a token refresh during this post.
                        throw new AssertionError("the sign-in post must not refresh a token");
                    }

                    @Override
                    public SSLSocketFactory getTLSSocketFactory(FCAVADBClient.VADBCallback vadbCallback) {
                        return null;
                    }
                },
                new FCAVADBClient.VADBCallback() {
                    @Override public void start() {}
                    @Override public void success(StringHeadersResponse response) {}
                    @Override public void failure(FCAClientException error) { failure.set(error); }
                    @Override public void complete() {}
                });
        // The callback is delivered through the main looper, which Robolectric keeps paused, so
        // each round runs the queued tasks and then sleeps. 1000 rounds of 10 ms give roughly ten
        // seconds; after that, null is returned.
        for (int i = 0; i < 1000 && failure.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return failure.get();
    }
}
