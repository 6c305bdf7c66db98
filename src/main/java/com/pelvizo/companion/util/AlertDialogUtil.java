/*
 * Builds and shows themed AlertDialog and DatePickerDialog instances for an Activity; most entry
 * points return the dialog so the caller can dismiss it, or return null without showing anything
 * when the activity is finishing (and, in most of them, when it is null). The int-resource and
 * shorter overloads fill in the current brand from the application instance and cancelable true,
 * then funnel into the String-based showDefaultDialog, while list and three-button dialogs have
 * builders of their own. The three AlertDialog builders wrap the activity in the
 * DefaultAlertDialogLayout style, upper-case the title and button labels, add a button only when
 * both its label and its listener are present, and color the buttons with the brand's text color
 * once the dialog shows.
 */
package com.pelvizo.companion.util;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.SubscriptSpan;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.content.ContextCompat;

import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;

import java.util.Calendar;
import java.util.Date;

public class AlertDialogUtil {
    /**
     * Used only as the log tag when a dialog cannot be shown.
     */
    private final static String TAG = AlertDialogUtil.class.getName();

    /**
     * Opens a calendar-style picker seeded from dStartDate, which must be non-null because the
     * calendar is set from it; returns the shown dialog, or null for a null or finishing activity.
     */
    public static DatePickerDialog showCalenderDatePicker(final Activity activity, Date dStartDate, final DatePickerDialog.OnDateSetListener onDateSetListener) {

        // Logging is skipped when the app instance is absent, so this guard works even before the
        // application object exists.
        if (activity == null || activity.isFinishing()) {
            if (PelvizoApp.getInstance() != null) {
                PelvizoApp.getInstance().log(TAG, "Cannot show AlertDialog with null activity");
            }
            return null;
        }

        // Kept final so the cancel handler below can report the same year, month and day the
        // picker started with.
        final Calendar cal = Calendar.getInstance();
        cal.setTime(dStartDate);

        // Calendar.MONTH is zero-based, which is also what DatePickerDialog expects, so the values
        // pass through unchanged; the dialog theme comes from the current brand.
        final DatePickerDialog dateDialog = new DatePickerDialog(activity, BrandUtil.getBrandAlertDialogStyle(PelvizoApp.getInstance().getCurrentBrand()), onDateSetListener,
                        cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));

        // Asks the picker for its calendar view and hides the spinners.
        dateDialog.getDatePicker().setCalendarViewShown(true);
        dateDialog.getDatePicker().setSpinnersShown(false);

        // Cancel does not just close the dialog: after dismissing, it calls the same onDateSet
        // listener with the original start date, so the caller receives a date callback on cancel
        // as well as on confirm.
        dateDialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                onDateSetListener.onDateSet(dateDialog.getDatePicker(), cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
            }
        });

        // With cancel disabled, back presses and touches outside do not close the picker; only its
        // buttons do.
        dateDialog.setCancelable(false);

        // The activity is checked again right before show so a dialog is never attached to a
        // finishing window.
        if (activity != null && !activity.isFinishing() && !dateDialog.isShowing()) {
            dateDialog.show();
        }

        return dateDialog;
    }

    /**
     * A default message that is to be displayed when no connection, or a successful network request was not executed
     */
    public static void showDefaultNetworkConnectionError(final Activity activity) {
        // Shows only an OK button that dismisses; negative is 0 with a null listener, so no
        // negative button is added, and the brand and cancelable values come from the
        // seven-argument overload.
        showDefaultDialog(activity, R.string.no_network_connection_dialog_title, R.string.no_network_connection_dialog_message, R.string.dialog_ok, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }, null);
    }

    /**
     * Shows a default dialog with an optional negative button, all string/text parameters are to be string resource id's, the defined brand theme is used for the dialog
     */
    public static AlertDialog showDefaultDialog(Activity activity, int title, int message, int positive, int negative, DialogInterface.OnClickListener onPositiveClickListener, DialogInterface.OnClickListener onNegativeClickListener, int brand, boolean cancelable) {
        // Resource-id form: an id of 0 means the text is absent.
        if (activity == null || activity.isFinishing()) {
            if (PelvizoApp.getInstance() != null) {
                PelvizoApp.getInstance().log(TAG, "Cannot show AlertDialog with null activity.");
            }
            return null;
        }

        // Each id is resolved to a string, or null when it is 0; a button label is resolved only
        // when its listener is non-null. For example, negative set to 0, or a null negative
        // listener, gives a null label, so the String overload adds no negative button.
        return showDefaultDialog(activity, (title != 0 ? activity.getString(title) : null), (message != 0 ? activity.getString(message) : null), (positive != 0 && onPositiveClickListener != null ? activity.getString(positive) : null), (negative != 0 && onNegativeClickListener != null ? activity.getString(negative) : null), onPositiveClickListener, onNegativeClickListener, brand, cancelable);
    }

    public static AlertDialog showDefaultDialog(Activity activity, int title, int message, int positive, int negative, DialogInterface.OnClickListener onPositiveClickListener, DialogInterface.OnClickListener onNegativeClickListener) {
        // Uses the current brand and a cancelable dialog.
        return showDefaultDialog(activity, title, message, positive, negative, onPositiveClickListener, onNegativeClickListener, PelvizoApp.getInstance().getCurrentBrand(), true);
    }

    public static AlertDialog showDefaultDialog(Activity activity, int title, int message, int positive, int negative, DialogInterface.OnClickListener onPositiveClickListener, DialogInterface.OnClickListener onNegativeClickListener, boolean cancelable) {
        // Uses the current brand with the caller's cancelable choice.
        return showDefaultDialog(activity, title, message, positive, negative, onPositiveClickListener, onNegativeClickListener, PelvizoApp.getInstance().getCurrentBrand(), cancelable);
    }

    /**
     * Shows a default dialog with an optional negative button, the defined brand theme is used for the dialog
     */
    public static AlertDialog showDefaultDialog(Activity activity, String title, String message, String positive, String negative, DialogInterface.OnClickListener onPositiveClickListener, DialogInterface.OnClickListener onNegativeClickListener, int brand, boolean cancelable) {
        if (activity == null || activity.isFinishing()) {
            if (PelvizoApp.getInstance() != null) {
                PelvizoApp.getInstance().log(TAG, "Cannot show AlertDialog with null activity");
            }
            return null;
        }

        // The themed wrapper gives every dialog from this builder the DefaultAlertDialogLayout
        // style, whatever the activity's own theme is.
        final AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.DefaultAlertDialogLayout));
        // Empty or null text leaves the title out rather than showing a blank header.
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title.toUpperCase());
        }

        if (!TextUtils.isEmpty(message)) {
            // Only the first character with code 174 gets a subscript span; any later copies stay
            // normal. For example, a match at index 10 spans indices 10 to 11.
            SpannableString spannableString = new SpannableString(message);
            int registeredMarkIndex = message.indexOf((char)174);
            if (registeredMarkIndex >= 0) {
                spannableString.setSpan(new SubscriptSpan(), registeredMarkIndex, registeredMarkIndex + 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
            builder.setMessage(spannableString);
        }

        // A button needs both a non-empty label and a listener; if either is missing, the button
        // is omitted.
        if (!TextUtils.isEmpty(positive) && onPositiveClickListener != null) {
            builder.setPositiveButton(positive.toUpperCase(), onPositiveClickListener);
        }

        if (!TextUtils.isEmpty(negative) && onNegativeClickListener != null) {
            builder.setNegativeButton(negative.toUpperCase(), onNegativeClickListener);
        }

        final AlertDialog alertDialog = builder.create();
        // The color is resolved up front from the brand argument, so the show listener below only
        // applies it.
        final int color = ContextCompat.getColor(activity, BrandUtil.getBrandTextColor(brand));
        // Button views are colored when the dialog shows, because AlertDialog creates its buttons
        // only when it is shown.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(color);
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(color);
            }
        });

        // When cancelable is true the dialog keeps the default behavior, so back presses and
        // outside touches can close it.
        if (!cancelable) {
            alertDialog.setCancelable(false);
            alertDialog.setCanceledOnTouchOutside(false);
        }

        if (activity != null && !activity.isFinishing() && !alertDialog.isShowing()) {
            alertDialog.show();
        }

        // Callers receive the dialog instance so they can dismiss it or check its state later.
        return alertDialog;
    }

    /**
     * Shows a default dialog with an optional negative button, the defined brand theme is used for the dialog
     */
    public static AlertDialog showDefaultDialog(Activity activity, String title, String message, String positive, String negative, DialogInterface.OnClickListener onPositiveClickListener, DialogInterface.OnClickListener onNegativeClickListener) {
        // Uses the current brand and a cancelable dialog.
        return showDefaultDialog(activity, title, message, positive, negative, onPositiveClickListener, onNegativeClickListener, PelvizoApp.getInstance().getCurrentBrand(), true);
    }

    public static AlertDialog showListDialog(Activity activity, int title, String[] items, int negative, DialogInterface.OnClickListener onClickListener, DialogInterface.OnClickListener onNegativeClickListener) {
        // Both ids are resolved without a 0 check, so each must name an existing string resource.
        return showListDialog(activity, activity.getString(title), items, activity.getString(negative), onClickListener, onNegativeClickListener);
    }

    /**
     * Shows a tappable list with an optional negative button; the title and negative label are
     * upper-cased like the other dialogs.
     */
    public static AlertDialog showListDialog(Activity activity, String title, String[] items, String negative, DialogInterface.OnClickListener onClickListener, DialogInterface.OnClickListener onNegativeClickListener) {
        if (activity.isFinishing()) {
            if (PelvizoApp.getInstance() != null) {
                PelvizoApp.getInstance().log(TAG, "Cannot show AlertDialog with null activity");
            }
            return null;
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.DefaultAlertDialogLayout));

        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title.toUpperCase());
        }

        // Added only when a label and a listener are both present.
        if (!TextUtils.isEmpty(negative) && onNegativeClickListener != null) {
            builder.setNegativeButton(negative.toUpperCase(), onNegativeClickListener);
        }

        // Tapping an item calls onClickListener with the item's index as which, and AlertDialog
        // then dismisses the list.
        builder.setItems(items, onClickListener);

        final AlertDialog alertDialog = builder.create();
        // The color comes from the current brand, since this method takes no brand parameter.
        final int color = ContextCompat.getColor(activity, BrandUtil.getBrandTextColor(PelvizoApp.getInstance().getCurrentBrand()));
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Only the negative button is colored, because a list dialog built here has no
                // positive or neutral button.
                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(color);
            }
        });

        if (!activity.isFinishing() && !alertDialog.isShowing()) {
            alertDialog.show();
        }

        return alertDialog;
    }

    /**
     * Uses the current brand and a cancelable dialog.
     */
    public static AlertDialog show3BtnDialog(Activity activity, String title, String message, String positive, String negative, String neutral, DialogInterface.OnClickListener onPositiveClickListener, DialogInterface.OnClickListener onNegativeClickListener, DialogInterface.OnClickListener onNeutralClickListener) {
        return show3BtnDefaultDialog(activity, title, message, positive, negative, neutral, onPositiveClickListener, onNegativeClickListener, onNeutralClickListener, PelvizoApp.getInstance().getCurrentBrand(), true);
    }

    /**
     * Shows a default dialog with up to 3 optional buttons, the defined brand theme is used for the dialog
     */
    public static AlertDialog show3BtnDefaultDialog(Activity activity, String title, String message, String positive, String negative, String neutral, DialogInterface.OnClickListener onPositiveClickListener, DialogInterface.OnClickListener onNegativeClickListener, DialogInterface.OnClickListener onNeutralClickListener, int brand, boolean cancelable) {
        // Same flow as the String showDefaultDialog, with a neutral button added as a third
        // option.
        if (activity == null || activity.isFinishing()) {
            if (PelvizoApp.getInstance() != null) {
                PelvizoApp.getInstance().log(TAG, "Cannot show AlertDialog with null activity");
            }
            return null;
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.DefaultAlertDialogLayout));
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title.toUpperCase());
        }

        if (!TextUtils.isEmpty(message)) {
            SpannableString spannableString = new SpannableString(message);
            int registeredMarkIndex = message.indexOf((char)174);
            if (registeredMarkIndex >= 0) {
                spannableString.setSpan(new SubscriptSpan(), registeredMarkIndex, registeredMarkIndex + 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
            builder.setMessage(spannableString);
        }

        if (!TextUtils.isEmpty(positive) && onPositiveClickListener != null) {
            builder.setPositiveButton(positive.toUpperCase(), onPositiveClickListener);
        }

        if (!TextUtils.isEmpty(negative) && onNegativeClickListener != null) {
            builder.setNegativeButton(negative.toUpperCase(), onNegativeClickListener);
        }

        // Like the other buttons, neutral appears only with both a label and a listener.
        if (!TextUtils.isEmpty(neutral) && onNeutralClickListener != null) {
            builder.setNeutralButton(neutral.toUpperCase(), onNeutralClickListener);
        }

        final AlertDialog alertDialog = builder.create();
        final int color = ContextCompat.getColor(activity, BrandUtil.getBrandTextColor(brand));
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // All three button slots are colored, whether or not a label was set for each.
                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(color);
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(color);
                alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(color);
            }
        });

        // Leaving cancelable true keeps the default dismissal by back press and outside touch.
        if (!cancelable) {
            alertDialog.setCancelable(false);
            alertDialog.setCanceledOnTouchOutside(false);
        }

        if (activity != null && !activity.isFinishing() && !alertDialog.isShowing()) {
            alertDialog.show();
        }

        return alertDialog;
    }
}
