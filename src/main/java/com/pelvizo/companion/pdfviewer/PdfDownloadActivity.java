/*
 * Shows a PDF as a swipeable pager of page images, fetching the file first when it is not on disk.
 * onCreate wires the toolbar and progress views. It then either asks for storage write permission,
 * continuing in onRequestPermissionsResult, or calls handleBundle directly, which reads the intent
 * extras into filePath, fileName and recallNumber. A missing manual is fetched by URL, and a
 * missing recall file arrives as a stream that a worker thread copies to disk; both paths end in
 * loadPdf, which returns to the UI thread. loadPdfIntoViewPager then builds the adapter and opens
 * a PdfRenderer that page fragments read through getRenderer, or on older devices hands the file
 * to an external viewer.
 */
package com.pelvizo.companion.pdfviewer;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.pdf.PdfRenderer;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.obdaren.fcaclient.FCABrandClient;
import com.obdaren.fcaclient.exception.FCAClientException;
import com.obdaren.fcaclient.util.FCAAsyncCallback;
import com.obdaren.tweddleclient.TweddleAsyncCallback;
import com.obdaren.tweddleclient.TweddleClient;
import com.obdaren.tweddleclient.data.FileDownloadPackage;
import com.pelvizo.companion.R;
import com.pelvizo.companion.base.DebugLoggingActivity;
import com.pelvizo.companion.base.ToolbarFragmentActivity;
import com.pelvizo.companion.util.AlertDialogUtil;
import com.pelvizo.companion.util.PermissionsManager;
import com.pelvizo.companion.views.CustomFontTextView;
import com.pelvizo.companion.views.FullPageBrandedProgress;
import com.pelvizo.companion.views.PeekViewPager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class PdfDownloadActivity extends ToolbarFragmentActivity implements PdfPageFragment.PdfPageActivity {

    /**
     * Directory of the PDF; it is joined to fileName by plain concatenation wherever both are
     * used.
     */
    private String filePath;
    /**
     * File name under filePath, or the name of a bundled asset when filePath is empty.
     */
    private String fileName;
    /**
     * Identifier sent to the recall stream request in loadRecallUrl.
     */
    private String recallNumber;

    /**
     * Set only when the intent carries "recall_number"; it selects the recall download path, locks
     * orientation and stops the landscape toolbar swap.
     */
    private boolean isRecall;

    /**
     * Built in setUpViewPager; its page count follows the renderer, so it shows no pages until
     * openRenderer assigns one and notifies it.
     */
    private PagerAdapter adapter;
    private PeekViewPager pager;
    /**
     * Owned here: openRenderer closes any renderer it replaces, and onDestroy closes the last one.
     */
    private PdfRenderer renderer;
    private View mToolBar;
    private ImageView mSoloCloseButton;

    private final String INDEX_KEY = "pager_index";
    /**
     * Page to reopen; taken from saved state in onCreate, updated on every page selection, and
     * reapplied in onResume and setUpViewPager.
     */
    private int mCurrentItem;

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // 100 is the request code that onCreate passes to PermissionsManager.getPermission.
        if (requestCode == 100) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length == 0 || grantResults[0] == PackageManager.PERMISSION_DENIED) {
                // permission was not granted
                this.finish();
            } else {
                // Loading starts only after write access is granted; a denial or a cancelled
                // request closes the screen.
                handleBundle(getIntent());
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recall screens keep their layout, since lockOrientation fixes their rotation.
        if (isRecall) return;
        // In landscape the toolbar is hidden and the lone close button is shown instead; any other
        // orientation reverses this.
        if(newConfig.orientation != Configuration.ORIENTATION_LANDSCAPE) {
            mToolBar.setVisibility(View.VISIBLE);
            mSoloCloseButton.setVisibility(View.GONE);
        } else {
            mToolBar.setVisibility(View.GONE);
            mSoloCloseButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        int currentIndex = pager.getCurrentItem();
        outState.putInt(INDEX_KEY, currentIndex);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void goBack() {
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();

        // adapter stays null until setUpViewPager has run; once set, reattaching it on each resume
        // rebuilds the pages and reselects mCurrentItem.
        if (pager != null) {
            pager.setAdapter(adapter);
            pager.setCurrentItem(mCurrentItem);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_download);

        // This screen opts out of connectivity updates: the callback reports no interest and
        // ignores changes.
        connectivityCallback = new DebugLoggingActivity.ConnectivityCallback() {
            @Override
            public boolean interestedInConnectivityUpdates() {
                return false;
            }

            @Override
            public void connectionChanged(boolean connected) {

            }
        };

        // The restored index is applied later by setUpViewPager and onResume, once the pager has
        // pages.
        if (savedInstanceState != null) {
            mCurrentItem = savedInstanceState.getInt(INDEX_KEY);
        }

        ((CustomFontTextView)findViewById(R.id.toolbarTitle)).setText(getString(R.string.title_manual_and_detail));
        // Shown while a download runs, and hidden after a direct open or by a download callback's
        // complete().
        fullPageBrandedProgress = (FullPageBrandedProgress) findViewById(R.id.fullscreen_progress);
        mToolBar = findViewById(R.id.app_bar_layout);
        mSoloCloseButton = (ImageView) findViewById(R.id.solo_close);
        mSoloCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goBack();
            }
        });

        ImageView backButton = (ImageView) findViewById(R.id.back_image_button_toolbar);
        backButton.setVisibility(View.VISIBLE);
        backButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_back_arrow));
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goBack();
            }
        });

        ImageView exportButton = (ImageView)findViewById(R.id.share_image_button_toolbar);
        exportButton.setVisibility(View.VISIBLE);
        exportButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_action_export));
        exportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Export failures are only logged; the screen stays open.
                    exportPDF(PdfDownloadActivity.this);
                } catch (IOException e) {
                    stacktrace(e);
                }
            }
        });

        pager = (PeekViewPager) findViewById(R.id.pager);

        // Determinate dialog on a 0 to 100 scale. Cancelling it clears downloading and the dialog
        // reference, then closes the screen.
        dialog = new ProgressDialog(this);
        dialog.setTitle(getString(R.string.progress_downloadind_manual));
        dialog.setMax(100);
        dialog.setIndeterminate(false);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                downloading = false;
                PdfDownloadActivity.this.dialog = null;
                finish();
            }
        });

        //bundle should contain the file name and the download directory
        if (ContextCompat.checkSelfPermission(PdfDownloadActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
            // The intent must carry extras on this path, because getExtras() is dereferenced
            // directly; only the wording differs between recall and manual requests.
            if (getIntent().getExtras().containsKey("recall_number")) PermissionsManager.getPermission(PdfDownloadActivity.this, 100, R.string.permisson_title_write_external_recall, R.string.permission_desc_write_external_recall, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
            else PermissionsManager.getPermission(PdfDownloadActivity.this, 100, R.string.permisson_title_write_external_manual, R.string.permission_desc_write_external_manual, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
        } else {
            // With permission already held, loading begins at once.
            handleBundle(getIntent());
        }
    }

    /**
     * Reads "asset_name" into fileName, "file_path" into filePath, "recall_number" into
     * recallNumber (also marking a recall), plus an optional "url". Path and name are joined by
     * plain concatenation, so filePath must end with a separator, e.g. "/data/manuals/" + "a.pdf".
     * With both set, a missing file is downloaded if a source exists; otherwise the file is opened
     * directly. With a name alone, that asset is opened; with no name but an existing filePath,
     * that file is opened. Any other case shows an error that closes the screen.
     */
    private void handleBundle(Intent intent) {
        Bundle extras = intent.getExtras();

        if (extras != null) {
            if (extras.containsKey("asset_name")) {
                fileName = extras.getString("asset_name");
            }

            if (extras.containsKey("file_path")) {
                filePath = extras.getString("file_path");
            }

            if (extras.containsKey("recall_number")) {
                isRecall = true;
                recallNumber = extras.getString("recall_number");
            }
        }

        // Recalls are pinned to the current rotation before any download or open starts.
        if (isRecall) lockOrientation();

        //first check if we have all we need to process
        if (!TextUtils.isEmpty(fileName) && !TextUtils.isEmpty(filePath)) {
            if (!isRecall) {
                //check if the file exists
                if (!(new File(filePath + fileName).exists()) && !TextUtils.isEmpty(extras.getString("url"))) {
                    //get the file!

                    fullPageBrandedProgress.show();
                    // The progress view stays up until the download callback's complete() hides
                    // it.
                    loadManualUrl(extras.getString("url"));
                } else {
                    //go right to the file
                    try {
                        // An existing file, or a missing one with no URL, is opened as it is. On
                        // Lollipop and later, open errors are caught inside parseBundleForPager,
                        // so this catch only sees failures from the export path.
                        loadPdfIntoViewPager(this);
                        fullPageBrandedProgress.hide();
                    } catch (IOException e) {
                        genericFileErrorMessage(getResources().getString(R.string.manual_file_generic_error), null);
                    }
                }
            } else  {
                //it's a recall!
                //check if the file exists
                if (!new File(filePath + fileName).exists() && !TextUtils.isEmpty(recallNumber)) {
                    // The recall download writes to filePath + fileName in downloadAndOpen, so the
                    // next visit finds the file and skips the download.
                    fullPageBrandedProgress.show();
                    //do the download from the recall call
                    loadRecallUrl();
                } else {
                    //go right to the file
                    try {
                        loadPdfIntoViewPager(this);
                        fullPageBrandedProgress.hide();
                    } catch (IOException e) {
                        genericFileErrorMessage(getResources().getString(R.string.manual_file_generic_error), null);
                    }
                }
            }
        } else if (!TextUtils.isEmpty(fileName) || new File(filePath).exists()) {
            // Reached with only a name, which opens the bundled asset, or with only an existing
            // path, which opens that file.
            try {
                loadPdfIntoViewPager(this);
                fullPageBrandedProgress.hide();
                // Returning on success skips the error dialog below, which runs only after an
                // IOException.
                return;
            } catch (IOException e) {
                stacktrace(e);
            }
            genericFileErrorMessage(getResources().getString(R.string.recall_file_generic_error), null);
        } else {
            genericFileErrorMessage(getResources().getString(R.string.recall_file_generic_error), null);
        }
    }

    /**
     * Requests the orientation matching the display's current rotation, for example ROTATION_270
     * maps to reverse landscape, so the recall view stops rotating. An unlisted rotation
     * re-requests whatever orientation was already requested.
     */
    private void lockOrientation() {
        int currentOrientation = getRequestedOrientation();
        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);

        switch ( windowManager.getDefaultDisplay().getRotation() ) {
            case Surface.ROTATION_0: {
                currentOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                break;
            } case Surface.ROTATION_90: {
                currentOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                break;
            } case Surface.ROTATION_180: {
                currentOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                break;
            } case Surface.ROTATION_270: {
                currentOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                break;
            } default: {
                break;
            }
        }

        setRequestedOrientation(currentOrientation);
    }

    /**
     * Queues a single download of assetFileUrl into filePath and fileName. On success, loadPdf
     * opens the file on the UI thread, and complete() hides the full-page progress.
     */
    private void loadManualUrl(String assetFileUrl) {

        ArrayList<FileDownloadPackage> fileDownloadPackageList = new ArrayList<>();
        fileDownloadPackageList.add(new FileDownloadPackage(assetFileUrl,fileName, filePath));

        TweddleClient.getInstance().getTweddleAuthenticatedInputStreamFinish(this, fileDownloadPackageList, new TweddleAsyncCallback<String, Exception>() {
            @Override
            public void start() {}

            @Override
            public void success(String outputPath) {
                loadPdf();

            }

            @Override
            public void failure(Exception e) {
                // A message containing "DownloadManager" gets a hint to enable the system download
                // manager; any other failure gets a generic retry message. Both dialogs close the
                // screen.
                if (e.getMessage().contains("DownloadManager")) {
                    genericFileErrorMessage("Please enable Download Manager and try again.", getResources().getString(R.string.generic_error_title));
                } else {
                    genericFileErrorMessage("Problem getting manual. Please try again later.", getResources().getString(R.string.generic_error_title));
                }
            }


            @Override
            public void complete() {
                fullPageBrandedProgress.hide();
            }

        });


    }

    /**
     * Requests the recall PDF as a stream for recallNumber; downloadAndOpen writes and opens a
     * successful stream, and a failure reports that no manual exists.
     */
    private void loadRecallUrl() {
        FCABrandClient.getRecallPdfInputStream(this, getLoggingTag(), recallNumber, new FCAAsyncCallback<InputStream, FCAClientException>() {
            @Override
            public void start() {}


            @Override
            public void success(InputStream inputStream) {
                //do the file download thing
                downloadAndOpen(inputStream);
            }

            @Override
            public void failure(FCAClientException e) {
                genericFileErrorMessage("There is no manual for this vehicle.", getResources().getString(R.string.generic_error_title));

            }


            @Override
            public void complete() {
                fullPageBrandedProgress.hide();
            }

        });
    }

    /**
     * Cleared when the progress dialog is cancelled.
     */
    boolean downloading = true;

    /**
     * Copies the stream to filePath + fileName on a new thread so the file I/O stays off the UI
     * thread, creating the directory and file first if needed. The nested finally blocks close
     * both streams even when a write throws.
     */
    private void downloadAndOpen(final InputStream is) {

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                try {



                    //set the output file

                    //only need to do this if it's a recall
                    File baseDirectory = new File(filePath);

                    if (!baseDirectory.exists()) baseDirectory.mkdirs();

                    final File outputFile = new File(filePath + fileName);

                    if (!outputFile.exists()) outputFile.createNewFile();

                    try {
                        OutputStream out = new FileOutputStream(outputFile);
                        try {
                            byte[] buffer = new byte[1024];
                            int length;

                            // The copy stops at the first read returning 0 or less, which includes
                            // the -1 end-of-stream value.
                            while ((length = is.read(buffer)) > 0) {
                                out.write(buffer, 0, length);
                            }
                        } finally {
                            out.close();
                        }
                    } finally {
                        is.close();
                    }

                    // loadPdf posts to the UI thread, since views must not be touched from this
                    // worker thread.
                    loadPdf();

                } catch (Exception e) {
                    stacktrace(e);
                    // Removing the partly written file matters because handleBundle downloads only
                    // when the file is missing, so a truncated copy would otherwise be opened on
                    // the next visit.
                    new File(filePath + fileName).delete();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            genericFileErrorMessage(getResources().getString(R.string.recall_file_generic_error), null);
                        }
                    });
                }

            }
        });
        thread.start();

    }

    ProgressDialog dialog;
    FullPageBrandedProgress fullPageBrandedProgress;

    /**
     * Safe to call from any thread because it posts to the UI thread. It dismisses the progress
     * dialog if that dialog is showing, then builds the pager; an IOException there can only come
     * from the export path.
     */
    private void loadPdf() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (dialog.isShowing()) dialog.dismiss();

                try {
                    loadPdfIntoViewPager(PdfDownloadActivity.this);
                } catch (IOException e) {
                    stacktrace(e);
                    genericFileErrorMessage(getResources().getString(R.string.recall_file_generic_error), null);
                }
            }
        });
    }

    /**
     * Shows the PDF in the pager, or hands it to an external viewer when the renderer is unavailable.
     *
     * @param context context used to export the PDF to an external viewer
     * @throws IOException if the PDF cannot be exported
     */
    private void loadPdfIntoViewPager(Context context) throws IOException {
        // PdfRenderer exists only from Lollipop on; older devices get the external chooser, and
        // this screen finishes right after launching it.
        if(checkVersion()) setUpViewPager();
        else {
            exportPDF(context);
            finish();
        }
    }

    /**
     * Opens the PDF in another app through a chooser. With both path and name set, the disk file
     * is shared through this app's FileProvider authority, created empty first if absent. With a
     * name alone, the asset is copied to a cache file named with the current time and shared
     * through PdfFileProvider. With no name, only an error dialog is shown.
     */
    private void exportPDF(Context context) throws IOException {

        Intent shareIntent = new Intent(Intent.ACTION_VIEW);
        File pdfFile;
        if(!TextUtils.isEmpty(filePath) && !TextUtils.isEmpty(fileName)){
            File baseDirectory = new File(filePath);

            if (!baseDirectory.exists()) baseDirectory.mkdir();

            final File outputFile = new File(filePath + fileName);

            if (!outputFile.exists()) outputFile.createNewFile();

            shareIntent.setDataAndType(FileProvider.getUriForFile(this, "com.pelvizo.companion.fileprovider", outputFile), "application/pdf");
        } else if (TextUtils.isEmpty(fileName)){
            genericFileErrorMessage(getResources().getString(R.string.manual_file_generic_error), null);
            return;
        } else {
            AssetManager assetManager = context.getAssets();
            InputStream is = assetManager.open(fileName);

            pdfFile = new File(context.getCacheDir(),
                    "share" + System.currentTimeMillis() + ".pdf");

            try {
                FileOutputStream fos = new FileOutputStream(pdfFile);
                try {
                    copyFile(is, fos);
                    fos.flush();
                } finally {
                    fos.close();
                }
            } finally {
                is.close();
            }

            shareIntent.setDataAndType(PdfFileProvider.getUriForFile(context, "com.solbelia.android.pdfreader.library.fileprovider", pdfFile), "application/pdf");
        }

        // Grants the receiving viewer read access to the content URI without any storage
        // permission of its own.
        shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        String chooserTitle = context.getString(R.string.share_open_pdf);
        Intent i = Intent.createChooser(shareIntent, chooserTitle);

        // A context that is not an activity has no task to launch into, so NEW_TASK is needed
        // there.
        if (!(context instanceof Activity)) {
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        context.startActivity(i);
    }

    /**
     * Lollipop (API 21) is the first level with PdfRenderer.
     */
    private boolean checkVersion() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Copies in 1 KB chunks until read returns -1; neither stream is closed here, because the
     * callers close both.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while((read = in.read(buffer)) != -1){
            out.write(buffer, 0, read);
        }
    }

    /**
     * The adapter reads the page count live from the renderer, so it reports 0 pages until
     * parseBundleForPager opens a document and notifyDataSetChanged refreshes the pager. Each page
     * is a PdfPageFragment that fetches the renderer from this activity when its view is created.
     */
    private void setUpViewPager() {
        adapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return PdfPageFragment.getInstance(position);
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public int getCount() {
                return renderer == null ? 0 : renderer.getPageCount();
            }
        };

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                mCurrentItem = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        pager.setAdapter(adapter);
        // Index 0 is the pager's default, so only a positive restored index is applied.
        if (mCurrentItem > 0) {
            pager.setCurrentItem(mCurrentItem);
        }

        //need to get the FD from however it's present
        parseBundleForPager();
    }

    /**
     * Tries the sources in order: filePath + fileName, then a bundled asset named fileName, then
     * the file at filePath alone. An open failure shows a dialog that closes the screen; reaching
     * the end with neither value set throws instead.
     */
    private void parseBundleForPager() {
        if (!TextUtils.isEmpty(fileName) && !TextUtils.isEmpty(filePath)) {
            try {
                // Read-only access is enough, because pages are only rendered.
                openRenderer(ParcelFileDescriptor.open(new File(filePath + fileName), ParcelFileDescriptor.MODE_READ_ONLY));
            } catch (IOException e) {
                stacktrace(e);
                genericFileErrorMessage(getResources().getString(R.string.manual_file_generic_error), null);
            }
            return;
        } else if (!TextUtils.isEmpty(fileName)) {
            // Only the last name component names the cache copy, so asset "docs/guide.pdf" is
            // cached as "guide.pdf" and overwrites any earlier copy with that name.
            try {
                // The asset is copied to a cache file first, as the renderer reads a whole file;
                // an IOException while copying shows the error dialog.
                File pdfFile = new File(getCacheDir(), new File(fileName).getName());
                InputStream is = getAssets().open(fileName);
                try {
                    FileOutputStream fos = new FileOutputStream(pdfFile);
                    try {
                        copyFile(is, fos);
                    } finally {
                        fos.close();
                    }
                } finally {
                    is.close();
                }
                openRenderer(ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY));
            } catch (IOException e) {
                genericFileErrorMessage(getResources().getString(R.string.manual_file_generic_error), null);
            }
            return;
        } else if (!TextUtils.isEmpty(filePath)) {
            try {
                openRenderer(ParcelFileDescriptor.open(new File(filePath), ParcelFileDescriptor.MODE_READ_ONLY));
            } catch (IOException e) {
                stacktrace(e);
                genericFileErrorMessage(getResources().getString(R.string.manual_file_generic_error), null);
            }
            return;
        }
        throw new IllegalArgumentException("No applicable PDF found");
    }

    /**
     * The new renderer is created before the old one is closed, so a failed open throws and leaves
     * the previous document in place. notifyDataSetChanged then makes the adapter re-read the page
     * count.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void openRenderer(ParcelFileDescriptor fd) throws IOException {
        PdfRenderer opened = new PdfRenderer(fd);
        if (renderer != null) renderer.close();
        renderer = opened;
        adapter.notifyDataSetChanged();
    }

    /**
     * Page fragments read the shared renderer through this; it is null before openRenderer
     * succeeds and after onDestroy.
     */
    @Override
    public PdfRenderer getRenderer() {
        return renderer;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared after closing so that getRenderer returns null once the activity is destroyed.
        if (renderer != null) {
            renderer.close();
            renderer = null;
        }
    }

    /**
     * Error dialog whose close button finishes the activity; a null title falls back to the
     * generic error title.
     */
    private void genericFileErrorMessage (String message, String title) {
        AlertDialogUtil.showDefaultDialog(PdfDownloadActivity.this, title == null?getResources().getString(R.string.generic_error_title):title, message, getResources().getString(R.string.alert_dialog_button_close), null, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        }, null);
    }
}
