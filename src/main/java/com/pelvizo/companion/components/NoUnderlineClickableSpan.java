/*
 * Base for clickable text spans that draw in the link color without the usual underline;
 * subclasses supply onClick.
 */
package com.pelvizo.companion.components;

import android.text.TextPaint;
import android.text.style.ClickableSpan;

public abstract class NoUnderlineClickableSpan extends ClickableSpan {

    /**
     * No Underline
     */
    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(ds.linkColor);
        ds.setUnderlineText(false);
    }
}
