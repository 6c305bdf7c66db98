/*
 * Exercises the accident-report screen opened from the drawer: writing a report and e-mailing it
 * with a photo, finding a saved report after signing in again, and refusing to send when no e-mail
 * app is installed. Each test grants location permission to the app, opens the screen, then calls
 * onRequestPermissionsResult directly, and the form's driver field appears only after that answer.
 * Whether e-mail can be sent depends on the package manager, so the tests either register a
 * compose activity for mailto or leave it out.
 */
package com.pelvizo.companion.features.more.accident;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvizo.companion.AppTestSupport;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.navigation_drawer.DocumentAccidentActivity;
import com.pelvizo.companion.statemanagement.UserManagerInterface;
import com.pelvizo.companion.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DocumentAccidentTest {

    @Test
    public void writesAReportAndEmailsIt() throws Exception {
        UserManagerInterface user = AppTestSupport.signIn("alex.rivera@example.com", "Drive2024!");
        // Registers a made-up mail activity for ACTION_SENDTO with a mailto URI, so the screen
        // finds an app that can send e-mail. The last test leaves this out.
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "mail.app";
        mail.activityInfo.name = "mail.app.Compose";
        shadowOf(PelvizoApp.getInstance().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), mail);
        shadowOf(PelvizoApp.getInstance()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        // A fixed device position, with location permission granted above, gives the map a place
        // and supplies the address shown under it.
        AppTestSupport.locateDevice(42.3314, -83.0458);

        DocumentAccidentActivity activity = (DocumentAccidentActivity) AppTestSupport.openFromDrawer(R.id.vw_document_accident);
        // no saved report: the form opens once the location permission is answered
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Polls until the form is inflated, which happens only after the permission answer above.
        AppTestSupport.waitFor(() -> activity.findViewById(R.id.driver_info_edit_text) != null, 5000);
        // the map is put where the device is, and the address of that place is shown under it
        assertTrue(AppTestSupport.runUntil(() -> AppTestSupport.visibleTexts(activity).contains("1 Campus Martius\nDetroit, MI 48226, USA"), 10000));

        ((EditText) activity.findViewById(R.id.driver_info_edit_text)).setText("Sam Driver, policy 77");
        ((EditText) activity.findViewById(R.id.damage_info_edit_text)).setText("Dented rear door");
        // a damage photo: the photo sheet hands back the copy it keeps in the app's files
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // the permission request
        }
        // After the drain, the next started activity is the photo sheet. Its intent is kept so
        // that its result can be faked.
        AppTestSupport.tap(activity, "Add photos of the damage", 0);
        Intent photoSheet = shadowOf(activity).getNextStartedActivity();
        // An 8 by 8 bitmap saved as JPEG at quality 80 gives the screen a real image file to
        // attach.
        File photo = new File(activity.getFilesDir(), "damage.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        // The result carries the file's path under the key the screen reads.
        shadowOf(activity).receiveResult(photoSheet, Activity.RESULT_OK, new Intent().putExtra("key_internal_photo_path", photo.getAbsolutePath()));
        AppTestSupport.tap(activity, "E-mail report", 0);

        ShadowActivity shadow = shadowOf(activity);
        AtomicReference<Intent> sent = new AtomicReference<>();
        // Each poll pulls one recorded intent and keeps it only if its action is
        // ACTION_SEND_MULTIPLE, so other intents started first are skipped. The wait ends once one
        // is kept.
        AppTestSupport.waitFor(() -> {
            Intent next = shadow.getNextStartedActivity();
            if (next != null && Intent.ACTION_SEND_MULTIPLE.equals(next.getAction())) {
                sent.set(next);
            }
            return sent.get() != null;
        }, 10000);
        assertNotNull("no e-mail written", sent.get());
        assertTrue(sent.get().getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Your Accident Report from "));
        String body = sent.get().getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        assertTrue(body, body.contains("Sam Driver, policy 77") && body.contains("Dented rear door"));
        ArrayList<Uri> attached = sent.get().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The attachments come in order: the report page first, then the photo. The photo is
        // shared through the app's file provider as a content URI, not as the file path handed in.
        assertEquals(2, attached.size()); // the report as a page and the photo
        assertTrue(attached.toString(), attached.get(1).toString().startsWith("content://com.pelvizo.companion.fileprovider/"));

        // E-mailing also saves the report to the signed-in user's accident reports.
        assertTrue(user.getAccidentReports().stream().anyMatch(r -> "Dented rear door".equals(r.getDamageInfo())));
    }

    @Test
    public void aSavedReportIsListedAtTheNextSignInAndReopens() {
        // Here the permissions are granted before sign-in; they only need to be in place before
        // the screen asks for them.
        shadowOf(PelvizoApp.getInstance()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        AppTestSupport.signIn("alex.rivera@example.com", "Drive2024!");
        DocumentAccidentActivity first = (DocumentAccidentActivity) AppTestSupport.openFromDrawer(R.id.vw_document_accident);
        first.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        AppTestSupport.runUntil(() -> first.findViewById(R.id.driver_info_edit_text) != null, 2000);
        ((EditText) first.findViewById(R.id.driver_info_edit_text)).setText("Kim Other, plate MI 4XY 221");
        // Done saves the report, and the list then shows it under its date. The expected date is
        // built with the app's own accident-report format so the texts match.
        AppTestSupport.tap(first, "Done", 0);
        String day = Util.getAccidentReportDateFormat().format(new Date());
        assertTrue(AppTestSupport.runUntil(() -> AppTestSupport.visibleTexts(first).contains(day), 5000));

        // signed in again, the drawer's row opens the list of saved reports first
        AppTestSupport.signIn("alex.rivera@example.com", "Drive2024!");
        // With a saved report, the screen opens on the list of reports first, so the wait is for a
        // row's date view rather than the form.
        DocumentAccidentActivity again = (DocumentAccidentActivity) AppTestSupport.openFromDrawer(R.id.vw_document_accident);
        AppTestSupport.runUntil(() -> again.findViewById(R.id.accident_item_date) != null, 2000);
        assertTrue(AppTestSupport.visibleTexts(again).toString(), AppTestSupport.visibleTexts(again).contains(day));
        // Tapping the row opens the form for that report, which again waits for the permission
        // answer before it appears.
        AppTestSupport.tap(again, day, 0);
        again.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        AppTestSupport.runUntil(() -> again.findViewById(R.id.driver_info_edit_text) != null, 2000);
        // The driver text typed before signing in again must be restored.
        assertEquals("Kim Other, plate MI 4XY 221", ((EditText) again.findViewById(R.id.driver_info_edit_text)).getText().toString());
    }

    @Test
    public void withoutAnEmailAppTheReportIsNotSent() {
        AppTestSupport.signIn("alex.rivera@example.com", "Drive2024!");
        shadowOf(PelvizoApp.getInstance()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        DocumentAccidentActivity activity = (DocumentAccidentActivity) AppTestSupport.openFromDrawer(R.id.vw_document_accident);
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        AppTestSupport.runUntil(() -> activity.findViewById(R.id.driver_info_edit_text) != null, 2000);
        ((EditText) activity.findViewById(R.id.damage_info_edit_text)).setText("Scratched bumper");
        // Drains earlier intents so the final assertion sees only what the e-mail tap starts.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // the permission request
        }
        AppTestSupport.tap(activity, "E-mail report", 0);

        // With no mail activity registered, the screen shows a dialog with the no-send message
        // instead of sending.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.more_accident_reports_device_no_send),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // After a further 300 ms nothing has been started, so no e-mail intent goes out later
        // either.
        AppTestSupport.runUntil(() -> false, 300);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
