/*
 * Date-and-time row with a heading, an underlined edit link and a tick icon, inflated from a
 * layout. A tap on the edit text is passed to the DateTimeListener that the host sets through
 * setDateTimeListener. The host also controls the heading colour and the visibility of the tick
 * and the edit link through setters.
 */
package com.pelvizo.companion.views;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pelvizo.companion.R;

public class OssDateTimeView extends LinearLayout implements View.OnClickListener {
    private CustomFontTextView mTxvHeading;
    private CustomFontTextView mTxvEdit;
    private ImageView mImgTickIcon;
    private DateTimeListener mDateTimeListener;

    public OssDateTimeView(Context context) {
        super(context, null);
        initView(context, null);
    }

    public OssDateTimeView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        initView(context, attrs);
    }

    public OssDateTimeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        View view = layoutInflater.inflate(R.layout.oss_date_time_view, this);

        mTxvHeading = (CustomFontTextView) view.findViewById(R.id.date_time_heading);
        mTxvEdit = (CustomFontTextView) view.findViewById(R.id.date_time_edit);
        // The underline span covers the whole of the text the layout gives the edit view.
        SpannableString content = new SpannableString(mTxvEdit.getText().toString());
        content.setSpan(new UnderlineSpan(), 0, mTxvEdit.getText().toString().length(), 0);
        mTxvEdit.setText(content);
        mImgTickIcon = (ImageView) view.findViewById(R.id.check_icon);

        //set click listener
        mTxvEdit.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Only the edit view registers this listener, so date_time_edit is the only case; a
        // listener must be set before the first tap, since it is called directly.
        switch (view.getId()) {
            case R.id.date_time_edit:
                mDateTimeListener.onDateTimeEditBtnClick();
                break;
        }
    }

    public void setHeadingColor(int color) {
        mTxvHeading.setTextColor(color);
    }

    /**
     * Takes a View visibility constant such as View.VISIBLE or View.GONE.
     */
    public void showTickIcon(int visibilityType) {
        mImgTickIcon.setVisibility(visibilityType);
    }

    public void showEditButton(int visibilityType) {
        mTxvEdit.setVisibility(visibilityType);
    }

    public interface DateTimeListener {
        void onDateTimeEditBtnClick();
    }

    public void setDateTimeListener(DateTimeListener dateTimeListener) {
        // A null argument is ignored, so any listener set earlier stays in place.
        if (dateTimeListener != null) {
            this.mDateTimeListener = dateTimeListener;
        }
    }

}
