package com.pelvizo.companion.features.more.customercare;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.pelvizo.companion.AppTestSupport;
import com.pelvizo.companion.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CustomerCareTest {

    @Test
    public void sendsTheContactForm() {
        AppTestSupport.signIn("alex.rivera@example.com", "Drive2024!");
        Activity care = AppTestSupport.openFromDrawer(R.id.vw_customer_care);
        care.findViewById(R.id.customer_care_contact_btn).performClick();
        AppTestSupport.waitFor(() -> care.findViewById(R.id.customer_care_contact_first_name) != null, 2000);

        assertEquals("Alex", ((EditText) care.findViewById(R.id.customer_care_contact_first_name)).getText().toString());
        assertEquals("alex.rivera@example.com", ((EditText) care.findViewById(R.id.customer_care_contact_email)).getText().toString());
        care.findViewById(R.id.customer_care_contact_reason).performClick();
        ListView reasons = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        reasons.performItemClick(null, 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) care.findViewById(R.id.customer_care_contact_description)).setText("The radio resets itself.");
        // the profile's empty home number is the one the form takes, so the person types one
        ((EditText) care.findViewById(R.id.customer_care_contact_phone)).setText("313-555-0147");
        care.findViewById(R.id.customer_care_contact_submit_button).performClick();

        String message = care.getString(R.string.customer_care_contact_submit_success_message);
        assertTrue(AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && message.equals(String.valueOf(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText())), 10000));
    }
}
