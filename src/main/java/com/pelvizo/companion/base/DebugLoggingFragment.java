package com.pelvizo.companion.base;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.animation.Animation;

import androidx.fragment.app.Fragment;

import java.util.Locale;

/**
 * By default all debug logging callbacks are turned off. To turn them on see
 * {@link #setLogLifeCycleCallbacks(boolean)}
 */
public abstract class DebugLoggingFragment extends Fragment {


    /**
     * Built lazily by getLoggingTag and cached after the first call.
     */
    String loggingTag;
    /**
     * defaults to false. Use {@link #setLogLifeCycleCallbacks(boolean)}
     */
    boolean logLifeCycleCallbacks;


    /**
     * builds a log tag of the class
     */
    protected final String buildLoggingTag(Object obj) {
        // Same format as DebugLoggingActivity, so activity and fragment tags read alike, for
        // example "PelvizoLog HomeFragment@-4711".
        return "PelvizoLog " + obj.getClass().getSimpleName() + "@" + String.format(Locale.US, "%d", obj.hashCode());
    }

    protected String getLoggingTag() {
        if (TextUtils.isEmpty(loggingTag)) {
            loggingTag = buildLoggingTag(this);
        }
        return loggingTag;
    }

    /**
     * @param shouldLog pass in true to start delivering log messages in {@link #onCreate(Bundle)} and set to false to stop logging
     */
    protected final void setLogLifeCycleCallbacks(boolean shouldLog) {
        this.logLifeCycleCallbacks = shouldLog;
    }

    /**
     * Lets subclasses such as PelvizoFragment gate their own extra log calls on the same flag.
     */
    protected final boolean isLogLifeCycleCallbacks() {
        return logLifeCycleCallbacks;
    }

    @Override
    public void onInflate(Context context, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(context, attrs, savedInstanceState);
        if (logLifeCycleCallbacks) {
            log("onInflate");
        }
    }


    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Logs before delegating; the animation returned is always the one super provides.
        if (logLifeCycleCallbacks) {
            log("onCreateAnimation");
        }
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    @Override
    public void onAttach(Context context) {
        // The flag is checked after super, so a subclass that sets it before calling this method
        // (as PelvizoFragment does) gets this callback logged.
        super.onAttach(context);

        if (logLifeCycleCallbacks) {
            log("onAttach");
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Logs only if the flag was set earlier, in onAttach or before.
        if (logLifeCycleCallbacks) {
            log("onCreate");
        }
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (logLifeCycleCallbacks) {
            log("onViewCreated");
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (logLifeCycleCallbacks) {
            log("onActivityCreated");
        }

    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (logLifeCycleCallbacks) {
            log("onViewStateRestored");
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        if (logLifeCycleCallbacks) {
            log("onStart");
        }

    }


    @Override
    public void onResume() {
        super.onResume();

        if (logLifeCycleCallbacks) {
            log("onResume");
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);


        if (logLifeCycleCallbacks) {
            log("onCreateOptionsMenu");
        }

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);


        if (logLifeCycleCallbacks) {
            log("onPrepareOptionsMenu");
        }

    }

    @Override
    public void onPause() {
        super.onPause();

        if (logLifeCycleCallbacks) {
            log("onPause");
        }

    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (logLifeCycleCallbacks) {
            log("onSaveInstanceState");
        }


    }

    @Override
    public void onStop() {
        super.onStop();


        if (logLifeCycleCallbacks) {
            log("onStop");
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (logLifeCycleCallbacks) {
            log("onDestroyView");
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();


        if (logLifeCycleCallbacks) {
            log("onDestroy");
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();

        if (logLifeCycleCallbacks) {
            log("onDetach");
        }

    }


    // logging is a no-op in this build

    protected final void log(String message) {
    }

    protected final void stacktrace(Exception ex) {
    }

}
