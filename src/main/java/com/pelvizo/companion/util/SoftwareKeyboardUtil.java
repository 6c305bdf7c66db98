/*
 * Hides the on-screen keyboard using the window token of the activity's root content view.
 */
package com.pelvizo.companion.util;

import android.app.Activity;
import android.content.Context;
import android.view.inputmethod.InputMethodManager;

public class SoftwareKeyboardUtil {
    public static void hideSoftwareKeyboard(Activity activity) {
        // A null or finishing activity is skipped, so callers need not check first.
        if (activity != null && !activity.isFinishing()) {
            InputMethodManager im = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(activity.findViewById(android.R.id.content).getWindowToken(), 0);
        }
    }
}
