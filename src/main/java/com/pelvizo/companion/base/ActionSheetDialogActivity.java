/*
 * Hosts a layout supplied by a subclass inside a modal action sheet that sits in a fixed container
 * layout. onCreate sets the container, makes dismissal of the sheet finish the activity, puts
 * getContentLayout() into the sheet and shows it. Later setContentView calls are refused. The
 * visibility flag from the sheet listener is saved so that a recreated activity shows the sheet
 * again without replaying its animation.
 */
package com.pelvizo.companion.base;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.pelvizo.companion.R;
import com.pelvizo.companion.util.SoftwareKeyboardUtil;
import com.pelvizo.companion.views.ActionSheetDialog;
import com.pelvizo.companion.views.FullPageBrandedProgress;

/**
 * The ActionSheetActivity is a fundamental base for use in modal action
 * sheet views
 *
 * Subclasses will define the layout that is placed inside the ActionSheetView
 * (Override {@link #getContentLayout()}, (See {@link com.pelvizo.companion.views.ActionSheetDialog} for
 * example usage).
 */
public abstract class ActionSheetDialogActivity extends AppStateListenerActivity {

    /**
     * Despite the key's wording, the stored value says whether the restored sheet should animate
     * in: it is the negation of actionSheetVisible.
     */
    private static final String KEY_ACTION_SHEET_SHOULD_ANIMATE = "key_action_sheet_visible";
    ActionSheetDialog actionSheet;
    FullPageBrandedProgress progress;
    /**
     * Guards setContentView so that only the first call, the container layout set in onCreate,
     * takes effect.
     */
    boolean contentViewSet;
    boolean actionSheetVisible;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_action_sheet);

        actionSheet = (ActionSheetDialog) findViewById(R.id.dashboard_action_sheet);

        actionSheet.setActionSheetListener(new ActionSheetDialog.ActionSheetListener() {
            @Override
            public void onActionSheetShown() {
                actionSheetVisible = true;
            }

            @Override
            public void onActionSheetDismissed() {
                // Dismissing the sheet ends the activity, and passing 0 for both animations turns
                // off the activity's exit transition.
                finish();
                overridePendingTransition(0,0);
            }



        });

        actionSheet.getRootView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                log("root view touch");
                // With gesture detection on, a touch on the root view dismisses the sheet and
                // consumes the event. Otherwise it drops focus and hides the keyboard, then
                // returns false so the touch still reaches other handlers.
                if (actionSheet.hasGestureDetection()) {
                    actionSheet.dismiss();
                    return true;
                }
                else {
                    if (getCurrentFocus() != null) {
                        getCurrentFocus().clearFocus();
                    }
                    SoftwareKeyboardUtil.hideSoftwareKeyboard(ActionSheetDialogActivity.this);
                    return false;
                }
            }
        });
        actionSheet.setContent(getContentLayout());
        // On recreation the saved flag is read: if the sheet was already visible the flag is
        // false, so the sheet reappears without animation.
        if (savedInstanceState != null){
            actionSheet.show(true, savedInstanceState.getBoolean(KEY_ACTION_SHEET_SHOULD_ANIMATE));
        } else {
            actionSheet.show(true, true);
        }

        progress = (FullPageBrandedProgress) findViewById(R.id.dashboard_action_sheet_progress);
    }

    public ActionSheetDialog getActionSheet() {
        return actionSheet;
    }

    protected FullPageBrandedProgress getFullPageProgress() {
        return progress;
    }

    public abstract int getContentLayout();

    @Override
    public void setContentView(int layoutResID) {
        if (!contentViewSet) {
            super.setContentView(layoutResID);
            contentViewSet = true;
        }
        else {
            log("Cannot call setContentView() in ActionSheetActivity subclass!");
        }
    }

    /**
     * Back goes through dismiss, so the sheet listener finishes the activity instead of the
     * default back handling.
     */
    @Override
    public void onBackPressed() {
        actionSheet.dismiss();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_ACTION_SHEET_SHOULD_ANIMATE, !actionSheetVisible);
    }
}
