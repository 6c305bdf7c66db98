/*
 * Shows the current user's saved accident reports in a vertical RecyclerView, and routes adding or
 * opening a report to the hosting DocumentAccidentActivity. The list has one header row with an
 * add button, then one row per report, then footer rows in groups of title, body and button: one
 * group for a company car, two otherwise. An edit mode, switched by the toolbar's right button,
 * shows a delete control on each report row, and entering it from the toolbar hides the back
 * button. Reports are read from the user manager in onViewCreated. A deletion goes back through
 * the user manager before the report is removed from the local list, and onStop always leaves edit
 * mode.
 */
package com.pelvizo.companion.features.more.accident;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.components.NoUnderlineClickableSpan;
import com.pelvizo.companion.data.AccidentReport;
import com.pelvizo.companion.navigation_drawer.DocumentAccidentActivity;
import com.pelvizo.companion.statemanagement.UserManagerInterface;
import com.pelvizo.companion.util.AlertDialogUtil;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.util.DeviceFeatureUtil;
import com.pelvizo.companion.util.PelvizoAsyncCallback;
import com.pelvizo.companion.util.NavigationUtil;
import com.pelvizo.companion.util.Util;
import com.pelvizo.companion.viewmanagement.SimpleListDecoration;
import com.pelvizo.companion.views.BrandedIconButton;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.FullPageBrandedProgress;
import com.pelvizo.companion.views.SectionHeaderV2;

import java.util.ArrayList;

/**
 * Must be attached to a DocumentAccidentActivity, which is used both as the activity for
 * navigation and dialogs and as the EditReportCallback for list actions.
 */
public class MoreFragmentAccidentListReportsNew extends PelvizoFragment {
    RecyclerView accidentList;
    AccidentListAdapter accidentAdapter;
    UserManagerInterface userManager;
    /**
     * The live report list read in onViewCreated; the adapter indexes it by position minus
     * HEADER_ITEMS, and deleteReport removes entries from it directly.
     */
    ArrayList<AccidentReport> accidents;
    PelvizoApp pelvizoApp;
    EditReportCallback callback;

    /**
     * Read by onBindViewHolder on every bind, so a change only shows on screen after
     * notifyDataSetChanged, which setToEditingMode issues.
     */
    boolean inEditMode;

    /**
     * Marker searched for in the claims text to find where the tappable phone span begins.
     */
    private static final String PHONE_PREFIX = "(800)";

    private DocumentAccidentActivity activity;
    View progress;
    /**
     * Count of rows before the first report; the report at list index i sits at adapter position i
     * + 1.
     */
    final int HEADER_ITEMS = 1;
    /**
     * Count of footer rows after the reports, reset in onCreateView to 3 (one title/body/button
     * group) for a company car or 6 (two groups) otherwise.
     */
    int footerItems = 6;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any other host fails here rather than later, since later code relies on the host being a
        // DocumentAccidentActivity.
        try {
            activity = (DocumentAccidentActivity) context;
        } catch (Exception e) {
            throw new ClassCastException("Must be hosted by DocumentAccidentActivity");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pelvizoApp = PelvizoApp.getInstance();
        userManager = pelvizoApp.getCurrentUser();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.more_accident_list_layout, container, false);

        // Fixed when the view is created, so getItemCount keeps this footer size even if
        // isCompanyCar, which the footer binds re-read, later returns something else.
        footerItems = isCompanyCar() ? 3 : 6;
        accidentList = v.findViewById(R.id.accidentList);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        accidentList.setLayoutManager(llm);
        accidentList.addItemDecoration(new SimpleListDecoration(LinearLayoutManager.VERTICAL, activity.getResources().getDimensionPixelSize(R.dimen.gutter)));
        progress = v.findViewById(R.id.accidentReportProgress);
        progress.setVisibility(View.GONE);

        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // DocumentAccidentActivity is assignable to EditReportCallback, so taps on the add button
        // and on report rows are handled by the host.
        callback = activity;
        pelvizoFragmentCallback.setToolbarTitle(getString(R.string.accident_assistance), getString(R.string.documents_more), true);
        pelvizoFragmentCallback.showToolbarBackButton(true, getString(R.string.label_back), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onBackPressed();
            }
        });

        // Installs the Edit or Done toolbar button to match the flag; onStop clears the flag, so a
        // recreated view starts out of edit mode.
        setToEditingMode(inEditMode);
        // Must run before populateAccidents, because binding and getItemViewType read this list.
        accidents = userManager.getAccidentReports();
        populateAccidents();
    }

    @Override
    public void onStop() {
        // Entering edit mode from the toolbar hid the back button, so it is put back before the
        // fragment stops; setToEditingMode(false) then resets the right button to Edit.
        if (inEditMode) {
            pelvizoFragmentCallback.showToolbarBackButton(true, getString(R.string.label_back), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.onBackPressed();
                }
            });
        }
        setToEditingMode(false);
        super.onStop();
    }

    /**
     * Sets inEditMode and swaps the toolbar right button between Done (leave edit mode and restore
     * the back button) and Edit (enter edit mode and hide the back button); each handler calls
     * back into this method.
     */
    private void setToEditingMode(boolean editMode) {
        if (editMode) {
            inEditMode = true;
            pelvizoFragmentCallback.showToolbarRightButtonText(true, getString(R.string.edit_done), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    inEditMode = false;
                    setToEditingMode(false);
                    pelvizoFragmentCallback.showToolbarBackButton(true, getString(R.string.label_back), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            activity.onBackPressed();
                        }
                    });
                }
            });
        } else {
            inEditMode = false;
            pelvizoFragmentCallback.showToolbarRightButtonText(true, getString(R.string.edit), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    inEditMode = true;
                    setToEditingMode(true);
                    // With the back button hidden, Done is the only toolbar way out of edit mode.
                    pelvizoFragmentCallback.showToolbarBackButton(false, null, null);
                }
            });
        }

        // The adapter is still null on the first call from onViewCreated, which runs before
        // populateAccidents creates it.
        if (accidentAdapter != null) {
            accidentAdapter.notifyDataSetChanged();
        }
    }

    private void populateAccidents() {
        // Reuses an existing adapter so a recreated view keeps the same instance.
        if (accidentAdapter == null) {
            accidentAdapter = new AccidentListAdapter();
        }
        accidentList.setAdapter(accidentAdapter);
        accidentAdapter.notifyDataSetChanged();
    }

    /**
     * Lays rows out as header, reports, footers; for example, with 2 reports and 6 footer rows
     * there are 9 positions: 0 is the header, 1 and 2 are reports, and 3 to 8 are footers.
     */
    public class AccidentListAdapter extends RecyclerView.Adapter<AccidentListAdapter.ViewHolder>{
        private static final int HEADER = 1;
        private static final int FOOTER_TITLE = 2;
        private static final int FOOTER_BODY = 3;
        private static final int FOOTER_BUTTON = 4;

        public class ViewHolder extends RecyclerView.ViewHolder {

            CallToActionButton add;
            BrandedIconButton delete;
            TextView date;
            ImageView arrow;

            SectionHeaderV2 footerTitle;
            TextView footerText;
            CallToActionButton footerBtn;

            public ViewHolder(View item) {
                super(item);

                add = item.findViewById(R.id.accident_item_add);
                delete = item.findViewById(R.id.accident_item_delete);
                date = item.findViewById(R.id.accident_item_date);
                arrow = item.findViewById(R.id.accident_item_arrow);

                footerTitle = item.findViewById(R.id.accident_item_footer_title);
                footerText = item.findViewById(R.id.accident_item_footer_text);
                footerBtn = item.findViewById(R.id.accident_item_footer_button);
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // Report rows get the default view type 0 from super.getItemViewType, so they fall
            // through to the last branch.
            View item;
            if (viewType == HEADER) {
                item = LayoutInflater.from(getActivity()).inflate(R.layout.more_accident_list_item_header, viewGroup, false);
            } else if (viewType == FOOTER_TITLE) {
                item = LayoutInflater.from(getActivity()).inflate(R.layout.more_accident_list_item_footer_title, viewGroup, false);
            } else if (viewType == FOOTER_BODY) {
                item = LayoutInflater.from(getActivity()).inflate(R.layout.more_accident_list_item_footer_paragraph, viewGroup, false);
            } else if (viewType == FOOTER_BUTTON) {
                item = LayoutInflater.from(getActivity()).inflate(R.layout.more_accident_list_item_footer_button, viewGroup, false);
            } else {
                item = LayoutInflater.from(getActivity()).inflate(R.layout.more_accident_list_item, viewGroup, false);
            }
            return new ViewHolder(item);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // The header row only wires its add button; adding is left to the host callback.
            if (getItemViewType(position) == HEADER) {
                holder.add.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        callback.editReportOnAddReport();
                    }
                });
            } else if (getItemViewType(position) == FOOTER_TITLE) {
                if (isCompanyCar()) {
                    holder.footerTitle.setText(activity.getString(R.string.accident_assistance_link));
                } else {
                    // Footer groups start at accidents.size() + 1, so with 2 reports the first
                    // group is at positions 3 to 5 and the second at 6 to 8; positions above size
                    // + 3 belong to the second group.
                    if (position > accidents.size() + 3) {
                        holder.footerTitle.setText(activity.getString(R.string.in_vehicle_documents_title));
                    } else {
                        holder.footerTitle.setText(activity.getString(R.string.accident_assistance_not_saved_title));
                    }
                }
            } else if (getItemViewType(position) == FOOTER_BODY) {
                if (isCompanyCar()) {
                    setupClaimsSpannable(holder.footerText);
                } else {
                    if (position > accidents.size() + 3) {
                        holder.footerText.setText(activity.getString(R.string.in_vehicle_documents_info));
                    } else {
                        holder.footerText.setText(activity.getString(R.string.accident_assistance_not_saved_info));
                    }
                }
            } else if (getItemViewType(position) == FOOTER_BUTTON) {
                if (isCompanyCar()) {
                    holder.footerBtn.setButtonText(activity.getString(R.string.accident_assistance_link_vehicle_info));
                    holder.footerBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Switches to the company car navigation tab by its index and tag, so
                            // the vehicle information can be viewed.
                            NavigationUtil.goToNavigationTab(6, "tag_fragment_company_car", activity, false);
                        }
                    });
                } else {
                    if (position > accidents.size() + 3) {
                        holder.footerBtn.setButtonText(activity.getString(R.string.accident_assistance_watch_video));
                        // Only the second group's button gets the play icon.
                        holder.footerBtn.setButtonIcon(ContextCompat.getDrawable(activity, R.drawable.icon_play));
                        holder.footerBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Util.startWebActivity(activity, "https://www.youtube.com/watch?v=aHnTX2eIcgE&feature=youtu.be");
                            }
                        });
                    } else {
                        holder.footerBtn.setButtonText(activity.getString(R.string.accident_assistance_more_info));
                        holder.footerBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Util.startWebActivity(activity, "https://www.automaker.example/en-us/services/collision-assistance.html?banner=false");
                            }
                        });
                    }
                }
            } else {
                // Subtracts the header row, so position 1 maps to the first report.
                final AccidentReport report = accidents.get(position - HEADER_ITEMS);
                // The delete control is hidden outside edit mode, so a recycled row never keeps a
                // listener from an earlier bind visible.
                if (inEditMode) {
                    holder.delete.setVisibility(View.VISIBLE);
                    holder.delete.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            deleteReport(report);
                        }
                    });
                } else {
                    holder.delete.setVisibility(View.GONE);
                }
                // The date string is formatted for each bind; the arrow drawable depends on the
                // current brand.
                holder.date.setText(Util.getAccidentReportDateFormat().format(report.getDate()));
                holder.arrow.setImageDrawable(ContextCompat.getDrawable(getContext(), BrandUtil.getBrandRightArrowDrawable(pelvizoApp.getCurrentBrand())));
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Records an analytics action before handing the tapped report to the
                        // host.
                        AnalyticsUtil.adobeTrackAction("AccAssistSaved", "AccAssistSaved", "default", null);
                        callback.editReportOnClickReport(report);
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            // Uses a zero report count when the list is null; for example, 3 reports with 6 footer
            // rows give 1 + 3 + 6 = 10 items.
            return accidents == null ? HEADER_ITEMS+footerItems : accidents.size()+HEADER_ITEMS+footerItems;
        }

        @Override
        public int getItemViewType(int position) {
            // Traces for 2 reports: position 0 is HEADER, positions 1 and 2 are reports, and
            // positions 3, 4 and 5 give diff 0, 1 and 2, that is title, body and button, with 6 to
            // 8 repeating the pattern.
            if (position == 0) {
                return HEADER;
            } else if (position > accidents.size()) {
                // footer rows repeat in groups of title, body, button
                int diff = (position - accidents.size() - HEADER_ITEMS) %3;
                if (diff == 0) {
                    return FOOTER_TITLE;
                } else if (diff == 1) {
                    return FOOTER_BODY;
                } else {
                    return FOOTER_BUTTON;
                }
            } else {
                return super.getItemViewType(position);
            }
        }

        private void deleteReport(final AccidentReport report) {
            // Calls addAccidentReport with true as its second argument; the report leaves the
            // local list only when this call succeeds.
            userManager.addAccidentReport(report, true, new PelvizoAsyncCallback<Boolean, Exception>() {
                @Override
                public void start() {
                    // Each callback stops early if the activity is finishing or the fragment is
                    // detached, since both the progress UI and the dialog need a live host.
                    if (activity.isFinishing() || !isAdded()) {
                        return;
                    }

                    pelvizoFragmentCallback.showFullPageProgress();
                }

                @Override
                public void success(Boolean aBoolean) {
                    if (activity.isFinishing() || !isAdded()) {
                        return;
                    }

                    // The report is removed and the list rebound only after the progress overlay
                    // reports that it has hidden, so the list does not change under the overlay.
                    pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                        @Override
                        public void onTryHideSuccessful() {
                            // Removes the report by object from the shared list, which also
                            // changes what getItemCount and getItemViewType report.
                            accidents.remove(report);
                            notifyDataSetChanged();
                        }
                    });
                }

                @Override
                public void failure(Exception error) {
                    if (activity.isFinishing() || !isAdded()) {
                        return;
                    }

                    pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                        @Override
                        public void onTryHideSuccessful() {
                            // Shows a general error dialog whose single OK button only dismisses
                            // it; the local list is left unchanged.
                            AlertDialogUtil.showDefaultDialog(activity, R.string.dialog_general_error_title,
                                    R.string.dialog_update_general_failed_body, R.string.button_ok, 0, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }, null);
                        }
                    });
                }

                @Override
                public void complete() {

                }
            });
        }
    }

    /**
     * Builds the company car footer text. When the device can place calls, the span that begins at
     * PHONE_PREFIX is made bold, given the brand colour and made tappable to dial. Otherwise, or
     * if the marker is not in the string, the text is shown with no spans.
     */
    private void setupClaimsSpannable(TextView claimsInstructions) {
        int color = ContextCompat.getColor(activity, R.color.brand_primary);
        String text = getString(R.string.accident_assistance_not_saved_info_7);

        SpannableString spannable = new SpannableString(text);

        if(DeviceFeatureUtil.hasCallCapacity(getActivity())) {
            NoUnderlineClickableSpan clickableLink = new NoUnderlineClickableSpan() {
                @Override
                public void onClick(View view) {
                    Util.makePhoneCallIntent("1-800-555-0199", activity, String.format(getString(R.string.an_error_occured_calling_phone), "1-800-555-0199"), null);
                }
            };

            int startIndex = text.indexOf(PHONE_PREFIX);
            // The span covers the prefix, one more character and eight after it, so it ends 5 + 1
            // + 8 = 14 characters past startIndex.
            int endIndex = startIndex + PHONE_PREFIX.length() + 1 + 8;

            // indexOf returns -1 when the string lacks the prefix, and in that case no span is
            // set.
            if (startIndex >= 0) {
                spannable.setSpan(clickableLink, startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new ForegroundColorSpan(color), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new StyleSpan(Typeface.BOLD), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Without LinkMovementMethod the TextView does not pass taps on to the clickable
                // span.
                claimsInstructions.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
        claimsInstructions.setText(spannable);
    }

    /**
     * Reads the current user's current vehicle on each call, so footer content follows the vehicle
     * at bind time.
     */
    private boolean isCompanyCar() {
        return PelvizoApp.getInstance().getCurrentUser().getCurrentVehicle().isCompanyCar();
    }

    /**
     * Implemented by the host activity; the header's add button calls editReportOnAddReport, and a
     * tap on a report row calls editReportOnClickReport with that row's report.
     */
    public interface EditReportCallback {
        void editReportOnAddReport();
        void editReportOnClickReport(AccidentReport report);
    }
}
