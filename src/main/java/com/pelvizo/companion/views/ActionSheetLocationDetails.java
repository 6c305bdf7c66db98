package com.pelvizo.companion.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelvizo.companion.R;

/**
 * Details sheet of one location (dealer, collision shop) on a map screen. A title sits above the
 * content, which is set with setContent and scrolls inside the sheet. Closing the sheet sends it
 * to position 0 and tells the listener.
 */
public class ActionSheetLocationDetails extends ActionSheetMultiPosition {

    /**
     * Called after the sheet has been sent to position 0 by its close button.
     */
    public interface Listener {
        void onLocationDetailsDismissed();
    }

    Listener listener;
    View headerWrapper;
    TextView locationTitleTextView;
    DetailsScrollView scrollView;

    public ActionSheetLocationDetails(Context context) {
        super(context);
        init();
    }

    public ActionSheetLocationDetails(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ActionSheetLocationDetails(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                goToPosition(0, true);
                if (listener != null) {
                    listener.onLocationDetailsDismissed();
                }
            }
        });

        headerWrapper = inflate(getContext(), R.layout.action_sheet_header_location, null);
        headerWrapper.setId(R.id.location_details_header);
        int sides = getResources().getDimensionPixelSize(R.dimen.action_sheet_padding_sides);
        RelativeLayout.LayoutParams headerParams = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        headerParams.setMargins(sides, getResources().getDimensionPixelSize(R.dimen.action_sheet_padding_top), sides, 0);
        headerWrapper.setLayoutParams(headerParams);
        locationTitleTextView = headerWrapper.findViewById(R.id.location_title);
        addView(headerWrapper);

        scrollView = new DetailsScrollView(getContext());
        RelativeLayout.LayoutParams scrollParams = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        scrollParams.addRule(RelativeLayout.BELOW, R.id.location_details_header);
        scrollView.setLayoutParams(scrollParams);
        addView(scrollView);

        setScrollingChild(scrollView);
    }

    public void setDismissListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * A null or empty title hides the title line.
     */
    public void setLocationTitle(String title) {
        locationTitleTextView.setText(title);
        locationTitleTextView.setVisibility(title == null || title.isEmpty() ? GONE : VISIBLE);
    }

    /**
     * x is the horizontal scroll target and y the vertical one.
     */
    public void scrollDetailsContent(int x, int y) {
        scrollView.smoothScrollTo(x, y);
    }

    @Override
    protected void addContent() {
        try {
            contentView = (ViewGroup) inflate(getContext(), contentLayoutId, null);
        } catch (ClassCastException ex) {
            throw new ClassCastException("Content view must be a ViewGroup.");
        }
        // A ScrollView holds one direct child, so earlier content is replaced.
        scrollView.removeAllViews();
        scrollView.addView(contentView);
    }

    /**
     * Scroll view of the details content that tells the sheet whether it is at its top (6), in
     * between (5) or at its bottom (4).
     */
    static class DetailsScrollView extends ScrollView implements PositionTrackingScrollingContent {
        int svCurrentPosition = 6;

        DetailsScrollView(Context context) {
            super(context);
        }

        @Override
        public int getCurrentPosition() {
            return svCurrentPosition;
        }

        @Override
        public void scrollToPosTop() {
            smoothScrollTo(0, 0);
        }

        @Override
        protected void onScrollChanged(int l, int t, int oldl, int oldt) {
            View last = getChildAt(getChildCount() - 1);
            if (last != null) {
                if (getScrollY() <= 0) {
                    svCurrentPosition = 6;
                } else if (last.getBottom() - (getHeight() + getScrollY()) <= 0) {
                    svCurrentPosition = 4;
                } else {
                    svCurrentPosition = 5;
                }
            }
            super.onScrollChanged(l, t, oldl, oldt);
        }
    }
}
