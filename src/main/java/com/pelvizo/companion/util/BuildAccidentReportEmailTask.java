/*
 * Runs as an AsyncTask: onPreExecute calls the callback's start, doInBackground builds the HTML,
 * writes the file and gathers attachment URIs, and onPostExecute reports success or a generic
 * failure before always calling complete. The template is filled by swapping fixed placeholder
 * tokens for HTML-encoded report text, the user's name and the date, and for table rows of images
 * that Glide loads, resizes and embeds as base64 JPEG data URIs. Attachment URIs come from one
 * FileProvider authority in a fixed order: the HTML file, then driver images, then damage images.
 */
package com.pelvizo.companion.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;

import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.data.AccidentReport;
import com.pelvizo.companion.statemanagement.UserManagerInterface;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

import org.apache.commons.lang3.StringUtils;

/**
 * Builds an HTML report from an asset template, writes it to the app files directory and collects
 * content URIs for it and for every driver and damage image. The result is null when no HTML could
 * be produced or written.
 */
public class BuildAccidentReportEmailTask extends AsyncTask<Void, Void, BuildAccidentReportEmailTask.SendableAccidentReport> {

    /**
     * Placeholder tokens in the asset template; buildAccidentReportHtml replaces every occurrence
     * of each with report text, generated image rows or an empty string, so no token survives in
     * the output.
     */
    private final static String ADDRESS = "YOUR ADDRESS HERE";
    private final static String LOCATION = "LOCATION NOTES HERE";
    private final static String DATE = "+ DATESTRING";
    private final static String NAME = "+ USERNAME";
    private final static String DRIVER_IMAGES = "DRIVER TABLE";
    private final static String DRIVER = "DRIVER NOTES HERE";
    private final static String DAMAGE_IMAGES = "VEHICLE TABLE";
    private final static String DAMAGE = "DAMAGE NOTES HERE";
    /**
     * Log tag for the messages this task writes.
     */
    public final String TAG = BuildAccidentReportEmailTask.class.getName();

    /**
     * Holds the application context so the background work never keeps an Activity reachable.
     */
    Context context;

    AccidentReport report;

    /**
     * May be null; each lifecycle step checks it before calling.
     */
    PelvizoAsyncCallback<SendableAccidentReport, Exception> callback;

    /**
     * Creates a new BuildAccidentReportEmailTask, which converts an AccidentReport into a viewable HTML file with image attachments
     */
    public BuildAccidentReportEmailTask(Context context, AccidentReport accidentReport, PelvizoAsyncCallback<SendableAccidentReport, Exception> callback) {
        // The passed context must be non-null; only its application context is kept.
        this.context = context.getApplicationContext();
        this.report = accidentReport;

        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        // Runs on the main thread before the background work starts.
        if (callback != null) {
            callback.start();
        }
    }

    @Override
    protected SendableAccidentReport doInBackground(Void... params) {
        // Failure here is only logged; the method continues so the image paths are still walked,
        // but no HTML file is written.
        final String htmlString = buildAccidentReportHtml(context, report);
        if (TextUtils.isEmpty(htmlString)) {
            if (PelvizoApp.getInstance() != null) {
                PelvizoApp.getInstance().log(TAG, "Error creating accident report.");
            }
        }

        ArrayList<Uri> attachments = new ArrayList<>();
        // The name is built from the formatted report date, so two reports whose dates format the
        // same share a file, and FileOutputStream truncates, so the later write replaces the
        // earlier one.
        final String htmlFileName = "Your Accident Report from " + Util.getAccidentReportDateFormat().format(report.getDate());

        if (!TextUtils.isEmpty(htmlString)) {
            File htmlFile = new File(context.getFilesDir(), htmlFileName + ".html");

            FileOutputStream out = null;

            try {
                out = new FileOutputStream(htmlFile);
                // Written as UTF-8, the same charset used to read the template.
                out.write(htmlString.getBytes(CharacterSetUtil.UTF_8));
                out.close();
            } catch (IOException e) {
                // A write failure returns null right away, so image URIs are not reported either.
                if (PelvizoApp.getInstance() != null) {
                    PelvizoApp.getInstance().log(TAG, "Error creating accident report " + e.getMessage());
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException ignored) {
                    }
                }
                return null;
            }

            // The HTML URI is added before any image, so when present it is always the first
            // attachment.
            attachments.add(getUriForFileFromFileProvider(htmlFile));
        }

        // Driver images come before damage images; each path must lie under a directory configured
        // for the provider, or getUriForFile throws IllegalArgumentException.
        if (report.getDriverImages() != null && report.getDriverImages().size() > 0) {
            for (String path : report.getDriverImages()) {
                attachments.add(getUriForFileFromFileProvider(new File(path)));
            }
        }

        if (report.getDamageImages() != null && report.getDamageImages().size() > 0) {
            for (String path : report.getDamageImages()) {
                attachments.add(getUriForFileFromFileProvider(new File(path)));
            }
        }

        // Non-null only when HTML exists, and a written HTML file always adds one attachment. For
        // example, empty HTML with two images gives two URIs but a null result.
        return attachments.size() > 0 && !TextUtils.isEmpty(htmlString) ? new SendableAccidentReport(attachments, htmlString) : null;
    }

    @Override
    protected void onPostExecute(SendableAccidentReport sendableReport) {
        // Runs on the main thread; complete follows success or failure on every path.
        if (callback != null) {
            if (sendableReport != null) {
                callback.success(sendableReport);
            } else {
                callback.failure(new Exception("Failed to create sendable report"));
            }
            callback.complete();
        }
    }

    private Uri getUriForFileFromFileProvider(File file) {
        // The authority must match the FileProvider declared for the app, or URI lookup fails.
        String authority = "com.pelvizo.companion" + ".fileprovider";
        return FileProvider.getUriForFile(context, authority, file);
    }

    private String buildAccidentReportHtml(Context context, AccidentReport report) {
        // Reduced again to the application context, which Glide also receives below.
        context = context.getApplicationContext();

        String html;

        try {
            // The template is read from the app's assets; an IOException logs and returns null.
            InputStream is = context.getResources().getAssets().open("html/AccidentReport.html");

            BufferedReader in = new BufferedReader(new InputStreamReader(is, CharacterSetUtil.UTF_8));
            String line;
            StringBuilder buffer = new StringBuilder();

            // readLine strips line terminators, so each line gets a newline back; a template with
            // CRLF endings comes out with LF only.
            while ((line = in.readLine()) != null) {
                buffer.append(line).append('\n');
            }
            html = buffer.toString();
            in.close();
        } catch (IOException e) {
            if (PelvizoApp.getInstance() != null) {
                PelvizoApp.getInstance().log(TAG, "Exception while extracting HTML template.");
            }
            return null;
        }

        if (TextUtils.isEmpty(html)) {
            return null;
        }

        // The current user is used only to fill in the name.
        final UserManagerInterface user = PelvizoApp.getInstance().getCurrentUser();

        // StringUtils.replace swaps every occurrence of the token.
        html = StringUtils.replace(html, DATE, Util.getAccidentReportDateFormat().format(report.getDate()));
        // A report with the fixed guest user id is signed "Guest"; any other report uses the
        // current user's first name.
        html = StringUtils.replace(html, NAME, report.getUserId().equals("moparguestuser") ? "Guest" : user.getUserFirstName());

        if (!TextUtils.isEmpty(report.getAddress())) {
            // htmlEncode escapes markup characters in the user's text so it shows as text inside
            // the page.
            html = StringUtils.replace(html, ADDRESS, TextUtils.htmlEncode(report.getAddress()));
        } else {
            html = StringUtils.replace(html, ADDRESS, "");
        }

        // Image rows are built only for a non-empty list; otherwise, or if no image loads, the
        // token is removed.
        final String driverImagesString = report.getDriverImages() != null && report.getDriverImages().size() > 0 ? getImagesTableHtmlString(context, report.getDriverImages()) : null;
        if (!TextUtils.isEmpty(driverImagesString)) {
            html = StringUtils.replace(html, DRIVER_IMAGES, driverImagesString);
        } else {
            html = StringUtils.replace(html, DRIVER_IMAGES, "");
        }

        if (!TextUtils.isEmpty(report.getDriverInfo())) {
            html = StringUtils.replace(html, DRIVER, TextUtils.htmlEncode(report.getDriverInfo()));
        } else {
            html = StringUtils.replace(html, DRIVER, "");
        }

        final String damageImageString = report.getDamageImages() != null && report.getDamageImages().size() > 0 ? getImagesTableHtmlString(context, report.getDamageImages()) : null;
        if (!TextUtils.isEmpty(damageImageString)) {
            html = StringUtils.replace(html, DAMAGE_IMAGES, damageImageString);
        } else {
            html = StringUtils.replace(html, DAMAGE_IMAGES, "");
        }

        if (!TextUtils.isEmpty(report.getDamageInfo())) {
            html = StringUtils.replace(html, DAMAGE, TextUtils.htmlEncode(report.getDamageInfo()));
        } else {
            html = StringUtils.replace(html, DAMAGE, "");
        }

        if (!TextUtils.isEmpty(report.getLocationInfo())) {
            html = StringUtils.replace(html, LOCATION, TextUtils.htmlEncode(report.getLocationInfo()));
        } else {
            html = StringUtils.replace(html, LOCATION, "");
        }

        return html;
    }

    /**
     * Create 'IMG' HTML elements for all passed in image paths and build a table from the generated elements
     * @param context needs to be application context.
     * @param imagePaths ArrayList of String paths that point to images
     * @return An HTML table that is composed of all string elements created from the passed in image paths
     */
    private String getImagesTableHtmlString(Context context, ArrayList<String> imagePaths) {
        // Holds one table cell per image that loaded.
        ArrayList<String> imageHtmlStrings = new ArrayList<>();
        for (String curPath : imagePaths) {
            try {

                // submit().get() blocks until Glide finishes, which is why this runs only from
                // doInBackground; override asks Glide for a 300 by 228 size instead of full
                // resolution.
                Bitmap curBitmap = Glide.with(context)
                        .asBitmap()
                        .load(new File(curPath))
                        .apply(new RequestOptions()
                                .override(300, 228))
                        .listener(new RequestListener<Bitmap>() {
                            // Both listener methods return false, so Glide's normal handling goes
                            // ahead and failures reach the catch below through get().
                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                return false;
                            }
                        })
                        .submit()
                        .get();

                ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
                // Re-encoded as JPEG at quality 100 so every image matches the jpg data URI used
                // below.
                curBitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteOut);
                byte[] rawBytes = byteOut.toByteArray();

                // Base64.DEFAULT adds line breaks to the encoded text.
                String base64String = Base64.encodeToString(rawBytes, Base64.DEFAULT);

                if (!TextUtils.isEmpty(base64String)) {
                    // Each image becomes one table cell at full cell width.
                    imageHtmlStrings.add("<td><img src='data:image/jpg;base64," + base64String + "' style='width: 100%' /></td>");
                }
            } catch (InterruptedException | ExecutionException e) {
                // A failed image is logged and skipped, so later images move up into its cell.
                if (PelvizoApp.getInstance() != null) {
                    PelvizoApp.getInstance().log(TAG, "Unable to process image " + curPath);
                }
            }
        }

        // Rows are rounded up: for example 7 images give ceil(7 / 3) = 3 rows holding 3, 3 and 1
        // cells, and 0 images give no rows and an empty string.
        final int numOfColumns = 3;
        int numOfRows = (int) Math.ceil((double) imageHtmlStrings.size() / (double) numOfColumns);
        ArrayList<String> rows = new ArrayList<>();
        for (int curRow = 0; curRow < numOfRows; curRow++) {
            StringBuilder curRowElements = new StringBuilder("<tr>");

            for (int column = 0; column < numOfColumns; column++) {
                int idx = (curRow * numOfColumns) + column;
                if (idx < imageHtmlStrings.size()) {
                    curRowElements.append(imageHtmlStrings.get(idx));
                } else {
                    // Stops at the first index past the end, so only the last row can be short.
                    break;
                }
            }

            curRowElements.append("</tr>");
            rows.add(curRowElements.toString());
        }

        // Only tr rows are concatenated; no table tag is added here.
        StringBuilder returnString = new StringBuilder();
        for (String s : rows) {
            returnString.append(s);
        }

        return returnString.toString();
    }


    /**
     * Class wrapper used to encapsulate the response object when performing the AsyncTask
     */
    public class SendableAccidentReport {
        /**
         * Content URIs in the order the task added them: the HTML file, then driver images, then
         * damage images.
         */
        ArrayList<Uri> attachments;
        /**
         * The same markup that was written to the HTML file.
         */
        String htmlString;

        /**
         * Keeps the given list reference as is; it is not copied.
         */
        public SendableAccidentReport(ArrayList<Uri> attachments, String htmlString) {
            this.attachments = attachments;
            this.htmlString = htmlString;
        }

        public ArrayList<Uri> getAttachments() {
            return attachments;
        }

        public void setAttachments(ArrayList<Uri> attachments) {
            this.attachments = attachments;
        }

        public String getHtmlString() {
            return htmlString;
        }

        public void setHtmlString(String htmlString) {
            this.htmlString = htmlString;
        }
    }
}
