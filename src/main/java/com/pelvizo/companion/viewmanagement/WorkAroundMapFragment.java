package com.pelvizo.companion.viewmanagement;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.SupportMapFragment;

/**
 * Wraps the map in a transparent full-size layer so every touch down and up is reported to the
 * listener.
 */
public class WorkAroundMapFragment extends SupportMapFragment {
    private OnTouchListener mListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent,
                             Bundle savedInstanceState) {
        View layout = super.onCreateView(inflater, parent, savedInstanceState);

        // Holds the map content with MATCH_PARENT, so it covers the whole area and sees every
        // touch of the gesture before the map does.
        TouchableWrapper frameLayout = new TouchableWrapper(getActivity());
        frameLayout.setBackgroundColor(ContextCompat.getColor(layout.getContext(), android.R.color.transparent));
        frameLayout.addView(layout,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));

        return frameLayout;
    }

    public void setListener(OnTouchListener listener) {
        this.mListener = listener;
    }

    public class TouchableWrapper extends FrameLayout {

        public TouchableWrapper(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            // Only DOWN and UP notify, and MOVE or CANCEL are ignored. A listener must be set
            // before the first touch.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mListener.onTouch();
                    break;

                case MotionEvent.ACTION_UP:
                    mListener.onTouch();
                    break;
            }
            // Default dispatch still runs, so this layer only observes the gesture and the map
            // inside still handles it.
            return super.dispatchTouchEvent(event);
        }
    }

    public interface OnTouchListener {
        void onTouch();
    }
}
