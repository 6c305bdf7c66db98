/*
 * Shows legal content in one activity. onCreate reads two boolean extras and opens either the
 * legal-info menu or the privacy page directly. The menu's About and Terms callbacks push the same
 * MoreFragmentLegalContainer, each with a different content type and JSON asset path. Back and
 * keyboard handling match the other drawer activities, popping pages through goBackHardware before
 * finishing.
 */
package com.pelvizo.companion.navigation_drawer;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.pelvizo.companion.R;
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.features.more.legal.LegalInfoManager;
import com.pelvizo.companion.features.more.legal.MoreFragmentLegalContainer;
import com.pelvizo.companion.features.more.legal.MoreFragmentLegalInfo;

public class LegalInfoActivity extends LegalInfoManager implements LegalInfoManager.Listener,
        MoreFragmentLegalInfo.Callback {

    @Override
    public int getFragmentContainer() {
        return R.id.flMainBase;
    }

    @Override
    public String getHomeFragmentTag() {
        return "fragment_tag_home";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        /*
         *  If the Legal Info screen was opened,
         *    open Legal Info Fragment
         *  If the Privacy Policy screen was opened
         *    open the Privacy Policy Fragment directly
         */
        Intent intent = getIntent();
        // "fragment_type_legal_info" is checked first, so if both flags are true the menu wins; if
        // neither is set, no page is opened.
        boolean bLegalInfo = intent.getBooleanExtra("fragment_type_legal_info",false);

        if (bLegalInfo) {
            goForwardToPage(new MoreFragmentLegalInfo(), "fragment_tag_home",
                    false, R.anim.slide_in_up, R.anim.hold);
        } else {
            boolean bPrivacyPolicy = intent.getBooleanExtra("fragment_type_privacy",false);
            if (bPrivacyPolicy) {
                PelvizoFragment fragment = new MoreFragmentLegalContainer();

                Bundle b = new Bundle();
                // The container is told what to show by two arguments: the LegalInfoType value and
                // the JSON asset path.
                b.putInt("legal_container_arg_content_type", MoreFragmentLegalInfo.LegalInfoType.PRIVACY);
                b.putString("legal_container_arg_json_file", "json/privacy.json");
                fragment.setArguments(b);

                // Unlike the menu, the privacy page is pushed with 0 for both animation arguments
                // and under its own tag rather than the home tag.
                goForwardToPage(fragment, "tag_fragment_legalinfo_terms", false,0,0);
            }
        }
    }


    @Override
    public void onBackPressed() {

        if(fullPageProgressVisible())
        {
            return;
        }

        // Back does nothing during full-page progress. Otherwise it pops pages through
        // goBackHardware and finishes only when that call reports false.
        if(!goBackHardware(false) && !fullPageProgressVisible())
        {
            finish();
            overridePendingTransition(2130772022, 2130772021);
        }
    }

    /**
     * Allows the virtual keyboard to be closed when clicking outside the EditText
     * @param ev - motion event
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A press outside the focused EditText's visible rectangle, measured in raw screen
        // coordinates, hides the soft keyboard; the event is always passed on.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (v instanceof EditText) {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);
                if (!outRect.contains((int)ev.getRawX(), (int)ev.getRawY())) {
                    InputMethodManager imm = (InputMethodManager)
                            getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }


    @Override
    public void onLegalInfoAboutClicked() {
        // Each click creates a new container fragment rather than reusing one.
        PelvizoFragment fragment = new MoreFragmentLegalContainer();

        Bundle b = new Bundle();
        // About and Terms differ only in type, asset path and tag, so a new legal page follows the
        // same three-part pattern.
        b.putInt("legal_container_arg_content_type", MoreFragmentLegalInfo.LegalInfoType.ABOUT);
        b.putString("legal_container_arg_json_file", "json/about.json");
        fragment.setArguments(b);

        goForwardToPage(fragment, "tag_fragment_about", false);
    }

    @Override
    public void onLegalInfoTermsClicked() {
        PelvizoFragment fragment = new MoreFragmentLegalContainer();

        Bundle b = new Bundle();
        b.putInt("legal_container_arg_content_type", MoreFragmentLegalInfo.LegalInfoType.TERMS);
        b.putString("legal_container_arg_json_file", "json/terms_of_use.json");
        fragment.setArguments(b);

        goForwardToPage(fragment, "tag_fragment_term_of_use", false);
    }


}
