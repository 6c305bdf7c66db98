package com.pelvizo.companion;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.textfield.TextInputLayout;
import com.obdaren.fcaclient.exception.FCAClientException;
import com.pelvizo.companion.features.main.MainActivity;
import com.pelvizo.companion.startup.SignInUtil;
import com.pelvizo.companion.statemanagement.UserManagerInterface;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import stubs.backend.StandInServer;
import stubs.keystore.AndroidKeyStoreProvider;

import static org.robolectric.Shadows.shadowOf;

/** What the app's tests share: the stand-in backends, waiting on the main looper, a screen's texts. */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    /** The host's part: the stand-in backends, the device's keystore, and the device's download provider that the app asks for. */
    public static void startBackends() {
        StandInServer.start();
        AndroidKeyStoreProvider.install();
        PackageInfo downloads = new PackageInfo();
        downloads.packageName = "com.android.providers.downloads";
        downloads.applicationInfo = new ApplicationInfo();
        downloads.applicationInfo.packageName = downloads.packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(downloads);
    }

    /**
     * Runs the paused main looper until the condition holds: Volley and Glide deliver by posting
     * to it, so a latch alone would never end.
     */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return condition.getAsBoolean();
    }

    /**
     * Signs in an account of the stand-in through the app's sign-in chain (token, user id,
     * profile, stored vehicle), as the sign-in screen does, and returns the app's current user.
     */
    public static UserManagerInterface signIn(String email, String password) {
        startBackends();
        SignInUtil.getInstance().signOut(); // the sign-in singleton outlives the app of an earlier test
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicReference<Object> result = new AtomicReference<>();
        SignInUtil.getInstance().pingToken(email, password, host, false, new SignInUtil.SignInCallback() {
            public void success() {
                result.set("ok");
            }

            public void failure(FCAClientException e) {
                result.set(e);
            }
        });
        if (!waitFor(() -> result.get() != null, 20000) || !"ok".equals(result.get())) {
            throw new AssertionError("sign-in of " + email + ": " + result.get());
        }
        return PelvizoApp.getInstance().getCurrentUser();
    }

    /** Starts the activity the intent names, as the host does: created, started, resumed, visible. */
    public static Activity launch(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Lets the app's clock run (delays, animations) while the backends answer, until the condition
     * holds.
     */
    public static boolean runUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return condition.getAsBoolean();
    }

    /**
     * Opens the main screen, then its drawer by the toolbar's menu icon, taps the drawer's row and
     * launches the screen that row starts; null if none.
     */
    public static Activity openFromDrawer(int rowId) {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        openDrawer(main);
        main.findViewById(rowId).performClick();
        return nextScreen(main, 2000);
    }

    /** Opens the main screen's drawer by the toolbar's menu icon; what the screen started before is passed over. */
    public static void openDrawer(Activity main) {
        main.findViewById(R.id.toolbarLeftButtonIcon).performClick();
        // the drawer slides as frames are drawn, which Robolectric does not do: end the slide
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        while (shadowOf(main).getNextStartedActivity() != null) {
            // what the main screen started on its own is not the row's screen
        }
    }

    /** Runs the app's clock until the activity starts another and launches that one; null if none. */
    public static Activity nextScreen(Activity from, long timeoutMillis) {
        Intent[] next = new Intent[1];
        runUntil(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null, timeoutMillis);
        return next[0] == null ? null : launch(next[0]);
    }

    /**
     * Answers the location permission request the activity makes, granted, as a person does in
     * the system's dialog.
     */
    public static void allowLocation(Activity activity) {
        ShadowActivity screen = shadowOf(activity);
        runUntil(() -> screen.getLastRequestedPermission() != null && Arrays.asList(screen.getLastRequestedPermission()
                .requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION), 2000);
        ShadowActivity.PermissionsRequest request = screen.getLastRequestedPermission();
        shadowOf(PelvizoApp.getInstance()).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[request.requestedPermissions.length]);
    }

    /** The device's GPS has a fix at the point, as its location service reports one. */
    public static void locateDevice(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) PelvizoApp.getInstance().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    /** The visible view under v whose words are exactly text, or null. */
    public static View withText(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        CharSequence words = words(v);
        if (words != null && text.equals(words.toString().trim())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = withText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks the view holding the text on the activity's screen (a switch itself, else its nearest clickable parent). */
    public static void tap(Activity activity, String text, long settleMillis) {
        tap(activity.getWindow().getDecorView(), text, settleMillis);
    }

    /** As tap on a screen, but only among the views under within (one row of a list, say). */
    public static void tap(View within, String text, long settleMillis) {
        View v = withText(within, text);
        if (v == null) {
            List<String> texts = new ArrayList<>();
            collect(within, texts);
            throw new AssertionError("no \"" + text + "\" in " + texts);
        }
        // a switch or check box toggles itself
        while (!v.hasOnClickListeners() && !(v instanceof CompoundButton) && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        reachable(v, text);
        v.performClick();
        waitFor(() -> false, settleMillis);
    }

    /** Refuses a view a finger can't reach: not shown, or 0 px wide or high. */
    private static void reachable(View v, String text) {
        if (v.getWidth() == 0 || v.getHeight() == 0) {
            // a view shown just now is laid out on the next frame
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        if (!v.isShown() || v.getWidth() == 0 || v.getHeight() == 0) {
            throw new AssertionError("\"" + text + "\" can't be tapped: shown " + v.isShown() + ", "
                    + v.getWidth() + "x" + v.getHeight() + " px");
        }
    }

    /**
     * Clicks the view holding the text in the dialog shown last (or its nearest clickable parent);
     * where the text shows twice (a title and its button), the one that can be clicked; a list's row as a list clicks it.
     */
    public static void tapInDialog(String text, long settleMillis) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<View> found = new ArrayList<>();
        if (dialog != null && dialog.isShowing()) {
            allWithText(dialog.getWindow().getDecorView(), text, found);
        }
        for (View v : found) {
            while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
                if (v.getParent() instanceof ListView) {
                    ListView list = (ListView) v.getParent();
                    reachable(v, text);
                    list.performItemClick(v, list.getPositionForView(v), list.getItemIdAtPosition(list.getPositionForView(v)));
                    waitFor(() -> false, settleMillis);
                    return;
                }
                v = (View) v.getParent();
            }
            if (v.hasOnClickListeners()) {
                reachable(v, text);
                v.performClick();
                waitFor(() -> false, settleMillis);
                return;
            }
        }
        List<String> texts = new ArrayList<>();
        if (dialog != null && dialog.isShowing()) {
            collect(dialog.getWindow().getDecorView(), texts);
        }
        throw new AssertionError("nothing to tap as \"" + text + "\" in the dialog shown last: " + texts);
    }

    private static void allWithText(View v, String text, List<View> found) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        CharSequence words = words(v);
        if (words != null && text.equals(words.toString().trim())) {
            found.add(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                allWithText(((ViewGroup) v).getChildAt(i), text, found);
            }
        }
    }

    /** The texts a person sees on the activity's screen, in layout order. */
    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        CharSequence text = words(view);
        if (text != null && text.toString().trim().length() > 0) {
            texts.add(text.toString().trim());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** A view's words: a text's, the label a text field shows, an image's description. */
    private static CharSequence words(View view) {
        return view instanceof TextView ? ((TextView) view).getText()
                : view instanceof TextInputLayout ? ((TextInputLayout) view).getHint()
                : view instanceof ImageView ? view.getContentDescription() : null;
    }
}
