package com.pelvizo.companion.base;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.pelvizo.companion.R;
import com.pelvizo.companion.data.GoBackType;
import com.pelvizo.companion.util.SoftwareKeyboardUtil;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * The page stack of one bottom tab of MainActivity. The deque holds the tab's pages head first:
 * the head is the visible page and the last one is the tab's home fragment, which is never popped.
 * Pages underneath the head are detached, not removed, so that going back reattaches them.
 */
public abstract class TabManager {

    /**
     * Implemented by whoever holds the container the tab pages are shown in.
     */
    public interface Listener {
        int getFragmentContainer();
    }

    protected ToolbarFragmentActivity activity;
    protected FragmentManager fragmentManager;
    protected Listener listener;
    private final ArrayDeque<PelvizoFragment> fragments = new ArrayDeque<>();

    /**
     * The activity must implement Listener, otherwise construction fails with ClassCastException.
     */
    public TabManager(ToolbarFragmentActivity activity) {
        this.activity = activity;
        this.listener = (Listener) activity;
        this.fragmentManager = activity.getSupportFragmentManager();
    }

    /**
     * The tab number this manager is kept under in MainActivity.getTabs().
     */
    public abstract Object getTab();

    public abstract PelvizoFragment createHomeFragment();

    /**
     * Key under which the saved instance state keeps this tab's page tags.
     */
    public abstract String getFragmentDequeKey();

    public abstract String getHomeFragmentTag();

    public ArrayDeque<PelvizoFragment> getFragmentDeque() {
        return fragments;
    }

    public PelvizoFragment getCurrentFragment() {
        return fragments.peekFirst();
    }

    /**
     * The tags of the pages, head (visible page) first.
     */
    public ArrayList<String> getFragmentDequeTags() {
        ArrayList<String> tags = new ArrayList<>();
        for (PelvizoFragment fragment : fragments) {
            tags.add(fragment.getTag());
        }
        return tags;
    }

    /**
     * After the activity is recreated the fragment manager has restored the pages; they are found
     * again by the tags saved by getFragmentDequeTags, in the same order.
     */
    public void rebuildFragmentDeque(ArrayList<String> tags) {
        fragments.clear();
        if (tags == null) {
            return;
        }
        for (String tag : tags) {
            Fragment fragment = fragmentManager.findFragmentByTag(tag);
            if (fragment instanceof PelvizoFragment && !fragments.contains(fragment)) {
                ((PelvizoFragment) fragment).setIsCurrentFragment(fragments.isEmpty());
                fragments.addLast((PelvizoFragment) fragment);
            }
        }
    }

    protected void goForwardToPage(PelvizoFragment fragment, String tag, boolean allowStateLoss) {
        goForwardToPage(fragment, tag, allowStateLoss, R.anim.slide_in_right, R.anim.slide_out_left);
    }

    // go forward 1 fragment (ie. add new fragment to the tab's stack)
    protected void goForwardToPage(PelvizoFragment fragment, String tag, boolean allowStateLoss,
                                   int enterAnim, int exitAnim) {
        SoftwareKeyboardUtil.hideSoftwareKeyboard(activity);

        if (activity == null || activity.isStopped()) {
            return;
        }

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(enterAnim, exitAnim);
        if (fragments.peekFirst() != null) {
            transaction.detach(fragments.peekFirst());
        }
        transaction.add(listener.getFragmentContainer(), fragment, tag);
        commit(transaction, allowStateLoss);

        if (fragments.peekFirst() != null) {
            fragments.peekFirst().setIsCurrentFragment(false);
        }
        fragment.setIsCurrentFragment(true);
        fragments.addFirst(fragment);
    }

    /**
     * Pops the visible page. Returns false when there is nothing to pop (empty stack or home page
     * on top), so that the caller can handle back itself.
     */
    public boolean goBack(boolean allowStateLoss) {
        return goBack(allowStateLoss, R.anim.slide_in_left, R.anim.slide_out_right);
    }

    public boolean goBack(boolean allowStateLoss, int enterAnim, int exitAnim) {
        PelvizoFragment current = fragments.peekFirst();
        if (current == null || isHome(current) || fragments.size() < 2) {
            return false;
        }
        return popTo(1, allowStateLoss, enterAnim, exitAnim);
    }

    /**
     * For the hardware back button: the visible page may keep itself on screen, which counts as
     * handled.
     */
    public boolean goBackHardware(boolean allowStateLoss) {
        PelvizoFragment current = fragments.peekFirst();
        if (current != null && current.preventFragmentPop(GoBackType.BACK)) {
            return true;
        }
        return goBack(allowStateLoss);
    }

    /**
     * Pops every page above the home fragment.
     */
    public boolean goBackToHome(boolean allowStateLoss) {
        return goBackToHome(allowStateLoss, R.anim.slide_in_left, R.anim.slide_out_right);
    }

    public boolean goBackToHome(boolean allowStateLoss, int enterAnim, int exitAnim) {
        if (fragments.size() < 2) {
            return false;
        }
        return popTo(fragments.size() - 1, allowStateLoss, enterAnim, exitAnim);
    }

    /**
     * A tap on the tab that is already selected: back to its home page at once, without
     * animation.
     */
    public boolean goBackToHomeDoubleTap(boolean allowStateLoss) {
        return goBackToHome(allowStateLoss, 0, 0);
    }

    public void goToPage(String tag) {
        goToPage(tag, null);
    }

    /**
     * Goes back to the page with this tag when it is in the stack (the home page included); its
     * arguments take the given values. A tag that is not in the stack leaves the tab on its home
     * page.
     */
    public void goToPage(String tag, Bundle args) {
        int index = 0;
        for (PelvizoFragment fragment : fragments) {
            if (tag != null && tag.equals(fragment.getTag())) {
                if (args != null && fragment.getArguments() != null) {
                    fragment.getArguments().putAll(args);
                }
                if (index > 0) {
                    popTo(index, false, R.anim.slide_in_left, R.anim.slide_out_right);
                }
                return;
            }
            index++;
        }
        goBackToHome(false);
    }

    /**
     * An activity result reaches the visible page of this tab.
     */
    public void gotResultFromActivity(int requestCode, int resultCode, Intent data) {
        PelvizoFragment current = fragments.peekFirst();
        if (current != null) {
            current.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * A permission result reaches the visible page of this tab.
     */
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        PelvizoFragment current = fragments.peekFirst();
        if (current != null) {
            current.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private boolean isHome(PelvizoFragment fragment) {
        return fragment.getTag() != null && fragment.getTag().equals(getHomeFragmentTag());
    }

    /**
     * Removes the first count pages and reattaches the one beneath them.
     */
    private boolean popTo(int count, boolean allowStateLoss, int enterAnim, int exitAnim) {
        SoftwareKeyboardUtil.hideSoftwareKeyboard(activity);

        if (activity == null || activity.isStopped()) {
            return false;
        }

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(enterAnim, exitAnim);
        Iterator<PelvizoFragment> iterator = fragments.iterator();
        for (int i = 0; i < count && iterator.hasNext(); i++) {
            PelvizoFragment fragment = iterator.next();
            fragment.setIsCurrentFragment(false);
            transaction.remove(fragment);
            iterator.remove();
        }
        PelvizoFragment newCurrent = fragments.peekFirst();
        if (newCurrent != null) {
            transaction.attach(newCurrent);
            newCurrent.setIsCurrentFragment(true);
        }
        commit(transaction, allowStateLoss);
        return true;
    }

    private void commit(FragmentTransaction transaction, boolean allowStateLoss) {
        if (allowStateLoss) {
            transaction.commitAllowingStateLoss();
        } else {
            transaction.commit();
        }
    }
}
