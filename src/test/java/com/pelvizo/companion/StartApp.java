package com.pelvizo.companion;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertNotNull;

/**
 * Starts the app the way its host does (README "Start the app"): Robolectric creates PelvizoApp,
 * the stand-in backends run, the manifest's launcher activity starts, and each screen the app
 * moves to prints its visible texts. Not a test of its own: surefire's default names skip it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        AppTestSupport.startBackends();
        PelvizoApp app = PelvizoApp.getInstance();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull("no launcher activity in the manifest", launcher);
        Activity screen = AppTestSupport.launch(launcher);
        while (screen != null) {
            System.out.println("== " + screen.getClass().getSimpleName());
            List<String> texts = AppTestSupport.visibleTexts(screen);
            for (String text : texts) {
                System.out.println("   " + text);
            }
            if (texts.isEmpty()) {
                System.out.println("   (no text)");
            }
            screen = AppTestSupport.nextScreen(screen, 5000);
        }
    }
}
