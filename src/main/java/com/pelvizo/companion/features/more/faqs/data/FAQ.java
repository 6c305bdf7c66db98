/*
 * Models one question-and-answer entry and turns it into three display forms: the question with
 * the ® after some brand names raised or lowered, a view for the answer, and the answer as plain
 * text. The answer's type, read from FAQAnswer, picks the branch in both getAnswerUI and
 * getAnswerText. For layout answers, getAnswerText inflates the view through getAnswerUI and then
 * reads its text back out. The opened flag is only stored and read back through its getter and
 * setter.
 */
package com.pelvizo.companion.features.more.faqs.data;

import android.app.Activity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvizo.companion.R;
import com.pelvizo.companion.views.CustomFontTextView;

public class FAQ {

    private String question;
    private FAQAnswer answer;
    private boolean opened;

    public String getQuestion() {
        return question;
    }

    /**
     * Raises the ® after "FIAT" or "HEMI" and lowers it after "Pelvizo" or "Jeep". All other text is
     * left as is.
     */
    public SpannableString getDisplayableQuestion() {
        // Splitting on ® removes the marks from the segments, so i rebuilds each mark's position
        // in the full question by adding each segment's length plus one.
        SpannableString spannable = new SpannableString(question);
        String[] array;
        String delimiter="®";
        array = question.split(delimiter);
        // One segment means no ® is followed by more text, so the question comes back without
        // spans.
        if (array.length >1){
            int i =0;
            for(String word: array){
                // i now points at the ® that ended this segment. For "FIAT® 500", i becomes 4, the
                // superscript covers index 4 (the mark), and the i++ below moves it to 5.
                i =i+word.length();
                // Only segments long enough for a brand name and followed by the mark get a span
                if (word.length() >= 4 && i < spannable.length()) {
                    String lastFourChars=word.substring(word.length()-4,word.length());
                    String lastFiveChars=word.substring(Math.max(0, word.length()-5),word.length());
                    if(lastFourChars.equals("FIAT") || lastFourChars.equals("HEMI")){
                        spannable.setSpan(new SuperscriptSpan(),i,i+1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

                    }else if(lastFiveChars.equals("Pelvizo") || lastFourChars.equals("Jeep")){
                        spannable.setSpan(new SubscriptSpan(),i,i+1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);


                    }
                }
                // Steps over the removed ®, so the next segment's length is added from the right
                // offset. In "®®" the empty segment still advances i by one.
                i++;
            }


        }
        return spannable;
    }

    public boolean isOpened() {
        return opened;
    }

    public void setOpened(boolean opened) {
        this.opened = opened;
    }

    /**
     * Walks the view tree depth first and joins the text of each TextView, appending a space after
     * each TextView and after each nested group. The result is empty only when the group has no
     * TextView or ViewGroup children.
     */
    private String stringFromChildren(ViewGroup viewGroup) {
        StringBuilder stringBuilder = new StringBuilder();

        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View v = viewGroup.getChildAt(i);

            if (v instanceof TextView) {
                stringBuilder.append(((TextView)v).getText().toString());
                stringBuilder.append(' ');
            }

            if (v instanceof ViewGroup) {
                stringBuilder.append(stringFromChildren((ViewGroup)v));
                stringBuilder.append(' ');
            }
        }

        return stringBuilder.toString();
    }

    /**
     * Returns null when the type matches neither constant, or when a layout yields no text. For
     * layout answers, a new view is inflated only to read its text, and its root must be a
     * ViewGroup or the cast throws.
     */
    public String getAnswerText(Activity activity) {
        String answerText = null;

        switch (answer.getType()) {
            case FAQAnswer.ANSWER_TEXT_TYPE:
                // toString drops the spans and keeps only the characters.
                answerText = answer.getAnswerText(activity).toString();
                break;

            case FAQAnswer.ANSWER_LAYOUT_TYPE:
                LayoutInflater inflater = LayoutInflater.from(activity);
                View v = getAnswerUI(activity, inflater);

                answerText = stringFromChildren((ViewGroup)v);

                if (answerText.isEmpty()) {
                    answerText = null;
                }

                break;
        }

        return answerText;
    }

    /**
     * Builds a new view on each call, inflated with no parent so the caller attaches it. Returns
     * null for an unknown type.
     */
    public View getAnswerUI(Activity activity, LayoutInflater inflater) {
        View v = null;

        switch (answer.getType()) {
            case FAQAnswer.ANSWER_TEXT_TYPE:
                RelativeLayout relativeLayout =
                        (RelativeLayout)inflater.inflate(R.layout.faq_answer_text, null, Boolean.FALSE);
                CustomFontTextView tv =
                        (CustomFontTextView)relativeLayout.findViewById(R.id.faq_answer_text_view);

                tv.setText(answer.getAnswerText(activity));
                // LinkMovementMethod makes the ClickableSpans from FAQAnswer respond to taps.
                tv.setMovementMethod(LinkMovementMethod.getInstance());

                v = relativeLayout;
                break;

            case FAQAnswer.ANSWER_LAYOUT_TYPE:
                // value names a layout resource. getIdentifier returns 0 when no layout has that
                // name, and inflating 0 throws Resources.NotFoundException.
                int layoutId = activity.getResources().getIdentifier(answer.getValue(), "layout", activity.getPackageName());

                v = inflater.inflate(layoutId, null, Boolean.FALSE);
                break;
        }

        return v;
    }

}
