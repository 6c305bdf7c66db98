package com.pelvizo.companion.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Patterns;
import android.util.TypedValue;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.components.WebviewActivity;
import com.pelvizo.companion.data.ClickableSpanData;
import com.pelvizo.companion.data.PelvizoLocationInterface;
import com.pelvizo.companion.pdfviewer.PdfDownloadActivity;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Formatting, parsing and small intents shared by the screens.
 */
public class Util {
    private static final String TAG = "Util";
    private static final float METERS_PER_MILE = 1609.344f;

    private Util() {
    }

    //region dates

    /** The format dates are kept in on the device (accident reports, records): "yyyy-MM-dd HH:mm:ss". */
    public static SimpleDateFormat getPelvizoDateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    }

    /** e.g. "March 5, 2024" (also part of a file name, so no '/' or ':'). */
    public static SimpleDateFormat getAccidentReportDateFormat() {
        return new SimpleDateFormat("MMMM d, yyyy", Locale.US);
    }

    /** e.g. "03/05/2024". */
    public static SimpleDateFormat getHistoryItemDateFormat() {
        return new SimpleDateFormat("MM/dd/yyyy", Locale.US);
    }

    /** The date formatted with the pattern, or null without a date. */
    public static String getReadableDateString(String pattern, Date date) {
        return date == null ? null : new SimpleDateFormat(pattern, Locale.US).format(date);
    }

    /** Today as "MM/dd/yyyy". */
    public static String getCurrentDate() {
        return getHistoryItemDateFormat().format(new Date());
    }

    /** Today's weekday in English, e.g. "Monday". */
    public static String getWeekDay() {
        return new SimpleDateFormat("EEEE", Locale.US).format(new Date());
    }

    /**
     * The moment (epoch millis) from which the direct connection banner stops coming back: the
     * date in R.string.direct_connection_banner_end_date.
     */
    public static long getParticularTime() {
        String endDate = PelvizoApp.getInstance().getString(R.string.direct_connection_banner_end_date);
        try {
            return new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(endDate).getTime();
        } catch (ParseException e) {
            PelvizoApp.getInstance().stacktrace(TAG, e.getMessage(), e);
            return Long.MAX_VALUE;
        }
    }

    //endregion

    //region numbers, text

    /** A price as dollars and cents, e.g. 12.5 gives "$12.50". */
    public static String formatNumber(float number) {
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
        return format.format(number);
    }

    /** A coupon price: trailing ".00" dropped and a "$" put in front, e.g. "25.00" gives "$25". */
    public static String removeZeroAddDollar(String price) {
        if (TextUtils.isEmpty(price)) {
            return "";
        }
        String value = price.trim();
        if (value.startsWith("$")) {
            value = value.substring(1);
        }
        if (value.endsWith(".00")) {
            value = value.substring(0, value.length() - 3);
        } else if (value.endsWith(".0")) {
            value = value.substring(0, value.length() - 2);
        }
        return "$" + value;
    }

    /** Only the digits, e.g. "(248) 555-0100" gives "2485550100". */
    public static String normalizePhoneNumber(String phoneNumber) {
        return phoneNumber == null ? "" : phoneNumber.replaceAll("[^0-9]", "");
    }

    /**
     * "(248) 555-0100" for ten digits (a leading 1 is dropped); other numbers come back as given.
     */
    public static String formatPhoneNumber(String phoneNumber) {
        if (phoneNumber == null) {
            return "";
        }
        String digits = normalizePhoneNumber(phoneNumber);
        if (digits.length() == 11 && digits.startsWith("1")) {
            digits = digits.substring(1);
        }
        if (digits.length() != 10) {
            return phoneNumber;
        }
        return "(" + digits.substring(0, 3) + ") " + digits.substring(3, 6) + "-" + digits.substring(6);
    }

    /** "483261234" gives "48326-1234"; a five digit zip comes back as is. */
    public static String formatZipCode(String zipCode) {
        if (zipCode == null) {
            return "";
        }
        String digits = zipCode.replaceAll("[^0-9]", "");
        if (digits.length() == 9) {
            return digits.substring(0, 5) + "-" + digits.substring(5);
        }
        return zipCode.trim();
    }

    /** Drops everything but digits, e.g. "12,345 mi" gives "12345". */
    public static String removeCharacterAndSpecialCharacter(String text) {
        return text == null ? "" : text.replaceAll("[^0-9]", "");
    }

    public static String removeNewLineCharacter(String text) {
        return text == null ? null : text.replaceAll("[\\r\\n]+", " ").trim();
    }

    /**
     * "2016 DODGE CHARGER R/T" gives "2016 Dodge Charger R/T": a word starts after a space or a
     * mark such as "/" or "-".
     */
    public static String toCamelCase(String text) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }
        StringBuilder result = new StringBuilder(text.length());
        boolean startOfWord = true;
        for (char c : text.toCharArray()) {
            if (!Character.isLetterOrDigit(c)) {
                startOfWord = true;
                result.append(c);
            } else if (startOfWord) {
                result.append(Character.toUpperCase(c));
                startOfWord = false;
            } else {
                result.append(Character.toLowerCase(c));
            }
        }
        return result.toString();
    }

    public static boolean validateEmailAddress(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Lets into the field only the characters the text lists (e.g. "0123456789()-+ "). Filters
     * the field had stay in force.
     */
    public static void addFilterInputBasedOnCharacters(EditText editText, final String allowed) {
        if (editText == null || allowed == null) {
            return;
        }
        InputFilter filter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                StringBuilder kept = new StringBuilder(end - start);
                for (int i = start; i < end; i++) {
                    if (allowed.indexOf(source.charAt(i)) >= 0) {
                        kept.append(source.charAt(i));
                    }
                }
                return kept.length() == end - start ? null : kept.toString();
            }
        };
        InputFilter[] filters = editText.getFilters();
        InputFilter[] all = Arrays.copyOf(filters, filters.length + 1);
        all[filters.length] = filter;
        editText.setFilters(all);
    }

    /**
     * A string array of "key|value" items as a map (items without "|" map to themselves), in
     * resource order.
     */
    public static Map<String, String> stringMapFromResource(Context context, int arrayResource) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String item : context.getResources().getStringArray(arrayResource)) {
            int split = item.indexOf('|');
            if (split < 0) {
                map.put(item, item);
            } else {
                map.put(item.substring(0, split), item.substring(split + 1));
            }
        }
        return map;
    }

    /**
     * The text with each span's range clickable and drawn in the brand colour.
     */
    public static Spanned createSpannableString(Context context, String text, ArrayList<ClickableSpanData> spans, int brand) {
        SpannableString spannable = new SpannableString(text);
        int color = ContextCompat.getColor(context, BrandUtil.getBrandTextColor(brand));
        for (ClickableSpanData span : spans) {
            int start = Math.max(0, span.getStartIndex());
            int end = Math.min(text.length(), span.getFinishIndex());
            if (start >= end) {
                continue;
            }
            spannable.setSpan(span.getClickableSpan(), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new ForegroundColorSpan(color), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }

    /** Font codes of the CustomFont views: 1 regular, 2 bold, 3 titling medium, 4 titling light. */
    public static Typeface getTypefaceForDefFont(int font) {
        switch (font) {
            case 2:
                return Typeface.DEFAULT_BOLD;
            case 3:
                return PelvizoApp.getTitlingGothicMediumNarrow();
            case 4:
                return PelvizoApp.getTitlingGothicLightNarrow();
            default:
                return Typeface.DEFAULT;
        }
    }

    public static int dpToPx(Context context, int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    /** The app's version name, or "" when the package cannot be read. */
    public static String getVersionName() {
        PelvizoApp app = PelvizoApp.getInstance();
        try {
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
            return info.versionName == null ? "" : info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            app.stacktrace(TAG, e.getMessage(), e);
            return "";
        }
    }

    //endregion

    //region locations

    /** A coordinate held as text; 0 when there is none or it is not a number. */
    public static double getDoubleCoordinateFromString(String coordinate) {
        if (TextUtils.isEmpty(coordinate)) {
            return 0;
        }
        try {
            return Double.parseDouble(coordinate.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The distance between two points in miles. */
    public static float getDistanceFrom(double fromLatitude, double fromLongitude, double toLatitude, double toLongitude) {
        float[] meters = new float[1];
        Location.distanceBetween(fromLatitude, fromLongitude, toLatitude, toLongitude, meters);
        return meters[0] / METERS_PER_MILE;
    }

    /** Opens directions to the place in a maps app (Google Maps when installed). */
    public static void launchGoogleMaps(PelvizoLocationInterface location, Activity activity) {
        if (location == null || activity == null) {
            return;
        }
        Uri uri = Uri.parse(String.format(Locale.US, "google.navigation:q=%f,%f", location.getLocationLatitude(), location.getLocationLongitude()));
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setPackage("com.google.android.apps.maps");
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(Locale.US, "geo:%f,%f?q=%f,%f",
                    location.getLocationLatitude(), location.getLocationLongitude(), location.getLocationLatitude(), location.getLocationLongitude())));
        }
        startActivitySafely(activity, intent);
    }

    //endregion

    //region intents

    /** Opens the address in the app's web view. */
    public static void startWebActivity(Context context, String url) {
        if (context == null || TextUtils.isEmpty(url)) {
            return;
        }
        Intent intent = new Intent(context, WebviewActivity.class);
        intent.putExtra("webview_activity_arg_url", url);
        // WebviewActivity closes without a title; the toolbar names the site.
        String host = Uri.parse(url).getHost();
        intent.putExtra("webview_activity_arg_title", host != null ? host : url);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Asks whether to call the number, under the title the caller gives (callers pass a title:
     * "Call claims?", the offline screen's "Offline"), with the number as the message, and opens
     * the dialer with it. The call button says callButtonText, or "Call" when that is null.
     */
    public static void makePhoneCallIntent(final String phoneNumber, final Activity activity, String title, String callButtonText) {
        if (activity == null || TextUtils.isEmpty(phoneNumber)) {
            return;
        }
        AlertDialogUtil.showDefaultDialog(activity, title, formatPhoneNumber(phoneNumber),
                callButtonText != null ? callButtonText : activity.getString(R.string.dialog_call),
                activity.getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        startActivitySafely(activity, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + normalizePhoneNumber(phoneNumber))));
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
    }

    /** Downloads the PDF (unless it is already on the device) and shows it. */
    public static void downloadAndOpenPDF(Activity activity, String fileName, String url) {
        if (activity == null || TextUtils.isEmpty(fileName)) {
            return;
        }
        Intent intent = new Intent(activity, PdfDownloadActivity.class);
        intent.putExtra("asset_name", fileName);
        intent.putExtra("file_path", activity.getFilesDir().getAbsolutePath() + "/");
        intent.putExtra("url", url);
        activity.startActivity(intent);
    }

    /**
     * Whether the infotainment companion app (or, with alfa set, the Alfa Romeo one) is
     * installed.
     */
    public static boolean isUconnectAppInstalled(Context context, boolean alfa) {
        String packageName = context.getString(alfa ? R.string.alfa_app_package_name : R.string.uconnect_app_package_name);
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Opens the companion app named in the store address when it is installed, else its store
     * page.
     */
    public static void openUconnectApp(Activity activity, String storeUrl) {
        Uri store = Uri.parse(storeUrl);
        String packageName = store.getQueryParameter("id");
        Intent launch = packageName == null ? null : activity.getPackageManager().getLaunchIntentForPackage(packageName);
        startActivitySafely(activity, launch != null ? launch : new Intent(Intent.ACTION_VIEW, store));
    }

    private static void startActivitySafely(Activity activity, Intent intent) {
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, R.string.no_app_for_action, Toast.LENGTH_SHORT).show();
        }
    }

    //endregion
}
