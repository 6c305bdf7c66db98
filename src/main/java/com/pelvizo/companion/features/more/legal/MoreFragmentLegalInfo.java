/*
 * Shows the legal information menu as a vertical RecyclerView, and the host must be a
 * LegalInfoActivity, as enforced in onAttach. onCreate builds the menu list, About then Terms, and
 * each item forwards its tap to the host through Callback. onViewCreated sets up the toolbar and
 * attaches the adapter. The adapter draws any item whose title equals the divider marker as a
 * plain coloured strip instead of a text row. An analytics action is logged whenever the view is
 * created.
 */
package com.pelvizo.companion.features.more.legal;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.IntDef;
import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.navigation_drawer.LegalInfoActivity;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.viewmanagement.SimpleListDecoration;
import com.pelvizo.companion.views.CustomFontTextView;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;

public class MoreFragmentLegalInfo extends PelvizoFragment {

	/**
	 * A menu item whose title equals this marker is rendered as a divider row rather than a
	 * tappable text row.
	 */
	private static final String DIVIDIER_TITLE = "DIVIDER";

	/**
	 * Handles taps on the legal info menu items.
	 */
	public interface Callback {
		void onLegalInfoAboutClicked();

		void onLegalInfoTermsClicked();
	}

	private Callback callback;

	private class LegalInfoAdapter extends RecyclerView.Adapter<LegalInfoAdapter.ViewHolder> {
		/* VIEW TYPE CONSTANTS */
		private static final int DIVIDER = 1;

		class ViewHolder extends RecyclerView.ViewHolder {
			CustomFontTextView title;
			ImageView listItemArrow;

			ViewHolder(View itemView) {
				super(itemView);
				title = (CustomFontTextView) itemView.findViewById(R.id.more_fragment_legal_info_item_title);
				listItemArrow = (ImageView) itemView.findViewById(R.id.more_fragment_legal_info_item_arrow);
			}
		}

		@Override
		public LegalInfoAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// create view for divider
			if (viewType == DIVIDER) {
				// The divider is built in code with no children, so the ViewHolder's title and
				// arrow lookups find nothing; that is why binding returns early for dividers.
				FrameLayout vg = new FrameLayout(activity);

				// set default params.
				vg.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources()
				  .getDimensionPixelSize(R.dimen.general_divider_height)));
				vg.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.mc_divider_color));

				return new LegalInfoAdapter.ViewHolder(vg);
			}

			View view = LayoutInflater.from(getActivity()).inflate(R.layout.more_fragment_legal_info_item, parent, false);
			return new LegalInfoAdapter.ViewHolder(view);
		}

		@Override
		public void onBindViewHolder(LegalInfoAdapter.ViewHolder viewHolder, int position) {
			// Adapter positions map one-to-one onto menuItems, as getItemCount returns its size.
			LegalInfoMenuItem item = menuItems.get(position);
			// divider rows have nothing to bind
			if (DIVIDIER_TITLE.equals(item.getTitle())) {
				return;
			}

			viewHolder.title.setText(item.getTitle());
			// The arrow drawable is chosen from the current brand each time a row is bound.
			viewHolder.listItemArrow.setImageDrawable(ContextCompat.getDrawable(getContext(),
			  BrandUtil.getBrandRightArrowDrawable(pelvizoApp.getCurrentBrand())));

			// set listener for the whole view.
			viewHolder.itemView.setOnClickListener(item.getOnClickListener());
		}

		@Override
		public int getItemCount() {
			return menuItems.size();
		}

		@Override
		public int getItemViewType(int position) {
			// determines the view type if there is a divider.
			if (DIVIDIER_TITLE.equals(menuItems.get(position).getTitle())) {
				return DIVIDER;
			}
			return super.getItemViewType(position);
		}
	}

	private PelvizoApp pelvizoApp;
	private LegalInfoActivity activity;
	private View rootview;
	private RecyclerView recycler;
	private LegalInfoAdapter adapter;
	ArrayList<LegalInfoMenuItem> menuItems;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		try {
			// A host of any other type is reported as a ClassCastException with a fixed message.
			activity = (LegalInfoActivity) context;
		} catch (Exception exception) {
			throw new ClassCastException("Must be hosted by LegalInfoActivity");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		//adobe analytics
		ArrayMap<String, String> data = new ArrayMap<>();
		data.put("section", "sectionOptions");
		data.put("subsection", "subSectionLegal");

		// Runs on every view creation, not once per fragment instance.
		AnalyticsUtil.adobeTrackAction("subsection", data);

		rootview = inflater.inflate(R.layout.more_fragment_legal_info, container, false);
		return rootview;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The item listeners built in onCreate read this field only at tap time, so setting it
		// here, before any row is shown, is early enough.
		callback = activity;

		pelvizoFragmentCallback.setToolbarTitle(getString(R.string.more_fragment_legal_info_title),
		  getString(R.string.more_fragment_legal_info_nav_drawer), true);
		pelvizoFragmentCallback.showToolbarBackButton(true, getString(R.string.more), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The toolbar back button defers to the host's own back handling.
				activity.onBackPressed();
			}
		});
		pelvizoFragmentCallback.showToolbarRightButtonIcon(false, false, null, null, null);

		// Initialize our recycler view.
		recycler = (RecyclerView) view.findViewById(R.id.more_fragment_legal_info_recycler_view);
		LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		recycler.setLayoutManager(layoutManager);
		recycler.addItemDecoration(new SimpleListDecoration(LinearLayoutManager.VERTICAL, ContextCompat.getDrawable(activity,
		  R.drawable.general_list_item_decoration)));
		adapter = new LegalInfoAdapter();
		recycler.setAdapter(adapter);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be set before binding, which reads the current brand from it.
		pelvizoApp = PelvizoApp.getInstance();

		// Built in onCreate, before the view exists, so the adapter created in onViewCreated
		// already has both items.
		menuItems = new ArrayList<>();
		menuItems.add(new LegalInfoMenuItem(getString(R.string.more_fragment_legal_info_about), new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				callback.onLegalInfoAboutClicked();
			}
		}));

		menuItems.add(new LegalInfoMenuItem(getString(R.string.more_fragment_legal_info_terms), new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				callback.onLegalInfoTermsClicked();
			}
		}));
	}

	/**
	 * Pairs a row title with the listener attached to the whole row when it is bound.
	 */
	private class LegalInfoMenuItem {
		String title;

		View.OnClickListener onClickListener;

		LegalInfoMenuItem(String title, View.OnClickListener onClickListener) {
			this.title = title;
			this.onClickListener = onClickListener;
		}

		public String getTitle() {
			return title;
		}

		public View.OnClickListener getOnClickListener() {
			return onClickListener;
		}
	}

	/**
	 * Allowed content-type values; they are passed as an int argument to
	 * MoreFragmentLegalContainer and checked only at source level.
	 */
	@IntDef({LegalInfoType.ABOUT, LegalInfoType.TERMS, LegalInfoType.PRIVACY})
	@Retention(RetentionPolicy.SOURCE)
	public @interface LegalInfoType {
		int ABOUT = 0;
		int TERMS = 1;
		int PRIVACY = 2;
	}
}
