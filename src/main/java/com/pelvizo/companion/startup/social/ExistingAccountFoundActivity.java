package com.pelvizo.companion.startup.social;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.pelvizo.companion.R;
import com.pelvizo.companion.base.DebugLoggingActivity;
import com.pelvizo.companion.startup.ForgotPasswordActivity;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontTextView;

/**
 * Shown when the e-mail of a social sign-up already belongs to an account (found_email_key, when
 * known). The user goes back to account setup to link the social sign-in to that account with its
 * password, or resets the password first.
 */
public class ExistingAccountFoundActivity extends DebugLoggingActivity {

    public static final String ARG_FOUND_EMAIL = "found_email_key";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_existing_account_found);

        String email = getIntent().getStringExtra(ARG_FOUND_EMAIL);
        CustomFontTextView message = findViewById(R.id.existing_account_message);
        if (TextUtils.isEmpty(email)) {
            message.setText(R.string.social_existing_account_body);
        } else {
            message.setText(getString(R.string.social_existing_account_body_email, email));
        }

        ImageView close = findViewById(R.id.existing_account_close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Back to the account setup screen, whose second form links an existing account.
        CallToActionButton link = findViewById(R.id.existing_account_link);
        link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        CustomFontTextView forgotPassword = findViewById(R.id.existing_account_forgot_password);
        forgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ExistingAccountFoundActivity.this, ForgotPasswordActivity.class));
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });
    }
}
