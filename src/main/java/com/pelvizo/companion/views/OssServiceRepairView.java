/*
 * Section header for service and repair, with an underlined edit link, an optional tick icon and a
 * heading whose colour can be set. A tap on the edit link is forwarded to the registered
 * ServiceRepairListener. The host toggles the tick and the edit link with View visibility
 * constants. Register the listener before the link can be tapped, because onClick calls it
 * directly.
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

public class OssServiceRepairView extends LinearLayout implements View.OnClickListener {

    private CustomFontTextView mTxvHeading;
    private CustomFontTextView mTxvEdit;
    private ImageView mImgTickIcon;
    private ServiceRepairListener mServiceRepairListener;

    public OssServiceRepairView(Context context) {
        super(context, null);
        initView(context, null);
    }

    public OssServiceRepairView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        initView(context, attrs);
    }

    public OssServiceRepairView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.item_oss_service_repair_view, this);

        mTxvHeading = view.findViewById(R.id.txv_service_repair_header);
        mTxvEdit = view.findViewById(R.id.oss_service_repair_edit);
        // The edit label's text comes from the layout and is rewrapped with an underline over its
        // full length; for example, a 4-character label gets a span from 0 to 4.
        SpannableString content = new SpannableString(mTxvEdit.getText().toString());
        content.setSpan(new UnderlineSpan(), 0, mTxvEdit.getText().toString().length(), 0);
        mTxvEdit.setText(content);
        mImgTickIcon = view.findViewById(R.id.oss_service_repair_tick);

        // Only the edit link is clickable; the heading and the tick ignore taps.
        mTxvEdit.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.oss_service_repair_edit: {
                mServiceRepairListener.onServiceRepairEditBtnClick();
                break;
            }
            default:
                break;
        }
    }

    public void setHeadingColor(int color) {
        mTxvHeading.setTextColor(color);
    }

    /**
     * Takes a View visibility constant such as VISIBLE or GONE, not a boolean.
     */
    public void showTickIcon(int visibility) {
        mImgTickIcon.setVisibility(visibility);
    }

    public void showEditButton(int visibility) {
        mTxvEdit.setVisibility(visibility);
    }

    public void setServiceRepairListener(ServiceRepairListener serviceRepairListener) {
        // A null argument is ignored, so the previous listener stays in place and cannot be
        // cleared this way.
        if (serviceRepairListener != null)
            mServiceRepairListener = serviceRepairListener;
    }

    public interface ServiceRepairListener {
        void onServiceRepairEditBtnClick();
    }
}
