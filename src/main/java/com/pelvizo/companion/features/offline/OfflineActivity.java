/*
 * Finds downloaded manuals and videos on external storage and shows them while the device is
 * offline. In onCreate a ScanFilesTask starts on a background thread. It reads each file name in
 * the folder, turns it into a year/make/model key with getYmmFromFilename, and fills offlineData.
 * When the scan ends it adds the home fragment. The fragments call back into this activity, which
 * hands the call to OfflineTabManager through MainOfflineCallback, along with the offlineData the
 * scan produced. When connectivity returns, the activity finishes itself, and goes to
 * LandingActivity first if no user is logged in.
 */
package com.pelvizo.companion.features.offline;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.base.DebugLoggingActivity;
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.base.TabManager;
import com.pelvizo.companion.base.ToolbarFragmentActivity;
import com.pelvizo.companion.features.offline.data.model.OfflineData;
import com.pelvizo.companion.features.offline.data.model.OfflineManual;
import com.pelvizo.companion.startup.LandingActivity;

import java.io.File;
import java.util.ArrayList;

/**
 * Offline mode screen. It scans the public Pictures/PELVIZO folder for downloaded manuals and
 * videos, groups them by year/make/model and hosts the offline fragments. Navigation calls are
 * passed on to OfflineTabManager.
 */
public class OfflineActivity extends ToolbarFragmentActivity implements
        TabManager.Listener,
        OfflineHomeFragment.Callback,
        OfflineVehiclesWithManuals.Callback,
        OfflineVideosFragment.Callback {

    private static final String WARRANTY_WORD = "warranty";
    /**
     * Lowercase markers. In getYmmFromFilename, the first dash-separated name part that contains
     * any of these ends the year/make/model prefix. OWNER_WORD and SRT_WORD also mark where
     * OfflineManualsForVehicle starts the manual's display name.
     */
    public static final String JACK_WORD = "jack";
    public static final String TIRE_WORD = "tire";
    public static final String OWNER_WORD = "owner";
    public static final String SRT_WORD = "srt";

    private OfflineData offlineData;
    private TabManager offlineTabManager;
    private MainOfflineCallback callback;
    private PelvizoFragment currentFragment;
    private FragmentManager fragmentManager;
    private ScanFilesTask scanFilesTask;
    /**
     * Count of trailing characters cut from a .jpg name before ".mp4" is added to find its video.
     * For example, a 30-character thumbnail name keeps its first 16 characters and becomes that
     * prefix plus ".mp4".
     */
    private static final int THUMB_AND_FILE_TYPE_LENGTH = 14;

    public interface MainOfflineCallback {
        void selectedVideo(String filePath, String filename);
        void clickedManuals(OfflineData offlineData);
        void drillDownToMultipleManuals(ArrayList<OfflineManual> manuals, String vehicleName);
        void clickedVideos(OfflineData offlineData);
    }

    /**
     * The background pass writes the activity's offlineData field. The UI pass then adds the home
     * fragment that reads it.
     */
    private class ScanFilesTask extends AsyncTask<Void, Void, Void> {
        boolean hasVideo;
        boolean hasManuals;

        @Override
        protected Void doInBackground(Void... voids) {
            hasVideo = false;
            hasManuals = false;
            // Replaces the data instead of adding to it, so a scan restarted from onStart does not
            // carry over entries from a cancelled run.
            offlineData = new OfflineData(new ArrayList<>());

            String folderPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/PELVIZO/";
            File folder= new File(folderPath);

            // listFiles returns null when the folder cannot be read, so that case is skipped and
            // the data stays empty.
            if (folder.isDirectory() && folder.listFiles() != null) {

                for (File file : folder.listFiles()) {
                    String filename = file.getName();
                    // An empty key means the file is skipped. That covers warranty files, names
                    // with a keyword as the first part, and names with fewer than three parts,
                    // which getYmmFromFilename also deletes.
                    String ymm = getYmmFromFilename(filename, folderPath);
                    if (!ymm.isEmpty()) {
                        // The checks use contains, not endsWith, and are tried in this order. A
                        // name holding ".pdf" anywhere is treated as a manual even if it also
                        // contains ".jpg".
                        if (filename.contains(".pdf")) {
                            offlineData.addManualForVehicle(ymm, file.getAbsolutePath());
                            hasManuals = true;
                        } else if (filename.contains(".jpg")) {
                            String corresponsingVideoFileName = filename.substring(0, filename.length() - THUMB_AND_FILE_TYPE_LENGTH) + ".mp4";
                            File videoFile = new File(folderPath + corresponsingVideoFileName);
                            if (videoFile.exists()) {
                                offlineData.addThumbForVideo(ymm, file.getAbsolutePath(), videoFile.getAbsolutePath());
                                hasVideo = true;
                            }
                        } else if (filename.contains(".mp4")) {
                            offlineData.addVideoForVehicle(ymm, file.getAbsolutePath());
                            hasVideo = true;
                        }
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Adds nothing if the activity is going away or the scan was cancelled in onStop. In
            // the cancelled case onStart starts a new scan.
            if (!isFinishing() && !isDestroyed() && !isCancelled()) {
                FragmentTransaction ft = fragmentManager.beginTransaction();

                currentFragment = offlineTabManager.createHomeFragment();
                ft.add(getFragmentContainer(), currentFragment, offlineTabManager.getHomeFragmentTag());
                ft.setCustomAnimations(0,0);

                currentFragment.setIsCurrentFragment(true);
                // Puts the home fragment at the head of the tab manager's fragment deque, so later
                // navigation through the tab manager starts from it.
                offlineTabManager.getFragmentDeque().addFirst(currentFragment);

                ft.commit();
                // Runs the commit at once, so the home fragment is attached before the method
                // returns.
                fragmentManager.executePendingTransactions();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(getString(R.string.offline_title), getString(R.string.offline_subtitle), true);
        showToolbarBackButton(false, null, null);
        // When the connection returns this screen always finishes. It starts LandingActivity as a
        // new task that clears the stack only when no user is logged in.
        connectivityCallback = new DebugLoggingActivity.ConnectivityCallback() {
            @Override
            public void connectionChanged(boolean isConnected) {
                if (isConnected) {
                    if (PelvizoApp.getInstance().getCurrentUser() == null) {
                        Intent intent = new Intent(OfflineActivity.this, LandingActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("started_by_activity", LandingActivity.STARTED_BY_NONSPLASHACTIVITY);
                        startActivity(intent);
                    }
                    finish();
                }
            }

            @Override
            public boolean interestedInConnectivityUpdates() {
                return true;
            }
        };
        offlineTabManager = new OfflineTabManager(this);
        // OfflineTabManager implements MainOfflineCallback. Each fragment callback below is
        // forwarded to it, with offlineData added where needed.
        callback = (MainOfflineCallback) offlineTabManager;

        fragmentManager = getSupportFragmentManager();
        // Starts empty so offlineData is not null before the scan replaces it.
        offlineData = new OfflineData(new ArrayList<>());

        scanFilesTask = new ScanFilesTask();
        // The screen has no fragment until this task's onPostExecute adds the home fragment.
        scanFilesTask.execute();
    }

    @Override
    public void drillDownToMultipleManuals(ArrayList<OfflineManual> manuals, String vehicleName) {
        callback.drillDownToMultipleManuals(manuals, vehicleName);
    }

    @Override
    public void onBackPressed() {
        // Back presses go to the tab manager's goBack(false) instead of the default finish.
        goBack();
    }

    @Override
    public void selectedVideo(String filePath, String filename) {
        callback.selectedVideo(filePath, filename);
    }

    @Override
    public void goBack() {
        offlineTabManager.goBack(false);
    }

    @Override
    public void clickedManuals() {
        callback.clickedManuals(offlineData);
    }

    @Override
    public void clickedVideos() {
        callback.clickedVideos(offlineData);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A scan cancelled in onStop before the home fragment was added is started again.
        if (currentFragment == null && scanFilesTask != null && scanFilesTask.isCancelled()) {
            scanFilesTask = new ScanFilesTask();
            scanFilesTask.execute();
        }
    }

    @Override
    protected void onStop() {
        // cancel(true) may interrupt the scan thread. If the home fragment was not added yet,
        // onStart runs a fresh scan.
        scanFilesTask.cancel(true);
        super.onStop();
    }

    /**
     * Splits the name on "-" and joins, with spaces, the parts before the first part that contains
     * a keyword. For example, "2019-Make-Model-Owner-Manual.pdf" gives "2019 Make Model". A name
     * with no keyword keeps every part, extension included: "a-b-c.mp4" gives "a b c.mp4".
     * Warranty names are rejected before the part count is checked, so a warranty file with few
     * parts is never deleted.
     */
    private String getYmmFromFilename(String filename, String folderPath) {
        String ymm = "";
        String [] components = filename.split("-");

        // Skip warranty documents
        if (filename.toLowerCase().contains(WARRANTY_WORD)) {
            return ymm;
        }

        // Files with too few name parts are deleted
        if (components.length < 3) {
            // Side effect: a name with fewer than three parts is removed from disk, not just left
            // out of the list.
            File file = new File(folderPath + "/" + filename);
            if (file.exists()) {
                file.delete();
            }
            return ymm;
        }

        for (String word : components) {
            String lowerCaseWord = word.toLowerCase();
            if (lowerCaseWord.contains(OWNER_WORD) || lowerCaseWord.contains(SRT_WORD) || lowerCaseWord.contains(JACK_WORD) || lowerCaseWord.contains(TIRE_WORD)) {
                break;
            }
            ymm += word + " ";
        }
        // Empty when the first part is a keyword, such as "Owner-x-y.pdf", so the caller skips
        // that file.
        if (!ymm.isEmpty()) {
            ymm = ymm.substring(0, ymm.length() - 1); // remove last space
        }
        return ymm;
    }

    @Override
    public int getFragmentContainer() {
        return R.id.fragment_container;
    }

}
