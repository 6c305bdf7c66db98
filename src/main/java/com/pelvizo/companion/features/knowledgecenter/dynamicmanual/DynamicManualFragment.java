package com.pelvizo.companion.features.knowledgecenter.dynamicmanual;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.view.VelocityTrackerCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obdaren.moparwebclient.data.TocDocument;
import com.obdaren.tweddleclient.TweddleAsyncCallback;
import com.obdaren.tweddleclient.TweddleClient;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.analytics.PropsAndEvars;
import com.pelvizo.companion.base.MainActivityFragment;
import com.pelvizo.companion.components.URLPhotoFullScreenViewActivity;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.viewmanagement.SimpleListDecoration;
import com.pelvizo.companion.views.CustomFontEditText;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * <p>
 * This is the Dynamic Manual Fragment.  This shows a list of the master TOC if reached from the main KC TOC.  This
 * can be pushed during navigation multiple times to display inner sections of the TOC.  This hosts a RecyclerView for
 * displaying a list of Documents and allows the user to click through.
 */
public class DynamicManualFragment extends MainActivityFragment {

    private String publicationId;
    private String title;
    private String ref;
    private boolean shouldShowSearch;

    // View Elements
    private RecyclerView recyclerView;
    private DynamicManualAdapter adapter;
    private VelocityTracker touchVelocityTracker;
    private LinearLayout loadingView;
    private LinearLayout searchNoResultsFoundWrapper;
    private WebView refWebView;
    private NestedScrollView scrollView;
    private CustomFontEditText searchEditText;
    private Callback callback;

    // Data for the Adapter
    private TocDocument[] originalManualStructure;
    private TocDocument[] currentManualStructure;
    private String previousSearchTerms;

    // Constants
    private static final int BLANK_WEB_VIEW_HEIGHT = 8;

    // Analytics Keys
    private static final String DYNAMIC_MANUAL_ARTICLE_VIEW_KEY = "dynamicManualArticleView";
    private static final String DYNAMIC_MANUAL_SEARCH_KEY = "dynamicManualSearch";

    /**
     * Call this to set things up for display.  Make sure to call this before adding to a fragment manually.
     *
     * @param documents All of the documents for this Dynamic Manual.
     */
    public void initForDisplay(TocDocument[] documents, String publicationId, String ref, String title, boolean shouldShowSearch) {
        // Set data
        originalManualStructure = (documents == null) ? null : Arrays.copyOf(documents, documents.length);
        // The current structure starts as the same array as the original. Searches replace it with
        // new arrays and never write into it, so resetStructure can restore it by reference.
        currentManualStructure = originalManualStructure;
        this.publicationId = publicationId;
        this.title = title;
        this.ref = ref;
        this.shouldShowSearch = shouldShowSearch;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dynamic_manual, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        pelvizoFragmentCallback.showToolbarRightButtonIcon(false, false, null, null, null);

        // Setup Loading View
        RelativeLayout container = (RelativeLayout) view.findViewById(R.id.dyn_man_container);
        // Only fragments created with shouldShowSearch true show the search bar. Children opened
        // from the list pass false.
        container.setVisibility(shouldShowSearch ? View.VISIBLE : View.GONE);
        loadingView = (LinearLayout) view.findViewById(R.id.loading_view_wrapper);
        loadingView.setVisibility(View.VISIBLE);
        searchNoResultsFoundWrapper = (LinearLayout) view.findViewById(R.id.dyn_man_search_no_results_found_wrapper);
        searchNoResultsFoundWrapper.setVisibility(View.GONE);

        // Get our callback.
        callback = (Callback) activity.getTabs().get(5);

        // Setup search field
        searchEditText = (CustomFontEditText) view.findViewById(R.id.dyn_man_search_edit_text);
        searchEditText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.places_ic_search, 0, 0, 0);
        searchEditText.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.margin_small));
        searchEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String input = v.getText().toString();
                    // Empty input and a repeat of the last search do nothing. The keyboard is
                    // hidden and the action consumed in every case.
                    if (!input.isEmpty()) {
                        // If the search doesn't already match, then kick off a new search.
                        if (!input.equals(previousSearchTerms)) {
                            kickOffSearch(input);
                        }
                    }
                }

                if (getActivity() != null) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }

                return true;
            }
        });
        searchEditText.setClearTextListener(new CustomFontEditText.ClearTextListener() {
            @Override
            public void onClear() {
                // If it got cleared, then we reset.
                resetStructure();
            }
        });

        // Grab our scroll view
        scrollView = (NestedScrollView) view.findViewById(R.id.scroll_view);

        // Setup WebView
        refWebView = (WebView) view.findViewById(R.id.dyn_man_web_view);
        // The bridge name "Android" must match the page script's Android.selectedImage call and
        // the height probe run in onPageFinished.
        refWebView.addJavascriptInterface(new ManualContentWebInterface(), "Android");
        refWebView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // This runs the height probe through the bridge. getHeight then hides
                            // the web view when the page body is nearly empty.
                            refWebView.loadUrl("javascript:Android.getHeight(document.body.scrollHeight)");
                            loadingView.setVisibility(View.GONE);
                        }
                    });
                }
            }
        });

        refWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false below leaves every event to the WebView. This listener only
                // decides whether the enclosing NestedScrollView may take the gesture. ACTION_MOVE
                // relies on the tracker obtained in ACTION_DOWN.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (touchVelocityTracker == null) {
                            // Retrieve a new VelocityTracker object to watch the velocity of a motion.
                            touchVelocityTracker = VelocityTracker.obtain();
                        } else {
                            // Reset the velocity tracker back to its initial state.
                            touchVelocityTracker.clear();
                        }
                        // Add a user's movement to the tracker.
                        touchVelocityTracker.addMovement(event);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        touchVelocityTracker.addMovement(event);
                        // now determine if we're swiping left/right
                        touchVelocityTracker.computeCurrentVelocity(1000);
                        int index = event.getActionIndex();
                        int pointerId = event.getPointerId(index);
                        float xVelocity = Math.abs(VelocityTrackerCompat.getXVelocity(touchVelocityTracker,
                                pointerId));
                        float yVelocity = Math.abs(VelocityTrackerCompat.getYVelocity(touchVelocityTracker,
                                pointerId));
                        if (xVelocity > yVelocity) {
                            // horizontal swipe: keep the scroll view from intercepting
                            scrollView.requestDisallowInterceptTouchEvent(true);
                        } else {
                            // vertical swipe: let the scroll view intercept
                            scrollView.requestDisallowInterceptTouchEvent(false);
                        }


                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // The tracker is nulled after recycle so the next ACTION_DOWN obtains a
                        // fresh one instead of touching a recycled instance.
                        touchVelocityTracker.recycle();
                        touchVelocityTracker = null;
                        // let the scroll view intercept again
                        scrollView.requestDisallowInterceptTouchEvent(false);
                        break;
                }
                return false;
            }
        });

        WebSettings webSettings = refWebView.getSettings();
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        // A wide viewport with overview mode zooms the page out to fit the screen width.
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        // JavaScript is required for both the height probe and image taps.
        webSettings.setJavaScriptEnabled(true);

        // A null ref means a locally stored document, so the list is set up at once. Otherwise
        // list setup waits for complete(), which runs after either success or failure of the
        // content fetch.
        if (ref == null) {
            // Do our setup here if we're dealing with a locally stored Document.
            completeFragmentSetup(view);
            loadingView.setVisibility(View.GONE);
        } else {
            // Kick this off to get our web view set up with the referenced content.
            TweddleClient.getInstance().getAzureDynamicManualContent(getContext(), ref, getLoggingTag(), new TweddleAsyncCallback<String, Exception>() {

                @Override
                public void start() {
                    // Ignored for this.
                }

                @Override
                public void failure(Exception retError) {
                    // No page loads, so onPageFinished never hides the loading view.
                    if (getActivity() != null) {
                        loadingView.setVisibility(View.GONE);
                        Toast.makeText(getContext(), R.string.another_error, Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void success(String response) {
                    // Add our certain HTML and load things up!
                    if (getActivity() != null) {
                        // selectImage is declared before the injected content so the onClick
                        // handlers added to images can call it.
                        String webContent = "<html><head><meta name=\"viewport\" content=\"width=device-width, user-scalable=yes\" />"
                                + "<link href=\"DynamicManualStyle.css\" type=\"text/css\" rel=\"stylesheet\"/></head>"
                                + "<body><div class=\"dyn-man-viewer\"><script type=\"text/javascript\"> function selectImage(url) { Android.selectedImage(url); } </script>"
                                + injectJSForImageClicks(response) + "</div></body></html>";

                        // The asset base URL lets the relative DynamicManualStyle.css link resolve
                        // from the app's assets.
                        refWebView.loadDataWithBaseURL("file:///android_asset/", webContent, "text/html", "UTF-8", null);
                    }
                }

                @Override
                public void complete() {
                    completeFragmentSetup(view);
                }
            });
        }
    }

    /**
     * This relies on callback, which is only assigned in onViewCreated.
     */
    @Override
    protected void onReceiveCurrentVehicleChangeEvent() {
        // When our vehicle changes, let our parent tab know about it.
        callback.onVehicleChange();
    }

    /**
     * Adds an onClick handler to every image tag so taps on images are forwarded to the JavaScript bridge.
     *
     * @param content Content to be injected.  Pass the HTML String in here.
     * @return The new HTMl content to use instead with the JS injected into them.
     */
    private String injectJSForImageClicks(String content) {
        int index = content.indexOf("<img src");
        // Each pass turns one "<img src" into "<img onClick=\"selectImage(this.src)\" src".
        // Rescanning from the start therefore finds the next untouched tag, and the loop ends once
        // none remain. For example, "<img src=\"a.png\">" becomes "<img
        // onClick=\"selectImage(this.src)\" src=\"a.png\">". Only the exact lowercase "<img src"
        // is matched, so tags with another attribute first get no handler.
        while (index != -1) {
            // We need to get in right after "<img", replacing the space that follows it
            int indexFirstSpace = index + 4;
            // Add our JS string right there!
            content = content.substring(0, indexFirstSpace) + " onClick=\"selectImage(this.src)\" "
                    + content.substring(indexFirstSpace + 1, content.length());
            // Get the next one.
            index = content.indexOf("<img src");
        }

        return content;
    }

    /**
     * This resets our structure back to the original setup.
     */
    private void resetStructure() {
        // Blanking the last terms lets the same terms be searched again after a clear.
        previousSearchTerms = "";
        searchNoResultsFoundWrapper.setVisibility(View.GONE);
        currentManualStructure = originalManualStructure;
        adapter.notifyDataSetChanged();
    }

    /**
     * This kicks off our search calls.
     *
     * @param searchTerms Search terms to use for this search.
     */
    private void kickOffSearch(final String searchTerms) {
        previousSearchTerms = searchTerms;
        // The list is emptied while the request runs so stale results never show alongside the
        // loading view.
        currentManualStructure = new TocDocument[0];
        adapter.notifyDataSetChanged();
        loadingView.setVisibility(View.VISIBLE);

        // Kick off search
        TweddleClient.getInstance().getDynamicManualSearchResults(1, getContext(), publicationId, searchTerms, getLoggingTag(), new TweddleAsyncCallback<TocDocument, Exception>() {
            @Override
            public void start() {

            }

            @Override
            public void failure(Exception retError) {
                // A failed current search says so and may be run again with the same terms.
                if (getView() != null && searchTerms.equals(previousSearchTerms)) {
                    previousSearchTerms = "";
                    Toast.makeText(getContext(), R.string.another_error, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void success(TocDocument retData) {
                // Drop results that no longer match the current search or view.
                if (getView() == null || !searchTerms.equals(previousSearchTerms)) {
                    return;
                }
                // get the table of contents docs from the search data
                ArrayList<TocDocument> actualDocs = new ArrayList<>();
                // Search hits are mapped back to full TOC documents by ref. Hits with no matching
                // document are logged and dropped.
                for (TocDocument searchDoc : retData.getDocuments()) {
                    TocDocument actualDoc = TocDocument.getDocFromRef(searchDoc.getRef());
                    if (actualDoc != null) {
                        actualDocs.add(actualDoc);
                    } else {
                        log("Couldn't find the doc ref: " + searchDoc.getRef());
                    }
                }

                // update the structure to show the results
                currentManualStructure = TocDocument.filterDocuments(actualDocs);
                adapter.notifyDataSetChanged();
                // The no-results message depends on the filtered array, so it also shows when
                // every hit fails to resolve.
                searchNoResultsFoundWrapper.setVisibility(currentManualStructure.length == 0 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void complete() {
                // complete() hides the loading view after either success or failure.
                loadingView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * This method hits when the setup needs to start.  Fires for RecyclerView-based and web-page based stuff.
     *
     * @param view Root view
     */
    private void completeFragmentSetup(final View view) {
        if (getActivity() != null) {
            pelvizoFragmentCallback.setToolbarTitle(title, title + getString(R.string.dyn_man_content_description_tab_article_header_suffix), true);

            // Show the back button so the user can go back.
            pelvizoFragmentCallback.showToolbarBackButton(true, getString(R.string.toolbar_content_description_back), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.goBack();
                }
            });

            // Grab our recycler view and set it up.
            recyclerView = (RecyclerView) view.findViewById(R.id.dyn_man_recycler_view);
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            this.recyclerView.setLayoutManager(layoutManager);
            this.recyclerView.addItemDecoration(new SimpleListDecoration(RecyclerView.VERTICAL, ContextCompat.getDrawable(getActivity(), R.drawable.dark_separator_horizontal)));
            // Set adapter
            if (adapter == null) {
                adapter = new DynamicManualAdapter();
            }
            this.recyclerView.setAdapter(adapter);
        }
    }

    /**
     * This class is used to communicate when certain things we care about happen.
     */
    public interface Callback {
        void onVehicleChange();

        void onClickExploreManual(DynamicManualFragment fragment);
    }

    /**
     * This is our Adapter for our RecyclerView in our Dynamic Manual content.
     */
    private class DynamicManualAdapter extends RecyclerView.Adapter<DynamicManualAdapter.ViewHolder> {

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public DynamicManualAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflate the cell view.
            View v = LayoutInflater.from(getActivity()).inflate(R.layout.dynamic_manual_list_cell, parent, false);
            return new DynamicManualAdapter.ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, final int position) {
            // We just have one type.
            viewHolder.cellTitleView.setText(currentManualStructure[position].getTitle());

            // Configure the number of articles display
            TocDocument[] subDocuments = currentManualStructure[position].getDocuments();
            int numberOfArticles = (subDocuments == null) ? 0 : subDocuments.length;
            if (numberOfArticles > 0) {
                // This shows "1 article" for one and "3 articles" for three. The count line is
                // hidden when there are none.
                viewHolder.articleCountView.setText((numberOfArticles + " article" + (numberOfArticles > 1 ? "s" : "")));
                viewHolder.articleCountView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.articleCountView.setVisibility(View.GONE);
            }

            // Open the selected section through our callback.
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Grab the data and load it up.
                    DynamicManualFragment fragment = new DynamicManualFragment();
                    TocDocument item = currentManualStructure[position];
                    // Child screens get the item's sub-documents and ref and never show search. A
                    // non-null ref makes the child fetch its article content.
                    fragment.initForDisplay(item.getDocuments(), publicationId, item.getRef(), item.getTitle(), false);

                    // Track on Adobe
                    PropsAndEvars props = new PropsAndEvars();
                    props.addBothEvarAndProp(DYNAMIC_MANUAL_ARTICLE_VIEW_KEY, item.getTitle());
                    AnalyticsUtil.adobeTrackActionWithGlobals(DYNAMIC_MANUAL_ARTICLE_VIEW_KEY, props);
                    PelvizoApp app = PelvizoApp.getInstance();
                    // The search event is sent only when the search field has text and a current
                    // vehicle exists. Its value is the vehicle's YMM display name, the search text
                    // and the item title, upper-cased and joined with "|".
                    if (!TextUtils.isEmpty(searchEditText.getText().toString()) && app.getCurrentUser() !=null && app.getCurrentUser().getCurrentVehicle() != null) {
                        PropsAndEvars searchProps = new PropsAndEvars();
                        searchProps.addBothEvarAndProp(DYNAMIC_MANUAL_SEARCH_KEY,
                                app.getCurrentUser().getCurrentVehicle().getYMMDisplayName().toUpperCase() + "|"
                                        + searchEditText.getText().toString().toUpperCase() + "|" + item.getTitle().toUpperCase());
                        AnalyticsUtil.adobeTrackActionWithGlobals(DYNAMIC_MANUAL_SEARCH_KEY, searchProps);
                    }

                    // Call the fragment transition
                    callback.onClickExploreManual(fragment);
                }
            });
        }

        @Override
        public int getItemCount() {
            // A null document array gives an empty list.
            return currentManualStructure == null ? 0 : currentManualStructure.length;
        }

        class ViewHolder extends RecyclerView.ViewHolder {

            private TextView cellTitleView;
            private TextView articleCountView;
            private ImageView nextArrow;

            public ViewHolder(View itemView) {
                super(itemView);

                cellTitleView = (TextView) itemView.findViewById(R.id.dyn_man_section_title);
                // Each view is null-checked, so the holder tolerates a cell layout that lacks it.
                if (cellTitleView != null) {
                    cellTitleView.setTypeface(PelvizoApp.getTitlingGothicMediumNarrow());
                    cellTitleView.setTextColor(ContextCompat.getColor(getContext(), R.color.nav_drawer_item_text));
                }

                nextArrow = (ImageView) itemView.findViewById(R.id.dyn_man_next_arrow);
                if (nextArrow != null) {
                    nextArrow.setImageDrawable(ContextCompat.getDrawable(
                            getContext(), BrandUtil.getBrandRightArrowDrawable(PelvizoApp.getInstance().getCurrentBrand())));
                }

                articleCountView = (TextView) itemView.findViewById(R.id.dyn_man_num_articles);
                if (articleCountView != null) {
                    articleCountView.setTypeface(PelvizoApp.getTitlingGothicLightNarrow());
                    articleCountView.setTextColor(ContextCompat.getColor(getContext(), R.color.light_grey_text_color));
                }
            }
        }
    }

    /**
     * JavaScript bridge for image taps and content height reporting from the web view.
     */
    private class ManualContentWebInterface {
        @JavascriptInterface
        public void selectedImage(final String imageURL) {
            final Intent intent = new Intent(getActivity(), URLPhotoFullScreenViewActivity.class);
            intent.putExtra("arg_url", imageURL);
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startActivity(intent);
                }
            });
        }

        @JavascriptInterface
        public void getHeight(final int height) {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A scrollHeight of 8 or less counts as a blank page. The web view is
                        // collapsed so only the list remains.
                        refWebView.setVisibility(height > BLANK_WEB_VIEW_HEIGHT ? View.VISIBLE : View.GONE);
                    }
                });
            }
        }
    }

}
