package com.pelvizo.companion.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Scroller;

import androidx.core.content.ContextCompat;
import androidx.core.view.GestureDetectorCompat;
import androidx.core.view.MotionEventCompat;

import com.pelvizo.companion.R;

/**
 * A sheet pinned to the bottom of a parent RelativeLayout whose height follows vertical drags and
 * flings. Touches are seen twice, in onInterceptTouchEvent before descendants and in onTouch once
 * the sheet owns the gesture. Both paths share one gesture detector.
 */
public class ActionSheet extends RelativeLayout implements GestureDetector.OnGestureListener, View.OnTouchListener {
    static final String TAG = "com.pelvizo.companion.views.ActionSheet";

    // ---
    // Configuration
    // ---
    boolean scrollingEnabled;
    protected int contentLayoutId;

    // ---
    // Children
    // ---
    protected View dimpleImage;
    protected View close;
    protected RelativeLayout parent;
    protected ViewGroup contentView;

    // ---
    // State
    // ---
    protected GestureDetectorCompat sheetGestureDetector;
    protected Scroller flinger;
    /**
     * Each is set only while its entry point runs, so onDown can tell which path called it.
     */
    boolean inOnInterceptTouch, inOnTouch;
    protected boolean scrollInProgress, flingInProgress;
    protected int onFlingLastY;

    protected float lastTouchY;
    protected int activePointerId;

    // ---
    //
    // Interface
    //
    // ---
    public ActionSheet(Context context) {
        super(context);

        init(null, 0);
    }
    public ActionSheet(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(attrs, 0);
    }
    public ActionSheet(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(attrs, defStyle);
    }

    public void setContent(int layoutResId) {
        contentLayoutId = layoutResId;

        addContent();
    }

    public void setScrollingEnabled(boolean enabled) {
        scrollingEnabled = enabled;
    }

    /**
     * INVISIBLE keeps the button's space in the layout. The button is also disabled so it takes no
     * clicks while hidden.
     */
    public void showCloseButton(boolean show) {
        if (show) {
            close.setVisibility(VISIBLE);
            close.setEnabled(true);
        } else {
            close.setVisibility(INVISIBLE);
            close.setEnabled(false);
        }
    }

    public boolean hasGestureDetection() {
        return sheetGestureDetector != null;
    }

    /**
     * Disabling drops the detector, after which tryHandleTouchEvent always returns false and the
     * sheet neither drags nor flings. Enabling builds a fresh detector, so any gesture underway is
     * forgotten.
     */
    public void setHasGestureDetection(boolean hasGestureDetection) {
        if (!hasGestureDetection) {
            sheetGestureDetector = null;
        } else {
            sheetGestureDetector = new GestureDetectorCompat(getContext(), this);
        }
    }

    public void showDimple(boolean show) {
        if (show) {
            dimpleImage.setVisibility(VISIBLE);
        } else {
            dimpleImage.setVisibility(INVISIBLE);
        }
    }

    public void setCloseButtonClickListener(View.OnClickListener listener) {
        close.setOnClickListener(listener);
    }

    // ---
    //
    // Implementation details
    //
    // ---

    private void init(AttributeSet attrs, int defStyle) {
        // Scrolling enabled by default.
        scrollingEnabled = true;

        // Set up the sheet's gesture detector.
        sheetGestureDetector = new GestureDetectorCompat(getContext(), this);
        flinger = new Scroller(this.getContext());

        // Registering itself as touch listener routes events the sheet has intercepted to onTouch,
        // ahead of onTouchEvent.
        setOnTouchListener(this);

        // Set the default background image.
        setBackground(ContextCompat.getDrawable(getContext(), R.drawable.action_sheet_bg));

        // Inflate default contents.
        inflate(getContext(), R.layout.action_sheet, this);

        // ---
        // Members
        // ---
        dimpleImage = findViewById(R.id.dimple_image);

        close = findViewById(R.id.close);
    }

    /**
     * Content is inflated without a root and added after the default children, so it draws above
     * them. A layout whose root is not a ViewGroup fails with a ClassCastException.
     */
    protected void addContent() {

        // Inflate view.
        contentView = null;
        try {
            contentView = (ViewGroup) inflate(getContext(), contentLayoutId, null);
        } catch (ClassCastException ex) {
            throw new ClassCastException("Content view must be a ViewGroup.");
        }
        if (contentView == null) {
            return;
        }

        addView(contentView);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The sheet must sit in a RelativeLayout and is pinned to its bottom.
        try {
            parent = (RelativeLayout) getParent();
        } catch (ClassCastException ex) {
            throw new IllegalStateException("Must be a direct child of a RelativeLayout.", ex);
        }
        // The cast to RelativeLayout.LayoutParams holds because the parent was just checked.
        // Setting the params again makes the rule take effect, and adding the same rule on a later
        // attach leaves it unchanged.
        LayoutParams params = (LayoutParams) getLayoutParams();
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        setLayoutParams(params);
    }

    ///////
    //
    // View methods
    //
    //////

    /**
     * Lets the sheet inspect touch events before they reach its descendants.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        log("onInterceptTouch");

        inOnInterceptTouch = true;

        // A true result takes the rest of the gesture away from descendants. This happens once the
        // detector reports a scroll or fling.
        boolean result = tryHandleTouchEvent(ev);

        inOnInterceptTouch = false;

        log("onInterceptTouch returns " + Boolean.toString(result));

        return result;
    }

    /**
     * View.OnTouchListener interface
     */
    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        log("onTouch");

        inOnTouch = true;

        boolean result = tryHandleTouchEvent(ev);

        inOnTouch = false;

        log("onTouch returns " + Boolean.toString(result));

        return result;
    }

    /**
     * Returns whether the sheet consumed the event. Gesture callbacks run inside onTouchEvent, and
     * only events the detector declines reach the UP/CANCEL and pointer-up handling below.
     */
    protected boolean tryHandleTouchEvent(MotionEvent ev) {
        boolean result = false;

        // First let the gesture detector process the touch event.
        if (this.sheetGestureDetector != null) {
            result = this.sheetGestureDetector.onTouchEvent(ev);

            // If we weren't handled by the gesture detector, let's do our own additional processing
            if (!result) {
                // Check for UP/CANCEL.
                if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
                    if (ev.getAction() == MotionEvent.ACTION_UP) {
                        log("ACTION_UP");
                    } else {
                        log("ACTION_CANCEL");
                    }
                    // Only a drag that went through onScroll reports completion. A fling clears
                    // the flag first, so its release does not.
                    if (scrollInProgress) {
                        onScrollComplete(ev);
                        scrollInProgress = false;
                        result = true;
                    }
                } else if (ev.getAction() == MotionEvent.ACTION_POINTER_UP) {
                    // Extract the index of the pointer that left the touch sensor
                    try {
                        final int pointerIndex = MotionEventCompat.getActionIndex(ev);

                        final int pointerId = MotionEventCompat.getPointerId(ev, pointerIndex);

                        if (pointerId == activePointerId) {
                            // This was our active pointer going up. Choose a new
                            // active pointer and adjust accordingly.
                            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                            // Raw screen Y, as the scroll handling reads it: the pointer's view Y
                            // plus the view's offset on screen.
                            lastTouchY = MotionEventCompat.getY(ev, newPointerIndex) + ev.getRawY() - ev.getY();
                            activePointerId = MotionEventCompat.getPointerId(ev, newPointerIndex);
                        }
                    } catch (IllegalArgumentException ex) {
                        // The pointer index may no longer exist.
                        return false;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Advances a fling in progress and resizes the sheet to follow it.
     */
    @Override
    public void computeScroll() {

        // If we are not done flinging, but our scroller thinks we are, change the state.
        if (flinger.isFinished() && flingInProgress) {
            flingInProgress = false;
        }

        // Process scrolling animation.
        if (flinger.computeScrollOffset()) {
            // Cache the measured height.
            int heightBefore = getMeasuredHeight();

            // The scroller starts at the measured height, and each frame the height moves opposite
            // to the scroller. Last Y 800 and current Y 820 give delta -20, so the sheet shrinks
            // by 20 px.
            int delta = onFlingLastY - flinger.getCurrY();
            int newHeight = getMeasuredHeight() + delta;
            // Heights of zero or less are never applied.
            if (newHeight != heightBefore && newHeight > 0) {

                LayoutParams lp = (LayoutParams) getLayoutParams();
                lp.height = newHeight;
                setLayoutParams(lp);
            }
            onFlingLastY = flinger.getCurrY();
            // Requesting another draw keeps computeScroll running each frame until the scroller
            // finishes.
            invalidate();
        }
    }

    /*
    ##############################
    GestureDetector.OnGestureListener members
     */

    /**
     * Records the starting pointer; claims the gesture only when called from onTouch.
     */
    @Override
    public boolean onDown(MotionEvent ev) {
        log("onDown");

        // Stop any fling that is still animating.
        this.flinger.forceFinished(true);

        // Determine the starting pointer id
        activePointerId = MotionEventCompat.getPointerId(ev, 0);

        lastTouchY = ev.getRawY();

        // Returning false while intercepting lets the down event reach descendants. The detector
        // still records it, so a later scroll can be claimed. From onTouch, true keeps the rest of
        // the gesture coming to the sheet.
        if (inOnInterceptTouch) {
            // Don't capture the touch event, yet, but allow it to flow through to descendants.
            return false;
        } else if (inOnTouch) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public final boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
        log("onFling");

        // If we have not been configured to move, exit immediately.
        if (!scrollingEnabled) {
            return false;
        }

        // Ignore flings with too little vertical velocity.
        if (Math.abs(vy) < 10.0f) {
            return false;
        }

        boolean result = tryDoFling(e1, e2, vx, vy);
        if (!result) {
            return result;
        }

        // Update state.
        scrollInProgress = false;

        return result;
    }

    protected boolean tryDoFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {

        final DisplayMetrics displayMetrics = this.getContext().getResources().getDisplayMetrics();

        this.onFlingLastY = this.getMeasuredHeight();

        // Fling vertically from the current height, bounded by the screen height.
        flingInProgress = true;
        // Starts at the current height with the vertical fling velocity. Y is clamped between 0
        // and the screen height in pixels, and X stays at 0.
        this.flinger.fling(0,
                this.getMeasuredHeight(),
                0, (int) vy,
                0, 0,
                0, displayMetrics.heightPixels);

        // Redraw so computeScroll animates the fling.
        this.invalidate();

        return true;
    }

    @Override
    public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        log("onScroll");

        // If we have not been configured to move, exit immediately.
        if (!scrollingEnabled) {
            return false;
        }

        scrollInProgress = true;
        // Raw screen Y is used so the finger position does not shift as the sheet resizes under
        // it.
        boolean result = tryDoScroll(lastTouchY, e2.getRawY());
        if (!result) {
            // Cancel the scroll, if we have it at all
            scrollInProgress = false;
        }

        // Updated even when tryDoScroll declines, so the next delta is measured from this event.
        lastTouchY = e2.getRawY();

        return result;
    }

    /**
     * @return boolean -- true if action taken, false otherwise.
     */
    protected boolean tryDoScroll(float from, float to) {
        // Dragging down shrinks the sheet: measured height 800 with a move from 300 to 350 gives
        // 750. Results of zero or less leave the height unchanged, yet true is still returned.
        int heightToTest = getMeasuredHeight() - (int)(to - from);
        if (heightToTest > 0) {
            LayoutParams lp = (LayoutParams) getLayoutParams();
            lp.height = heightToTest;
            setLayoutParams(lp);
        }

        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    // Hook for subclasses, called when a scroll gesture ends.
    protected void onScrollComplete(MotionEvent ev) {

    }

    protected void log(String msg) {
    }
}
