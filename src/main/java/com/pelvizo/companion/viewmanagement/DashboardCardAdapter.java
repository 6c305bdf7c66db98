/*
 * Shows dashboard cards in a RecyclerView. A caller passes a list to setDashboardCardAdapterData,
 * which copies it into the adapter's own list and redraws. onCreateViewHolder inflates one card
 * layout per row, and onBindViewHolder fills the image, the upper-cased intro and main text, and
 * the optional footer from the item at that position. Each view holder listens for taps on its
 * card container and passes the matching item to the CardClickCallback given at construction. It
 * reads from the same internal list that binding uses.
 */
package com.pelvizo.companion.viewmanagement;

import android.app.Activity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.data.DashboardFragmentCardData;
import com.pelvizo.companion.util.BrandUtil;

import java.util.ArrayList;
import java.util.List;

public class DashboardCardAdapter extends RecyclerView.Adapter<DashboardCardAdapter.DashboardViewHolder> {

    /**
     * Application instance used as the Context for color lookups and as the source of the current
     * brand that picks the intro text color.
     */
    PelvizoApp pelvizoApp;
    CardClickCallback cardClickCallback;

    /**
     * Created once and never replaced, only cleared and refilled, so its contents always match
     * what getItemCount reports.
     */
    private List<DashboardFragmentCardData> cardDataList;

    public DashboardCardAdapter(Activity activity, CardClickCallback callback) {
        this.cardClickCallback = callback;
        cardDataList = new ArrayList<>();
        pelvizoApp = PelvizoApp.getInstance();
    }

    /**
     * Copies the item references instead of keeping the caller's list, so later changes to that
     * list need another call here. Passing null leaves the adapter empty and shows no cards.
     */
    public void setDashboardCardAdapterData(List<DashboardFragmentCardData> dashboardCardDataList) {
        cardDataList.clear();
        if (dashboardCardDataList != null) {
            cardDataList.addAll(dashboardCardDataList);
        }
        notifyDataSetChanged();
    }

    public boolean hasData() {
        return (cardDataList != null && !cardDataList.isEmpty());
    }

    @Override
    public int getItemCount() {
        return cardDataList.size();
    }

    public interface CardClickCallback {
        void onDashboardCardClicked(DashboardFragmentCardData card);
    }

    @Override
    public void onBindViewHolder(DashboardViewHolder dashviewholder, final int position) {
        DashboardFragmentCardData dData = cardDataList.get(position);
        // Container visibility and all three footer views are set on every bind because holders
        // are reused between positions. Without this they would keep a previous card's state.
        dashviewholder.cardContainer.setVisibility(View.VISIBLE);
        dashviewholder.image.setImageResource(dData.getImageResource());
        dashviewholder.introText.setText(dData.getIntroText().toUpperCase());
        dashviewholder.introText.setTextColor(ContextCompat.getColor(pelvizoApp, BrandUtil.getBrandTextColor(pelvizoApp.getCurrentBrand())));
        // The main text is upper-cased first and then parsed as HTML, so markup in the item's text
        // is rendered rather than shown literally.
        dashviewholder.mainText.setText(Html.fromHtml(dData.getMainText().toUpperCase()));
        dashviewholder.mainText.setTextColor(ContextCompat.getColor(pelvizoApp, R.color.more_field_state_normal));
        if (!dData.isFooterHidden()) {
            String footerText = dData.getFooterText().toUpperCase();
            // Side lines flank only short footers. A 28-character footer hides both lines, while
            // one of 27 characters or fewer shows them.
            if (footerText.length() > 27) {
                dashviewholder.footerLeftLine.setVisibility(View.GONE);
                dashviewholder.footerRightLine.setVisibility(View.GONE);
            } else {
                dashviewholder.footerLeftLine.setVisibility(View.VISIBLE);
                dashviewholder.footerRightLine.setVisibility(View.VISIBLE);
            }
            dashviewholder.footerText.setText(footerText);
            dashviewholder.footerText.setVisibility(View.VISIBLE);
        } else {
            dashviewholder.footerLeftLine.setVisibility(View.GONE);
            dashviewholder.footerRightLine.setVisibility(View.GONE);
            dashviewholder.footerText.setVisibility(View.GONE);
        }
    }

    @Override
    public DashboardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.dashboard_scheduled_service_card, parent, false);
        return new DashboardViewHolder(view);
    }


    public class DashboardViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        protected LinearLayout cardContainer;
        protected ImageView image;
        protected TextView introText, mainText, footerText;
        protected LinearLayout footerLeftLine, footerRightLine;

        public DashboardViewHolder(View view) {
            super(view);
            footerLeftLine = view.findViewById(R.id.dashboard_scheduled_service_card_footer_left_line);
            footerRightLine = view.findViewById(R.id.dashboard_scheduled_service_card_footer_right_line);
            cardContainer = view.findViewById(R.id.dashboard_scheduled_service_card_container);
            image = view.findViewById(R.id.dashboard_scheduled_service_card_image);
            introText = view.findViewById(R.id.dashboard_scheduled_service_card_intro_text);
            mainText = view.findViewById(R.id.dashboard_scheduled_service_card_main_text);
            footerText = view.findViewById(R.id.dashboard_scheduled_service_card_footer_text);
            cardContainer.setClickable(true);
            cardContainer.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition returns -1 when the holder is not bound to a valid position, for
            // example during a data change. The range check skips such taps instead of throwing.
            int position = getAdapterPosition();
            if (position >= 0 && position < cardDataList.size()) {
                cardClickCallback.onDashboardCardClicked(cardDataList.get(position));
            }
        }
    }
}
