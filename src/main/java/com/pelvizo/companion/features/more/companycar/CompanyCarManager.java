/*
 * Keeps a hand-managed stack of PelvizoFragment pages inside one activity, with the deque's head
 * as the visible page. goForwardToPage detaches the head, adds the new page to the container the
 * Listener names, and pushes it. goBack and goBackHardware pop through popTopFragment, which
 * removes the head and either reattaches the page beneath it or finishes the activity. The deque
 * and each page's current flag change together with every transaction, so pages should only be
 * pushed and popped through these methods.
 */
package com.pelvizo.companion.features.more.companycar;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.base.ToolbarFragmentActivity;
import com.pelvizo.companion.data.GoBackType;
import com.pelvizo.companion.util.SoftwareKeyboardUtil;

import java.util.ArrayDeque;

public abstract class CompanyCarManager extends ToolbarFragmentActivity {
    protected ToolbarFragmentActivity activity;
    protected FragmentManager fragmentManager;
    /**
     * Newest page first: peekFirst is the page on screen, and it is null before any page has been
     * pushed.
     */
    protected ArrayDeque<PelvizoFragment> fragments;
    protected PelvizoApp pelvizoApp;
    protected Listener listener;

    public final static String TAG_FRAGMENT_HOME = "fragment_tag_home";
    public static final String TAG_FRAGMENT_COMPANY_CAR_SCHEDULE_SERVICE = "tag_fragment_company_car_schedule_service";
    public static final String TAG_FRAGMENT_COMPANY_CAR_ACCIDENT_REPORTING =
            "tag_fragment_company_car_accident_reporting";
    public static final String TAG_FRAGMENT_COMPANY_CAR_TIRE_REPAIR = "tag_fragment_company_car_tire_repair";
    public static final String TAG_FRAGMENT_COMPANY_CAR_GLASS_REPAIR = "tag_fragment_company_car_glass_repair";
    public static final String TAG_FRAGMENT_COMPANY_CAR_CONTACT = "tag_fragment_company_car_contact";
    public static final String TAG_FRAGMENT_COMPANY_CAR_TIRE_REPAIR_DETAILS = "tag_fragment_company_car_tire_repair_details";
    public static final String TAG_FRAGMENT_OSS_SELECT_DEALER = "tag_fragment_oss_select_dealer";

    /**
     * Casting this to Listener fails unless the concrete subclass implements Listener. That
     * failure is rethrown as a ClassCastException carrying the original message.
     */
    public CompanyCarManager() {
        try {
            this.activity = this;
            listener = (Listener)activity;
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
     * Lets the visible page veto a hardware back press before anything is popped. The head is read
     * directly, so at least one page must be on the stack. Returns true when vetoed and when
     * popped.
     */
    public boolean goBackHardware(boolean allowingStateLoss) {
        // firstly check if current fragment pressing hardware back button should be stopped
        if (fragments.peekFirst().preventFragmentPop(GoBackType.BACK)) {
            return true;
        } else {
            return goBack(allowingStateLoss, R.anim.slide_in_left, R.anim.slide_out_right);
        }
    }

    /**
     * Returns false and leaves the stack alone in three cases: the stack is empty, the visible
     * page's tag equals the Listener's home tag, or popTopFragment declines because the activity
     * is stopped. The home page is therefore never popped here.
     */
    public boolean goBack(boolean allowingStateLoss, int startingAnim, int endingAnim) {
        boolean popped = false;
        PelvizoFragment currFragment = fragments.peekFirst();
        if (currFragment != null && !currFragment.getTag().equals(listener.getHomeFragmentTag())) {
            popped = popTopFragment(allowingStateLoss, startingAnim, endingAnim);
        }
        return popped;
    }

    protected final void goForwardToPage(PelvizoFragment fragment, String tag, boolean preventDoublePage) {
        goForwardToPage(fragment, tag, preventDoublePage, R.anim.slide_in_right, R.anim.slide_out_left);
    }

    protected final void goForwardToPage(PelvizoFragment fragment, String tag, boolean preventDoublePage, int
            startingAnim, int endingAnim) {
        SoftwareKeyboardUtil.hideSoftwareKeyboard(activity);
        // While the activity is stopped the page is neither shown nor pushed and is simply
        // dropped, though the keyboard has already been hidden.
        if (activity != null && !activity.isStopped()) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // Must come before detach and add, because custom animations only apply to operations
            // queued after them.
            fragmentTransaction.setCustomAnimations(startingAnim, endingAnim);
            if (fragments.peekFirst() != null) {
                fragmentTransaction.detach(fragments.peekFirst());
            }
            fragmentTransaction.add(listener.getFragmentContainer(), fragment, tag);
            // When preventDoublePage is true the commit allows state loss. Otherwise commit() is
            // used, which throws if the activity state has already been saved.
            if (preventDoublePage) {
                fragmentTransaction.commitAllowingStateLoss();
            } else {
                fragmentTransaction.commit();
            }
            // The old head is still first here, so it is marked not current before the new page
            // goes on top.
            if (fragments.peekFirst() != null) {
                fragments.peekFirst().setIsCurrentFragment(false);
            }
            fragment.setIsCurrentFragment(true);
            fragments.addFirst(fragment);
        }
    }

    /**
     * Its only caller is goBack, after the home-tag check. The finish branch is therefore reached
     * only when the last page left is not the home page.
     */
    private boolean popTopFragment(boolean allowingStateLoss, int startingAnim, int endingAnim) {
        SoftwareKeyboardUtil.hideSoftwareKeyboard(activity);
        boolean successfulPop = false;

        if (activity != null && !activity.isStopped()) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.setCustomAnimations(startingAnim, endingAnim);
            // removeFirst runs before the peekFirst below, so the attach targets the page that was
            // beneath the removed one.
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
            //noinspection ConstantConditions
            if (fragments.peekFirst() != null) {
                fragments.peekFirst().setIsCurrentFragment(true);
            }
            successfulPop = true;
        }
        return successfulPop;
    }

    /**
     * getFragmentContainer gives the view id that pages are added into. getHomeFragmentTag gives
     * the tag that goBack refuses to pop.
     */
    public interface Listener {
        int getFragmentContainer();

        String getHomeFragmentTag();
    }
}
