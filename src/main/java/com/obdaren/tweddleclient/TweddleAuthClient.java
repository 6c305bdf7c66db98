/*
 * Logs a user in to the service in two asynchronous rounds. The identify request sends the user
 * name and receives a salt and nonce as JSON. The password request then sends a hash built from
 * the password, salt and nonce, and the session and user cookies are read from the Set-Cookie
 * headers of its response. doTweddleAuthentication chains the two rounds through wrapper
 * callbacks. The caller's start is forwarded only from the first request, and complete follows
 * success or failure once the chain ends. A shared, lazily created date format parses the cookie
 * expiry dates.
 */
package com.obdaren.tweddleclient;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.obdaren.tweddleclient.data.TweddleAuthCredentials;
import com.obdaren.tweddleclient.data.TweddleSaltNonce;
import com.obdaren.tweddleclient.exception.TweddleClientException;
import com.obdaren.tweddleclient.util.CharacterSetUtils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.solbelia.networkingclient.OkhttpRESTClient;
import com.solbelia.networkingclient.VolleyRESTClient;
import com.solbelia.networkingclient.util.NetworkAsyncCallback;
import com.solbelia.networkingclient.util.StringHeadersResponse;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * This is a client used to authenticate a user against the tweddle service.
 */
public class TweddleAuthClient {
    private static final String TAG = TweddleAuthClient.class.getName();
    /**
     * Shared by all calls; it is null until getCookieExpiryDateFormat first runs.
     */
    private static SimpleDateFormat cookieExpiryDateFormat;
    /**
     * Creates the format on the first call and returns that same instance afterwards. The pattern
     * expects a short day name, day-month name-year, time and zone, as in cookie expiry text.
     * English locale lets day and month names parse whatever the device locale is.
     */
    private static SimpleDateFormat getCookieExpiryDateFormat(){
        if ( cookieExpiryDateFormat == null){
            cookieExpiryDateFormat = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss zzz", Locale.ENGLISH);
        }
        return cookieExpiryDateFormat;
    }


    /**
     * Full login: runs the identify round, then the password round, and reports either the
     * credentials or the first failure to callback. callback may be null, in which case nothing is
     * reported.
     */
    public static void doTweddleAuthentication(final int environment, final Context context, final String username, final String password,
                                               final TweddleAsyncCallback<TweddleAuthCredentials,Exception> callback) {
        doTweddleAuthenticationIdentify(environment, context, username, password, callback);
    }

    /**
     * The wrapper forwards start to the caller and hands the salt and nonce to the password round
     * on success. On failure it ends the chain with failure, then complete. Its own complete stays
     * empty, so the caller is not told the chain has finished after the first round alone.
     */
    private static void doTweddleAuthenticationIdentify(final int environment, final Context context, final String username, final String password,
                                                        final TweddleAsyncCallback<TweddleAuthCredentials,Exception> callback) {
        TweddleAuthClient.postAuthIdentification(environment, context, username, new TweddleAsyncCallback<TweddleSaltNonce, Exception>() {
            @Override
            public void start() {
                if ( callback != null ){
                    callback.start();
                }
            }

            @Override
            public void success(TweddleSaltNonce data) {
                // The second round is started from inside the first round's success, so the caller
                // sees no complete between the two rounds.
                doTweddleAuthenticationPostPassword(environment, context, username, password, data, callback);
            }

            @Override
            public void failure(Exception e) {
                if ( callback != null ){
                    callback.failure(e);
                    callback.complete();
                }
            }

            @Override
            public void complete() {

            }
        });
    }

    /**
     * Runs the password round with the salt and nonce from the identify round. Start is empty
     * because the first round already forwarded the caller's start. Success or failure is passed
     * on, each followed by the caller's complete.
     */
    private static void doTweddleAuthenticationPostPassword(final int environment, final Context context, final String username, final String password,
        final TweddleSaltNonce saltNonce, final TweddleAsyncCallback<TweddleAuthCredentials, Exception> callback) {
        TweddleAuthClient.postAuthPassword(environment, context, username, password, saltNonce, new TweddleAsyncCallback<TweddleAuthCredentials, Exception>() {
            @Override
            public void start() {

            }

            @Override
            public void success(TweddleAuthCredentials data) {
                if ( callback != null ){
                    callback.success(data);
                    callback.complete();
                }
            }

            @Override
            public void failure(Exception error) {
                if ( callback != null ){
                    callback.failure(error);
                    callback.complete();
                }
            }

            @Override
            public void complete() {

            }
        });
    }

    /**
     * Asynchronously posts the given user name and executes callback upon success or failure. If the operation succeeds the
     * server returns the nonce and salt to be used for a second round authentication against post auth password.
     * @param context the android application context
     * @param user The user or email as string
     * @param callback a callback that executes upon success or failure. The callback
     *                 will return the failure cause (exception) or the nonce and salt on success.
     */
    public static void postAuthIdentification(final int environment, final Context context, final String user,
                                                 final TweddleAsyncCallback<TweddleSaltNonce, Exception> callback){
        // The application resources supply the URL scheme, the endpoint path segments and the
        // query parameter names.
        final Resources r = context.getApplicationContext().getResources();
        // build url
        Uri.Builder b = new Uri.Builder();
        b.scheme(r.getString(R.string.url_scheme));
        // The authority string is chosen by TweddleUtil from the environment number.
        b.authority(TweddleUtil.getAuthority(context, environment));
        b.appendPath(r.getString(R.string.endpoint_auth));
        b.appendPath(r.getString(R.string.endpoint_auth_method_identify));
        // The user name goes into the query string; Uri.Builder encodes it.
        b.appendQueryParameter(r.getString(R.string.endpoint_auth_method_identify_parameter_user), user);
        String url = b.build().toString();

        VolleyRESTClient.postStringHeaders(null, context, url, null, null, null, new NetworkAsyncCallback<StringHeadersResponse, VolleyError>() {

            @Override
            public void start() {
                if ( callback != null){
                    callback.start();
                }
            }

            @Override
            public void success(StringHeadersResponse response) {
                Gson gson = new Gson();
                TweddleSaltNonce saltNonce = null;
                // A JSON syntax error is reported as a VolleyError wrapping the cause. saltNonce
                // then stays null, so success is not also called.
                try {
                    // Gson fills TweddleSaltNonce from the JSON body by matching field names.
                    saltNonce = gson.fromJson(response.getBody(), TweddleSaltNonce.class);
                } catch ( JsonSyntaxException je){
                    if ( callback != null ){
                        callback.failure(new VolleyError(je));
                        callback.complete();
                    }
                }
                if ( callback != null && saltNonce != null){
                    callback.success(saltNonce);
                    callback.complete();
                }
            }

            @Override
            public void failure(VolleyError error) {
                if ( callback != null){
                    // Network errors reach the caller as the original VolleyError, followed by
                    // complete.
                    callback.failure(error);
                    callback.complete();
                }
            }

            @Override
            public void complete() {

            }
        });
    }

    /**
     * Posts the hashed password to the server to obtain the session cookie and the user cookie.
     */
    public static void postAuthPassword(final int environment, final Context context, final String user, final String pass,
            TweddleSaltNonce saltNonce, final TweddleAsyncCallback<TweddleAuthCredentials,Exception> callback){
        String hash = null;
        try {
            // hash(x, s) computes sha(s + sha(x)). It is applied first with the salt and then with
            // the nonce, so the value sent is sha(nonce + sha(sha(salt + sha(pass)))).
            hash = hash(hash(pass, saltNonce.getSalt()), saltNonce.getNonce());
        } catch (NoSuchAlgorithmException e) {
            if ( callback != null ){
                callback.failure(e);
                callback.complete();
            }
        }
        // The URL is built the same way as in the identify round, but with the send-password
        // endpoint and more parameters.
        final Resources r = context.getApplicationContext().getResources();
        Uri.Builder b = new Uri.Builder();
        b.scheme(r.getString(R.string.url_scheme));
        b.authority(TweddleUtil.getAuthority(context, environment));
        b.appendPath(r.getString(R.string.endpoint_auth));
        b.appendPath(r.getString(R.string.endpoint_auth_method_send_password));
        b.appendQueryParameter(r.getString(R.string.endpoint_auth_method_send_password_parameter_user), user);
        // The nonce that went into the hash is also sent as its own parameter, next to the user
        // name and the hash.
        b.appendQueryParameter(r.getString(R.string.endpoint_auth_method_send_password_parameter_nonce), saltNonce.getNonce());
        b.appendQueryParameter(r.getString(R.string.endpoint_auth_method_send_password_parameter_pass), hash);
        b.appendQueryParameter(r.getString(R.string.endpoint_auth_method_send_password_parameter_user_cookie), "true");
        String url = b.build().toString();

        // This round goes through OkhttpRESTClient, and the full header map is read from its
        // response.
        OkhttpRESTClient.postStringHeaders(url, null, null, new NetworkAsyncCallback<StringHeadersResponse, Exception>() {
            @Override
            public void start() {
                if (callback != null){
                    callback.start();
                }
            }

            @Override
            public void success(StringHeadersResponse response) {
                String userCookie = null;
                String sessionCookie = null;
                String userExpiryString = null;
                String sessionExpiryString = null;
                // each Set-Cookie value is "name=value; expires=...; ..." separated by ';'
                Map<java.lang.String,java.util.List<java.lang.String>> headers = response.getHeadersFull();
                // getHeadersFull maps each header name to a list of values, so every Set-Cookie
                // header is seen separately.
                if ( headers != null && headers.size()>0) {
                    if(headers.containsKey("Set-Cookie")){
                        List<String> ck = headers.get("Set-Cookie");
                        // Each cookie string is checked for both names. A later match overwrites
                        // an earlier one, so the last matching header wins for each cookie and
                        // each expiry.
                        for (String c : ck) {
                            if (c.contains("idn_user")) {
                                String[] parts = c.split(";");
                                for (int i = 0; i < parts.length; i++) {
                                    // The whole segment is kept. For 'idn_user=abc; expires=...',
                                    // that is 'idn_user=abc', name included.
                                    if ( parts[i].contains("idn_user")){
                                        userCookie = parts[i];
                                    }
                                    if ( parts[i].contains("expires") ){
                                        // Index 9 assumes the segment is a space followed by
                                        // 'expires=', which is how split(";") leaves it after ';
                                        // '.
                                        userExpiryString = parts[i].substring(9); //take off ' expires='
                                    }
                                }
                            }
                            if (c.contains("idn_session")) {
                                String[] parts = c.split(";");
                                for (int i = 0; i < parts.length; i++) {
                                    if ( parts[i].contains("idn_session")){
                                        sessionCookie = parts[i];
                                    }
                                    if ( parts[i].contains("expires") ){
                                        sessionExpiryString = parts[i].substring(9); //take off ' expires='
                                    }
                                }
                            }
                        }
                    }
                }
                Date userCookieExpiryDate = null;
                Date sessionCookieExpiryDate = null;
                // The same shared format instance parses both expiry strings.
                SimpleDateFormat dateFormat = TweddleAuthClient.getCookieExpiryDateFormat();
                try {
                    // A date stays null when its expiry is missing, empty or unparseable. Each
                    // date is parsed on its own, so a ParseException on one does not skip the other.
                    if ( !TextUtils.isEmpty(userExpiryString)){
                        userCookieExpiryDate = dateFormat.parse(userExpiryString);
                    }
                } catch (ParseException e) {
                }
                try {
                    if ( !TextUtils.isEmpty(sessionExpiryString)){
                        sessionCookieExpiryDate = dateFormat.parse(sessionExpiryString);
                    }
                } catch (ParseException e) {
                }
                if ( callback != null ){
                    // Success requires a non-empty idn_session cookie; without one, failure is
                    // reported with code 1. A user cookie whose expiry did not parse is left unset
                    // on the credentials; the session cookie is kept even without an expiry.
                    if ( sessionCookie != null && !sessionCookie.isEmpty()){
                        final TweddleAuthCredentials credentials = new TweddleAuthCredentials();
                        credentials.setSessionCookie(sessionCookie);
                        if (sessionCookieExpiryDate != null ) {
                            credentials.setSessionCookieExpiry(sessionCookieExpiryDate);
                        }
                        if ( userCookie!= null && !userCookie.isEmpty() && userCookieExpiryDate != null){
                            credentials.setUserCookie(userCookie);
                            credentials.setUserCookieExpiry(userCookieExpiryDate);
                        }
                        Uri.Builder b = new Uri.Builder();
                        b.scheme(r.getString(R.string.url_scheme));
                        b.authority(TweddleUtil.getAuthority(context, environment));
                        credentials.setDomain(b.toString());
                        callback.success(credentials);
                    } else {
                        callback.failure(new TweddleClientException(1, context.getString(R.string.error_request_cookie_failed)));
                    }
                    // complete is called after both the success branch and the failure branch.
                    callback.complete();
                }

            }

            @Override
            public void failure(Exception error) {
                if (callback != null){
                    // Transport errors from the HTTP client are passed through unchanged, then
                    // complete.
                    callback.failure(error);
                    callback.complete();
                }
            }

            @Override
            public void complete() {

            }
        });
    }




    /**
     * The salt is prefixed to the hex digest of clearString, not to the clear text itself.
     */
    private static String hash(final String clearString, final String salt) throws NoSuchAlgorithmException {
        return sha(salt + sha(clearString));
    }

    /**
     * Returns the SHA-256 digest of the UTF-8 bytes of input as lowercase hex.
     */
    private static String sha(final String input) throws NoSuchAlgorithmException  {
        final MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
        messageDigest.reset();
        final byte[] resultByte = messageDigest.digest(input.getBytes(CharacterSetUtils.UTF8));
        // BigInteger(1, ...) reads the bytes as a positive number. The width is twice the byte
        // count, which is 64 for SHA-256's 32 bytes. The 0 flag restores leading zeros that
        // BigInteger drops, so a digest starting with byte 0x0a still gives 64 characters
        // beginning '0a'.
        return String.format("%0" + (resultByte.length * 2) + 'X', new BigInteger(1, resultByte)).toLowerCase(Locale.ENGLISH);
    }

}
