/*
 * Shows a disclaimer screen whose text view joins four string resources into one styled string,
 * with the second resource shown bold, coloured and tappable. onCreate inflates the layout, turns
 * on link handling for the text view, builds the text through setUconnectExtraText, and makes the
 * back image set a result code before going back. The click span, the text view field and the
 * builder method share the same second string: it is both the visible link text and the address
 * that gets opened.
 */
package com.pelvizo.companion.features.more.uconnect;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.pelvizo.companion.R;
import com.pelvizo.companion.components.NoUnderlineClickableSpan;
import com.pelvizo.companion.util.Util;
import com.pelvizo.companion.views.CustomFontTextView;

public class MoreActivityUConnectDisclaimer extends AppCompatActivity {

    /**
     * Covers only the second phrase of the built text. On tap it reads the same string resource
     * used as the visible link text and passes it to Util.startWebActivity as the address, so
     * changing that resource changes both what is shown and where it leads.
     */
    private NoUnderlineClickableSpan onClickUconnectExtraContentLink = new NoUnderlineClickableSpan() {
        @Override
        public void onClick(View view) {
            Util.startWebActivity(MoreActivityUConnectDisclaimer.this, MoreActivityUConnectDisclaimer.this.getResources().getString(R.string.fca_account_anotation_link));
        }
    };
    private CustomFontTextView uconnectExtraText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_uconnect_disclaimer);

        uconnectExtraText = findViewById(R.id.more_menu_uconnect_extra_textlink);

        // Without LinkMovementMethod the clickable span gets no touch events and the link would
        // only look styled.
        uconnectExtraText.setMovementMethod(LinkMovementMethod.getInstance());
        setUconnectExtraText();

        ImageView backButton = findViewById(R.id.more_menu_uconnect_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result is set before onBackPressed finishes the activity, so a caller that
                // started it for a result receives RESULT_FIRST_USER rather than the default
                // cancelled code.
                setResult(RESULT_FIRST_USER);
                onBackPressed();
            }
        });

    }

    /**
     * Only delegates to the superclass, so view creation behaves as in AppCompatActivity.
     */
    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        return super.onCreateView(parent, name, context, attrs);
    }

    private void setUconnectExtraText() {
        // The trailing space keeps the link apart from the preceding words, and it counts in
        // phrase1.length(), which the span offsets below depend on.
        String phrase1 = getResources().getString(R.string.fca_account_anotation) + " ";
        String phrase2 = getResources().getString(R.string.fca_account_anotation_link);
        String phrase3 = getResources().getString(R.string.fca_account_account_anotation_ending);
        String phrase4 = getResources().getString(R.string.mobile_app_legal_text);
        int textColor = ContextCompat.getColor(this, R.color.blue0032);
        SpannableString spannableString = new SpannableString(phrase1 + phrase2 + phrase3 + phrase4);
        // The three spans share the range [phrase1.length(), phrase1.length() + phrase2.length()).
        // For example, a 10-character phrase1 including its space and a 5-character phrase2 give
        // indices 10 to 14. SPAN_EXCLUSIVE_EXCLUSIVE keeps the spans from widening to cover text
        // inserted at either edge, and phrase3 and phrase4 stay plain.
        spannableString.setSpan(onClickUconnectExtraContentLink, phrase1.length(), phrase1.length() + phrase2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(textColor), phrase1.length(), phrase1.length() + phrase2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new StyleSpan(Typeface.BOLD), phrase1.length(), phrase1.length() + phrase2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        uconnectExtraText.setText(spannableString);
    }

}
