package com.pelvizo.companion.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * An action sheet that rests at one of four positions: 0 hidden, 1 minimum (bottom), 2 medium
 * (middle) and 3 maximum (full) height. A drag snaps to the nearest position when released, a
 * fling moves one position in its direction. At full height a scrolling child that is not at its
 * top keeps the drag for itself.
 */
public class ActionSheetMultiPosition extends ActionSheet {

    static final long POSITION_ANIMATION_DURATION = 250;

    /**
     * Implemented by scrolling content of a sheet: 6 at the top, 5 in between, 4 at the bottom.
     */
    public interface PositionTrackingScrollingContent {
        int getCurrentPosition();

        void scrollToPosTop();
    }

    protected int minHeight, medHeight, maxHeight;
    protected int minMedBreakHeight, medMaxBreakHeight;
    protected int currentPosition;
    protected PositionTrackingScrollingContent scrollingChild;
    private ValueAnimator positionAnimator;

    public ActionSheetMultiPosition(Context context) {
        super(context);
    }

    public ActionSheetMultiPosition(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ActionSheetMultiPosition(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Heights in pixels of the full, middle and bottom positions (3, 2 and 1).
     */
    public void setPositionHeights(int fullHeight, int middleHeight, int bottomHeight) {
        maxHeight = fullHeight;
        medHeight = middleHeight;
        minHeight = bottomHeight;
        minMedBreakHeight = minHeight + ((medHeight - minHeight) / 2);
        medMaxBreakHeight = medHeight + ((maxHeight - medHeight) / 2);
    }

    /**
     * Puts the sheet at a position without animation.
     */
    public void setStartingPosition(int position) {
        goToPosition(position, false);
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    public void setScrollingChild(PositionTrackingScrollingContent child) {
        scrollingChild = child;
    }

    public void goToPosition(int position, boolean animate) {
        currentPosition = position;
        final int target = heightOf(position);

        if (positionAnimator != null) {
            positionAnimator.cancel();
            positionAnimator = null;
        }
        if (position > 0) {
            setVisibility(VISIBLE);
        }
        if (position < 3 && scrollingChild != null) {
            scrollingChild.scrollToPosTop();
        }

        if (!animate || getLayoutParams() == null) {
            applyHeight(target);
            return;
        }

        positionAnimator = ValueAnimator.ofInt(Math.max(getMeasuredHeight(), 0), target);
        positionAnimator.setDuration(POSITION_ANIMATION_DURATION);
        positionAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (Integer) animation.getAnimatedValue();
                if (value == target) {
                    applyHeight(target);
                } else if (value > 0) {
                    setHeight(value);
                }
            }
        });
        positionAnimator.start();
    }

    private int heightOf(int position) {
        switch (position) {
            case 1:
                return minHeight;
            case 2:
                return medHeight;
            case 3:
                return maxHeight;
            default:
                return 0;
        }
    }

    private void applyHeight(int height) {
        if (height <= 0) {
            setVisibility(GONE);
        } else {
            setHeight(height);
        }
    }

    private void setHeight(int height) {
        LayoutParams lp = (LayoutParams) getLayoutParams();
        if (lp == null) {
            setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, height));
        } else {
            lp.height = height;
            setLayoutParams(lp);
        }
    }

    /**
     * The position whose height is nearest to the given one.
     */
    private int nearestPosition(int height) {
        if (height >= medMaxBreakHeight) {
            return 3;
        } else if (height >= minMedBreakHeight) {
            return 2;
        }
        return 1;
    }

    @Override
    protected boolean tryDoScroll(float from, float to) {
        // At full height, content that is scrolled away from its top scrolls first.
        if (currentPosition == 3 && scrollingChild != null && scrollingChild.getCurrentPosition() != 6) {
            return false;
        }
        int heightToTest = getMeasuredHeight() - (int) (to - from);
        if (heightToTest > maxHeight || heightToTest < minHeight) {
            return false;
        }
        return super.tryDoScroll(from, to);
    }

    @Override
    protected boolean tryDoFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
        if (currentPosition == 3 && scrollingChild != null && scrollingChild.getCurrentPosition() != 6) {
            return false;
        }
        int position = nearestPosition(getMeasuredHeight());
        // A fling upwards (negative velocity) raises the sheet one position, downwards lowers it.
        if (vy < 0) {
            position = Math.min(3, position + 1);
        } else {
            position = Math.max(1, position - 1);
        }
        goToPosition(position, true);
        return true;
    }

    @Override
    protected void onScrollComplete(MotionEvent ev) {
        goToPosition(nearestPosition(getMeasuredHeight()), true);
    }
}
