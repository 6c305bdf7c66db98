package com.pelvizo.companion.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager whose neighbouring pages peek in at both sides of the current one.
 */
public class PeekViewPager extends ViewPager {

    public PeekViewPager(Context context) {
        super(context);
    }

    public PeekViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The current page is inset by margin pixels on both sides; the neighbours show in that
     * space, half a margin apart from it.
     */
    public void setPeekMargin(int margin) {
        setClipToPadding(false);
        setPadding(margin, getPaddingTop(), margin, getPaddingBottom());
        setPageMargin(margin / 2);
    }
}
