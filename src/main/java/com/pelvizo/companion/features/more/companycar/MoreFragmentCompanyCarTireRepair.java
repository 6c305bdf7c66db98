/*
 * Finds a tire-repair dealer in three cascading steps: state, then city, then dealer. The dealers
 * come from a bundled JSON asset that is grouped into a state → city → dealer-list map. Each step
 * opens a list dialog. The picker fields also hold the selection: later lookups read the state and
 * city fields' text back as keys into that map. Each dialog index is resolved against a list
 * ordered the same way as the one displayed. Picking a dealer fetches its live details through
 * FCABrandClient, then fills the details card or shows a not-found dialog.
 */
package com.pelvizo.companion.features.more.companycar;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.collection.ArrayMap;
import androidx.core.content.ContextCompat;

import com.obdaren.fcaclient.FCABrandClient;
import com.obdaren.fcaclient.data.brand.dealer.GetDealersData;
import com.obdaren.fcaclient.exception.FCAClientException;
import com.obdaren.fcaclient.util.FCAAsyncCallback;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.components.NoUnderlineClickableSpan;
import com.pelvizo.companion.data.ClickableSpanData;
import com.pelvizo.companion.data.CompanyCarDealer;
import com.pelvizo.companion.data.PelvizoDealer;
import com.pelvizo.companion.navigation_drawer.CompanyCarActivity;
import com.pelvizo.companion.util.AlertDialogUtil;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.util.CharacterSetUtil;
import com.pelvizo.companion.util.Util;
import com.pelvizo.companion.views.CustomFontEditText;
import com.pelvizo.companion.views.CustomFontTextView;
import com.pelvizo.companion.views.FullPageBrandedProgress;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Set;

public class MoreFragmentCompanyCarTireRepair extends PelvizoFragment {
   private static final String TIRE_JSON_FILE_NAME = "json/tire_dealers.json";
   private LinearLayout detailsDirectionsButton;
   private CustomFontTextView detailsDirectionText;
   private ImageView detailsDirectionsIcon;
   private CustomFontTextView byAppointmentOnly;
   private CustomFontEditText statePicker;
   private CustomFontEditText cityPicker;
   private CustomFontEditText dealerPicker;
   private LinearLayout selectedDealerWrapper;
   private CustomFontTextView selectedDealerName;
   private CustomFontTextView selectedDealerAddress;
   private CustomFontTextView selectedDealerCityZip;
   private CustomFontTextView selectedDealerPhone;
   private CustomFontTextView selectedDealerWeb;
   private AlertDialog alertDialog;
   private CompanyCarActivity activity;
   private CustomFontTextView tireReplacementNotAuthorized;
   /**
    * Maps state → city → dealers, in the order the JSON lists them. pickedDealerAtIndex later
    * sorts each city's list by name in place. State keys are used in ArrayMap key order and never
    * sorted, so the state dialog and stateListener must both read keySet the same way.
    */
   private ArrayMap<String, ArrayMap<String, ArrayList<CompanyCarDealer>>> dealerInfo;
   /**
    * Tapping the linked part of the by-appointment text dials the fixed number through
    * Util.makePhoneCallIntent, passing the R.string.permission_phone_location text.
    */
   private NoUnderlineClickableSpan appointmentOnlyListener = new NoUnderlineClickableSpan() {
      public void onClick(View widget) {
         Util.makePhoneCallIntent("1-555-010-0100", MoreFragmentCompanyCarTireRepair.this.getActivity(), MoreFragmentCompanyCarTireRepair.this.getString(R.string.permission_phone_location), null);
      }
   };
   /**
    * The index `which` refers to the alphabetically sorted city array shown by the city picker;
    * pickedCityAtIndex sorts again to resolve it.
    */
   private DialogInterface.OnClickListener cityListener = new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
         MoreFragmentCompanyCarTireRepair.this.pickedCityAtIndex(which);
      }
   };
   /**
    * The index `which` refers to the alphabetically sorted dealer-name array; pickedDealerAtIndex
    * sorts the dealers by the same name comparison so the index lands on the same dealer.
    */
   private DialogInterface.OnClickListener dealerListener = new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
         MoreFragmentCompanyCarTireRepair.this.pickedDealerAtIndex(which);
      }
   };
   private DialogInterface.OnClickListener stateListener = new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
         // No sort here, because the state dialog built its items from keySet in this same
         // unsorted order.
         MoreFragmentCompanyCarTireRepair.this.statePicker.setText(MoreFragmentCompanyCarTireRepair.this.dealerInfo.keySet().toArray()[which].toString());
         // Reads the state back from the field just set, since that text is the key every later
         // lookup uses.
         Set<String> cities = ((ArrayMap)MoreFragmentCompanyCarTireRepair.this.dealerInfo.get(MoreFragmentCompanyCarTireRepair.this.statePicker.getText().toString())).keySet();
         // Keeps the dealer picker disabled until a city is resolved for the new state;
         // pickedCityAtIndex enables it again.
         MoreFragmentCompanyCarTireRepair.this.dealerPicker.setEnabled(false);
         MoreFragmentCompanyCarTireRepair.this.cityPicker.setEnabled(true);
         // A state with one city skips the city dialog. Index 0 is that city, and
         // pickedCityAtIndex dismisses the open dialog itself or through pickedDealerAtIndex.
         if (cities.size() == 1) {
            MoreFragmentCompanyCarTireRepair.this.pickedCityAtIndex(0);
         } else {
            // Clears the previous state's city and dealer so the dealer picker cannot use a city
            // that belongs to another state as its key.
            MoreFragmentCompanyCarTireRepair.this.cityPicker.setText("");
            MoreFragmentCompanyCarTireRepair.this.dealerPicker.setText("");
            MoreFragmentCompanyCarTireRepair.this.alertDialog.dismiss();
         }

      }
   };

   /**
    * Stores the host as CompanyCarActivity. Any host of another type fails here with a
    * ClassCastException carrying a clear message.
    */
   public void onAttach(Context context) {
      super.onAttach(context);

      try {
         this.activity = (CompanyCarActivity)context;
      } catch (Exception e) {
         throw new ClassCastException("Must be hosted by CompanyCarActivity");
      }
   }

   /**
    * Records the analytics subsection event each time the view is created, then inflates the
    * layout without attaching it to the container.
    */
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      ArrayMap<String, String> dataMap = new ArrayMap();
      dataMap.put("section", "subSectionCompanyCar");
      dataMap.put("subsection", "subSectionTireRepairReplacement");
      AnalyticsUtil.adobeTrackAction("subsection", dataMap);
      return inflater.inflate(R.layout.fragment_morepage_company_car_tire_repair, container, false);
   }

   public void onViewCreated(View view, Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
      this.pelvizoFragmentCallback.setToolbarTitle(this.getString(R.string.more_company_car_page_tire_repair), this.getString(R.string.back), true);
      this.pelvizoFragmentCallback.showToolbarBackButton(true, this.getString(R.string.back_button_accessibility), new View.OnClickListener() {
         public void onClick(View view) {
            MoreFragmentCompanyCarTireRepair.this.pelvizoFragmentCallback.goBack();
         }
      });
      // Builds dealerInfo before the pickers get click listeners, so the map exists when the first
      // tap arrives. If the asset cannot be read, the map stays empty and the state dialog shows
      // no items.
      this.getChoicesFromJson();
      this.tireReplacementNotAuthorized = (CustomFontTextView)view.findViewById(R.id.more_company_car_page_tire_repair_introduction);
      Spannable spannable = new SpannableString(this.getString(R.string.more_company_car_page_tire_repair_introduction));
      // The offsets are fixed character positions in the string resource, so rewording or
      // translating it moves the bold text or throws if the string gets shorter than 114.
      spannable.setSpan(new StyleSpan(Typeface.BOLD), 85, 89, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      spannable.setSpan(new StyleSpan(Typeface.BOLD), 106, 114, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      this.tireReplacementNotAuthorized.setText(spannable);
      this.byAppointmentOnly = (CustomFontTextView)view.findViewById(R.id.more_company_car_page_by_appointment);
      // Characters 20 to 34 of the appointment string become the tappable link. These are fixed
      // offsets, so the string resource must keep that span in place.
      Spanned apptOnly = this.appointmentOnly(this.getString(R.string.more_company_car_page_by_appointment), 20, 34);
      // LinkMovementMethod is needed for ClickableSpan taps to reach appointmentOnlyListener.
      this.byAppointmentOnly.setMovementMethod(LinkMovementMethod.getInstance());
      this.byAppointmentOnly.setText(apptOnly);
      this.statePicker = (CustomFontEditText)view.findViewById(R.id.more_company_car_page_tire_repair_state_picker);
      this.statePicker.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            // State choices are listed in ArrayMap key order to match what stateListener indexes.
            String[] dealerInfoChoices = MoreFragmentCompanyCarTireRepair.this.dealerInfo.keySet().toArray(new String[MoreFragmentCompanyCarTireRepair.this.dealerInfo.keySet().size()]);
            MoreFragmentCompanyCarTireRepair.this.showDialog(R.string.more_company_car_page_tire_repair_state_picker_dialog_title, dealerInfoChoices, MoreFragmentCompanyCarTireRepair.this.stateListener);
         }
      });
      this.cityPicker = (CustomFontEditText)view.findViewById(R.id.more_company_car_page_tire_repair_city_picker);
      this.cityPicker.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            ArrayList<String> citiesToSort = new ArrayList();
            // The state field's text selects the state's cities. They are sorted here and sorted
            // the same way in pickedCityAtIndex, so the chosen index maps to the same city.
            citiesToSort.addAll(((ArrayMap)MoreFragmentCompanyCarTireRepair.this.dealerInfo.get(MoreFragmentCompanyCarTireRepair.this.statePicker.getText().toString())).keySet());
            Collections.sort(citiesToSort);
            String[] citiesToUse = citiesToSort.toArray(new String[citiesToSort.size()]);
            MoreFragmentCompanyCarTireRepair.this.showDialog(R.string.more_company_car_page_tire_repair_city_picker_dialog_title, citiesToUse, MoreFragmentCompanyCarTireRepair.this.cityListener);
         }
      });
      this.dealerPicker = (CustomFontEditText)view.findViewById(R.id.more_company_car_page_tire_repair_dealer_picker);
      this.dealerPicker.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            // Looks up the dealers for the chosen state and city via the two picker texts.
            ArrayList<CompanyCarDealer> dealersToSort = (ArrayList)((ArrayMap)MoreFragmentCompanyCarTireRepair.this.dealerInfo.get(MoreFragmentCompanyCarTireRepair.this.statePicker.getText().toString())).get(MoreFragmentCompanyCarTireRepair.this.cityPicker.getText().toString());
            ArrayList<String> dealerNames = new ArrayList();

            for (CompanyCarDealer dealer : dealersToSort) {
               dealerNames.add(dealer.getName());
            }

            // Example: if the JSON lists "B Tire" then "A Tire", the dialog shows A, B. Choosing
            // index 0 resolves to "A Tire" after pickedDealerAtIndex sorts the dealers by name.
            Collections.sort(dealerNames);
            String[] dealersToUse = dealerNames.toArray(new String[dealerNames.size()]);
            MoreFragmentCompanyCarTireRepair.this.showDialog(R.string.more_company_car_page_tire_repair_dealer_picker_dialog_title, dealersToUse, MoreFragmentCompanyCarTireRepair.this.dealerListener);
         }
      });
      this.selectedDealerWrapper = (LinearLayout)view.findViewById(R.id.more_company_car_page_tire_repair_dealer_info_wrapper);
      this.selectedDealerName = (CustomFontTextView)view.findViewById(R.id.more_company_car_page_tire_repair_dealer_info_name);
      this.selectedDealerAddress = (CustomFontTextView)view.findViewById(R.id.more_company_car_page_tire_repair_dealer_info_address);
      this.selectedDealerCityZip = (CustomFontTextView)view.findViewById(R.id.more_company_car_page_tire_repair_dealer_info_city_zip);
      this.selectedDealerPhone = (CustomFontTextView)view.findViewById(R.id.more_company_car_page_tire_repair_dealer_info_phone);
      this.selectedDealerWeb = (CustomFontTextView)view.findViewById(R.id.more_company_car_page_tire_repair_dealer_info_web);
      // The current brand picks the directions icon and text color, so the details card matches
      // the active brand theme.
      int currentBrand = PelvizoApp.getInstance().getCurrentBrand();
      this.detailsDirectionsButton = (LinearLayout)view.findViewById(R.id.more_company_car_page_tire_repair_dealer_info_route);
      this.detailsDirectionsIcon = (ImageView)view.findViewById(R.id.more_company_car_page_tire_repair_dealer_info_arrow);
      this.detailsDirectionsIcon.setImageDrawable(ContextCompat.getDrawable(this.getActivity(), BrandUtil.getBrandShareIcon(currentBrand)));
      this.detailsDirectionText = (CustomFontTextView)view.findViewById(R.id.more_company_car_page_tire_repair_dealer_info_get_route_text);
      this.detailsDirectionText.setTextColor(ContextCompat.getColor(this.getActivity(), BrandUtil.getBrandTextColor(currentBrand)));
   }

   /**
    * Reads the asset line by line as UTF-8 and parses it with Gson into CompanyCarDealer[]. The
    * dealers are then grouped into dealerInfo. A read failure is logged and returns early, leaving
    * the freshly created empty map.
    */
   private void getChoicesFromJson() {
      this.dealerInfo = new ArrayMap();

      InputStream is;
      String json;
      try {
         is = this.getActivity().getAssets().open("json/tire_dealers.json");
         BufferedReader reader = new BufferedReader(new InputStreamReader(is, CharacterSetUtil.UTF_8));
         StringBuilder total = new StringBuilder();

         String line;
         while((line = reader.readLine()) != null) {
            total.append(line).append('\n');
         }

         json = total.toString();
         reader.close();
      } catch (Exception e) {
         this.stacktrace(e);
         return;
      }

      Gson gson = (new GsonBuilder()).create();
      // Gson maps the asset's top-level JSON array onto CompanyCarDealer objects by field name.
      CompanyCarDealer[] dealers = gson.fromJson(json, CompanyCarDealer[].class);

      // Group dealers by state, then by city
      for (CompanyCarDealer dealer : dealers) {
         // Example: (TX, Austin, A), (TX, Austin, B), (TX, Dallas, C) become {TX: {Austin: [A, B],
         // Dallas: [C]}}. Dealers keep their file order within each city.
         ArrayMap<String, ArrayList<CompanyCarDealer>> stateCities = (ArrayMap)this.dealerInfo.get(dealer.getState());
         ArrayList dealerList;
         // A state already seen either gets the dealer added to the existing city list or gets a
         // new city list.
         if (stateCities != null) {
            dealerList = (ArrayList)stateCities.get(dealer.getCity());
            if (dealerList != null) {
               dealerList.add(dealer);
            } else {
               dealerList = new ArrayList();
               dealerList.add(dealer);
               stateCities.put(dealer.getCity(), dealerList);
            }
         } else {
            // For the first dealer of a state, creates both the city map and that city's list.
            stateCities = new ArrayMap();
            dealerList = new ArrayList();
            dealerList.add(dealer);
            stateCities.put(dealer.getCity(), dealerList);
            this.dealerInfo.put(dealer.getState(), stateCities);
         }
      }

   }

   /**
    * Shows a list dialog with a Cancel button that dismisses it. The returned dialog is kept in
    * alertDialog, replacing any earlier reference, so the pick handlers can dismiss whichever
    * dialog is currently open.
    */
   private void showDialog(int title, String[] items, DialogInterface.OnClickListener clickListener) {
      View customListTitle = this.getActivity().getLayoutInflater().inflate(R.layout.alert_dialog_header, (ViewGroup)null);
      Button done_button = (Button)customListTitle.findViewById(R.id.alert_dialog_header_done_button);
      done_button.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            MoreFragmentCompanyCarTireRepair.this.alertDialog.dismiss();
         }
      });
      this.alertDialog = AlertDialogUtil.showListDialog(this.getActivity(), title, items, R.string.cancel_button, clickListener, new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
         }
      });
   }

   /**
    * Makes characters startPoint to endPoint of the string a clickable span bound to
    * appointmentOnlyListener. Util.createSpannableString applies the current brand's styling.
    */
   private Spanned appointmentOnly(String string, int startPoint, int endPoint) {
      ArrayList<ClickableSpanData> clickableSpans = new ArrayList();
      clickableSpans.add(new ClickableSpanData(startPoint, endPoint, this.appointmentOnlyListener));
      return Util.createSpannableString(this.getActivity(), string, clickableSpans, PelvizoApp.getInstance().getCurrentBrand());
   }

   /**
    * The whole phone number is one clickable span that dials that same number.
    */
   private Spanned selectedDealerPhoneNumber(String phoneNumber) {
      ArrayList<ClickableSpanData> clickableSpans = new ArrayList();
      clickableSpans.add(new ClickableSpanData(0, phoneNumber.length(), new NoUnderlineClickableSpan() {
         public void onClick(View widget) {
            Util.makePhoneCallIntent(phoneNumber, MoreFragmentCompanyCarTireRepair.this.getActivity(), MoreFragmentCompanyCarTireRepair.this.getString(R.string.permission_phone_location), null);
         }
      }));
      return Util.createSpannableString(this.getActivity(), phoneNumber, clickableSpans, PelvizoApp.getInstance().getCurrentBrand());
   }

   /**
    * The whole URL is one clickable span that opens it through Util.startWebActivity.
    */
   private Spanned selectedDealerURL(final String url, final String dealerName) {
      ArrayList<ClickableSpanData> clickableSpans = new ArrayList();
      clickableSpans.add(new ClickableSpanData(0, url.length(), new NoUnderlineClickableSpan() {
         public void onClick(View widget) {
            Util.startWebActivity(MoreFragmentCompanyCarTireRepair.this.getActivity(), url);
         }
      }));
      return Util.createSpannableString(this.getActivity(), url, clickableSpans, PelvizoApp.getInstance().getCurrentBrand());
   }

   /**
    * Rebuilds and sorts the current state's city list to turn the dialog index into a city name.
    * That name is written to the city picker, which the dealer lookups then read.
    */
   private void pickedCityAtIndex(int position) {
      ArrayList<String> citiesToSort = new ArrayList();
      citiesToSort.addAll(this.dealerInfo.get(this.statePicker.getText().toString()).keySet());
      Collections.sort(citiesToSort);
      String cityToUse = citiesToSort.get(position);
      this.cityPicker.setText(cityToUse);
      ArrayList<CompanyCarDealer> dealers = (ArrayList)((ArrayMap)this.dealerInfo.get(this.statePicker.getText().toString())).get(cityToUse);
      this.dealerPicker.setEnabled(true);
      // A city with exactly one dealer skips the dealer dialog; pickedDealerAtIndex dismisses the
      // open dialog in that case.
      if (dealers.size() == 1) {
         this.pickedDealerAtIndex(0);
      } else {
         // With several dealers, dismisses the city dialog and clears any earlier dealer name so
         // the user must choose again.
         this.alertDialog.dismiss();
         this.dealerPicker.setText("");
      }

   }

   /**
    * Sorts the city's dealers by name in place, which also reorders the list stored in dealerInfo,
    * and takes the dealer at the chosen index. Its dealer code and location sequence are then used
    * to request live details.
    */
   private void pickedDealerAtIndex(int position) {
      ArrayList<CompanyCarDealer> dealersToSort = (ArrayList)((ArrayMap)this.dealerInfo.get(this.statePicker.getText().toString())).get(this.cityPicker.getText().toString());
      Collections.sort(dealersToSort, new Comparator<CompanyCarDealer>() {
         public int compare(CompanyCarDealer o1, CompanyCarDealer o2) {
            return o1.getName().compareTo(o2.getName());
         }
      });
      final CompanyCarDealer staticDealer = dealersToSort.get(position);
      this.dealerPicker.setText(staticDealer.getName());
      this.alertDialog.dismiss();
      // Hides the details card before the request so the previous dealer's details are not shown
      // while loading or after a failure.
      this.selectedDealerWrapper.setVisibility(View.GONE);
      FCABrandClient.getDealerInfo(PelvizoApp.getInstance().getEnvironment(), this.getContext(), this.getLoggingTag(), staticDealer.getDealerCode(), staticDealer.getLocationSeq(), new FCAAsyncCallback<GetDealersData, FCAClientException>() {
         public void start() {
            MoreFragmentCompanyCarTireRepair.this.pelvizoFragmentCallback.showFullPageProgress();
         }

         public void success(GetDealersData result) {
            // A null result or an empty dealer list takes the same not-found path as a request
            // failure.
            if (result != null && !result.getDealer().isEmpty()) {
               // Only the first returned dealer is shown. The converted dealer is null-checked
               // below before use.
               final PelvizoDealer dealer = PelvizoDealer.makePelvizoDealer(result.getDealer().get(0));
               // The card is filled only once the progress overlay has hidden, inside the hide
               // listener.
               MoreFragmentCompanyCarTireRepair.this.pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                  public void onTryHideSuccessful() {
                     if (dealer != null) {
                        String displayPhoneNumber = null;
                        // The first non-empty number wins, in this order: main, sales, service,
                        // parts, body shop. With none, the phone row is hidden.
                        if (!TextUtils.isEmpty(dealer.getPhone())) {
                           displayPhoneNumber = dealer.getPhone();
                        } else if (!TextUtils.isEmpty(dealer.getSalesPhone())) {
                           displayPhoneNumber = dealer.getSalesPhone();
                        } else if (!TextUtils.isEmpty(dealer.getServicePhone())) {
                           displayPhoneNumber = dealer.getServicePhone();
                        } else if (!TextUtils.isEmpty(dealer.getPartsPhone())) {
                           displayPhoneNumber = dealer.getPartsPhone();
                        } else if (!TextUtils.isEmpty(dealer.getBodyShopPhone())) {
                           displayPhoneNumber = dealer.getBodyShopPhone();
                        }

                        if (displayPhoneNumber != null) {
                           displayPhoneNumber = Util.formatPhoneNumber(displayPhoneNumber);
                        }

                        // Falls back to the address from the bundled JSON when the live address is
                        // empty.
                        MoreFragmentCompanyCarTireRepair.this.selectedDealerAddress.setText(!TextUtils.isEmpty(dealer.getAddress()) ? dealer.getAddress() : staticDealer.getAddress());
                        MoreFragmentCompanyCarTireRepair.this.selectedDealerName.setText(dealer.getName());
                        // The city/state/zip line is shown only when all three parts exist, as the
                        // city-state string, a space, then the zip code.
                        if (!TextUtils.isEmpty(dealer.getCity()) && !TextUtils.isEmpty(dealer.getState()) && !TextUtils.isEmpty(dealer.getZipCode())) {
                           MoreFragmentCompanyCarTireRepair.this.selectedDealerCityZip.setVisibility(View.VISIBLE);
                           MoreFragmentCompanyCarTireRepair.this.selectedDealerCityZip.setText(dealer.getCityStateString() + " " + dealer.getZipCode());
                        } else {
                           MoreFragmentCompanyCarTireRepair.this.selectedDealerCityZip.setVisibility(View.GONE);
                        }

                        MoreFragmentCompanyCarTireRepair.this.selectedDealerPhone.setVisibility(displayPhoneNumber == null ? View.GONE : View.VISIBLE);
                        MoreFragmentCompanyCarTireRepair.this.selectedDealerPhone.setMovementMethod(LinkMovementMethod.getInstance());
                        // Hidden rows get empty text so nothing from a previous dealer lingers.
                        MoreFragmentCompanyCarTireRepair.this.selectedDealerPhone.setText(displayPhoneNumber == null ? "" : MoreFragmentCompanyCarTireRepair.this.selectedDealerPhoneNumber(displayPhoneNumber));
                        boolean webUrlEmpty = TextUtils.isEmpty(dealer.getUrl());
                        MoreFragmentCompanyCarTireRepair.this.selectedDealerWeb.setVisibility(webUrlEmpty ? View.GONE : View.VISIBLE);
                        MoreFragmentCompanyCarTireRepair.this.selectedDealerWeb.setMovementMethod(LinkMovementMethod.getInstance());
                        MoreFragmentCompanyCarTireRepair.this.selectedDealerWeb.setText(webUrlEmpty ? "" : MoreFragmentCompanyCarTireRepair.this.selectedDealerURL(dealer.getUrl(), dealer.getName()));
                        // Replaces the directions listener on every selection so it always
                        // captures the dealer shown now.
                        MoreFragmentCompanyCarTireRepair.this.detailsDirectionsButton.setOnClickListener(new View.OnClickListener() {
                           public void onClick(View view) {
                              Util.launchGoogleMaps(dealer, MoreFragmentCompanyCarTireRepair.this.getActivity());
                           }
                        });
                        MoreFragmentCompanyCarTireRepair.this.selectedDealerWrapper.setVisibility(View.VISIBLE);
                     } else {
                        MoreFragmentCompanyCarTireRepair.this.showDealerNotFoundDialog();
                     }

                  }
               });
            } else {
               MoreFragmentCompanyCarTireRepair.this.pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                  public void onTryHideSuccessful() {
                     MoreFragmentCompanyCarTireRepair.this.showDealerNotFoundDialog();
                  }
               });
            }

         }

         // The progress overlay is hidden in success and failure, so nothing is left to do here.
         public void complete() {
         }

         // Any client error hides the progress and shows the same not-found dialog as an empty
         // result.
         public void failure(FCAClientException error) {
            MoreFragmentCompanyCarTireRepair.this.pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
               public void onTryHideSuccessful() {
                  MoreFragmentCompanyCarTireRepair.this.showDealerNotFoundDialog();
               }
            });
         }
      });
   }

   /**
    * Shows the dealer-not-found message with a single OK button that dismisses it.
    */
   private void showDealerNotFoundDialog() {
      AlertDialogUtil.showDefaultDialog(this.getActivity(), 0, R.string.more_company_car_page_warranty_info_dealer_not_found, R.string.ok_button, 0, new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
         }
      }, (DialogInterface.OnClickListener)null);
   }
}
