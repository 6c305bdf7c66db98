package com.pelvizo.companion.features.more.legal;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.pelvizo.companion.R;
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.data.LegalInfoDataObject;
import com.pelvizo.companion.data.LegalInfoListItem;
import com.pelvizo.companion.features.more.legal.MoreFragmentLegalInfo.LegalInfoType;
import com.pelvizo.companion.navigation_drawer.LegalInfoActivity;
import com.pelvizo.companion.util.CharacterSetUtil;
import com.pelvizo.companion.util.Util;
import com.pelvizo.companion.views.CustomFontTextView;
import com.pelvizo.companion.views.TextSpan;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Renders one legal page from a JSON asset as a column of rows, one per entry. The style picks the
 * row builder ("normal", "subsection" or "list", in any case), and entries with any other style
 * are skipped.
 */
public class MoreFragmentLegalContainer extends PelvizoFragment {
	public static final String ARG_CONTENT_TYPE = "legal_container_arg_content_type";
	public static final String ARG_JSON_FILE = "legal_container_arg_json_file";

	public static final String ABOUT_JSON_FILE = "json/about.json";
	public static final String TERMS_JSON_FILE = "json/terms_of_use.json";
	public static final String PRIVACY_JSON_FILE = "json/privacy.json";
	private static final String EXTERNAL_DATA_TAG = "<external>";

	/**
	 * Selects the toolbar titles and the back behaviour. Defaults to ABOUT when no arguments are
	 * given.
	 */
	@LegalInfoType
	int contentType = LegalInfoType.ABOUT;

	private LegalInfoActivity activity;
	private List<LegalInfoDataObject> legalData;
	private View mRoot;
	private LinearLayout container;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		try {
			activity = (LegalInfoActivity) context;
		} catch (Exception exception) {
			throw new ClassCastException("Must be hosted by LegalInfoActivity");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//init the gson for reading json legal info
		Gson gson = new GsonBuilder().create();

		//generate type that we're looking for
		Type listType = new TypeToken<ArrayList<LegalInfoDataObject>>() {
		}.getType();

		String jsonFile = ABOUT_JSON_FILE;
		if (getArguments() != null) {
			contentType = getArguments().getInt(ARG_CONTENT_TYPE, LegalInfoType.ABOUT);
			jsonFile = getArguments().getString(ARG_JSON_FILE, ABOUT_JSON_FILE);
		}

		//make the objects
		legalData = gson.fromJson(loadJson(jsonFile), listType);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		mRoot = inflater.inflate(R.layout.more_fragment_container, container, false);
		return mRoot;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		container = (LinearLayout) mRoot.findViewById(R.id.more_fragment_container_layout);

		//do we actually have any data?
		if (legalData != null) {

			//if so make some views!
			for (LegalInfoDataObject data : legalData) {
				// Comparing from the literal side keeps a null style from throwing.
				if ("normal".equalsIgnoreCase(data.style)) {
					createNormalView(data);
				} else if ("subsection".equalsIgnoreCase(data.style)) {
					createSubSectionView(data);
				} else if ("list".equalsIgnoreCase(data.style)) {
					createListView(data);
				}
			}
		}

		// Set toolbar info.
		switch (contentType) {
		case LegalInfoType.ABOUT: {
			pelvizoFragmentCallback.setToolbarTitle(getString(R.string.more_fragment_legal_info_about_title), getString(R.string.more_fragment_legal_info_navigation_drawer_about),
			  true);
			break;
		}
		case LegalInfoType.TERMS: {
			pelvizoFragmentCallback.setToolbarTitle(getString(R.string.more_fragment_legal_info_terms_of_use), getString(R.string.more_fragment_legal_info_navigation_drawer_terms),
			  true);
			break;
		}
		case LegalInfoType.PRIVACY: {
			pelvizoFragmentCallback.setToolbarTitle(getString(R.string.more_fragment_legal_info_privacy_policy), getString(R.string.more_fragment_legal_info_navigation_drawer_privacy),
			  true);
			break;
		}
		}
		pelvizoFragmentCallback.showToolbarBackButton(true, getString(R.string.more), new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The privacy page closes the whole activity with a slide-down animation. The
				// other pages pop one fragment.
				if (contentType == LegalInfoType.PRIVACY) {
					activity.finish();
					activity.overridePendingTransition(R.anim.prevent, R.anim.slide_down_to_up);
				} else {
					pelvizoFragmentCallback.goBack();
				}
			}
		});
		pelvizoFragmentCallback.showToolbarRightButtonIcon(false, false, null, null, null);
	}

	private String loadJson(String filename) {
		try {
			InputStream is = getActivity().getAssets().open(filename);
			int size = is.available();
			byte[] buffer = new byte[size];
			//noinspection ResultOfMethodCallIgnored
			is.read(buffer);
			is.close();
			return new String(buffer, CharacterSetUtil.UTF_8);
		} catch (IOException ex) {
			return null;
		}
	}

	private void createNormalView(LegalInfoDataObject data) {
		//set up the view stuff
		LayoutInflater lf = getActivity().getLayoutInflater();
		//inflates the view
		View newView = lf.inflate(R.layout.more_fragment_row, null);

		if (data.header != null) {
			CustomFontTextView headerText = (CustomFontTextView) newView.findViewById(R.id.legal_row_header);
			headerText.setText(Html.fromHtml(data.header));
			headerText.setVisibility(View.VISIBLE);
		}

		if (data.body != null) {
			CustomFontTextView bodyText = (CustomFontTextView) newView.findViewById(R.id.legal_row_body);

			//only the about content has its external data tag replaced
			if (contentType == LegalInfoType.ABOUT && data.body.contains(EXTERNAL_DATA_TAG)) {
				// Writes back into the data object, so the stored entry keeps the replaced text.
				data.body = data.body.replace(EXTERNAL_DATA_TAG, "external data");
			}

			bodyText.setText(Html.fromHtml(data.body));
			bodyText.setVisibility(View.VISIBLE);
		}

		//add view to the container
		container.addView(newView);
	}

	// this type of view has a header and a body but then the header and body are concatenated, styled and changed
	// "header : body"
	private void createSubSectionView(LegalInfoDataObject data) {
		//set up the view stuff
		LayoutInflater lf = getActivity().getLayoutInflater();
		//inflates the view
		View newView = lf.inflate(R.layout.more_fragment_row, null);

		CustomFontTextView bodyText = (CustomFontTextView) newView.findViewById(R.id.legal_row_body);
		String header = data.header;
		String body = data.body;

		//if there's data in the header, add it to the front of the text
		if ((header != null) && (header.length() > 1)) {
			body = header + ": " + body;
		}

		//if the body has data in it run this
		if ((body != null) && (body.length() > 0)) {

			//convert to spanned object to add bold styling to header
			SpannableString sb = new SpannableString(Html.fromHtml(body));

			if ((header != null) && (header.length() > 1)) {
				// set header font
				sb.setSpan(new TextSpan("", Util.getTypefaceForDefFont(3)), 0, header.length(),
				  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

				// set header to bold
				sb.setSpan(new StyleSpan(Typeface.BOLD), 0,
				  header.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

				// set header color
				sb.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.mc_text_color)), 0,
				  header.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			bodyText.setText(sb);
			bodyText.setVisibility(View.VISIBLE);
		}

		//add view to the container
		container.addView(newView);
	}

	// this is a view that loops through a list of subsection view to make a list
	private void createListView(LegalInfoDataObject data) {
		// A list with no items adds no row at all, and its header and body are not shown either.
		if (data.items != null && data.items.size() > 0) {
			//set up the view stuff
			LayoutInflater lf = getActivity().getLayoutInflater();
			//inflates the view
			View newView = lf.inflate(R.layout.more_fragment_row, null);
			CustomFontTextView bodyText = (CustomFontTextView) newView.findViewById(R.id.legal_row_body);

			if (data.header != null) {
				CustomFontTextView headerText = (CustomFontTextView) newView.findViewById(R.id.legal_row_header);
				headerText.setText(Html.fromHtml(data.header));
				headerText.setVisibility(View.VISIBLE);
			}

			StringBuilder sb = new StringBuilder();

			//add the body?
			if (data.body != null) {
				sb.append(data.body);
				sb.append("<br>");
			}

			// should we put bullets in our list
			final String listPrefix = (data.bullets) ? "\u2022 " : "";

			//append the items of the list
			for (LegalInfoListItem item : data.items) {
				String header = item.header;
				String body = item.body;

				if ((header != null) && (header.length() > 1)) {
					// Same two-character header rule as subsections. Example: header "Name" with
					// body "desc", bulleted, gives "• <b>Name</b> - desc" followed by a line break.
					body = "<b>" + header + "</b> - " + body;
				}

				sb.append(listPrefix);
				sb.append(body);
				sb.append("<br>");
			}

			//is there a footer?
			if (data.footer != null) {
				sb.append(data.footer);
			}

			bodyText.setText(Html.fromHtml(sb.toString()));
			bodyText.setVisibility(View.VISIBLE);

			//add view to the container
			container.addView(newView);
		}
	}
}
