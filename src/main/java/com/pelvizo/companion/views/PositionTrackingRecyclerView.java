/*
 * RecyclerView that keeps a numeric code for where its scroll sits, returned by
 * getCurrentPosition. The code is 6 at the top, 4 at the bottom and 5 in between, and it starts at
 * 6 before any scroll.
 */
package com.pelvizo.companion.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Custom RecyclerView that tracks scroll position
 */
public class PositionTrackingRecyclerView extends RecyclerView
        implements ActionSheetMultiPosition.PositionTrackingScrollingContent {

    int svCurrentPosition = 6;

    public PositionTrackingRecyclerView(Context context) {
        super(context);
    }

    public PositionTrackingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PositionTrackingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public int getCurrentPosition() {
        return svCurrentPosition;
    }

    public void scrollToPosTop() {
        smoothScrollToPosition(0);
    }

    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // With no children the code is left unchanged; with at least one child, getChildAt(0)
        // below is non-null too.
        View lastChild = getChildAt(getChildCount() - 1);
        if (lastChild != null) {
            boolean atEdge = false;
            if (lastChild.getBottom() - (getHeight() + getScrollY()) <= 0) {
                svCurrentPosition = 4;
                atEdge = true;
            }
            View firstChild = getChildAt(0);
            // The top check runs after the bottom check, so when both hold, as with content
            // shorter than the view, the code ends up 6.
            if (getScrollY() - firstChild.getTop() <= 0) {
                svCurrentPosition = 6;
                atEdge = true;
            }
            if (!atEdge)
                svCurrentPosition = 5;
        }
        super.onScrollChanged(l, t, oldl, oldt);
    }
}
