package com.pelvizo.companion.features.maintenance.recalls;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.pelvizo.companion.R;
import com.pelvizo.companion.base.MainActivityFragment;
import com.pelvizo.companion.data.RecallFAQDataObject;
import com.pelvizo.companion.views.CustomFontTextView;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Recall FAQ page. Entries come from a JSON list embedded in onCreate and parsed once. They are
 * split into a safety block and a campaigns block.
 */
public class MaintenanceRecallsFragmentFAQ extends MainActivityFragment {

    private Callback callback;
    private View mRoot;
    private LinearLayout safetyWrapper;
    private LinearLayout campaignsWrapper;
    private String recallFAQString;
    private List<RecallFAQDataObject> recallData;
    private int scrollPosition;

    /**
     * Changing vehicle returns to the tab's home page through the callback, with goHome set to
     * true.
     */
    @Override
    protected void onReceiveCurrentVehicleChangeEvent() {
        // When user changes "Current Vehicle", go back.
        callback.onRecallFAQGoBack(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Entry order matters. onViewCreated puts entries 0 and 1 into the safety block and every
        // later entry into campaigns, so inserting or reordering entries moves them between
        // blocks. "style" picks the layout: "normal" gets the header/body view, anything else the
        // subsection view. The entry with an empty header and no tag is shown as body text only.
        recallFAQString = "[{\n" +
                "\t\t\"tag\": \"recall_more_information\",\n" +
                "\t\t\"header\": \"Where can I find information pertaining to safety recalls or campaigns on my vehicle?\",\n" +
                "\t\t\"body\": \"FCA US LLC regards safety as paramount and does not compromise on the safety of our customers and their families. Your confidence in our products and our services is of utmost importance to us. As a result of our commitment to you, we will periodically recall a vehicle to correct a problem or improve overall performance.\",\n" +
                "\t\t\"style\": \"normal\"\n" +
                "\t}, {\n" +
                "\t\t\"tag\": \"safety_recall\",\n" +
                "\t\t\"header\": \"What is a safety recall?\",\n" +
                "\t\t\"body\": \"A Safety Recall includes any problem encountered with an FCA US product related to the safe operation of the vehicle or the safety of the occupants. FCA US will correct the problem, at no charge, even if the vehicle is out of warranty and you are not the original owner.\",\n" +
                "\t\t\"style\": \"normal\"\n" +
                "\t}, {\n" +
                "\t\t\"tag\": \"campaigns\",\n" +
                "\t\t\"header\": \"What is a campaign?\",\n" +
                "\t\t\"body\": \"A campaign is a vehicle problem that is not a safety concern. There are two types:\",\n" +
                "\t\t\"style\": \"normal\"\n" +
                "\t},\n" +
                "\n" +
                "\t{\n" +
                "\t\t\"tag\": \"emissions_recall\",\n" +
                "\t\t\"header\": \"Emissions Recall\",\n" +
                "\t\t\"body\": \"Emissions are problems related to the Federal emissions warranty standards. FCA US will correct the problem, at no charge, even if the vehicle is out of warranty and you are not the original owner.\",\n" +
                "\t\t\"style\": \"subsection\"\n" +
                "\t},\n" +
                "\n" +
                "\t{\n" +
                "\t\t\"tag\": \"customer_satisfaction_recall\",\n" +
                "\t\t\"header\": \"Customer Satisfaction Notification\",\n" +
                "\t\t\"body\": \"A Customer Satisfaction Notification (CSN) is preventive in nature and involves warranty or customer satisfaction issues that are non-safety related. FCA US will correct the problem, at no charge, even if the vehicle is out of warranty and you are not the original owner.\",\n" +
                "\t\t\"style\": \"subsection\"\n" +
                "\t},\n" +
                "\n" +
                "\t{\n" +
                "\t\t\"tag\": \"extended_warranty\",\n" +
                "\t\t\"header\": \"What is an Extended Warranty?\",\n" +
                "\t\t\"body\": \"Extended Warranties are occasionally issued in the interest of customer satisfaction due to a quality issue that is found. Typically these actions will extend the warranty beyond the original factory terms for a specific vehicle component for a specified period of time. These actions are non-safety related and non-regulatory in nature. The extended component coverage provided by FCA US, once applied, will transfer with the vehicle, regardless of ownership.\",\n" +
                "\t\t\"style\": \"normal\"\n" +
                "\t}, {\n" +
                "\t\t\"tag\": \"recall_notification_info\",\n" +
                "\t\t\"header\": \"How do I know if my vehicle is involved in a recall or campaign?\",\n" +
                "\t\t\"body\": \"Vehicle owners are notified by direct mail for both safety recalls and campaigns.  Information about safety recalls is also typically available through the print and/or broadcast media. The notices sent through the mail will give owners the direction they need to have the recall or campaign properly addressed.\",\n" +
                "\t\t\"style\": \"normal\"\n" +
                "\t},\n" +
                "\n" +
                "\t{\n" +
                "\t\t\"header\": \"\",\n" +
                "\t\t\"body\": \"Visit Recall VIN Lookup to view both recall and CSN notifications not yet performed on your vehicle. The vehicle identification number (VIN) is located on the VIN plate on the dashboard of your vehicle. You can also find the VIN on your sales agreement, insurance documents, vehicle registration, or title.\",\n" +
                "\t\t\"style\": \"subsection\"\n" +
                "\t}, {\n" +
                "\t\t\"tag\": \"documentation_needed\",\n" +
                "\t\t\"header\": \"My vehicle is involved in a recall. Do I need a recall notification to get my car repaired?\",\n" +
                "\t\t\"body\": \"If your recall letter tells you to schedule the needed repair with the dealer, just make the appointment at any authorized dealer to have the repair completed. You do not need to bring any documentation with you.\",\n" +
                "\t\t\"style\": \"normal\"\n" +
                "\t}\n" +
                "]";

        // The TypeToken keeps the element type. Parsing into a raw ArrayList would give Gson's map
        // objects instead of RecallFAQDataObject.
        Gson gson = new GsonBuilder().create();
        Type listType = new TypeToken<ArrayList<RecallFAQDataObject>>() {
        }.getType();
        recallData = gson.fromJson(recallFAQString, listType);
        // Needs arguments to be set; recallShowInformation always sets them. A missing key reads
        // as 0, which means no scrolling.
        scrollPosition = getArguments().getInt("scroll_position");
    }

    /**
     * Called to have the fragment instantiate its user interface view. This is optional,
     * and non-graphical fragments can return null (which is the default implementation).
     * This will be called between onCreate(Bundle) and onActivityCreated(Bundle).
     * <p>
     * If you return a View from here, you will later be called in onDestroyView() when the view is being released.
     *
     * @param inflater           The LayoutInflater object that can be used to inflate any views in the fragment.
     * @param container          If non-null, this is the parent view that the fragment's UI should be attached to.
     *                           The fragment should not add the view itself, but this can be used to generate the
     *                           LayoutParams of the view.
     * @param savedInstanceState If non-null, this fragment is being re-constructed from a previous saved state as given here.
     * @return View to attach
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRoot = inflater.inflate(R.layout.maintenance_recall_master_faq, container, false);
        return mRoot;
    }

    /**
     * Called immediately after onCreateView(LayoutInflater, ViewGroup, Bundle)
     * has returned, but before any saved state has been restored in to the view.
     * This gives subclasses a chance to initialize themselves once they know their
     * view hierarchy has been completely created.  The fragment's view hierarchy
     * is not however attached to its parent at this point.
     *
     * @param view               The View returned by onCreateView(LayoutInflater, ViewGroup, Bundle).
     * @param savedInstanceState If non-null, this fragment is being re-constructed from a previous saved state as given here.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        safetyWrapper = (LinearLayout) mRoot.findViewById(R.id.recall_faq_safety);
        campaignsWrapper = (LinearLayout) mRoot.findViewById(R.id.recall_faq_info_campaigns);

        // The first two entries belong to the safety section, the rest to campaigns.
        for (int i = 0; i < recallData.size(); i++) {
            boolean safety = i < 2;
            // The match ignores case. A missing style (null) also fails it, so that entry gets the
            // subsection view.
            if ("normal".equalsIgnoreCase(recallData.get(i).style))
                createNormalView(safety, recallData.get(i));
            else
                createSubSectionView(safety, recallData.get(i));

        }

        // This cast depends on tab index 2 implementing Callback; MaintenanceTab does.
        callback = (Callback) activity.getTabs().get(2);

        pelvizoFragmentCallback.showToolbarBackButton(true, getString(R.string.toolbar_recall_title_back), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onRecallFAQGoBack(false);
            }
        });

        pelvizoFragmentCallback.setToolbarTitle(getString(R.string.dashboard_maintenance_title), getString(R.string.toolbar_recall_title_faq), true);

        // Any positive position scrolls to the top of the campaigns block. The scroll is posted so
        // it runs after layout; before layout, getTop() has no measured value yet.
        if (scrollPosition > 0) {
            final ScrollView sv = (ScrollView) mRoot.findViewById(R.id.recall_faq_scrollview);
            sv.post(new Runnable() {
                @Override
                public void run() {
                    sv.scrollTo(0, campaignsWrapper.getTop());
                }
            });

        }

    }

    private void createNormalView(boolean safety, RecallFAQDataObject item) {
        View v = getActivity().getLayoutInflater().inflate(R.layout.maintenance_recall_master_faq_item, null);
        CustomFontTextView header = (CustomFontTextView) v.findViewById(R.id.item_header);
        header.setText(item.header);
        CustomFontTextView text = (CustomFontTextView) v.findViewById(R.id.item_text);
        text.setText(item.body);
        if (safety)
            safetyWrapper.addView(v);
        else
            campaignsWrapper.addView(v);
    }

    private void createSubSectionView(boolean safety, RecallFAQDataObject item) {
        View v = getActivity().getLayoutInflater().inflate(R.layout.maintenance_recall_master_faq_item_secondary, null);
        CustomFontTextView heading = (CustomFontTextView) v.findViewById(R.id.item_text_secondary);
        String h = item.header;
        String t = item.body;
        // A header of length 0 or 1 counts as absent and only the body is shown. Example: header
        // "Emissions Recall" (16 chars) gives "Emissions Recall - Emissions are…", and characters
        // 0 to 16 are underlined, which covers the header but not the " - " separator.
        SpannableString s = new SpannableString(h.length() > 1 ? h + " - " + t : t);
        if (h.length() > 1)
            s.setSpan(new UnderlineSpan(), 0, h.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        heading.setText(s);

        if (safety)
            safetyWrapper.addView(v);
        else
            campaignsWrapper.addView(v);
    }

    /**
     * MaintenanceTab implements this.
     */
    public interface Callback {
        /**
         * Implemented by MaintenanceTab. With goHome true the tab returns to its home page; with
         * false it pops one page.
         */
        void onRecallFAQGoBack(boolean goHome);
    }

}
