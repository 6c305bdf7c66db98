package com.pelvizo.companion.data;

import android.text.style.ClickableSpan;

/**
 * Simple class holding a ClickableSpan and the range of text it covers.
 */
public class ClickableSpanData {
    // block start index within text
    private int startIndex;
    // block finish index within text
    private int finishIndex;
    // span applied to the block
    private ClickableSpan clickableSpan;

    /**
     * Indices are stored as given. Nothing checks that start precedes finish or that either index
     * lies within the text.
     */
    public ClickableSpanData(int startIndex, int finishIndex, ClickableSpan clickableSpan) {
        this.startIndex = startIndex;
        this.finishIndex = finishIndex;
        this.clickableSpan = clickableSpan;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getFinishIndex() {
        return finishIndex;
    }

    public ClickableSpan getClickableSpan() {
        return clickableSpan;
    }
}
