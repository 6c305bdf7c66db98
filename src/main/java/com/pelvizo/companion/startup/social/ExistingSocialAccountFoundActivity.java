/*
 * Builds a notice screen from two intent extras, an e-mail string and a serialized array of
 * provider objects, and fills one formatted message with them. providerNames turns the array into
 * a comma-separated list for that message. The close icon only finishes this screen, while the
 * sign-in button returns to SignInActivity and then finishes. Callers must put the extras under
 * the two public keys; when either is missing the message is still shown, with an empty e-mail or
 * an empty provider list instead of an error.
 */
package com.pelvizo.companion.startup.social;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.obdaren.fcaclient.data.vadb.social.GigyaSocialProvider;
import com.pelvizo.companion.R;
import com.pelvizo.companion.base.DebugLoggingActivity;
import com.pelvizo.companion.startup.SignInActivity;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontTextView;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Shown when the e-mail of a social sign-up (given_email) belongs to an account that is already
 * linked to other social sign-ins (found_social_providers). It names those providers so the user
 * signs in with one of them; the button leads back to the sign-in screen.
 */
public class ExistingSocialAccountFoundActivity extends DebugLoggingActivity {

    public static final String ARG_FOUND_SOCIAL_PROVIDERS = "found_social_providers";
    public static final String ARG_GIVEN_EMAIL = "given_email";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_existing_social_account_found);

        String email = getIntent().getStringExtra(ARG_GIVEN_EMAIL);
        // getSerializableExtra yields null when the extra is absent; providerNames turns that into
        // an empty string, because null fails its instanceof test.
        String providers = providerNames(getIntent().getSerializableExtra(ARG_FOUND_SOCIAL_PROVIDERS));

        CustomFontTextView message = findViewById(R.id.existing_social_account_message);
        // The string resource receives the e-mail first and the provider list second, so its
        // placeholders must keep that order; a null e-mail is replaced by an empty string so the
        // text never shows a null value.
        message.setText(getString(R.string.social_existing_social_account_body,
                email == null ? "" : email, providers));

        ImageView close = findViewById(R.id.existing_social_account_close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        CallToActionButton signIn = findViewById(R.id.existing_social_account_sign_in);
        signIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ExistingSocialAccountFoundActivity.this, SignInActivity.class);
                // With CLEAR_TOP, an existing SignInActivity in the back stack is brought forward
                // and the screens above it are removed, rather than a second sign-in screen being
                // stacked; finish() then also drops this screen.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * The distinct provider names of the found account, joined by commas.
     */
    static String providerNames(Serializable extra) {
        // The LinkedHashSet keeps the order in which providers first appear and drops repeats.
        // Names are capitalised before they are added, so "abc" and "Abc" count as one: the array
        // ["abc", "xyz", "Abc"] gives "Abc, Xyz".
        Set<String> names = new LinkedHashSet<>();
        // Any extra that is not an object array, and any element that is not a provider or whose
        // provider name is null, is skipped, so bad input gives a shorter or empty list rather
        // than an exception.
        if (extra instanceof Object[]) {
            for (Object o : (Object[]) extra) {
                if (o instanceof GigyaSocialProvider && ((GigyaSocialProvider) o).getProvider() != null) {
                    String name = ((GigyaSocialProvider) o).getProvider();
                    names.add(name.isEmpty() ? name : Character.toUpperCase(name.charAt(0)) + name.substring(1));
                }
            }
        }
        StringBuilder sb = new StringBuilder();
        for (String name : names) {
            // A separator goes before every name except the first, so a single name has no comma.
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(name);
        }
        return sb.toString();
    }
}
