/*
 * Decides whether to show the rating dialog and records the user's answer in shared preferences.
 * showPromptIfNecessary asks shouldPrompt, which checks the use count, the don't-ask flag and the
 * time of the last "no". It then shows RatingPromptDialog with a parcelable Answer, which writes
 * the reply back to the same preferences. The once-a-run limit lives in the singleton's
 * promptedThisRun flag, so it resets only when the process restarts.
 */
package com.pelvizo.companion.data;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;

import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.features.rating.RatingPromptDialog;

/**
 * Asks for a store rating after a success (vehicle added, appointment made, ...), once the app
 * has been opened often enough: at most once a run, not again within the wait after a "no", and
 * never after "don't ask again" or a rating.
 */
public class RatePrompter {
    /** The preferences SplashActivity counts the app's uses in. */
    static final String PREFERENCES_NAME = "app_state_shared_preferences";
    static final String USES_KEY = "uses";
    static final String DONT_ASK_KEY = "rate_prompt_dont_ask_again";
    static final String LAST_PROMPT_KEY = "rate_prompt_last_declined_millis";
    static final int MINIMUM_USES = 5;
    /**
     * Thirty days in milliseconds, which is 2,592,000,000. The long literals keep the product from
     * overflowing int, whose maximum is 2,147,483,647.
     */
    static final long WAIT_AFTER_NO_MILLIS = 30L * 24L * 60L * 60L * 1000L;
    private static final String DIALOG_TAG = "rating_prompt_dialog";

    private static RatePrompter instance;
    private boolean promptedThisRun;

    public static synchronized RatePrompter getInstance() {
        if (instance == null) {
            instance = new RatePrompter();
        }
        return instance;
    }

    private static SharedPreferences preferences(Context context) {
        // Uses the application context, so the check made from an activity and the Answer
        // callbacks read and write the same file.
        return context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    boolean shouldPrompt(Context context, long now) {
        SharedPreferences preferences = preferences(context);
        // A missing last-prompt time counts as 0, so a user who never said no passes the wait
        // check. A user who said no 29 days ago is refused until day 30.
        return !promptedThisRun
                && !preferences.getBoolean(DONT_ASK_KEY, false)
                && preferences.getInt(USES_KEY, 0) >= MINIMUM_USES
                && now - preferences.getLong(LAST_PROMPT_KEY, 0L) >= WAIT_AFTER_NO_MILLIS;
    }

    public void showPromptIfNecessary(Activity activity) {
        if (activity == null || activity.isFinishing() || !shouldPrompt(activity, System.currentTimeMillis())) {
            return;
        }
        // Set before showing, so a second success in this run is refused even if the dialog is
        // dismissed without an answer.
        promptedThisRun = true;
        RatingPromptDialog dialog = new RatingPromptDialog();
        Bundle arguments = new Bundle();
        // Passing the callback in the arguments lets a dialog that the system recreates still
        // reach it.
        arguments.putParcelable(RatingPromptDialog.CALLBACK_KEY, new Answer());
        dialog.setArguments(arguments);
        dialog.show(activity.getFragmentManager(), DIALOG_TAG);
    }

    /** What the user answered; kept in the preferences (it holds no screen, so it can be parcelled). */
    static class Answer implements RatingPromptDialog.RatingPromptCallback {
        Answer() {
        }

        @Override
        public void onYes() {
            PelvizoApp app = PelvizoApp.getInstance();
            // A yes also stops all future prompts, like "don't ask again".
            preferences(app).edit().putBoolean(DONT_ASK_KEY, true).apply();
            Uri store = Uri.parse("market://details?id=" + app.getPackageName());
            // NEW_TASK is required because the store is started from the application context, not
            // from an activity.
            Intent intent = new Intent(Intent.ACTION_VIEW, store).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                app.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                app.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + app.getPackageName()))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        }

        @Override
        public void onNo() {
            preferences(PelvizoApp.getInstance()).edit().putLong(LAST_PROMPT_KEY, System.currentTimeMillis()).apply();
        }

        @Override
        public void onDontAskAgain() {
            preferences(PelvizoApp.getInstance()).edit().putBoolean(DONT_ASK_KEY, true).apply();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
        }

        public static final Creator<Answer> CREATOR = new Creator<Answer>() {
            @Override
            public Answer createFromParcel(Parcel source) {
                return new Answer();
            }

            @Override
            public Answer[] newArray(int size) {
                return new Answer[size];
            }
        };
    }
}
