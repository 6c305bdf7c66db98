package com.pelvizo.companion.util;

import android.app.Activity;
import android.text.TextUtils;

import com.pelvizo.companion.R;
import com.pelvizo.companion.views.CustomFontEditText;

/**
 * A class of utility methods for CustomFontEditText
 *
 */
public class CustomFontEditTextUtil {

    /**
     * Sets text error state on custom font Edittext, if it's empty
     *
     * @param editText Edit text
     * @param dirty    value returned when the field is valid
     * @return true if the field is in error, otherwise dirty
     */
    public static boolean setErrorStateOnEmpty(CustomFontEditText editText, boolean dirty) {
        // state 1 is normal, state 2 is error
        if (TextUtils.isEmpty(editText.getText().toString())) {
            // The same two resource IDs are passed for both states; only the state number changes.
            editText.setState(2, R.color.more_field_state_normal, R.color.maint_history_field_text);
            return true;
        } else {
            editText.setState(1, R.color.more_field_state_normal, R.color.maint_history_field_text);
            return dirty;
        }
    }

    /**
     * Sets text error state on custom font Edittext, if an emailid is not entered a correct value
     *
     * @param context  Activity
     * @param editText Edit text
     * @param dirty    value returned when the field is valid
     * @return true if the field is in error, otherwise dirty
     */
    public static boolean setErrorStateOnBadEmail(Activity context, CustomFontEditText editText, boolean dirty) {
        final String validChars = context.getString(R.string.alphanumeric_regex);
        String[] emailComponents = editText.getText().toString().split("@");
        boolean valid = false;
        if (emailComponents.length == 2) {
            // each part only has to contain at least one valid character
            char[] leftPart = emailComponents[0].toCharArray();
            boolean keepGoing = false;
            for (char c : leftPart) {
                // The assignment keeps the result for the last character checked. The loop stops
                // at the first valid character, leaving keepGoing true.
                if (keepGoing = validChars.indexOf(c) >= 0) break;
            }
            if (keepGoing) {
                emailComponents = emailComponents[1].split("\\.");
                if (emailComponents.length >= 2) {
                    leftPart = emailComponents[0].toCharArray();
                    keepGoing = false;
                    for (char c : leftPart) {
                        if (keepGoing = validChars.indexOf(c) >= 0) break;
                    }
                    if (keepGoing) {
                        leftPart = emailComponents[emailComponents.length - 1].toCharArray();
                        keepGoing = false;
                        for (char c : leftPart) {
                            if (keepGoing = validChars.indexOf(c) >= 0) break;
                        }
                        if (keepGoing) valid = true;
                    }
                }
            }
        }
        editText.setState(valid ? 1 : 2, R.color.more_field_state_normal, R.color.maint_history_field_text);
        // An error always returns true; otherwise dirty passes through, so chained checks
        // accumulate.
        return !valid ? true : dirty;
    }

    /**
     * Sets text error state on custom font Edittext, if acorrect phone number is not enter
     *
     * @param editText Edit text
     * @param dirty    value returned when the field is valid
     * @return true if the field is in error, otherwise dirty
     */
    public static boolean setErrorStateOnBadPhoneNumber(CustomFontEditText editText, boolean dirty) {
        // Dashes are stripped before counting, so "555-123-4567" has length 10. Other characters
        // are not rejected and count toward the length.
        String num = editText.getText().toString().replace("-", "");
        if (num.length() != 10) {
            editText.setState(2, R.color.more_field_state_normal, R.color.maint_history_field_text);
            dirty = true;
        } else {
            editText.setState(1, R.color.more_field_state_normal, R.color.maint_history_field_text);
        }
        return dirty;
    }

    /**
     * Verifies VIN number
     *
     * @param editText Edit text
     * @param dirty    value returned when the field is valid
     * @return true if the field is in error, otherwise dirty
     */
    public static boolean setErrorOnBadVIN(CustomFontEditText editText, boolean dirty) {
        String vin = editText.getText().toString();
        // An empty VIN counts as valid; only non-empty values whose length is not 17 are errors.
        if (!vin.isEmpty() && (vin.length() != 17)) {
            editText.setState(2, R.color.more_field_state_normal, R.color.maint_history_field_text);
            dirty = true;
        } else {
            editText.setState(1, R.color.more_field_state_normal, R.color.maint_history_field_text);
        }
        return dirty;
    }
}
