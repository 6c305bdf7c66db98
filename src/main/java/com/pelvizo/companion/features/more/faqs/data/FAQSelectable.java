/*
 * Describes a clickable range of an answer by its start and end offsets, and builds the span that
 * runs the range's action when tapped.
 */
package com.pelvizo.companion.features.more.faqs.data;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.pelvizo.companion.R;
import com.pelvizo.companion.components.NoUnderlineClickableSpan;
import com.pelvizo.companion.util.Util;

public class FAQSelectable {

    private int start;
    private int end;
    private FAQSelectableAction action;

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    /**
     * action is read at click time, not at build time. "phone" dials the value with a formatted
     * dialing message, "intent" starts an activity for an Intent whose action string is the value,
     * "web" opens the value as a URL, and any other type does nothing.
     */
    public NoUnderlineClickableSpan getAction(final Activity activity) {
        NoUnderlineClickableSpan noUnderlineClickableSpan;

        noUnderlineClickableSpan = new NoUnderlineClickableSpan() {
            @Override
            public void onClick(View widget) {
                switch (action.getType()) {
                    case "phone":
                        Util.makePhoneCallIntent(action.getValue(), activity,
                                String.format(activity.getString(R.string.dialog_dialing_number), action.getValue()), null);
                        break;
                    case "intent":
                        Intent intent = new Intent(action.getValue());
                        // startActivity throws ActivityNotFoundException when nothing handles that
                        // action.
                        activity.startActivity(intent);
                        break;
                    case "web":
                        String url = action.getValue();
                        Util.startWebActivity(activity, url);
                        break;
                }
            }
        };

        return noUnderlineClickableSpan;
    }
}
