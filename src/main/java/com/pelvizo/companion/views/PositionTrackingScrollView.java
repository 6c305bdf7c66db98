/*
 * Forwards every scroll change to an optional listener and also signals when the scroll reaches
 * the bottom or the top of its single child; nothing is reported until setScrollViewListener
 * supplies a listener.
 */
package com.pelvizo.companion.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * Scrollview that returns reached top or bottom events via a custom listener.
 */
public class PositionTrackingScrollView extends ScrollView {

    private ScrollViewListener scrollViewListener = null;

    public void setScrollViewListener(ScrollViewListener scrollViewListener) {
        this.scrollViewListener = scrollViewListener;
    }

    public PositionTrackingScrollView(Context context) {
        super(context);
    }

    public PositionTrackingScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PositionTrackingScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onScrollChanged(int posX, int posY, int oldPosX, int oldPosY) {

        if (scrollViewListener != null) {
            scrollViewListener.onScrollChanged(this, posX, posY, oldPosX, oldPosY);

            View view = this.getChildAt(0);
            // This is the distance from the viewport bottom to the content bottom, including
            // bottom padding. For example, child bottom 2000, padding 0, height 800 and scrollY
            // 1200 give 0, meaning the bottom is reached. A child must be present.
            int diff = (view.getBottom() + getPaddingBottom() - (this.getHeight() + this.getScrollY()));

            // Only exact equality counts, and the bottom is tested first, so the top is reported
            // only when the bottom condition fails.
            if (diff == 0) {
                scrollViewListener.onBottomReached();
            } else if (this.getScrollY() == 0) {
                scrollViewListener.onTopReached();
            }
        }

        super.onScrollChanged(posX, posY, oldPosX, oldPosY);
    }

    /**
     * Custom interface to enable listener to receive callbacks when the ScrollView reaches top and bottom of the view.
     */
    public interface ScrollViewListener {
        void onScrollChanged(PositionTrackingScrollView scrollView, int x, int y, int oldX, int oldY);

        void onBottomReached();

        void onTopReached();
    }
}
