/*
 * Holds one answer, either as literal text or as the name of a layout resource, and for text
 * answers builds the styled Spanned that is shown. getAnswerText turns each FAQSelectable range
 * into a ClickableSpanData and raises or lowers the ® after brand names. It then marks each range
 * bold, brand-colored and clickable.
 */
package com.pelvizo.companion.features.more.faqs.data;

import android.app.Activity;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;

import androidx.core.content.ContextCompat;

import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.data.ClickableSpanData;
import com.pelvizo.companion.util.BrandUtil;

import java.util.ArrayList;

public class FAQAnswer {

    /**
     * The two type values that FAQ and getAnswerText branch on. Any other type yields no answer
     * text or view.
     */
    public static final String ANSWER_TEXT_TYPE = "text";
    public static final String ANSWER_LAYOUT_TYPE = "layout";

    private String type;

    /**
     * Literal answer text for the text type, or a layout resource name for the layout type.
     */
    private String value;

    /**
     * Clickable ranges into value. Null means there are none.
     */
    private FAQSelectable[] selectable;

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public Spanned getAnswerText(Activity activity) {
        if (!type.equals(ANSWER_TEXT_TYPE)) {
            // Layout answers have no Spanned form. FAQ reads their text from the inflated views
            // instead.
            return null;
        }

        ArrayList<ClickableSpanData> clickableSpanDataList = new ArrayList<>();

        if (selectable != null) {
            for (FAQSelectable clickableAnswer: selectable) {
                clickableSpanDataList.add(new ClickableSpanData(clickableAnswer.getStart(),
                        clickableAnswer.getEnd(), clickableAnswer.getAction(activity)));
            }
        }

        // This is a color resource id, resolved for each range below with ContextCompat.
        int linkColor = BrandUtil.getBrandTextColor(PelvizoApp.getInstance().getCurrentBrand());

        //Create Spannable string that needs to be added to text view
        SpannableString spannable = new SpannableString(value);

        //Raise or lower the registered mark after brand names
        String[] array;
        String delimiter="®";
        array = value.split(delimiter);
        if (array.length >1){
            int i =0;
           for(String word: array){
               // i is the offset of the ® that closed this segment. For "HEMI® engine", i is 4 and
               // index 4 gets the superscript.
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
               // Counts the removed ® before the next segment is measured.
               i++;
            }


        }




        //Add bold, colored, clickable links for the selectable ranges
        for (ClickableSpanData span : clickableSpanDataList) {
            // Offsets come unchecked from FAQSelectable. A range past the end of value, or with
            // start after end, makes setSpan throw IndexOutOfBoundsException.
            int startIndex = span.getStartIndex();
            int finishIndex = span.getFinishIndex();

            ForegroundColorSpan fcs = new ForegroundColorSpan(ContextCompat.getColor(activity, linkColor));

            spannable.setSpan(new StyleSpan(Typeface.BOLD), startIndex, finishIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            spannable.setSpan(span.getClickableSpan(), startIndex, finishIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(fcs,startIndex, finishIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return spannable;
    }

}
