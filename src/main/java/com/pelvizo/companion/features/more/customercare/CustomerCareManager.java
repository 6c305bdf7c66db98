/*
 * Base activity that keeps its own fragment stack in an ArrayDeque whose head is treated as the
 * visible fragment. goForwardToPage detaches the head, adds the new fragment to the Listener's
 * container and pushes it. goBack removes the head and re-attaches the one below, or finishes the
 * activity once the stack is empty. Both paths hide the keyboard, do nothing while the activity is
 * stopped, and mark the new head as current.
 */
package com.pelvizo.companion.features.more.customercare;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.base.ToolbarFragmentActivity;
import com.pelvizo.companion.data.GoBackType;
import com.pelvizo.companion.util.SoftwareKeyboardUtil;

import java.util.ArrayDeque;

public abstract class CustomerCareManager extends ToolbarFragmentActivity {

    /**
     * The subclass supplies the tag of the fragment that goBack must not pop, and the container id
     * that added fragments go into.
     */
    public interface Listener {
        String getHomeFragmentTag();
        int getFragmentContainer();
    }

    protected ToolbarFragmentActivity activity;
    protected Listener listener;

    protected FragmentManager fragmentManager;
    protected ArrayDeque<PelvizoFragment> fragments;
    protected PelvizoApp pelvizoApp;

    public static final String TAG_FRAGMENT_HOME = "fragment_tag_home";

    public static final String TAG_FRAGMENT_CUSTOMERCARE_FORM = "tag_fragment_customercare_form";

    /**
     * The cast runs at construction, so a subclass that doesn't implement Listener throws
     * ClassCastException as soon as it is created.
     */
    public CustomerCareManager() {
        try {
            activity = this;
            listener = (Listener) activity;
        } catch (Exception e) {
            throw new ClassCastException(e.getMessage());
        }

        fragmentManager = activity.getSupportFragmentManager();
        fragments = new ArrayDeque<>();
        pelvizoApp = PelvizoApp.getInstance();

    }

    // go back 1 fragment
    @Override
    public void goBack() {
        goBack(false);
    }


    public boolean goBack(boolean allowStateLoss) {
        return goBack(allowStateLoss,
                R.anim.slide_in_left, R.anim.slide_out_right);
    }


    // Use for user-generated actions (ie. hardware back button is pressed.)
    public boolean goBackHardware(boolean allowStateLoss) {
        PelvizoFragment currentFragment = fragments.peekFirst();

        // Let the current fragment veto the pop
        if (currentFragment != null && currentFragment.preventFragmentPop(GoBackType.BACK)) {

            // A veto returns true, reporting the back press as handled even though nothing was
            // popped.
            return true;
        }

        return goBack(allowStateLoss,
                R.anim.slide_in_left, R.anim.slide_out_right);
    }

    // go back 1 fragment
    public boolean goBack(boolean allowStateLoss,
                          int in_anim, int out_anim) {
        // Example: with stack [form, home], where home's tag equals getHomeFragmentTag(), the
        // first call pops form and returns true. The second sees home at the head and returns
        // false, as does any call on an empty stack.
        PelvizoFragment currentFragment = fragments.peekFirst();
        if (currentFragment != null &&
                !currentFragment.getTag().equals(listener.getHomeFragmentTag())) {
            return popTopFragment(allowStateLoss, in_anim, out_anim);
        } else {
            return false;
        }
    }





    private boolean popTopFragment(boolean allowStateLoss,
                                   int in_anim, int out_anim) {

        // The keyboard is hidden before the stopped check, so it is hidden even when the pop is
        // refused.
        SoftwareKeyboardUtil.hideSoftwareKeyboard(activity);

        if (activity == null || activity.isStopped()) {

            return false;
        }


        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.setCustomAnimations(in_anim, out_anim);

        // Remove destroys the popped fragment. The one below was only detached by goForwardToPage,
        // so attach brings its view back.
        ft.remove(fragments.removeFirst()); // removing the current fragment

        // When the last fragment is popped the activity finishes, yet the remove is still
        // committed below.
        if (fragments.peekFirst() != null) {
            ft.attach(fragments.peekFirst());

        } else {
            // No more fragments are present in the stack. Finish the activity
            activity.finish();
        }


        if (allowStateLoss) {
            ft.commitAllowingStateLoss();
        } else {
            ft.commit();
        }


        // Only the new head is flagged; the popped fragment's flag is left unchanged.
        if (fragments.peekFirst() != null) {
            fragments.peekFirst()
                    .setIsCurrentFragment(true);
        }

        return true;
    }

    protected final void goForwardToPage(PelvizoFragment fragment,
                                         String fragTag,
                                         boolean allowStateLoss) {

        goForwardToPage(fragment, fragTag,
                allowStateLoss,
                R.anim.slide_in_right, R.anim.slide_out_left);
    }

    // go forward 1 fragment (ie. add new fragment to stack)
    protected final void goForwardToPage(PelvizoFragment fragment,
                                         String fragTag,
                                         boolean allowStateLoss,
                                         int in_anim, int out_anim) {

        SoftwareKeyboardUtil.hideSoftwareKeyboard(activity);

        if (activity == null || activity.isStopped()) {
            return;
        }

        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.setCustomAnimations(in_anim, out_anim);

        if (fragments.peekFirst() != null) {
            ft.detach(fragments.peekFirst());
        }

        // goBack compares this tag with the home tag, so only a fragment added with that tag keeps
        // the stack from being popped to empty, which finishes the activity.
        ft.add(listener.getFragmentContainer(), fragment, fragTag);

        if (allowStateLoss) {
            ft.commitAllowingStateLoss();
        } else {
            ft.commit();
        }


        // The push comes last, so peekFirst here still returns the old head, which is unflagged.
        if (fragments.peekFirst() != null) {
            fragments.peekFirst()
                    .setIsCurrentFragment(false);
        }

        fragment.setIsCurrentFragment(true);
        // Since the push happens only after the stopped check and the commit, a refused navigation
        // leaves the stack unchanged.
        fragments.addFirst(fragment);
    }
}
