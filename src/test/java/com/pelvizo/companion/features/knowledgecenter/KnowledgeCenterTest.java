/*
 * Drives the main screen's manual tab under Robolectric: the interactive manual's search and
 * articles, the how-to videos and the PDF manual, both with server calls answering and with them
 * failing. Each test signs in, builds MainActivity and opens the tab through manualTab, then
 * clicks views and polls with AppTestSupport.runUntil, while settle advances the main looper so
 * posted work runs. collect and tapRow pick the newest shown copy of a list or web view, because
 * pages opened earlier stay in the view tree. Tests that call StandInServer.stop expect a toast or
 * an error dialog, and one test starts the server again partway through.
 */
package com.pelvizo.companion.features.knowledgecenter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.pelvizo.companion.AppTestSupport;
import com.pelvizo.companion.R;
import com.pelvizo.companion.features.knowledgecenter.howtovideos.HowToVideoMSXIPlayerActivity;
import com.pelvizo.companion.features.main.MainActivity;
import com.pelvizo.companion.pdfviewer.PdfDownloadActivity;
import com.pelvizo.companion.views.NavigationBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.backend.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class KnowledgeCenterTest {

    private static void settle() {
        // Advances the main looper's clock by 500 ms, so tasks posted or delayed within that
        // window run before the next assertion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** The signed-in owner taps the bar's "Manual" tab and waits for what the manual service offers. */
    private static MainActivity openManualTab() {
        AppTestSupport.signIn("alex.rivera@example.com", "Drive2024!");
        return manualTab();
    }

    private static MainActivity manualTab() {
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // views can be found and clicked.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The navigation bar is taken to be the content container's last child, and the manual is
        // its sixth tab (index 5).
        ViewGroup content = main.findViewById(R.id.ll_activity_content);
        ((NavigationBar) content.getChildAt(content.getChildCount() - 1)).getTabs().get(5).performClick();
        // isShown only holds once the scroll view and every one of its ancestors are visible; this
        // waits up to 15 s for the manual service's answer to be laid out.
        assertTrue(AppTestSupport.runUntil(() -> main.findViewById(R.id.scrollview_car_supported) != null
                && main.findViewById(R.id.scrollview_car_supported).isShown(), 15000));
        settle();
        return main;
    }

    /** Taps the row of the list (the last one shown, i.e. the current page's) that shows the title. */
    private static void tapRow(MainActivity main, int listId, String title) {
        // the page opened last lays its rows out on a later frame
        assertTrue("no row " + title, AppTestSupport.runUntil(() -> {
            // The list is collected again on each poll because the page's views may not exist yet
            // on the first attempt.
            List<View> lists = new ArrayList<>();
            collect(main.getWindow().getDecorView(), listId, lists);
            // collect walks the tree depth-first, parents before children, so the last match is
            // the one added most recently, which is the current page's list.
            RecyclerView list = (RecyclerView) lists.get(lists.size() - 1);
            for (int i = 0; i < list.getChildCount(); i++) {
                ArrayList<View> found = new ArrayList<>();
                // FIND_VIEWS_WITH_TEXT matches a TextView whose text contains the title, ignoring
                // case. Only rows the RecyclerView has attached are searched, so rows scrolled out
                // of view are not found.
                list.getChildAt(i).findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT);
                if (!found.isEmpty()) {
                    // The row itself is clicked, not the matching text view, because the row holds
                    // the click listener.
                    list.getChildAt(i).performClick();
                    return true;
                }
            }
            // Returning false makes runUntil try again on the next pass until its 5 s limit runs
            // out.
            return false;
        }, 5000));
        settle();
    }

    private static void collect(View view, int id, List<View> found) {
        // Hidden views are skipped, but the walk still descends into them; their children then
        // fail isShown as well.
        if (view.getId() == id && view.isShown()) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), id, found);
            }
        }
    }

    @Test
    public void searchesTheInteractiveManualAndReadsAnArticle() {
        MainActivity main = openManualTab();
        // Opens the interactive manual, whose top page lists the sections checked below.
        main.findViewById(R.id.view_owners_manual_explore).performClick();
        settle();
        assertTrue(AppTestSupport.visibleTexts(main).containsAll(Arrays.asList("Getting to know your vehicle", "Starting and operating", "In case of emergency")));

        EditText search = main.findViewById(R.id.dyn_man_search_edit_text);
        assertTrue("the manual's top page offers the search", search.isShown());
        search.setText("tire");
        // The search starts from the keyboard's Done action, not from a button.
        search.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // A working search keeps the matching section, "In case of emergency", and drops sections
        // with no hit, such as "Starting and operating".
        assertTrue(AppTestSupport.runUntil(() -> AppTestSupport.visibleTexts(main).contains("In case of emergency")
                && !AppTestSupport.visibleTexts(main).contains("Starting and operating"), 10000));

        tapRow(main, R.id.dyn_man_recycler_view, "In case of emergency");
        tapRow(main, R.id.dyn_man_recycler_view, "Changing a flat tire");
        List<View> pages = new ArrayList<>();
        collect(main.getWindow().getDecorView(), R.id.dyn_man_web_view, pages);
        // Each article opens a new web view, so the newest shown one is read.
        WebView article = (WebView) pages.get(pages.size() - 1);
        // Waits until the article has been handed to the web view through loadDataWithBaseURL,
        // then checks its HTML for a step of the tire change.
        assertTrue(AppTestSupport.runUntil(() -> shadowOf(article).getLastLoadDataWithBaseURL() != null, 10000));
        assertTrue(shadowOf(article).getLastLoadDataWithBaseURL().data.contains("Loosen the lug nuts before raising the vehicle."));
    }

    @Test
    public void aFailedSearchOrArticleSaysSoAndTheSearchCanBeRunAgain() {
        MainActivity main = openManualTab();
        main.findViewById(R.id.view_owners_manual_explore).performClick();
        settle();
        EditText search = main.findViewById(R.id.dyn_man_search_edit_text);
        String failed = main.getString(R.string.another_error);

        // Stopping the server before the search makes the search request fail.
        StandInServer.stop();
        search.setText("tire");
        search.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(AppTestSupport.runUntil(() -> failed.equals(ShadowToast.getTextOfLatestToast()), 10000));
        // Clears the earlier toast so a later wait cannot pass on a stale message.
        ShadowToast.reset();
        StandInServer.start();
        // The field still holds "tire", so the same Done action repeats the search against the
        // restarted server.
        search.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(AppTestSupport.runUntil(() -> AppTestSupport.visibleTexts(main).contains("In case of emergency"), 10000));

        tapRow(main, R.id.dyn_man_recycler_view, "In case of emergency");
        // The section list has already loaded; only the article request meets the stopped server.
        StandInServer.stop();
        tapRow(main, R.id.dyn_man_recycler_view, "Changing a flat tire");
        assertTrue(AppTestSupport.runUntil(() -> failed.equals(ShadowToast.getTextOfLatestToast()), 10000));
        List<View> loading = new ArrayList<>();
        collect(main.getWindow().getDecorView(), R.id.loading_view_wrapper, loading);
        // After the failure no loading overlay may remain shown; hidden ones are not collected.
        assertTrue("no loading view is left showing", loading.isEmpty());
    }

    @Test
    public void theRamsOwnersManualIsThere() {
        // Signs in with a second account and switches its selected vehicle by VIN before opening
        // the tab.
        AppTestSupport.signIn("jordan.lee@example.com", "Canyon#77").switchCurrentlySelectedVehicleTo("3C6UR5FL1KG512346");
        // Already signed in, so the tab is opened without signing in again.
        MainActivity main = manualTab();
        main.findViewById(R.id.view_owners_manual_explore).performClick();
        settle();
        // The visible texts are passed as the failure message, so a missing section shows what was
        // on screen.
        assertTrue(AppTestSupport.visibleTexts(main).toString(), AppTestSupport.visibleTexts(main).containsAll(Arrays.asList("Getting to know your vehicle", "Starting and operating")));
    }

    @Test
    public void watchesAHowToVideo() {
        MainActivity main = openManualTab();
        main.findViewById(R.id.view_how_to_videos).performClick();
        settle();
        assertTrue(AppTestSupport.visibleTexts(main).containsAll(Arrays.asList("Pairing your phone", "Adaptive cruise control", "Selec-Terrain traction control")));
        tapRow(main, R.id.recycler_view, "Pairing your phone");
        // Drains every activity start recorded so far, so that the player is the next screen
        // nextScreen returns.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // screens the main screen started before
        }
        AppTestSupport.tap(main, "Play video", 0);

        Activity player = AppTestSupport.nextScreen(main, 2000);
        assertTrue(String.valueOf(player), player instanceof HowToVideoMSXIPlayerActivity);
        // The player shows the video's identifier, which ties it to the row that was tapped.
        assertTrue(AppTestSupport.visibleTexts(player).toString(), AppTestSupport.visibleTexts(player).toString().contains("gc21Pair01"));
    }

    /** Taps "Owner's manual (PDF)", grants the storage permissions and opens the viewer the page starts. */
    private static Activity openPdfViewer(MainActivity main) {
        AppTestSupport.tap(main, "Owner's manual (PDF)", 0);
        // The tap asks for storage permissions; the shadow records that request.
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        shadowOf(main.getApplication()).grantPermissions(request.requestedPermissions);
        // A new int array is filled with zeros, and zero equals PackageManager.PERMISSION_GRANTED,
        // so every requested permission is reported as granted.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
        Intent pdf = shadowOf(main).getNextStartedActivity();
        assertEquals(PdfDownloadActivity.class.getName(), pdf.getComponent().getClassName());
        // Robolectric records the start but does not launch the activity, so the viewer is built
        // here from the same intent.
        return Robolectric.buildActivity(PdfDownloadActivity.class, pdf).setup().get();
    }

    @Test
    public void readsTheOwnersManualPdf() {
        MainActivity main = openManualTab();
        Activity viewer = openPdfViewer(main);
        ViewPager pages = viewer.findViewById(R.id.pager);
        // the owner-information service's manual is a one-page PDF, downloaded and opened
        assertTrue(AppTestSupport.runUntil(() -> pages.getAdapter() != null && pages.getAdapter().getCount() == 1, 10000));
        // The download is saved under the public Pictures directory, in a PELVIZO subfolder.
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "PELVIZO/2021-Jeep-Grand-Cherokee-Limited-4X4-2021-Grand-Cherokee-Owner's-Manual.pdf").exists());
        assertTrue(AppTestSupport.runUntil(() -> pages.findViewById(R.id.imageView) != null
                && ((ImageView) pages.findViewById(R.id.imageView)).getDrawable() != null, 5000));
        // the page fills the viewer's width at a letter page's aspect (612 x 792 points)
        View page = pages.findViewById(R.id.imageView);
        assertEquals(pages.getWidth(), page.getWidth());
        // Example: a page 612 px wide gives 612 * 792 / 612 = 792; at 480 px, integer division
        // gives 621 against a true 621.2, which the tolerance of 1 covers.
        assertEquals(page.getWidth() * 792 / 612, page.getHeight(), 1);
    }

    @Test
    public void aFailedManualDownloadSaysSo() {
        MainActivity main = openManualTab();
        // Stopped after the tab has loaded, so only the PDF download fails.
        StandInServer.stop(); // the owner-information service stops answering before the download
        openPdfViewer(main);
        // the main screen's first-start overlay is a dialog too: wait for the one with a message
        assertTrue(AppTestSupport.runUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null, 10000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The error dialog's message view holds the text shown to the user.
        assertEquals("Problem getting manual. Please try again later.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }
}
