/*
 * Lists three backend environments as tappable rows, shows a check mark on the chosen one and
 * stores its code in PelvizoApp. The choice lives only in selectedFcaEnvironment until
 * saveEnvironments copies it out. The saved flag makes each stretch between onResume and onPause
 * write at most once. Done also signs the user out to the landing screen.
 */
package com.pelvizo.companion.components;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.base.DebugLoggingActivity;
import com.pelvizo.companion.util.NavigationUtil;
import com.pelvizo.companion.views.FullPageBrandedProgress;

/**
 * Lets the user pick the backend environment. The choice is written to PelvizoApp on Done and also
 * whenever the screen pauses.
 */
public class EnvironmentSwitcher extends DebugLoggingActivity implements View.OnClickListener
{
    RelativeLayout fca_prod;
    RelativeLayout fca_staging;
    RelativeLayout fca_test;

    ImageView fca_prod_check;
    ImageView fca_staging_check;
    ImageView fca_test_check;

    TextView doneButton;
    FullPageBrandedProgress progress;

    /**
     * Environment code behind the visible check mark; it starts from PelvizoApp and changes with
     * each row tap.
     */
    private int selectedFcaEnvironment;

    /**
     * True once the current selection has been written since the last onResume. onPause checks it,
     * so the pause that follows Done does not write a second time.
     */
    boolean saved;

    private PelvizoApp pelvizoApp;
    Toolbar toolbar;
    ImageView backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        pelvizoApp = PelvizoApp.getInstance();

        setContentView(R.layout.fca_environment_switcher);
        toolbar = findViewById(R.id.toolbar);

        TextView headerTitleTextView = findViewById(R.id.header_title);
        headerTitleTextView.setText("Switch Environment");

        backButton = findViewById(R.id.back_button);
        backButton.setVisibility(View.VISIBLE);
        backButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.arrow_left));
        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View view)
            {
                onBackPressed();
            }
        });

        doneButton = findViewById(R.id.done_button);
        doneButton.setVisibility(View.VISIBLE);
        doneButton.setText(R.string.menu_done);
        doneButton.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View view)
            {
                saveEnvironments(true);
            }
        });

        progress = findViewById(R.id.progress);

        TextView buildNo = findViewById(R.id.buildnumber);
        // The build number view may be absent from the layout, which is why it is null-checked.
        if(buildNo != null) {
            buildNo.setText("CURRENT BUILD # "+ getString(R.string.build));
        }

        fca_prod = findViewById(R.id.fca_prod);
        fca_staging = findViewById(R.id.fca_staging);
        fca_test = findViewById(R.id.fca_test);

        fca_prod_check = findViewById(R.id.fca_prod_check);
        fca_staging_check = findViewById(R.id.fca_staging_check);
        fca_test_check = findViewById(R.id.fca_test_check);

        fca_prod.setOnClickListener(this);
        fca_staging.setOnClickListener(this);
        fca_test.setOnClickListener(this);

        // The check mark starts on the environment PelvizoApp currently holds.
        setSelected(pelvizoApp.getEnvironment());
    }

    // 1 = prod, 2 = staging, anything else = test
    private void setSelected(int environment)
    {
        selectedFcaEnvironment = environment;
        switch (environment)
        {
            case 1:
                fca_prod_check.setVisibility(View.VISIBLE);
                fca_staging_check.setVisibility(View.INVISIBLE);
                fca_test_check.setVisibility(View.INVISIBLE);
                break;
            case 2:
                fca_prod_check.setVisibility(View.INVISIBLE);
                fca_staging_check.setVisibility(View.VISIBLE);
                fca_test_check.setVisibility(View.INVISIBLE);
                break;
            default:
                fca_prod_check.setVisibility(View.INVISIBLE);
                fca_staging_check.setVisibility(View.INVISIBLE);
                fca_test_check.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Resetting on resume means the next pause writes again, so a selection made after
        // returning to the screen is not lost.
        saved = false;
    }

    @Override
    protected void onPause(){
        super.onPause();
        // Back and Done both end up here. Back only calls finish, so the selection is still
        // written during the pause that follows. After Done the flag is already true and the write
        // is skipped.
        if(!saved){
            saveEnvironments(false);
            saved = true;
        }
    }

    private void saveEnvironments(boolean finish)
    {
        pelvizoApp.setEnvironment(selectedFcaEnvironment);
        saved = true;
        if (finish)
        {
            // Done leaves through sign-out to the landing screen, while the back button just
            // closes this screen.
            NavigationUtil.signOutToLanding(this);
        }
    }


    @Override
    public void onClick(View v)
    {
        // Test is stored as 3. Because setSelected treats any code other than 1 or 2 as test, a
        // click from any other view also selects test.
        switch (v.getId())
        {
            case R.id.fca_prod:
                setSelected(1);
                break;
            case R.id.fca_staging:
                setSelected(2);
                break;
            case R.id.fca_test:
                setSelected(3);
                break;
            default:
                setSelected(3);
                break;
        }
    }

    @Override
    public void onBackPressed(){
        // Back skips the default handling and just finishes; onPause then stores the current
        // selection.
        finish();
    }
}
