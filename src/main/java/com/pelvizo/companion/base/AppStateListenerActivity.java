/*
 * Base activity that reacts to six kinds of app-wide state events published through PelvizoApp:
 * brand, user data, current vehicle, garage, credential expiry and vehicle loss. Each kind has an
 * observer built in onCreate, a subscription opened in onResume and closed in onStop, and the last
 * event it handled. The observer compares each new event's timestamp with that last event to skip
 * repeats. The last events are stored as JSON in the instance state and read back in onCreate, so
 * a recreated activity skips events it already handled. Subclasses override the onReceive hooks.
 * Credential expiry also starts a token refresh that can lead to a sign-back-in sheet, and vehicle
 * loss also shows a vehicle-removed dialog.
 */
package com.pelvizo.companion.base;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.obdaren.fcaclient.FCAVADBClient;
import com.obdaren.fcaclient.data.oauth.UserOAuthCredentials;
import com.obdaren.fcaclient.exception.FCAClientException;
import com.obdaren.fcaclient.util.FCAAsyncCallback;
import com.google.gson.Gson;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.components.SocialOptionsBar;
import com.pelvizo.companion.data.AppStateChangeEvent;
import com.pelvizo.companion.startup.ActionSheetSignBackIn;
import com.pelvizo.companion.statemanagement.UserManagerInterface;
import com.pelvizo.companion.statemanagement.VehicleManagerInterface;
import com.pelvizo.companion.util.AlertDialogUtil;
import com.pelvizo.companion.util.NavigationUtil;

import java.util.Map;

import rx.Observer;
import rx.Subscription;

public abstract class AppStateListenerActivity extends DebugLoggingActivity {

    /**
     * Tag passed to the OAuth token refresh call.
     */
    private static final String TAG = "ActionSheetSignBackIN";

    /**
     * Each event kind below uses three fields: its observer, the subscription opened in onResume,
     * and the last event it handled, whose time is used to skip repeats.
     */
    Observer brandChangeObserver;
    Subscription brandChangeEventSubscription;
    AppStateChangeEvent lastBrandChangeEvent;

    Observer userChangeObserver;
    Subscription userChangeEventSubscription;
    AppStateChangeEvent lastUserChangeEvent;

    Observer currentVehicleChangeObserver;
    Subscription currentVehicleChangeEventSubscription;
    AppStateChangeEvent lastCurrentVehicleChangeEvent;

    Observer currentVehicleLostObserver;
    Subscription currentVehicleLostEventSubscription;
    AppStateChangeEvent lastCurrentVehicleLostEvent;

    Observer garageChangeObserver;
    Subscription garageChangeEventSubscription;
    AppStateChangeEvent lastGarageChangeEvent;

    Observer userCredentialExpiryObserver;
    Subscription userCredentialExpiryEventSubscription;
    AppStateChangeEvent lastUserCredentialExpiryEvent;

    /**
     * Set when the first credential expiry event is handled. After that, later expiry events only
     * update lastUserCredentialExpiryEvent and start no further refresh. The flag is not part of
     * the saved instance state.
     */
    boolean showingCredentialFailedActionSheet;

    /**
     * Bundle keys under which the last handled events are stored as JSON strings.
     */
    static final String LAST_BRAND_CHANGE_EVENT_KEY = "appstateactivity_last_brand_change_event_key";
    static final String LAST_USER_CHANGE_EVENT_KEY = "appstateactivity_last_user_change_event_key";
    static final String LAST_CURRENT_VEHICLE_CHANGE_EVENT_KEY = "appstateactivity_last_current_vehicle_change_event_key";
    static final String LAST_GARAGE_CHANGE_EVENT_KEY = "appstateactivity_last_garage_change_event_key";
    static final String LAST_CREDENTIAL_EXPIRY_EVENT_KEY = "appstateactivity_last_credential_expiry_event_key";
    static final String LAST_CURRENT_VEHICLE_LOST_EVENT_KEY= "appstateactivity_last_current_vehicle_lost_event_key";

    /**
     * Creates the observers for app state change events fired through {@link PelvizoApp}:
     * they are subscribed when the activity is resumed and unsubscribed in onStop().
     *
     * Events saved in the instance state are restored to their respective member fields.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        brandChangeObserver = new Observer() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                // Errors are only logged as a stack trace, and no hook is called.
                stacktrace(new Exception(e));
            }

            @Override
            public void onNext(Object object) {
                // The bus is expected to emit AppStateChangeEvent objects; any other type would
                // throw ClassCastException here.
                final AppStateChangeEvent event = (AppStateChangeEvent) object;

                // An event is handled when none was handled before or when its time differs from
                // the last one. For example, if the last time was 1000, a redelivered event at
                // 1000 is skipped and one at 1005 is handled.
                if (lastBrandChangeEvent == null || event.getTime() != lastBrandChangeEvent.getTime()) {
                    AppStateListenerActivity.this.lastBrandChangeEvent = event;
                    // The event data is unboxed to int, so brand events must carry an Integer.
                    AppStateListenerActivity.this.onReceiveBrandChangeEvent((int)event.getData());
                }
            }
        };

        userChangeObserver = new Observer() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                stacktrace(new Exception(e));
            }

            @Override
            public void onNext(Object object) {
                final AppStateChangeEvent event = (AppStateChangeEvent)object;

                // User data events carry nothing the observer reads; only the time matters, and
                // the hook takes no argument.
                if (lastUserChangeEvent == null || event.getTime() != lastUserChangeEvent.getTime()) {
                    AppStateListenerActivity.this.lastUserChangeEvent = event;
                    AppStateListenerActivity.this.onReceiveUserDataChangeEvent();
                }
            }
        };

        currentVehicleChangeObserver = new Observer() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                stacktrace(new Exception(e));
            }

            @Override
            public void onNext(Object object) {
                final AppStateChangeEvent event = (AppStateChangeEvent)object;

                if (lastCurrentVehicleChangeEvent == null || event.getTime() != lastCurrentVehicleChangeEvent.getTime()) {
                    AppStateListenerActivity.this.lastCurrentVehicleChangeEvent = event;
                    AppStateListenerActivity.this.onReceiveCurrentVehicleChangeEvent();
                }
            }
        };

        garageChangeObserver = new Observer() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                stacktrace(new Exception(e));
            }

            @Override
            public void onNext(Object object) {
                final AppStateChangeEvent event = (AppStateChangeEvent)object;

                if (lastGarageChangeEvent == null || event.getTime() != lastGarageChangeEvent.getTime()) {
                    AppStateListenerActivity.this.lastGarageChangeEvent = event;
                    // Garage events must carry a Boolean, which is unboxed here.
                    AppStateListenerActivity.this.onReceiveGarageChangeEvent((boolean)event.getData());
                }
            }
        };

        userCredentialExpiryObserver = new Observer() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                stacktrace(new Exception(e));
            }

            @Override
            public void onNext(Object object) {
                final AppStateChangeEvent event = (AppStateChangeEvent)object;

                // The repeat check works as in the other observers, and the event is recorded even
                // when the sign-back-in flow has already run.
                if (lastUserCredentialExpiryEvent == null || event.getTime() != lastUserCredentialExpiryEvent.getTime()) {
                    AppStateListenerActivity.this.lastUserCredentialExpiryEvent = event;

                    // The hook runs and the flag is set before the asynchronous refresh starts, so
                    // expiry events that arrive while the refresh is in flight skip this block.
                    if (!showingCredentialFailedActionSheet) {
                        onReceiveUserCredentialExpiryEvent();
                        showingCredentialFailedActionSheet = true;
                        // The current user is read on each expiry event rather than cached, so it
                        // is whoever is signed in at that moment.
                        final UserManagerInterface currentUser = PelvizoApp.getInstance().getCurrentUser();
                        Integer selectedProvider = null;
                        // For a user with social state, the social provider is converted so the
                        // sign-back-in sheet can offer it; otherwise it stays null.
                        if (currentUser != null && currentUser.hasSocialState()) {
                            selectedProvider = SocialOptionsBar.convertToSocialProvider(currentUser.getSocialProvider());
                        }
                        // Copied into a final local so the anonymous callback can capture it.
                        final Integer loginSocialProvider = selectedProvider;
                        // A failed refresh asks the user to sign back in (with the social provider
                        // of a social user); a successful one is only logged.
                        FCAVADBClient.refreshOAuthToken(PelvizoApp.getInstance().getFCAEnvironment(), PelvizoApp.getInstance(), TAG,
                                PelvizoApp.getInstance().getCurrentUser().getVADBOauthCredentials(), new FCAAsyncCallback<UserOAuthCredentials, FCAClientException>() {
                                    @Override
                                    public void start() {

                                    }

                                    @Override
                                    public void complete() {

                                    }

                                    @Override
                                    public void success(UserOAuthCredentials credentials) {
                                        log("VADB OAuth token refresh successful");
                                    }

                                    @Override
                                    public void failure(FCAClientException e) {
                                        log("VADB OAuth token refresh failed");
                                        log(e.getMessage());
                                        ActionSheetSignBackIn.showSignBackInActionSheet(AppStateListenerActivity.this, loginSocialProvider);
                                    }
                                });
                    }
                }
            }
        };

        currentVehicleLostObserver = new Observer() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                stacktrace(new Exception(e));
            }

            @Override
            public void onNext(Object object) {
                final AppStateChangeEvent event = (AppStateChangeEvent)object;

                if (lastCurrentVehicleLostEvent == null || event.getTime() != lastCurrentVehicleLostEvent.getTime()) {
                    AppStateListenerActivity.this.lastCurrentVehicleLostEvent = event;
                    // Any recorded credential expiry, including one restored from saved state,
                    // means vehicle loss events are only recorded, with no hook, dialog or bus
                    // reset.
                    if (lastUserCredentialExpiryEvent != null) {
                        // ignore if the user's credentials have expired
                        return;
                    }

                    // The hook runs before the dialog is shown.
                    AppStateListenerActivity.this.onReceiveCurrentVehicleLossEvent();

                    // The button handler of the dialog picks where to go once the user
                    // acknowledges the removed vehicle.
                    AlertDialogUtil.showDefaultDialog(AppStateListenerActivity.this, R.string.alert_dialog_vehicle_removed_header, R.string.alert_dialog_vehicle_removed_message,
                            R.string.alert_dialog_vehicle_removed_positive_btn, 0, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The dialog is closed before navigating, and the current user is read
                            // at click time rather than when the dialog was shown.
                            dialogInterface.dismiss();
                            final UserManagerInterface currentUser = PelvizoApp.getInstance().getCurrentUser();

                            // A null or empty garage leaves no vehicle to switch to.
                            if (currentUser.getGarage() == null || currentUser.getGarage().isEmpty()) {
                                // go to add vehicle section
                                NavigationUtil.goToAddVehicle(AppStateListenerActivity.this);
                            }
                            else {
                                // switch current vehicle to first car in garage
                                Map.Entry<String, ? extends VehicleManagerInterface> entry = currentUser.getGarage().entrySet().iterator().next();
                                // First means first in the map's iteration order, which depends on
                                // the map type the user manager returns.
                                currentUser.switchCurrentlySelectedVehicleTo(entry.getValue().getVIN());
                                // go to home
                                NavigationUtil.goToNavigationTab(1, null, AppStateListenerActivity.this, true);
                            }
                        }
                    }, null, false);

                    // The loss bus is reset as soon as the dialog is shown, before the user
                    // presses the button.
                    PelvizoApp.getInstance().resetCurrentVehicleLossBus();
                }
            }
        };

        // Restoring runs after the observers exist and before onResume subscribes them, so the
        // restored times are in place for the first delivered event.
        recoverSavedEvents(savedInstanceState);
    }

    protected void onReceiveBrandChangeEvent(int selectedBrand) {
        // Default brand handling redraws the whole content view; a subclass that overrides this
        // should call super to keep that redraw.
        View rootView = findViewById(android.R.id.content);
        if (rootView != null) {
            rootView.invalidate();
        }
    }

    /**
     * The remaining hooks are empty defaults for subclasses, each called only for an event not
     * already handled.
     */
    protected void onReceiveUserDataChangeEvent() {

    }

    protected void onReceiveCurrentVehicleChangeEvent() {

    }

    protected void onReceiveGarageChangeEvent(boolean garageChanged) {

    }

    protected void onReceiveUserCredentialExpiryEvent() {

    }

    protected void onReceiveCurrentVehicleLossEvent() {

    }

    /**
     * Subscriptions are made on resume when not already active and released in onStop(), so
     * events arriving while stopped are not handled.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Each subscription is made only if it is absent or already unsubscribed, so a resume that
        // follows a pause without a stop does not subscribe a second time.
        if (brandChangeEventSubscription == null || brandChangeEventSubscription.isUnsubscribed()) {
            brandChangeEventSubscription = PelvizoApp.getInstance().subscribeToBrandChangeEvents(brandChangeObserver);
        }

        if (userChangeEventSubscription == null || userChangeEventSubscription.isUnsubscribed()) {
            userChangeEventSubscription = PelvizoApp.getInstance().subscribeToUserDataChangeEvents(userChangeObserver);
        }

        if (currentVehicleChangeEventSubscription == null || currentVehicleChangeEventSubscription.isUnsubscribed()) {
            currentVehicleChangeEventSubscription = PelvizoApp.getInstance().subscribeToCurrentVehicleChangeEvents(currentVehicleChangeObserver);
        }

        if (garageChangeEventSubscription == null || garageChangeEventSubscription.isUnsubscribed()) {
            garageChangeEventSubscription = PelvizoApp.getInstance().subscribeToGarageChangeEvents(garageChangeObserver);
        }

        if (userCredentialExpiryEventSubscription == null || userCredentialExpiryEventSubscription.isUnsubscribed()) {
            userCredentialExpiryEventSubscription = PelvizoApp.getInstance().subscribeToCredentialExpiryEvents(userCredentialExpiryObserver);
        }

        if (currentVehicleLostEventSubscription == null || currentVehicleLostEventSubscription.isUnsubscribed()) {
            currentVehicleLostEventSubscription = PelvizoApp.getInstance().subscribeToCurrentVehicleLossEvents(currentVehicleLostObserver);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The null checks cover a stop that comes before any resume has opened the subscriptions.
        if (brandChangeEventSubscription != null) {
            brandChangeEventSubscription.unsubscribe();
        }
        if (userChangeEventSubscription != null) {
            userChangeEventSubscription.unsubscribe();
        }
        if (currentVehicleChangeEventSubscription != null) {
            currentVehicleChangeEventSubscription.unsubscribe();
        }
        if (garageChangeEventSubscription != null) {
            garageChangeEventSubscription.unsubscribe();
        }
        if (userCredentialExpiryEventSubscription != null) {
            userCredentialExpiryEventSubscription.unsubscribe();
        }

        if (currentVehicleLostEventSubscription != null) {
            currentVehicleLostEventSubscription.unsubscribe();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only non-null events are written, which is why recovery checks each key before reading
        // it.
        final Gson gson = new Gson();
        if (lastBrandChangeEvent != null) {
            outState.putString(LAST_BRAND_CHANGE_EVENT_KEY, gson.toJson(lastBrandChangeEvent));
        }
        if (lastUserChangeEvent != null) {
            outState.putString(LAST_USER_CHANGE_EVENT_KEY, gson.toJson(lastUserChangeEvent));
        }
        if (lastCurrentVehicleChangeEvent != null) {
            outState.putString(LAST_CURRENT_VEHICLE_CHANGE_EVENT_KEY, gson.toJson(lastCurrentVehicleChangeEvent));
        }
        if (lastGarageChangeEvent != null) {
            outState.putString(LAST_GARAGE_CHANGE_EVENT_KEY, gson.toJson(lastGarageChangeEvent));
        }
        if (lastUserCredentialExpiryEvent != null) {
            outState.putString(LAST_CREDENTIAL_EXPIRY_EVENT_KEY, gson.toJson(lastUserCredentialExpiryEvent));
        }
        if (lastCurrentVehicleLostEvent != null) {
            outState.putString(LAST_CURRENT_VEHICLE_LOST_EVENT_KEY, gson.toJson(lastCurrentVehicleLostEvent));
        }
    }

    private void recoverSavedEvents(Bundle bundle) {
        // A null bundle means a fresh start, so every last event stays null and the first event of
        // each kind is handled.
        if (bundle == null) {
            return;
        }
        final Gson gson = new Gson();
        if (bundle.containsKey(LAST_BRAND_CHANGE_EVENT_KEY)) {
            // A restored event's time makes the observer skip a redelivery of that same event
            // after recreation.
            lastBrandChangeEvent = gson.fromJson(bundle.getString(LAST_BRAND_CHANGE_EVENT_KEY), AppStateChangeEvent.class);
        }
        if (bundle.containsKey(LAST_USER_CHANGE_EVENT_KEY)) {
            lastUserChangeEvent = gson.fromJson(bundle.getString(LAST_USER_CHANGE_EVENT_KEY), AppStateChangeEvent.class);
        }
        if (bundle.containsKey(LAST_CURRENT_VEHICLE_CHANGE_EVENT_KEY)) {
            lastCurrentVehicleChangeEvent = gson.fromJson(bundle.getString(LAST_CURRENT_VEHICLE_CHANGE_EVENT_KEY), AppStateChangeEvent.class);
        }
        if (bundle.containsKey(LAST_GARAGE_CHANGE_EVENT_KEY)) {
            lastGarageChangeEvent = gson.fromJson(bundle.getString(LAST_GARAGE_CHANGE_EVENT_KEY), AppStateChangeEvent.class);
        }
        if (bundle.containsKey(LAST_CREDENTIAL_EXPIRY_EVENT_KEY)) {
            lastUserCredentialExpiryEvent = gson.fromJson(bundle.getString(LAST_CREDENTIAL_EXPIRY_EVENT_KEY), AppStateChangeEvent.class);
        }
        if (bundle.containsKey(LAST_CURRENT_VEHICLE_LOST_EVENT_KEY)) {
            lastCurrentVehicleLostEvent = gson.fromJson(bundle.getString(LAST_CURRENT_VEHICLE_LOST_EVENT_KEY), AppStateChangeEvent.class);
        }
    }
}
