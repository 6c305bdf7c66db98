/*
 * Footer of step labels, service/repair, date/time and confirm/book, each with its own divider,
 * inflated from a layout. The host can show or hide the first two steps, each together with its
 * divider. The confirm/book views are bound, but no setter here changes them.
 */
package com.pelvizo.companion.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.pelvizo.companion.R;

public class OssFooterView extends LinearLayout{
    private CustomFontTextView mTxvServiceRepair;
    private CustomFontTextView mTxvDateTime;
    private CustomFontTextView mTxvConfirmBook;
    private View mServiceRepairDivider;
    private View mDateTimeDivider;
    private View mConfirmBookDivider;

    public OssFooterView(Context context) {
        super(context, null);
        initView(context, null);
    }

    public OssFooterView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        initView(context, attrs);
    }

    public OssFooterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        View view = layoutInflater.inflate(R.layout.oss_footer, this);
        // Dividers and labels are bound in pairs, so each step can be toggled as one unit.
        mServiceRepairDivider = view.findViewById(R.id.service_repair_divider);
        mTxvServiceRepair = (CustomFontTextView) view.findViewById(R.id.service_repair_label);
        mDateTimeDivider = view.findViewById(R.id.date_time_divider);
        mTxvDateTime = (CustomFontTextView) view.findViewById(R.id.date_time_label);
        mConfirmBookDivider = view.findViewById(R.id.confirm_book_divider);
        mTxvConfirmBook = (CustomFontTextView) view.findViewById(R.id.confirm_book_label);
    }

    /**
     * The given visibility constant is passed straight through, so View.VISIBLE shows both the
     * label and its divider, whatever the method name suggests.
     */
    public void  hideServiceRepairView(int visibilityType){
        mServiceRepairDivider.setVisibility(visibilityType);
        mTxvServiceRepair.setVisibility(visibilityType);
    }

    public void hideDateTimeView(int visibilityType) {
        // Same pairing for the date/time step: divider and label always get the same visibility.
        mDateTimeDivider.setVisibility(visibilityType);
        mTxvDateTime.setVisibility(visibilityType);
    }
}
