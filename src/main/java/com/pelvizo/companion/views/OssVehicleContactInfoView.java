/*
 * Header for the vehicle contact info section, with an underlined edit link, an optional tick icon
 * and a heading whose colour can be set. Tapping the edit link calls the registered
 * VehicleContactInfoListener. The host shows or hides the tick and the link by passing View
 * visibility constants. The listener has to be set before the link is tapped, since onClick uses
 * it without checking.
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

public class OssVehicleContactInfoView extends LinearLayout implements View.OnClickListener {

    private CustomFontTextView mTxvHeading;
    private CustomFontTextView mTxvEdit;
    private ImageView mImgTickIcon;
    private VehicleContactInfoListener mVehicleContactInfoListener;

    public OssVehicleContactInfoView(Context context) {
        super(context, null);
        initView(context, null);
    }

    public OssVehicleContactInfoView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        initView(context, attrs);
    }

    public OssVehicleContactInfoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.item_oss_vehicle_contact_info_view, this);

        mTxvHeading = view.findViewById(R.id.txv_contact_info_header);
        mTxvEdit = view.findViewById(R.id.oss_contact_info_edit);
        // Rewraps the layout-supplied edit text so that an UnderlineSpan covers every character,
        // from 0 up to the text length.
        SpannableString content = new SpannableString(mTxvEdit.getText().toString());
        content.setSpan(new UnderlineSpan(), 0, mTxvEdit.getText().toString().length(), 0);
        mTxvEdit.setText(content);
        mImgTickIcon = view.findViewById(R.id.oss_contact_info_tick);

        // The edit link is the only view here that reacts to taps.
        mTxvEdit.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.oss_contact_info_edit: {
                mVehicleContactInfoListener.onVehicleContactInfoEditBtnClick();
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
     * Expects VISIBLE, INVISIBLE or GONE from View.
     */
    public void showTickIcon(int visibility) {
        mImgTickIcon.setVisibility(visibility);
    }


    public void showEditButton(int visibility) {
        mTxvEdit.setVisibility(visibility);
    }

    public void setVehicleContactInfoListener(VehicleContactInfoListener vehicleContactInfoListener) {
        // Null is skipped, so once a listener is set it stays until another non-null one replaces
        // it.
        if (vehicleContactInfoListener != null)
            mVehicleContactInfoListener = vehicleContactInfoListener;
    }

    public interface VehicleContactInfoListener {
        void onVehicleContactInfoEditBtnClick();
    }
}
