/*
 * Base activity that keeps its own stack of PelvizoFragments in step with FragmentManager
 * transactions. The head of the deque is the visible fragment. Going forward detaches the current
 * head, adds the new fragment into the container the subclass names, and pushes it. Going back
 * removes the head and reattaches the one below, or finishes the activity when none is left; a
 * fragment whose tag matches the subclass's home tag is never popped. Each change updates the
 * isCurrentFragment flag of the new head.
 */
package com.pelvizo.companion.features.more.legal;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.base.ToolbarFragmentActivity;
import com.pelvizo.companion.data.GoBackType;
import com.pelvizo.companion.util.SoftwareKeyboardUtil;

import java.util.ArrayDeque;

public abstract class LegalInfoManager extends ToolbarFragmentActivity {

	// FRAGMENT TAGS
	public final static String TAG_FRAGMENT_HOME = "fragment_tag_home";

	// LEGAL INFO FRAGMENT TAGS
	public final static String TAG_FRAGMENT_LEGALINFO_ABOUT = "tag_fragment_about";
	public final static String TAG_FRAGMENT_LEGALINFO_TERMS = "tag_fragment_term_of_use";
	public final static String TAG_FRAGMENT_LEGALINFO_PRIVACY = "tag_fragment_legalinfo_terms";

	protected FragmentManager fragmentManager;
	/**
	 * Head is the visible fragment; every push adds at the head and every pop removes the head.
	 */
	protected ArrayDeque<PelvizoFragment> fragments;
	protected PelvizoApp pelvizoApp;
	protected ToolbarFragmentActivity activity;
	protected Listener listener;

	/**
	 * The subclass must implement Listener; if it does not, the cast fails here and construction
	 * throws ClassCastException.
	 */
	public LegalInfoManager() {
		try {
			this.activity = (ToolbarFragmentActivity) this;
			this.listener = (Listener) activity;
		} catch (Exception cce) {
			throw new ClassCastException(cce.getMessage());
		}

		this.fragmentManager = activity.getSupportFragmentManager();
		this.fragments = new ArrayDeque<>();
		this.pelvizoApp = PelvizoApp.getInstance();
	}

	@Override
	public void goBack() {
		// Uses a normal commit and the default slide animations; the boolean result is dropped.
		goBack(false);
	}

	public boolean goBack(boolean allowStateLoss) {
		return goBack(allowStateLoss, R.anim.slide_in_left, R.anim.slide_out_right);
	}

	/**
	 * Returns true when the back press is handled, either because the current fragment vetoed the
	 * pop or because a pop happened; it returns false when nothing was popped.
	 */
	public boolean goBackHardware(boolean allowStateLoss) {
		/* Make sure the fragment that is currently visible is okay with being popped (1 = back button).*/
		PelvizoFragment current = fragments.peekFirst();
		if (current != null && current.preventFragmentPop(GoBackType.BACK)) {
			return true;
		}

		return goBack(allowStateLoss, R.anim.slide_in_left, R.anim.slide_out_right);
	}

	public boolean goBack(boolean allowStateLoss, int enterAnimId, int exitAnimId) {
		PelvizoFragment fragment = fragments.peekFirst();

		/* Nothing to pop when the stack is empty or the home fragment is on top. */
		if (fragment == null || fragment.getTag().equals(listener.getHomeFragmentTag())) {
			return false;
		}

		return popTopFragment(allowStateLoss, enterAnimId, exitAnimId);
	}

	private boolean popTopFragment(boolean allowStateLoss, int enterAnimId, int exitAnimId) {
		SoftwareKeyboardUtil.hideSoftwareKeyboard(activity);

		// The keyboard is hidden even when the pop is refused because the activity is stopped.
		if (activity == null || activity.isStopped()) {
			return false;
		}

		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.setCustomAnimations(enterAnimId, exitAnimId);
		// removeFirst runs before the next peek, so the peek yields the fragment that was
		// underneath.
		transaction.remove(fragments.removeFirst());

		if (fragments.peekFirst() != null) {
			transaction.attach(fragments.peekFirst());
		} else {
			/* At the bottom of our stack so we kill the entire activity. */
			activity.finish();
		}

		if (allowStateLoss) {
			transaction.commitAllowingStateLoss();
		} else {
			transaction.commit();
		}

		/* Change the current fragment. */
		if (fragments.peekFirst() != null) {
			fragments.peekFirst().setIsCurrentFragment(true);
		}

		return true;
	}

	protected final void goForwardToPage(PelvizoFragment fragment, String tag, boolean allowStateLoss) {
		goForwardToPage(fragment, tag, allowStateLoss, R.anim.slide_in_right, R.anim.slide_out_left);
	}

	protected final void goForwardToPage(PelvizoFragment fragment, String tag, boolean allowStateLoss,
	  int enterFragmentAnim, int exitFragmentAnim) {
		SoftwareKeyboardUtil.hideSoftwareKeyboard(activity);

		// On a stopped activity neither the stack nor the fragments change.
		if (activity == null || activity.isStopped()) {
			return;
		}

		/* Create transaction. */
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.setCustomAnimations(enterFragmentAnim, exitFragmentAnim);

		/* Detach current fragment. */
		if (fragments.peekFirst() != null) {
			transaction.detach(fragments.peekFirst());
		}

		/* Add the new fragment. */
		transaction.add(listener.getFragmentContainer(), fragment, tag);

		/* Commit added action. */
		if (allowStateLoss) {
			transaction.commitAllowingStateLoss();
		} else {
			transaction.commit();
		}

		/* Change the current fragment. */
		if (fragments.peekFirst() != null) {
			fragments.peekFirst().setIsCurrentFragment(false);
		}
		
		fragment.setIsCurrentFragment(true);

		/* Add new fragment. */
		fragments.addFirst(fragment);
	}

	/**
	 * Supplied by the subclass: the container view id for added fragments and the tag of the
	 * fragment that goBack must not pop.
	 */
	public interface Listener {
		int getFragmentContainer();

		String getHomeFragmentTag();
	}
}
