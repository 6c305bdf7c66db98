/*
 * Shows a full-screen, dimmed, clickable overlay with a centred brand spinner and keeps it visible
 * for at least one second. show starts a one-second timer; the overlay hides only once both
 * hideCommanded and minimumShowTimePassed are true, whichever arrives last. A listener passed to
 * hide while the hide is deferred is stored and called when the timer completes the hide.
 */
package com.pelvizo.companion.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.content.ContextCompat;

import com.obdaren.fcaclient.util.FCABrandTools;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.util.Util;

public class FullPageBrandedProgress extends android.widget.RelativeLayout{

    public FullPageBrandedProgress(@NonNull final Context context){
        super(context);
        init(null, 0);
    }

    public FullPageBrandedProgress(@NonNull final Context context, @Nullable AttributeSet attrs){
        super(context, attrs);
        init(attrs, 0);
    }

    public FullPageBrandedProgress(@NonNull final Context context, @Nullable AttributeSet attrs, final int defStyle){
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    final public static String TAG = FullPageBrandedProgress.class.getName();
    BrandedCircularProgressSpinner progressGif;
    int brand;
    boolean minimumShowTimePassed, hideCommanded;
    HideListener hideListener;

    public void setBrand(final int brand){
        this.brand = brand;
        progressGif.setBrand(this.brand);
    }

    private void init(@Nullable AttributeSet attrs, final int defStyle){
        if(attrs != null){
            final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.brand, defStyle, 0);
            // The XML brand integer is mapped through FCABrandTools, with the app's current brand
            // as the default.
            brand = FCABrandTools.getDefBrandFromInt(a.getInt(R.styleable.brand_brand, PelvizoApp.getInstance().getCurrentBrand()));
            a.recycle();
        }else{
            brand = PelvizoApp.getInstance().getCurrentBrand();
        }

        setBackgroundColor(ContextCompat.getColor(getContext(), R.color.coal_75));
        progressGif = new BrandedCircularProgressSpinner(new ContextThemeWrapper(getContext(), R.style.Progress), null, 0);
        progressGif.setBrand(brand);
        final int width = Util.dpToPx(getContext(), 100);
        final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, width);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressGif.setLayoutParams(params);
        // Being clickable, the overlay consumes taps, so views beneath it do not receive them
        // while it is shown.
        setClickable(true);
        addView(progressGif);
        setVisibility(GONE);

        minimumShowTimePassed = false;
        hideCommanded = false;
    }

    @Override
    protected void onAttachedToWindow(){
        super.onAttachedToWindow();
        final RelativeLayout.LayoutParams params = (LayoutParams) progressGif.getLayoutParams();
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressGif.setLayoutParams(params);
    }

    public void show(){
        // A second show while visible returns early and does not restart the timer or reset the
        // flags.
        if(getVisibility() == VISIBLE){
            return;
        }
        minimumShowTimePassed = false;
        hideCommanded = false;
        setVisibility(VISIBLE);
        // For example, show at 0 ms and hide at 300 ms: hide is deferred, and at 1000 ms the timer
        // sets the flag and tryHide hides the overlay. A hide at 1500 ms takes effect at once.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable(){
            @Override
            public void run(){
                minimumShowTimePassed = true;
                tryHide();
            }
        }, 1000);
    }

    public void hide(){
        hideCommanded = true;
        tryHide();
    }

    public void hide(final HideListener listener){
        hideCommanded = true;
        tryHide(listener);
    }

    private void tryHide(){
        tryHide(null);
    }

    /**
     * If the overlay is already gone, the listener is called at once. If both flags are set, it
     * hides and notifies the given listener, or else the stored one, then clears the stored one.
     * Otherwise a non-null listener is stored; the timer calls this with null, so the stored
     * listener is used then.
     */
    private void tryHide(final HideListener listener){
        if(getVisibility() == GONE){
            if(listener != null){
                listener.onTryHideSuccessful();
            }
            return;
        }

        if(hideCommanded && minimumShowTimePassed){
            setVisibility(GONE);
            if(listener != null){
                listener.onTryHideSuccessful();
            }else if(hideListener != null){
                hideListener.onTryHideSuccessful();
            }
            hideListener = null;
        }else{
            if(listener != null){
                hideListener = listener;
            }
        }
    }

    public interface HideListener{
        void onTryHideSuccessful();
    }
}
