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
 * Lays a transparent full-size layer over the map so every touch down and up is reported to the
 * listener.
 */
public class WorkAroundMapFragment extends SupportMapFragment {
    private OnTouchListener mListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent,
                             Bundle savedInstanceState) {
        View layout = super.onCreateView(inflater, parent, savedInstanceState);

        // Added last with MATCH_PARENT, so it sits above the map content across its whole area and
        // receives touches first.
        TouchableWrapper frameLayout = new TouchableWrapper(getActivity());
        frameLayout.setBackgroundColor(ContextCompat.getColor(layout.getContext(), android.R.color.transparent));
        ((ViewGroup) layout).addView(frameLayout,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));

        return layout;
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
            // beneath still handles it.
            return super.dispatchTouchEvent(event);
        }
    }

    public interface OnTouchListener {
        void onTouch();
    }
}
