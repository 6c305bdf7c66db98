/*
 * Drawer row with an optional icon, heading and subheading plus a divider, inflated from a layout.
 * Every constructor calls init, which binds the views, reads heading, subheading and icon from XML
 * attributes when any are given, and applies them through the same public setters that callers use
 * later. Each setter hides its view when the value is null or empty, so unset parts take no space.
 */
package com.pelvizo.companion.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pelvizo.companion.R;

public class NavigationDrawerItemView extends RelativeLayout {
	private ImageView mImgIcon;
	private CustomFontTextView mTxvHeading;
	private CustomFontTextView mTxvSubHeading;
	private String heading, subHeading;
	private Drawable icon;
	private View mVwDivider;


	public NavigationDrawerItemView(Context context) {
		super(context);
		init(null, 0);
	}

	public NavigationDrawerItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs, 0);
	}

	public NavigationDrawerItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs, defStyle);
	}

	private void init(AttributeSet attrs, int defStyle) {
		inflate(getContext(), R.layout.navigation_drawer_item, this);
		setClickable(true);
		mImgIcon = (ImageView) findViewById(R.id.item_img);
		mTxvHeading = (CustomFontTextView) findViewById(R.id.item_title);
		mTxvSubHeading = (CustomFontTextView) findViewById(R.id.item_subtitle);
		mVwDivider = findViewById(R.id.divider);

		if (attrs != null) {
			// Indices 0, 1 and 2 of the NavigationDrawerItemView styleable are read as heading,
			// subheading and icon; the array is recycled only after all three are read.
			final TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.NavigationDrawerItemView, defStyle, 0);
			heading = typedArray.getString(0);
			subHeading = typedArray.getString(1);
			icon = typedArray.getDrawable(2);
			typedArray.recycle();
		}

		// Without attributes, as with the one-argument constructor, all three values are null and
		// their views start out GONE.
		setHeading(heading);
		setSubHeading(subHeading);
		showImage(icon);
	}

	public void setHeading(String headingText) {

		// TextUtils.isEmpty treats null and "" alike, so both hide the heading.
		if(!TextUtils.isEmpty(headingText)) {
			mTxvHeading.setText(headingText);
			mTxvHeading.setVisibility(View.VISIBLE);
		} else {
			mTxvHeading.setVisibility(View.GONE);
		}
	}

	public void setSubHeading(String subHeadingText) {

		if(!TextUtils.isEmpty(subHeadingText)) {
			mTxvSubHeading.setText(subHeadingText);
			mTxvSubHeading.setVisibility(View.VISIBLE);
		} else {
			mTxvSubHeading.setVisibility(View.GONE);
		}
	}

	public void showImage(Drawable img) {

		if(img != null) {
			mImgIcon.setImageDrawable(img);
			mImgIcon.setVisibility(View.VISIBLE);
		} else {
			mImgIcon.setVisibility(View.GONE);
		}
	}

	public void hideDivider(boolean shouldHideDivider){
		// true hides the divider with GONE; false shows it.
		if(shouldHideDivider){
			mVwDivider.setVisibility(GONE);
		}else{
			mVwDivider.setVisibility(VISIBLE);
		}
	}

}
