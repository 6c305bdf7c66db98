package com.pelvizo.companion.features.more.accident;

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
 * Activity that keeps its own stack of {@link PelvizoFragment}s and navigates
 * between them. Subclasses must implement {@link Listener}.
 */
public abstract class DocumentAccidentManager extends ToolbarFragmentActivity {
    /**
     * Must be implemented by the subclass itself, because the constructor casts this activity to
     * it.
     */
    public interface Listener {
        int getFragmentContainer();
        String getHomeFragmentTag();
    }

    public static final String TAG_FRAGMENT_HOME = "fragment_tag_home";

    protected FragmentManager fragmentManager;
    /**
     * Back stack with the visible fragment at the head. goBack never pops a head whose tag equals
     * getHomeFragmentTag().
     */
    protected ArrayDeque<PelvizoFragment> fragments;
    protected Listener listener;
    protected ToolbarFragmentActivity activity;
    protected PelvizoApp pelvizoApp;

    /**
     * A subclass that doesn't implement Listener fails here with a ClassCastException carrying the
     * original message.
     */
    public DocumentAccidentManager() {
        try {
            activity = this;
            listener = (Listener) activity;
        }
        catch (Exception e) {
            throw new ClassCastException(e.getMessage());
        }

        this.fragmentManager = activity.getSupportFragmentManager();
        this.fragments = new ArrayDeque<>();
        this.pelvizoApp = PelvizoApp.getInstance();
    }

    /**
     * See {@link #goBack(boolean)}.
     */
    @Override
    public void goBack() {
        goBack(false);
    }

    /**
     * Navigates back unless the current fragment is the home fragment.
     * @param allowStateLoss See {@link androidx.fragment.app.FragmentTransaction#commit()}.
     * @return True if the top fragment was popped, otherwise false.
     */
    public boolean goBack(boolean allowStateLoss) {
        return goBack(allowStateLoss, R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Like {@link #goBack(boolean)}, but first lets the current fragment
     * prevent the pop.
     * @param allowStateLoss See {@link androidx.fragment.app.FragmentTransaction#commit()}.
     * @return True if the current fragment prevented the pop or the top fragment was popped, otherwise false.
     */
    public boolean goBackHardware(boolean allowStateLoss) {
        // Hardware back lets the visible fragment veto the pop first. A veto still returns true,
        // so the caller treats the press as handled.
        PelvizoFragment currentFragment = fragments.peekFirst();
        if (currentFragment != null && currentFragment.preventFragmentPop(GoBackType.BACK)) {
            return true;
        }

        return goBack(allowStateLoss, R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Navigates back unless the current fragment is the home fragment.
     * @param allowStateLoss See {@link androidx.fragment.app.FragmentTransaction#commit()}.
     * @param enterAnim The enter animation resource identifier.
     * @param exitAnim The exit animation resource identifier.
     * @return True if the top fragment was popped, otherwise false.
     */
    public boolean goBack(boolean allowStateLoss, final int enterAnim, final int exitAnim) {
        boolean backPermitted = false;
        PelvizoFragment currentFragment = fragments.peekFirst();

        // An empty stack or a home fragment on top returns false without touching the keyboard or
        // the fragment manager.
        if (currentFragment != null && !currentFragment.getTag().equals(listener.getHomeFragmentTag())) {
            backPermitted = popTopFragment(allowStateLoss, enterAnim, exitAnim);
        }

        return backPermitted;
    }

    /**
     * The stack must not be empty: removeFirst throws NoSuchElementException on an empty deque.
     * The keyboard is hidden even when the stopped check then skips navigation.
     */
    private boolean popTopFragment(boolean allowStateLoss, final int enterAnim, final int exitAnim) {
        SoftwareKeyboardUtil.hideSoftwareKeyboard(activity);

        // A stopped activity gets no transaction and the stack stays unchanged, so the pop reports
        // false.
        if (activity == null || activity.isStopped()) {
            return false;
        }

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(enterAnim, exitAnim);

        transaction.remove(fragments.removeFirst());

        // Closes the activity once the last fragment has been popped.
        if (fragments.peekFirst() != null) {
            // The new head was detached in goForwardToPage, so attaching it restores its view with
            // its state kept.
            transaction.attach(fragments.peekFirst());
        } else {
            // finish is requested before the commit. The removal is still committed, so the
            // fragment manager and the stack stay in step.
            activity.finish();
        }

        if (allowStateLoss) {
            transaction.commitAllowingStateLoss();
        }
        else {
            transaction.commit();
        }

        if (fragments.peekFirst() != null) {
            // The flag is set right after commit() returns, while the transaction itself still
            // runs later on the main thread.
            fragments.peekFirst().setIsCurrentFragment(true);
        }

        return true;
    }

    /**
     * See {@link #goForwardToPage(PelvizoFragment, String, boolean, int, int)}.
     */
    protected final void goForwardToPage(final PelvizoFragment fragment, final String fragmentTag, boolean allowStateLoss) {
        goForwardToPage(fragment, fragmentTag, allowStateLoss, R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * Navigates forward to the given {@link PelvizoFragment}.
     * @param fragment The {@link PelvizoFragment} to navigate forward to.
     * @param fragmentTag An identifying label for the given {@link PelvizoFragment}.
     * @param allowStateLoss See {@link androidx.fragment.app.FragmentTransaction#commit()}.
     */
    protected final void goForwardToPage(final PelvizoFragment fragment, final String fragmentTag, boolean allowStateLoss, final int enterAnim, final int exitAnim) {
        // The previous head is detached, not removed, so goBack can reattach it without recreating
        // it.
        SoftwareKeyboardUtil.hideSoftwareKeyboard(activity);

        if (activity == null || activity.isStopped()) {
            return;
        }

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(enterAnim, exitAnim);

        if (fragments.peekFirst() != null) {
            transaction.detach(fragments.peekFirst());
        }

        transaction.add(listener.getFragmentContainer(), fragment, fragmentTag);

        if (allowStateLoss) {
            transaction.commitAllowingStateLoss();
        }
        else {
            transaction.commit();
        }

        // The old head must be cleared before addFirst, or peekFirst would return the new
        // fragment.
        if (fragments.peekFirst() != null) {
            fragments.peekFirst().setIsCurrentFragment(false);
        }
        fragment.setIsCurrentFragment(true);
        fragments.addFirst(fragment);
    }

    /**
     * See {@link #switchToPage(PelvizoFragment, String, boolean, int, int)}.
     */
    protected final void switchToPage(final PelvizoFragment fragment, final String fragmentTag, boolean allowStateLoss) {
        switchToPage(fragment, fragmentTag, allowStateLoss, R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * Navigates to the given {@link PelvizoFragment}, and removes the current fragment from the stack.
     * @param fragment The {@link PelvizoFragment} to switch to.
     * @param allowStateLoss See {@link androidx.fragment.app.FragmentTransaction#commit()}.
     */
    protected final void switchToPage(final PelvizoFragment fragment, final String fragmentTag, boolean allowStateLoss, final int enterAnim, final int exitAnim) {
        SoftwareKeyboardUtil.hideSoftwareKeyboard(activity);

        if (activity == null || activity.isStopped()) {
            return;
        }

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(enterAnim, exitAnim);
        transaction.replace(listener.getFragmentContainer(), fragment, fragmentTag);

        if (allowStateLoss) {
            transaction.commitAllowingStateLoss();
        }
        else {
            transaction.commit();
        }

        // The stack must not be empty here, and the transaction is already committed when
        // removeFirst runs. The dropped fragment's current flag is left as it was.
        fragments.removeFirst();
        fragment.setIsCurrentFragment(true);
        fragments.addFirst(fragment);
    }
}
