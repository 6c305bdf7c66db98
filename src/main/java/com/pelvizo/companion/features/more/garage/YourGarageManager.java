package com.pelvizo.companion.features.more.garage;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.base.ToolbarFragmentActivity;
import com.pelvizo.companion.data.GoBackType;
import com.pelvizo.companion.util.SoftwareKeyboardUtil;

import java.util.ArrayDeque;

/**
 * Base of the garage activity. It keeps its own stack of fragments: the head of the deque is the
 * page on screen, and the garage home page sits at the bottom and is never popped.
 */
public abstract class YourGarageManager extends ToolbarFragmentActivity {
    protected ToolbarFragmentActivity activity;
    protected FragmentManager fragmentManager;
    protected ArrayDeque<PelvizoFragment> fragments;
    protected PelvizoApp pelvizoApp;
    protected Listener listener;

    /**
     * Subclasses must implement Listener, or construction throws ClassCastException.
     */
    public YourGarageManager() {
        try {
            this.activity = this;
            listener = (Listener) activity;
        } catch (Exception e) {
            throw new ClassCastException(e.getMessage());
        }

        fragmentManager = this.activity.getSupportFragmentManager();
        fragments = new ArrayDeque<>();
        pelvizoApp = PelvizoApp.getInstance();
    }

    @Override
    public void goBack() {
        goBack(false);
    }

    public boolean goBack(boolean allowingStateLoss) {
        return goBack(allowingStateLoss, R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Returns true when the current page vetoes the pop (the press counts as handled) or a page
     * was popped; false on the home page, so the caller can finish the activity.
     */
    public boolean goBackHardware(boolean allowingStateLoss) {
        PelvizoFragment currentFragment = fragments.peekFirst();
        if (currentFragment != null && currentFragment.preventFragmentPop(GoBackType.BACK)) {
            return true;
        }
        return goBack(allowingStateLoss, R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Pops the page on top unless it is the home page; false when nothing was popped.
     */
    public boolean goBack(boolean allowingStateLoss, int startingAnim, int endingAnim) {
        PelvizoFragment currentFragment = fragments.peekFirst();
        if (currentFragment != null && !currentFragment.getTag().equals(listener.getHomeFragmentTag())) {
            return popTopFragment(allowingStateLoss, startingAnim, endingAnim);
        }
        return false;
    }

    protected final void goForwardToPage(PelvizoFragment fragment, String tag, boolean allowingStateLoss) {
        goForwardToPage(fragment, tag, allowingStateLoss, R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * Shows the fragment over the current page, which is detached so that goBack can attach it
     * again. Nothing happens while the activity is stopped.
     */
    protected final void goForwardToPage(PelvizoFragment fragment, String tag, boolean allowingStateLoss,
                                         int startingAnim, int endingAnim) {
        SoftwareKeyboardUtil.hideSoftwareKeyboard(activity);
        if (activity == null || activity.isStopped()) {
            return;
        }
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(startingAnim, endingAnim);
        if (fragments.peekFirst() != null) {
            fragmentTransaction.detach(fragments.peekFirst());
        }
        fragmentTransaction.add(listener.getFragmentContainer(), fragment, tag);
        if (allowingStateLoss) {
            fragmentTransaction.commitAllowingStateLoss();
        } else {
            fragmentTransaction.commit();
        }
        if (fragments.peekFirst() != null) {
            fragments.peekFirst().setIsCurrentFragment(false);
        }
        fragment.setIsCurrentFragment(true);
        fragments.addFirst(fragment);
    }

    private boolean popTopFragment(boolean allowingStateLoss, int startingAnim, int endingAnim) {
        SoftwareKeyboardUtil.hideSoftwareKeyboard(activity);
        if (activity == null || activity.isStopped()) {
            return false;
        }
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(startingAnim, endingAnim);
        fragmentTransaction.remove(fragments.removeFirst());
        if (fragments.peekFirst() != null) {
            fragmentTransaction.attach(fragments.peekFirst());
        } else {
            activity.finish();
        }
        if (allowingStateLoss) {
            fragmentTransaction.commitAllowingStateLoss();
        } else {
            fragmentTransaction.commit();
        }
        if (fragments.peekFirst() != null) {
            fragments.peekFirst().setIsCurrentFragment(true);
        }
        return true;
    }

    public interface Listener {
        int getFragmentContainer();

        String getHomeFragmentTag();
    }
}
