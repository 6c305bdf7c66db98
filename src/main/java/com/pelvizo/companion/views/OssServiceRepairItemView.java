/*
 * Single row that shows a service or repair item name with its amount rendered as currency; it
 * inflates its layout when constructed and is filled by setServiceRepairItemData.
 */
package com.pelvizo.companion.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.pelvizo.companion.R;

import java.text.NumberFormat;

public class OssServiceRepairItemView extends LinearLayout {

    private CustomFontTextView mTxvItemName;
    private CustomFontTextView mTxvItemAmount;


    public OssServiceRepairItemView(Context context) {
        super(context, null);
        initView(context, null);
    }

    private void initView(Context context, AttributeSet attrs) {

        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.item_service_repair_item, this);

        mTxvItemName = view.findViewById(R.id.txv_item_name);
        mTxvItemAmount = view.findViewById(R.id.txv_item_am);
    }

    /**
     * Both texts are replaced on every call, and the amount goes through formatNumber.
     */
    public void setServiceRepairItemData(String itemName, float itemAmount) {
        mTxvItemName.setText(itemName);
        mTxvItemAmount.setText(formatNumber(itemAmount));
    }

    /**
     * Uses the device's default locale, so 12.5 becomes "$12.50" under US English, and other
     * locales get their own symbol and decimals.
     */
    private String formatNumber(float numberToFormat) {
        NumberFormat format = NumberFormat.getCurrencyInstance();
        return format.format(numberToFormat);
    }

}
