/*
 * Shows up to two vehicle summaries (image, display name, VIN) plus a show-all button, and
 * forwards taps to one listener. Callers fill each slot with setVehicles1Data or setVehicles2Data.
 * These also store the vehicle object so that onClick can pass it back. The visibility setters
 * then toggle the second slot, the button and the whole card. The listener must be registered
 * before the first tap, because onClick calls it without a check.
 */
package com.pelvizo.companion.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pelvizo.companion.R;
import com.pelvizo.companion.statemanagement.VehicleManagerInterface;

public class OssSelectVehicleView extends RelativeLayout implements View.OnClickListener {

    private ImageView mImgVehicle1;
    private ImageView mImgVehicle2;
    private CustomFontTextView mTxvVehicleName;
    private CustomFontTextView mTxvVehicleName2;
    private CustomFontTextView mTxvVehicleVIN;
    private CustomFontTextView mTxvVehicleVIN2;
    private RelativeLayout mMainView;
    private OssSelectVehicleViewListener mCallback;
    private CallToActionButton mBtnShowAllVehicle;
    /**
     * Holds the object that filled slot one, so a tap returns that same object; it is null until
     * setVehicles1Data runs, and onVehicle1Click then receives that null.
     */
    private VehicleManagerInterface mVehicleData1;
    private VehicleManagerInterface mVehicleData2;

    public OssSelectVehicleView(Context context) {
        super(context, null);
        initView(context);
    }

    public OssSelectVehicleView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        initView(context);
    }

    public OssSelectVehicleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflating with this view as parent attaches the layout's children directly, so the
        // lookups below search that tree.
        View view = inflater.inflate(R.layout.item_oss_select_vehicle, this);
        mImgVehicle1 = view.findViewById(R.id.img_vehicle_1);
        mImgVehicle2 = view.findViewById(R.id.img_vehicle_2);
        mTxvVehicleName = view.findViewById(R.id.txv_vehicle_name);
        mTxvVehicleName2 = view.findViewById(R.id.txv_vehicle_name_2);
        mTxvVehicleVIN = view.findViewById(R.id.txv_vehicle_vin);
        mTxvVehicleVIN2 = view.findViewById(R.id.txv_vehicle_vin_2);
        mBtnShowAllVehicle = view.findViewById(R.id.btn_show_all_vehicle);
        mBtnShowAllVehicle.setPageName(getContext().getString(R.string.garage));
        mMainView = view.findViewById(R.id.item_oss_vehicle_view);

        // Seven targets share one handler; onClick tells them apart by view id.
        mBtnShowAllVehicle.setOnClickListener(this);
        mImgVehicle1.setOnClickListener(this);
        mTxvVehicleName.setOnClickListener(this);
        mTxvVehicleVIN.setOnClickListener(this);

        mImgVehicle2.setOnClickListener(this);
        mTxvVehicleName2.setOnClickListener(this);
        mTxvVehicleVIN2.setOnClickListener(this);
    }

    public void setOssSelectVehicleViewListener(OssSelectVehicleViewListener callback) {
        mCallback = callback;
    }

    @Override
    public void onClick(View v) {
        // A slot's image, name and VIN all route to the same callback, so a tap on any of the
        // three in slot two, for example, yields onVehicle2Click(mVehicleData2).
        switch (v.getId()) {
            case R.id.btn_show_all_vehicle: {
                mCallback.onShowAllVehicleClick();
                break;
            }
            case R.id.img_vehicle_1:
            case R.id.txv_vehicle_name:
            case R.id.txv_vehicle_vin: {
                mCallback.onVehicle1Click(mVehicleData1);
                break;
            }
            case R.id.img_vehicle_2:
            case R.id.txv_vehicle_name_2:
            case R.id.txv_vehicle_vin_2: {
                mCallback.onVehicle2Click(mVehicleData2);
            }
            default:
                break;
        }
    }

    public void setVehicles1Data(VehicleManagerInterface vehicleData, Activity context) {
        vehicleData.showVehicleImage(context, mImgVehicle1, null, null);
        mTxvVehicleName.setText(vehicleData.getYMMDisplayName());
        mTxvVehicleVIN.setText(vehicleData.getVIN());
        // Filling either slot hides the show-all button; call isShowAllVehicleBtn afterwards to
        // show it again.
        mBtnShowAllVehicle.setVisibility(View.GONE);
        mVehicleData1 = vehicleData;

    }

    public void setVehicles2Data(VehicleManagerInterface vehicleData, Activity context) {
        vehicleData.showVehicleImage(context, mImgVehicle2, null, null);
        mTxvVehicleName2.setText(vehicleData.getYMMDisplayName());
        mTxvVehicleVIN2.setText(vehicleData.getVIN());
        mBtnShowAllVehicle.setVisibility(View.GONE);
        mVehicleData2 = vehicleData;
    }

    /**
     * Takes a View visibility constant such as VISIBLE or GONE and applies it to the show-all
     * button only.
     */
    public void isShowAllVehicleBtn(int visibility) {
        mBtnShowAllVehicle.setVisibility(visibility);
    }

    /**
     * The same constant also reaches the show-all button, so GONE hides the button along with the
     * second slot, and VISIBLE shows all four.
     */
    public void hideVehicle2Info(int visibility) {
        mImgVehicle2.setVisibility(visibility);
        mTxvVehicleName2.setVisibility(visibility);
        mTxvVehicleVIN2.setVisibility(visibility);
        mBtnShowAllVehicle.setVisibility(visibility);
    }

    public void showVehicleView(int visibility) {
        mMainView.setVisibility(visibility);
    }


    public interface OssSelectVehicleViewListener {
        void onShowAllVehicleClick();

        void onVehicle1Click(VehicleManagerInterface vehicle1);

        void onVehicle2Click(VehicleManagerInterface vehicle2);
    }
}
