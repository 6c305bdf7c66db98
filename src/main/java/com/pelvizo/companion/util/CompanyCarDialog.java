/*
 * Shows a non-cancelable popup offering three choices and reports the chosen one to a
 * CompanyCarDialogCallback before closing itself. onCreate inflates the layout and registers the
 * dialog as click listener on the three views. onClick maps each view id to one callback method.
 */
package com.pelvizo.companion.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.pelvizo.companion.R;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontTextView;

public class CompanyCarDialog extends Dialog implements View.OnClickListener {

    private LinearLayout mLlDashboard;
    private CallToActionButton mBtnSelectAnotherDealer;
    private CustomFontTextView mTxvContinueToCoupon;
    private CompanyCarDialogCallback mCallback;

    public CompanyCarDialog(@NonNull Context context, CompanyCarDialogCallback callback) {
        // Theme 0 selects the context's default dialog theme.
        super(context, 0);
        this.mCallback = callback;
    }

    public CompanyCarDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, since window features can't be requested after content
        // is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dealer_company_car_popup);
        mLlDashboard = findViewById(R.id.llNewVehicalPurchased);
        mBtnSelectAnotherDealer = findViewById(R.id.btnSelectAnotherVehilce);
        mTxvContinueToCoupon = findViewById(R.id.txvContinueWithCoupon);

        mLlDashboard.setOnClickListener(this);
        mBtnSelectAnotherDealer.setOnClickListener(this);
        mTxvContinueToCoupon.setOnClickListener(this);
        // Back presses and outside taps don't close the dialog, so the user leaves it through one
        // of the three clicks.
        setCancelable(false);
    }

    @Override
    public void onClick(View v) {
        // In each case the callback runs before dismiss; ids not listed are ignored.
        switch (v.getId()) {
            case R.id.llNewVehicalPurchased:
                mCallback.onDashboardClick();
                dismiss();
                break;
            case R.id.btnSelectAnotherVehilce:
                mCallback.onSelectAnotherVehicleClick();
                dismiss();
                break;

            case R.id.txvContinueWithCoupon:
                mCallback.onContinueToCouponClick();
                dismiss();
                break;
        }
    }

    public interface CompanyCarDialogCallback {
        void onDashboardClick();

        void onSelectAnotherVehicleClick();

        void onContinueToCouponClick();
    }
}
