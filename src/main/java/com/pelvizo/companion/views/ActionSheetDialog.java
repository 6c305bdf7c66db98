package com.pelvizo.companion.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A modal action sheet: it slides up from the bottom when shown, slides down when dismissed and
 * reports both to its listener. A drag that pulls it down by more than a third of its height
 * dismisses it; a shorter one lets it spring back. The close button dismisses it.
 */
public class ActionSheetDialog extends ActionSheet {

    static final long ANIMATION_DURATION = 300;

    public interface ActionSheetListener {
        void onActionSheetShown();

        void onActionSheetDismissed();
    }

    ActionSheetListener actionSheetListener;
    int heightWhenShown;
    boolean dismissing;
    Animator sheetAnimator;

    public ActionSheetDialog(Context context) {
        super(context);
        init();
    }

    public ActionSheetDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ActionSheetDialog(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setCloseButtonClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public void setActionSheetListener(ActionSheetListener listener) {
        actionSheetListener = listener;
    }

    public void show(boolean show, boolean animate) {
        show(show, animate, null);
    }

    /**
     * show false hides the sheet at once. Otherwise it becomes visible, sliding up from below the
     * screen when animate is set; animatorListener (may be null) follows that slide.
     */
    public void show(boolean show, boolean animate, final Animator.AnimatorListener animatorListener) {
        if (!show) {
            setVisibility(GONE);
            return;
        }
        dismissing = false;
        cancelSheetAnimator();
        LayoutParams lp = (LayoutParams) getLayoutParams();
        if (lp != null && lp.height != LayoutParams.WRAP_CONTENT) {
            lp.height = LayoutParams.WRAP_CONTENT;
            setLayoutParams(lp);
        }
        setVisibility(VISIBLE);

        if (!animate) {
            setTranslationY(0);
            notifyShown();
            return;
        }

        // Until laid out the sheet has no height: start from the screen height instead.
        float from = getHeight() > 0 ? getHeight() : getResources().getDisplayMetrics().heightPixels;
        ObjectAnimator animator = ObjectAnimator.ofFloat(this, "translationY", from, 0f);
        animator.setDuration(ANIMATION_DURATION);
        if (animatorListener != null) {
            animator.addListener(animatorListener);
        }
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (animation == sheetAnimator) {
                    notifyShown();
                }
            }
        });
        sheetAnimator = animator;
        animator.start();
    }

    /**
     * Slides the sheet down and then tells the listener it was dismissed. A second call while the
     * sheet is leaving does nothing.
     */
    public void dismiss() {
        if (dismissing) {
            return;
        }
        dismissing = true;
        cancelSheetAnimator();

        ObjectAnimator animator = ObjectAnimator.ofFloat(this, "translationY", getTranslationY(),
                getHeight() > 0 ? getHeight() : getResources().getDisplayMetrics().heightPixels);
        animator.setDuration(ANIMATION_DURATION);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (animation != sheetAnimator) {
                    return;
                }
                setVisibility(GONE);
                if (actionSheetListener != null) {
                    actionSheetListener.onActionSheetDismissed();
                }
            }
        });
        sheetAnimator = animator;
        animator.start();
    }

    private void cancelSheetAnimator() {
        Animator running = sheetAnimator;
        sheetAnimator = null;
        if (running != null) {
            running.cancel();
        }
    }

    private void notifyShown() {
        heightWhenShown = getMeasuredHeight();
        if (actionSheetListener != null) {
            actionSheetListener.onActionSheetShown();
        }
    }

    @Override
    protected void onScrollComplete(MotionEvent ev) {
        int shownHeight = heightWhenShown > 0 ? heightWhenShown : getMeasuredHeight();
        if (getMeasuredHeight() < shownHeight * 2 / 3) {
            dismiss();
        } else {
            LayoutParams lp = (LayoutParams) getLayoutParams();
            lp.height = LayoutParams.WRAP_CONTENT;
            setLayoutParams(lp);
        }
    }

    @Override
    protected boolean tryDoScroll(float from, float to) {
        // The sheet is only pulled down, never stretched above the height it was shown with.
        int shownHeight = heightWhenShown > 0 ? heightWhenShown : getMeasuredHeight();
        if (getMeasuredHeight() - (int) (to - from) > shownHeight) {
            return false;
        }
        return super.tryDoScroll(from, to);
    }

    @Override
    protected boolean tryDoFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
        // A downward fling dismisses the sheet; an upward one is ignored.
        if (vy > 0) {
            dismiss();
            return true;
        }
        return false;
    }
}
