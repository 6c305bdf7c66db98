package com.pelvizo.companion.base;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;

import com.pelvizo.companion.views.FullPageBrandedProgress;

/**
 * The host must implement {@link ToolbarProgressCallback} so that your fragment can make
 * simple calls to its host in order to perform simple UI functions like updating the toolbar title
 */
public abstract class PelvizoFragment extends AppStateListenerFragment {

    public interface ToolbarProgressCallback {
        void hideFullPageProgress(FullPageBrandedProgress.HideListener listener);

        void hideFullPageProgress();

        void showFullPageProgress();

        /**
         * Progress view being used for this activity, if you need to modify progress key colors etc..
         *
         * @return FullPageBrandedProgress for this activity
         */
        FullPageBrandedProgress getProgressView();

        void showToolbarHamburgerIcon(boolean show, String hamburgerIconDescription, View.OnClickListener clickListener);

        void showToolbarBackButton(boolean show, String contentDescription, View.OnClickListener clickListener);

        void showToolbarRightButtonIcon(boolean show, boolean setContentDescription, String contentDescription, Drawable drawable, View.OnClickListener clickListener);

        void showToolbarRightButtonText(boolean show, String text, View.OnClickListener clickListener);

        void setToolbarTitle(String title, String contentDescription, boolean isSubscript);

        void goBack();
    }

    /**
     * By default a pop is never prevented; subclasses override this to block it.
     */
    public boolean preventFragmentPop(int backType) {
        return false;
    }

    boolean onCreateCalled;
    boolean onDetachCalled;
    protected ToolbarProgressCallback pelvizoFragmentCallback;
    boolean isCurrent;

    /**
     * Retaining is the default; subclasses return false to opt out.
     */
    protected boolean shouldRetainInstance() {
        return true;
    }

    @Override

    public void onAttach(Context context) {
        // Set before super.onAttach so that DebugLoggingFragment logs onAttach and every later
        // callback.
        setLogLifeCycleCallbacks(true);
        super.onAttach(context);
        try {
            // The host context must implement ToolbarProgressCallback, or attaching fails.
            pelvizoFragmentCallback = (ToolbarProgressCallback) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement PelvizoFragment.Callback");
        }
        // Cleared on every attach, so a retained instance that is reattached counts as added
        // again.
        onDetachCalled = false;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained fragment skips onCreate on configuration changes, so onCreateCalled stays
        // true across them.
        if (shouldRetainInstance()) {
            //keep this fragment instance (and its state) across configuration changes
            setRetainInstance(true);
        }
        onCreateCalled = true;
    }

    @Override
    public Animation onCreateAnimation(int transit, final boolean enter, int nextAnim) {
        Animation animation;

        // Handle the case where this Fragment is being destroyed or created.
        // In this case, nextAnim returns 0, and loadAnimation cannot be used, because it
        // needs an animation resource.
        if (nextAnim == 0) {
            // With no animation resource, both hooks fire back to back with a null animation, so
            // subclasses always get a start and an end.
            onFragmentTransactionStart(null, enter);
            onFragmentTransactionEnd(null, enter);
            animation = super.onCreateAnimation(transit, enter, nextAnim);
        } else {
            if (isLogLifeCycleCallbacks()) {
                log("onCreateAnimation");
            }
            // Wrapping the loaded animation in a set (shared interpolator) still lets the listener
            // report its start and end.
            AnimationSet animationSet = new AnimationSet(true);
            // Needs a non-null activity, which holds while the fragment is attached.
            Animation a = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            a.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // Called at the start of the fragment transition
                    onFragmentTransactionStart(animation, enter);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Called at the end of the fragment transition
                    onFragmentTransactionEnd(animation, enter);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    onFragmentTransactionAnimationRepeat(animation, enter);
                }
            });
            animationSet.addAnimation(a);
            animation = animationSet;
        }

        return animation;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        onDetachCalled = true;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }

    /**
     * @return True, if fragment has been created and not detached already.
     */
    public final boolean isAddedToActivity() {
        // True from the first onCreate until onDetach. A later onAttach sets it back to true
        // without a new onCreate.
        if (this.onCreateCalled && !this.onDetachCalled) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * @return Boolean, true if this fragment instance has been marked as the current one via
     * {@link #setIsCurrentFragment(boolean)}
     */
    public final boolean isCurrentFragment() {
        return isCurrent;
    }

    /**
     * isCurrent changes only through this setter; nothing in this class updates it on its own.
     */
    public final void setIsCurrentFragment(boolean isCurrent) {
        this.isCurrent = isCurrent;
    }

    protected void onFragmentTransactionAnimationRepeat(Animation animation, boolean enter) {
        /*
         Hook for subclasses. See {@link #onCreateAnimation(int, boolean, int)} for more details
         */
    }

    protected void onFragmentTransactionEnd(Animation animation, boolean enter) {
        /*
         Hook for subclasses. See {@link #onCreateAnimation(int, boolean, int)} for more details
         */
    }

    protected void onFragmentTransactionStart(Animation animation, boolean enter) {
        /*
         Hook for subclasses. See {@link #onCreateAnimation(int, boolean, int)} for more details
         */
    }

}
