/*
 * Drives sign-in as a chain of asynchronous calls that fill one shared PelvizoUserManager and
 * report the outcome through a SignInCallback. Password sign-in enters at pingToken, which obtains
 * OAuth credentials and then the user id. Social sign-in enters at socialSignIn, with credentials
 * built from the current GSAPI session and a caller-supplied id. Once the user id is known, two
 * local fetches (selected vehicle, accident reports) run beside a profile chain: full profile,
 * preferred dealer, social status check, user manager update. Boolean flags record finished steps,
 * and signInComplete proceeds only when all three completion flags are set.
 */
package com.pelvizo.companion.startup;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.obdaren.fcaclient.FCAVADBClient;
import com.obdaren.fcaclient.data.oauth.UserOAuthCredentials;
import com.obdaren.fcaclient.data.vadb.VADBProfile;
import com.obdaren.fcaclient.data.vadb.VADBUpdateResponse;
import com.obdaren.fcaclient.data.vadb.social.SocialUser;
import com.obdaren.fcaclient.exception.FCAClientException;
import com.obdaren.fcaclient.util.FCAAsyncCallback;
import com.gigya.socialize.android.GSAPI;
import com.gigya.socialize.android.GSSession;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.data.AccidentReport;
import com.pelvizo.companion.data.AccidentReportFetchTask;
import com.pelvizo.companion.data.PelvizoUserManager;
import com.pelvizo.companion.data.PelvizoUserManagerUpdater;
import com.pelvizo.companion.data.SelectedVehicleDataTasks;
import com.pelvizo.companion.networking.pushnotifications.PushNotificationUtils;
import com.pelvizo.companion.startup.data.SocialState;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.util.PelvizoAsyncCallback;
import com.pelvizo.companion.util.SharedPreferenceManager;
import com.pelvizo.companion.util.Util;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

/**
 * The singleton keeps flags, the user manager and the latest callback and activity between calls,
 * so a second sign-in on the same instance starts with flags already set; signOut is what discards
 * them.
 */
public class SignInUtil {
    private PelvizoApp pelvizoApp;

    /**
     * Set once OAuth credentials exist; signInGetProfile needs both this and userIdAcquired before
     * it sends anything.
     */
    private boolean VADBOAuthCredentialsAcquired = false;
    private boolean userIdAcquired = false;
    /**
     * The three completion flags are set by independent async callbacks in any order;
     * signInComplete checks all three, so whichever finishes last triggers completion.
     */
    private boolean profileTasksComplete;
    private boolean selectedVehicleTaskComplete;
    private boolean accidentReportTaskComplete;

    /**
     * Built up across the whole chain, registered as the credential listener, and handed to the
     * app as the current user in signInComplete.
     */
    final PelvizoUserManager newUserManager;
    /**
     * VIN found by the selected-vehicle fetch; it is applied only at completion and only when
     * non-empty.
     */
    private String foundSelectedVin;
    /**
     * Activity from the latest public call; callbacks check isFinishing on it to drop results once
     * that screen is closing.
     */
    private Activity context;

    private static SignInUtil instance = null;
    private SignInCallback callback;

    private SignInUtil() {
        pelvizoApp = PelvizoApp.getInstance();
        newUserManager = new PelvizoUserManager();
    }

    /**
     * Lazily creates the shared instance on first call, without synchronization.
     */
    public static SignInUtil getInstance() {
        if (instance == null)
            instance = new SignInUtil();

        return instance;
    }

    /**
     * Returns the session secret URL-encoded as UTF-8, or an empty string when there is no GSAPI
     * instance or no session; updateSocialStatus treats that empty string as no social session.
     */
    public static String getEncodedGigyaSecret() {
        GSAPI gs = GSAPI.getInstance();
        String socialSecret = "";
        if (gs != null) {
            GSSession session = gs.getSession();
            try {
                if (session != null) {
                    socialSecret = URLEncoder.encode(session.getSecret(), "UTF-8");
                }
            } catch (UnsupportedEncodingException e) {
                if (PelvizoApp.getInstance() != null) {
                    PelvizoApp.getInstance().stacktrace("caught_exception", e.getMessage(), e);
                }
            }
        }
        return socialSecret;
    }

    /**
     * Same as getEncodedGigyaSecret but for the session token; empty when there is no GSAPI
     * instance or session.
     */
    public static String getEncodedGigyaToken() {
        GSAPI gs = GSAPI.getInstance();
        String socialToken = "";
        if (gs != null) {
            GSSession session = gs.getSession();
            try {
                if (session != null) {
                    socialToken = URLEncoder.encode(session.getToken(), "UTF-8");
                }
            } catch (UnsupportedEncodingException e) {
                if (PelvizoApp.getInstance() != null) {
                    PelvizoApp.getInstance().stacktrace("caught_exception", e.getMessage(), e);
                }
            }
        }
        return socialToken;
    }

    /**
     * success is called when every sign-in step has finished; failure carries the error from the
     * step that stopped the chain.
     */
    public interface SignInCallback {
        public void success();
        public void failure(FCAClientException exception);
    }

    /**
     * Only clears the static reference, so the next getInstance builds fresh flags and a new
     * PelvizoUserManager; this object itself keeps its state.
     */
    public void signOut() {
        instance = null;
    }

    /**
     * Social sign-in skips the OAuth and user-id requests: the caller supplies the user id, and
     * credentials come from the GSAPI session, so both gating flags are set directly before the
     * two branches start.
     */
    public void socialSignIn(Activity loggingActivity, String saUserId, String saProvider, SignInCallback callback) {
        this.callback = callback;
        this.context = loggingActivity;

        //Build credentials from the current Gigya session
        UserOAuthCredentials socialCredentials = new UserOAuthCredentials();
        // The social token is stored in its URL-encoded form, the same form the other requests
        // send.
        socialCredentials.setoAuthToken(getEncodedGigyaToken());
        socialCredentials.setScope("social");
        socialCredentials.setListener(newUserManager);
        socialCredentials.setAccessRefreshTokenAcquiredDateMillis(new Date().getTime());
        // Expiry in seconds is the session expiration time minus the acquisition time in
        // milliseconds, divided by 1000; an expiration 3,600,000 ms after acquisition gives 3600.
        // Unlike the encoding helpers, this line assumes a GSAPI instance and session exist.
        socialCredentials.setTokenExpiry((int) ((GSAPI.getInstance().getSession().getExpirationTime() - socialCredentials.getAccessRefreshTokenAcquiredDateMillis()) / 1000));

        newUserManager.setSocialUser(SocialState.SOCIAL_LINK);
        newUserManager.setUserId(saUserId);
        newUserManager.onOAuthCredentialsUpdated(socialCredentials);
        newUserManager.setSocialProvider(saProvider);

        // Both flags are set because the credentials and user id are already in hand; the two
        // calls below check them.
        VADBOAuthCredentialsAcquired = true;
        userIdAcquired = true;

        signInLocalDataTasks();

        signInGetProfile();
    }

    /**
     * With isOAuthCheck true the call only verifies the username and password and reports success;
     * otherwise it marks credentials acquired and continues to the user-id lookup.
     */
    public void pingToken(final String usernameToCheck, final String passwordToCheck, final Activity loggingActivity, final boolean isOAuthCheck, final SignInCallback callback) {
        this.callback = callback;
        this.context = loggingActivity;

        FCAVADBClient.pingFCAOAuthToken(pelvizoApp.getFCAEnvironment(), loggingActivity, getLoggingTag(), usernameToCheck, passwordToCheck, newUserManager, new FCAAsyncCallback<UserOAuthCredentials, FCAClientException>() {
            @Override
            public void success(UserOAuthCredentials userOAuthCredentials) {
                if(isOAuthCheck) {
                    callback.success();
                }
                else {
                    VADBOAuthCredentialsAcquired = true;
                    signInGetUserId(usernameToCheck, passwordToCheck);
                }
            }

            @Override
            public void failure(FCAClientException error) {
                callback.failure(error);
            }

            @Override
            public void start() {

            }

            @Override
            public void complete() {

            }
        });
    }

    private void signInGetFCAVADBOAuth(final String username, final String password) {
        FCAVADBClient.getOAuthToken(pelvizoApp.getFCAEnvironment(), context, getLoggingTag(), username, password, newUserManager, new FCAAsyncCallback<UserOAuthCredentials, FCAClientException>() {
            @Override
            public void success(UserOAuthCredentials userOAuthCredentials) {
                VADBOAuthCredentialsAcquired = true;
                signInGetUserId(username, password);
            }

            @Override
            public void failure(FCAClientException error) {
                SignInUtil.this.callback.failure(error);
            }

            @Override
            public void start() {

            }

            @Override
            public void complete() {

            }
        });
    }

    /**
     * Requests the user id with the new credentials, the brand, the social state and the encoded
     * session token and secret; on success both follow-on branches can start.
     */
    private void signInGetUserId(final String username, String password) {
        boolean socialUser = newUserManager.hasSocialState();

        FCAVADBClient.getUserId(pelvizoApp.getFCAEnvironment(), context, getLoggingTag(), newUserManager.getVADBOauthCredentials(), username, pelvizoApp.getAppFlavorBrand(), socialUser, getEncodedGigyaToken(), getEncodedGigyaSecret(), new FCAAsyncCallback<String, FCAClientException>() {
            @Override
            public void success(String userId) {
                newUserManager.setUserId(userId);
                userIdAcquired = true;
                // Both calls only start async work, so the profile chain and the local fetches run
                // at the same time.
                signInGetProfile();
                signInLocalDataTasks();
            }

            @Override
            public void failure(FCAClientException error) {
                Util.getVersionName();
                SignInUtil.this.callback.failure(error);
            }

            @Override
            public void start() {

            }

            @Override
            public void complete() {

            }
        });
    }

    /**
     * Does nothing until both the user id and credentials are present.
     */
    private void signInGetProfile() {
        if(userIdAcquired && VADBOAuthCredentialsAcquired) {
            boolean socialUser = newUserManager.hasSocialState();

            FCAVADBClient.getFullUserProfile(pelvizoApp.getFCAEnvironment(), pelvizoApp.getAppFlavorBrand(), context, getLoggingTag(), newUserManager.getVADBOauthCredentials(), newUserManager.getUserId(), socialUser, getEncodedGigyaToken(), getEncodedGigyaSecret(), new FCAAsyncCallback<VADBProfile, FCAClientException>() {
                @Override
                public void success(VADBProfile vadbProfile) {
                    getMDLPreferredDealer(vadbProfile);
                }

                @Override
                public void failure(FCAClientException error) {
                    Util.getVersionName();
                    SignInUtil.this.callback.failure(error);
                }

                @Override
                public void start() {

                }

                @Override
                public void complete() {

                }
            });
        }
    }

    /**
     * On success the global preferred dealer and location are copied into the profile; a null
     * response is routed to the failure handler. That handler falls back to a null dealer code and
     * location sequence "000". Both paths continue to updateSocialStatus, so a dealer lookup
     * problem never fails sign-in.
     */
    private void getMDLPreferredDealer(final VADBProfile vadbProfile) {
        boolean socialUser = newUserManager.hasSocialState();

        FCAVADBClient.getMDLGlobalDealer(pelvizoApp.getFCAEnvironment(), pelvizoApp.getAppFlavorBrand(), context, getLoggingTag(), newUserManager.getVADBOauthCredentials(), newUserManager.getUserId(), socialUser,
                                        getEncodedGigyaToken(), getEncodedGigyaSecret(), new FCAAsyncCallback<VADBUpdateResponse, FCAClientException>() {
            @Override
            public void success(VADBUpdateResponse vadbUpdateResponse) {
                if(vadbUpdateResponse != null) {
                    vadbProfile.getUserData().setDealerCode(vadbUpdateResponse.globalPrefDealer);
                    vadbProfile.getUserData().setDealerLocationSequence(vadbUpdateResponse.globalPrefDealerLocation);

                    updateSocialStatus(vadbProfile.getEmail(), vadbProfile);
                }
                else {
                    // Calls this callback's own failure method, reusing the default-dealer path.
                    failure(new FCAClientException(7, "no VADB profile found.", null));
                }
            }

            @Override
            public void failure(FCAClientException error) {
                Util.getVersionName();

                vadbProfile.getUserData().setDealerCode(null);
                vadbProfile.getUserData().setDealerLocationSequence("000");

                updateSocialStatus(vadbProfile.getEmail(), vadbProfile);
            }

            @Override
            public void start() {

            }

            @Override
            public void complete() {

            }
        });
    }

    /**
     * Skips validation when the email is null or no session token or secret is available.
     * Otherwise validateSocialLogin may mark the user SOCIAL_ONLY, its failure is ignored, and the
     * chain resumes from complete rather than from success or failure.
     */
    private void updateSocialStatus(String email, final VADBProfile vadbProfile) {
        if (email == null || getEncodedGigyaToken().isEmpty() || getEncodedGigyaSecret().isEmpty()) {
            signInGetProfileFinish(vadbProfile);
        }
        else {
            FCAVADBClient.validateSocialLogin(pelvizoApp.getFCAEnvironment(), context, getLoggingTag(), email, pelvizoApp.getAppFlavorBrand(), getEncodedGigyaToken(), getEncodedGigyaSecret(), new FCAAsyncCallback<SocialUser, FCAClientException>() {
                @Override
                public void success(SocialUser socialUser) {
                    if (socialUser.isSocialOnlyUser()) {
                        newUserManager.setSocialUser(SocialState.SOCIAL_ONLY);
                    }
                }

                @Override
                public void failure(FCAClientException error) {
                    //Just fall through to complete
                }

                @Override
                public void complete() {
                    signInGetProfileFinish(vadbProfile);
                }

                @Override
                public void start() {

                }
            });
        }
    }

    /**
     * Only a successful update, while the activity is not finishing, marks the profile step done.
     * A failed update fails the sign-in.
     */
    private void signInGetProfileFinish(final VADBProfile vadbProfile) {
        // Runs when PelvizoUserManagerUpdater finishes applying the profile to newUserManager.
        PelvizoAsyncCallback<Void, Exception> userManagerUpdateCallback = new PelvizoAsyncCallback<Void, Exception>() {
            @Override
            public void start() {

            }

            @Override
            public void success(Void result) {
                if (!context.isFinishing()) {
                    profileTasksComplete = true;
                    signInComplete();
                }
            }

            @Override
            public void failure(Exception error) {
                if (!context.isFinishing()) {
                    // Errors that are not FCAClientException are wrapped with their message, or a
                    // null message for a null error, so the callback receives an
                    // FCAClientException.
                    SignInUtil.this.callback.failure(error instanceof FCAClientException ? (FCAClientException) error : new FCAClientException(7, error != null ? error.getMessage() : null, null));
                }
            }

            @Override
            public void complete() {

            }
        };
        PelvizoUserManagerUpdater userManagerUpdater = new PelvizoUserManagerUpdater(getLoggingTag(), null, newUserManager, vadbProfile, null, userManagerUpdateCallback);
        // The update runs as an async task; the profile step completes only in its success
        // callback.
        userManagerUpdater.execute();
    }

    /**
     * Starts both local fetches in parallel on the thread-pool executor. Each sets its flag in
     * complete, so a failed fetch still counts as finished and only leaves its data unset.
     */
    private void signInLocalDataTasks() {
        // Reached from both sign-in paths; returns until a user id exists, because both fetches
        // are keyed by it.
        if(!userIdAcquired) {
            return;
        }

        PelvizoAsyncCallback<String, Exception> selectedVehicleCallback = new PelvizoAsyncCallback<String, Exception>() {
            @Override
            public void start() {

            }

            @Override
            public void success(String result) {
                if (!context.isFinishing()) {
                    foundSelectedVin = result;
                }
            }

            @Override
            public void failure(Exception error) {

            }

            @Override
            public void complete() {
                if (!context.isFinishing()) {
                    selectedVehicleTaskComplete = true;
                    signInComplete();
                }
            }
        };
        SelectedVehicleDataTasks.Fetch vehicleFetch = new SelectedVehicleDataTasks.Fetch(context, newUserManager.getUserId(), selectedVehicleCallback);
        vehicleFetch.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        PelvizoAsyncCallback<ArrayList<AccidentReport>, Exception> accidentReportCallback = new PelvizoAsyncCallback<ArrayList<AccidentReport>, Exception>() {
            @Override
            public void start() {

            }

            @Override
            public void success(ArrayList<AccidentReport> result) {
                if (!context.isFinishing()) {
                    newUserManager.setAccidentReports(result);
                }
            }

            @Override
            public void failure(Exception error) {

            }

            @Override
            public void complete() {
                if (!context.isFinishing()) {
                    accidentReportTaskComplete = true;
                    signInComplete();
                }
            }
        };
        AccidentReportFetchTask accidentReportTask = new AccidentReportFetchTask(context, newUserManager.getUserId(), true, accidentReportCallback);
        accidentReportTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Each of the three completion callbacks calls this, and the body runs only when all three
     * flags are true.
     */
    private void signInComplete() {
        if(selectedVehicleTaskComplete && accidentReportTaskComplete && profileTasksComplete) {

            // A null or empty VIN leaves the manager's vehicle selection unchanged.
            if(!TextUtils.isEmpty(foundSelectedVin)) {
                newUserManager.setCurrentlySelectedVehicle(foundSelectedVin);
            }

            updateTAndCPromptedList(newUserManager.getUserId(), newUserManager.getUserEmail());

            // The manager must be the app's current user before push registration, which reads the
            // user id back through getCurrentUser.
            pelvizoApp.setCurrentUser(newUserManager);

            // A new random id is generated on each completed sign-in, saved in shared preferences,
            // and sent with the brand name as a push attribute.
            String pushNotificationUniqueId = UUID.randomUUID().toString();
            SharedPreferenceManager.setPushNotificationUniqueId(context, pushNotificationUniqueId);

            PushNotificationUtils.updatePelvizoId(pelvizoApp.getCurrentUser().getUserId());

            PushNotificationUtils.saveAttribute(context, BrandUtil.getBrandName(pelvizoApp.getAppFlavorBrand()), pushNotificationUniqueId);

            callback.success();
        }
    }

    /**
     * Keeps a JSON list of strings under one SecureStore key: read it, add the email and user id
     * if absent, write it back. If reading throws, the error is logged and the list starts empty,
     * so the write replaces whatever was stored.
     */
    private void updateTAndCPromptedList(String userId, String email) {
        SecureStore secureStore = new SecureStore(context, "showed_tandc_alias");
        ArrayList<String> showList = new ArrayList<>();
        Gson gson = new Gson();

        try {
            String storedTAndC = secureStore.secureRetrieveKey("iv_tandc_key");
            if (storedTAndC != null) {
                //List already exists, so retrieve it
                Type typeOfTAndC = new TypeToken<ArrayList<String>>() {}.getType();
                showList = gson.fromJson(storedTAndC, typeOfTAndC);
            }
        }
        catch (Exception e) {
            if (PelvizoApp.getInstance() != null) {
                PelvizoApp.getInstance().log(getLoggingTag(), e.getMessage());
            }
        }

        //Add the email and userid if necessary
        if (!showList.contains(email)) {
            showList.add(email);
        }
        if (!showList.contains(userId)) {
            showList.add(userId);
        }

        //Store back
        String storedTAndC = gson.toJson(showList);
        secureStore.secureStoreKey(storedTAndC, "iv_tandc_key");
    }

    /**
     * Maps a provider name to a profile field name. Anything other than "facebook" or
     * "googleplus", including unknown names, maps to the Twitter field. A null provider throws
     * NullPointerException from the string switch.
     */
    public static String convertSocialProvider(String provider) {
        String socialType;
        switch(provider) {
            case "facebook":
                socialType = "b2CSocialFacebookID";
                break;
            case "googleplus":
                socialType = "b2CSocialGoogleID";
                break;
            default:
                socialType = "b2CSocialTwitterID";
                break;
        }
        return socialType;
    }

    private String getLoggingTag() {
        return "SignInUtil";
    }
}
