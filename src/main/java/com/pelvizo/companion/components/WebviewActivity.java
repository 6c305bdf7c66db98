/*
 * Hosts a single in-app browser fragment that shows a titled URL passed through string extras,
 * with back, forward, refresh/stop and open-externally controls and a progress bar. On first
 * creation the activity checks the title and URL, copies them into the fragment's arguments and
 * adds the fragment under a fixed tag. After recreation it finds the fragment again through that
 * tag, which it saved in onSaveInstanceState. The fragment tracks loading in isLoading and
 * webviewLoadIsRedirect, which the WebViewClient callbacks and the refresh button update together,
 * while the WebChromeClient sets the bar's width. An SSL error's handler is held until the user
 * dismisses a single reusable dialog.
 */
package com.pelvizo.companion.components;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.base.ToolbarFragmentActivity;
import com.pelvizo.companion.util.AlertDialogUtil;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.util.Util;

/**
 * Manages a webview fragment
 */
public class WebviewActivity extends ToolbarFragmentActivity {

    /**
     * The hosted fragment, either created fresh or found by tag after recreation.
     */
    Fragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After recreation the fragment manager has already restored the fragment, so it is only
        // looked up by the saved tag instead of being added again.
        if (savedInstanceState != null) {
            // Restore value of members from saved state
            fragment = getSupportFragmentManager().findFragmentByTag(
                    savedInstanceState.getString("webview_activity_key_fragment_tag"));
        } else {
            String title = null;
            String url = null;
            if (getIntent().getExtras() != null) {
                title = getIntent().getStringExtra("webview_activity_arg_title");
                url = getIntent().getStringExtra("webview_activity_arg_url");
            }

            // Both extras are required; a missing or empty title or URL is logged and closes the
            // activity before any fragment is added.
            if (TextUtils.isEmpty(title) || TextUtils.isEmpty(url)) {
                log("Missing title and/or URL");
                finish();
                return;
            }

            fragment = new WebviewFragment();

            final Bundle bundle = new Bundle();
            bundle.putString("webview_activity_arg_title", title);
            bundle.putString("webview_activity_arg_url", url);
            fragment.setArguments(bundle);

            // This tag must match the one written in onSaveInstanceState, or the lookup after
            // recreation finds nothing.
            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment,
                    "webview_activity_fragment_home_tag").commit();
        }
    }

    @Override
    public void goBack() {
        // The toolbar back and close actions end the whole activity; stepping through web history
        // is left to the bottom back button.
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(outState);

        // Saves the fixed tag that onCreate uses to find the fragment again.
        outState.putString("webview_activity_key_fragment_tag", "webview_activity_fragment_home_tag");
    }

    /**
     * Shows the argument URL in a WebView, sets the toolbar title and close button, and keeps the
     * navigation buttons and progress bar in step with page loads.
     */
    public static class WebviewFragment extends PelvizoFragment {

        ImageView back;
        ImageView forward;
        ImageView refresh;
        ImageView export;

        PelvizoApp pelvizoApp;
        WebView webView;
        View progress;

        String title;
        String fragmentUrl;

        Drawable refreshDrawable;
        Drawable stopDrawable;

        /**
         * Alpha values read from opacity dimensions and applied to back and forward when they are
         * disabled or enabled.
         */
        float disabledOpacity;
        float enabledOpacity;
        /**
         * Pixel width of one percent of the screen, truncated; e.g. 1080 px gives 10, so a
         * progress of 100 yields a 1000 px bar.
         */
        int onePercentScreenWidth;

        /**
         * True from a load start until a non-redirect page finish or a user stop; it also selects
         * whether the refresh button stops or reloads.
         */
        boolean isLoading;

        @Override
        protected String getLoggingTag() {
            return buildLoggingTag(this);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            pelvizoApp = PelvizoApp.getInstance();
            title = getArguments().getString("webview_activity_arg_title");
            fragmentUrl = getArguments().getString("webview_activity_arg_url");

            TypedValue disabledValue = new TypedValue();
            getActivity().getResources().getValue(R.dimen.opacity_20, disabledValue, true);
            disabledOpacity = disabledValue.getFloat();

            TypedValue enabledValue = new TypedValue();
            getActivity().getResources().getValue(R.dimen.opacity_100, enabledValue, true);
            enabledOpacity = enabledValue.getFloat();

            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            int screenWidth = displayMetrics.widthPixels;
            onePercentScreenWidth = (int) (screenWidth * .01f);

            refreshDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.refresh);
            stopDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.stop);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_webview, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            pelvizoFragmentCallback.setToolbarTitle(title, title + getString(R.string.content_description_screen_name), true);

            pelvizoFragmentCallback.showToolbarRightButtonIcon(true, true, getString(R.string.close),
                    ContextCompat.getDrawable(getActivity(), R.drawable.close),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            pelvizoFragmentCallback.goBack();
                        }
                    });

            webView = (WebView) view.findViewById(R.id.webview);
            progress = view.findViewById(R.id.progress);

            progress.setBackgroundColor(ContextCompat.getColor(getActivity(), BrandUtil.getBrandColorMain(
                    pelvizoApp.getCurrentBrand())));

            back = (ImageView) view.findViewById(R.id.back);
            forward = (ImageView) view.findViewById(R.id.forward);
            refresh = (ImageView) view.findViewById(R.id.refresh);
            export = (ImageView) view.findViewById(R.id.export);

            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    webView.goBack();
                }
            });

            forward.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    webView.goForward();
                }
            });

            refresh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // While a load is running, the button acts as stop: it halts the load, clears
                    // both load flags, restores the refresh icon and hides the bar. Otherwise it
                    // reloads the current URL.
                    if (isLoading) {
                        webView.stopLoading();
                        webviewLoadIsRedirect = false;
                        isLoading = false;
                        refresh.setImageDrawable(refreshDrawable);
                        progress.setVisibility(View.GONE);
                    } else {
                        String url = webView.getUrl();
                        webView.loadUrl(url);
                    }
                }
            });

            export.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the argument URL, not the page currently shown, through
                    // Util.startWebActivity.
                    Util.startWebActivity(getActivity(), fragmentUrl);
                }
            });

            setupWebview();

            // After recreation the WebView's history is restored from the bundle written in
            // onSaveInstanceState instead of loading the argument URL again.
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(fragmentUrl);
            }
            setBackForwardButtons();
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            webView.saveState(outState);
        }

        /**
         * Installs the client that tracks load and redirect state and the chrome client that sizes
         * the bar. It runs before the first loadUrl so that load's callbacks reach these clients.
         */
        private void setupWebview() {
            // Setup the webview configuration
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Button states are refreshed only for URLs other than the argument URL,
                    // compared ignoring case.
                    if (!url.equalsIgnoreCase(fragmentUrl)) {
                        setBackForwardButtons();
                    }

                    // A new URL that arrives while a load is still running counts as a redirect,
                    // so the next onPageFinished keeps the bar up instead of ending the load.
                    if (isLoading) {
                        webviewLoadIsRedirect = true;
                    }

                    isLoading = true;

                    setProgressWidth(1);
                    progress.setVisibility(View.VISIBLE);

                    // Returns the default decision, so the WebView itself loads the URL.
                    return super.shouldOverrideUrlLoading(view, url);
                }

                @Override
                public void onLoadResource(WebView view, String url) {
                    if (!url.equalsIgnoreCase(fragmentUrl)) {
                        setBackForwardButtons();
                    }
                    super.onLoadResource(view, url);
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    // Starts the bar at one percent and swaps the refresh icon for stop.
                    setProgressWidth(1);
                    progress.setVisibility(View.VISIBLE);
                    refresh.setImageDrawable(stopDrawable);
                    isLoading = true;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    // For a redirect, the first finish sees the flag set, leaves isLoading true
                    // and clears the flag in the else branch. The final page's finish then sees
                    // both flags false, hides the bar and restores the refresh icon.
                    if (!webviewLoadIsRedirect) {
                        isLoading = false;
                    }
                    if (!isLoading && !webviewLoadIsRedirect) {
                        progress.setVisibility(View.GONE);
                        refresh.setImageDrawable(refreshDrawable);
                    } else {
                        webviewLoadIsRedirect = false;
                    }
                }

                @Override
                public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                    // A second error before the dialog is dismissed cancels the earlier held
                    // handler and keeps only the newest one.
                    if (sslErrorHandler != null) {
                        sslErrorHandler.cancel();
                    }
                    sslErrorHandler = handler;
                    // The dialog is built once, and only while the host activity exists and is not
                    // finishing; later errors re-show the same dialog if it has been hidden.
                    if (sslErrorDialog == null && getActivity() != null && !getActivity().isFinishing()) {
                        sslErrorDialog = AlertDialogUtil.showDefaultDialog(getActivity(),
                                getString(R.string.webview_ssl_title),
                                getString(R.string.webview_ssl_error),
                                "",
                                "OK",
                                null,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Dismissing cancels the held request, clears it, then
                                        // steps back in the web history.
                                        dialog.dismiss();
                                        if (sslErrorHandler != null) {
                                            sslErrorHandler.cancel();
                                            sslErrorHandler = null;
                                        }
                                        webView.goBack();
                                    }
                                },
                                pelvizoApp.getCurrentBrand(),
                                false);
                    } else if (sslErrorDialog != null && !sslErrorDialog.isShowing()) {
                        sslErrorDialog.show();
                    }
                }
            });

            webView.setWebChromeClient(new WebChromeClient() {
                public void onProgressChanged(WebView view, int progressValue) {

                    // update the progress bar
                    if (progressValue != 0) {
                        // Progress values 0 and 100 only resize the bar without making it visible;
                        // hiding is left to onPageFinished and the stop button.
                        if (progressValue != 100) {
                            progress.setVisibility(View.VISIBLE);
                        }
                    }
                    setProgressWidth(progressValue);
                }
            });

        }

        /**
         * Sets the bar width to value percent of the screen width; e.g. 45 with a 10 px step gives
         * 450 px.
         */
        private void setProgressWidth(int value) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) progress.getLayoutParams();
            layoutParams.width = onePercentScreenWidth * value;
            progress.setLayoutParams(layoutParams);
        }

        /**
         * Webview history manipulation for the back and forward btns
         */
        private void setBackForwardButtons() {
            // Each button's enabled state follows the WebView history, and disabled buttons are
            // dimmed to disabledOpacity.
            if (webView.canGoBack()) {
                back.setAlpha(enabledOpacity);
                back.setEnabled(true);
            } else {
                back.setAlpha(disabledOpacity);
                back.setEnabled(false);
            }

            if (webView.canGoForward()) {
                forward.setAlpha(enabledOpacity);
                forward.setEnabled(true);
            } else {
                forward.setAlpha(disabledOpacity);
                forward.setEnabled(false);
            }

        }

        /**
         * Set when a new URL arrives mid-load; tells the next onPageFinished not to end the load.
         */
        boolean webviewLoadIsRedirect;
        /**
         * Single SSL dialog, built on the first error and reused afterwards.
         */
        AlertDialog sslErrorDialog;
        /**
         * Handler of the latest SSL error awaiting the dialog. It is cancelled and cleared on
         * dismissal, or cancelled and replaced by a newer error.
         */
        SslErrorHandler sslErrorHandler;
    }
}
