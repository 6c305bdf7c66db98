package com.pelvizo.companion.navigation_drawer;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;

import com.pelvizo.companion.AppTestSupport;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FingerprintSettingsTest {

    @Test
    public void drawerOffersFingerprintSignInOnAPhoneWithAReader() {
        PelvizoApp app = PelvizoApp.getInstance();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ((ShadowFingerprintManager) Shadow.extract(app.getSystemService(FingerprintManager.class))).setIsHardwareDetected(true);
        AppTestSupport.signIn("alex.rivera@example.com", "Drive2024!");

        Activity prompt = AppTestSupport.openFromDrawer(R.id.vw_fingerprint_authentication);
        // the scan needs the device's key store, which is not here: the test ends at the prompt
        assertTrue(String.valueOf(prompt), prompt instanceof FingerprintAuthenticationActivity);
    }
}
