/*
 * Fetches pairing instructions and feature lists through NextGenClient, then builds a three-tab
 * screen of instructions, features and help. onCreate reads the ids from the intent extras, shows
 * a full-page progress view and starts two request chains. One chain fetches the quick guide and,
 * for a positive rseId, a second guide. The other fetches the features, then the RSE features.
 * Each chain clears its in-progress flags in its last complete callback and then calls setup,
 * which returns early until all three flags are false, so the tabs are built by whichever chain
 * finishes last. getInstructions and getFeatures return the collected results as arrays. onStop
 * cancels the requests started under this activity's logging tag.
 */
package com.pelvizo.companion.features.knowledgecenter.bluetoothpairing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.obdaren.nextgenclient.NextGenAsyncCallback;
import com.obdaren.nextgenclient.NextGenClient;
import com.obdaren.nextgenclient.data.NextGenFeatureSection;
import com.obdaren.nextgenclient.data.NextGenQuickGuideSection;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.base.ToolbarFragmentActivity;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.views.CustomFontTextView;
import com.pelvizo.companion.views.FullPageBrandedProgress;

import java.util.ArrayList;
import java.util.Arrays;

@SuppressWarnings("SpellCheckingInspection")
public class BluetoothPairingInstructionsActivity extends ToolbarFragmentActivity
{

	/**
	 * Filled from intent extras in onCreate; each one stays null when its extra is absent. When
	 * rseId is present, it must parse as an integer for the guide chain's check.
	 */
	private String deviceId, testInstanceId, testSystemId, rseId;

	private CustomFontTextView instructionsText, featuresText, helpText;

	private LinearLayout instructionsTab, featuresTab, helpTab;
	private View instructionsTabLine, featuresTabLine, helpTabLine;

	private Fragment instructionsFragment, featuresFragment, helpFragment;
	/**
	 * Tags passed to each fragment transaction, so the fragment currently in the container can be
	 * found by tag.
	 */
	private final String TAG_INSTRUCTIONS_FRAGMENT = "tag_instructions_fragment";
	private final String TAG_FEATURES_FRAGMENT = "tag_features_fragment";
	private final String TAG_HELP_FRAGMENT = "tag_help_fragment";

	private FullPageBrandedProgress progress;
	/**
	 * Null until a guide request returns a non-empty array. Holds at most two sections: the
	 * series-install section, then the RSE-install section.
	 */
	private ArrayList<NextGenQuickGuideSection> instructions;
	/**
	 * The three flags are all set to true in onCreate, and setup does nothing while any of them is
	 * still true.
	 */
	private boolean instructionsCallInProgress;
	/**
	 * Set to an empty list if the base feature request fails, so it ends up null only if neither
	 * feature request delivered an array.
	 */
	private ArrayList<NextGenFeatureSection> features;
	private boolean featuresCallInProgress;
	private boolean rseFeaturesCallInProgress;

	/**
	 * View id of the selected tab. The tab click handlers compare against it so they skip
	 * replacing a fragment that is already shown.
	 */
	private int currentTabId;
	private int brandColor;

	PelvizoApp pelvizoApp;

	protected int filteredBrand;

	/**
	 * Converts the list into a new array, so the caller cannot change the list's contents; the
	 * section objects themselves are shared. Returns null if no guide produced a section.
	 */
	public NextGenQuickGuideSection[] getInstructions()
	{
		NextGenQuickGuideSection[] returnInstructions;
		if (instructions != null) {
			returnInstructions = Arrays.copyOf(instructions.toArray(new NextGenQuickGuideSection[instructions.size()]), instructions.size());
		} else {
			returnInstructions = null;
		}
		return returnInstructions;
	}

	/**
	 * Same conversion as getInstructions. After a failed base feature request, this returns an
	 * empty array rather than null.
	 */
	public NextGenFeatureSection[] getFeatures()
	{
		NextGenFeatureSection[] returnFeatures;
		if (features != null) {
			returnFeatures = Arrays.copyOf(features.toArray(new NextGenFeatureSection[features.size()]), features.size());
		} else {
			returnFeatures = null;
		}
		return returnFeatures;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		Bundle extras = null;
		if (intent != null) {
			extras = intent.getExtras();
		}
		// Each extra is read only when its key is present, so an id that is not passed keeps its
		// previous value.
		if (extras != null) {
			if (extras.containsKey("key_arg_bt_pair_device_id")) {
				deviceId = intent.getStringExtra("key_arg_bt_pair_device_id");
			}
			if (extras.containsKey("key_arg_bt_pair_instance_id")) {
				testInstanceId = intent.getStringExtra("key_arg_bt_pair_instance_id");
			}
			if (extras.containsKey("key_arg_bt_pair_instance_system_id")) {
				testSystemId = intent.getStringExtra("key_arg_bt_pair_instance_system_id");
			}
			if (extras.containsKey("key_arg_bt_pair_rse_system_id")) {
				rseId = intent.getStringExtra("key_arg_bt_pair_rse_system_id");
			}
		}

		pelvizoApp = PelvizoApp.getInstance();
		filteredBrand = pelvizoApp.getCurrentBrand();

		setToolbarTitle(
			getString(R.string.title_bluetooth_pairing),
			getString(R.string.title_bluetooth_pairing_instructions),
			true
		);

		showToolbarRightButtonIcon(true,
			true, getString(R.string.content_description_close),
			ContextCompat.getDrawable(this, R.drawable.ic_mad_toolbar_nav_y),
			new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					finish();
				}
			}
		);



		progress = (FullPageBrandedProgress) findViewById(R.id.full_page_progress);
		// All flags are raised before either request starts, so an early complete from one chain
		// cannot let setup run before the other chain has finished.
		instructionsCallInProgress = true;
		featuresCallInProgress = true;
		rseFeaturesCallInProgress = true;

		if (progress != null) {
			progress.show();
		}


		NextGenClient.getQuickPairingGuide(
			pelvizoApp.getNextGenEnvironment(),
			this,
			getLoggingTag(),
			testSystemId,
			deviceId,
			new NextGenAsyncCallback<NextGenQuickGuideSection[], Exception>()
			{
				@Override
				public void success(NextGenQuickGuideSection[] returnInstructions)
				{
					// Only the first returned section is kept, and its name and error are
					// overwritten with the series-install strings; for example, a three-section
					// response adds exactly one section.
					if (returnInstructions != null && returnInstructions.length > 0) {
						instructions = new ArrayList<>();
						NextGenQuickGuideSection instructionSection = returnInstructions[0];
						instructionSection.setName(getString(R.string.bluetooth_pairing_section_name_series_install));
						instructionSection.setError(getString(R.string.bluetooth_pairing_section_error_series_install));
						instructions.add(instructionSection);
					}
				}

				@Override
				public void failure(Exception exception)
				{
					// Clears any earlier result. The RSE step below can still create the list and
					// add a section.
					instructions = null;
				}

				@Override
				public void start()
				{
				}

				@Override
				public void complete()
				{
					// A positive RSE id means a second guide has to be fetched before setup
					if (rseId != null && Integer.valueOf(rseId) > 0) {
						// The second request passes rseId in place of the system id and reuses
						// deviceId, and its section is appended after the series one.
						NextGenClient.getQuickPairingGuide(
							pelvizoApp.getNextGenEnvironment(),
							BluetoothPairingInstructionsActivity.this,
							getLoggingTag(),
							rseId,
							deviceId,
							new NextGenAsyncCallback<NextGenQuickGuideSection[], Exception>()
							{
								@Override
								public void success(NextGenQuickGuideSection[] returnInstructions)
								{
									if (returnInstructions != null && returnInstructions.length > 0) {
										// The list is created here when the first guide failed or
										// came back empty, so the final result can hold only the
										// RSE section.
										if (instructions == null) {
											instructions = new ArrayList<>();
										}
										NextGenQuickGuideSection instructionSection = returnInstructions[0];
										instructionSection.setName(getString(R.string.bluetooth_pairing_section_name_rse_install));
										instructionSection.setError(getString(R.string.bluetooth_pairing_section_error_rse_install));
										instructions.add(instructionSection);
									}
								}

								@Override
								public void failure(Exception exception)
								{
								}

								@Override
								public void start()
								{
								}

								@Override
								public void complete()
								{
									// The instructions flag is cleared only after the RSE guide
									// request ends, so setup waits for both guides.
									instructionsCallInProgress = false;
									setup();
								}
							}
						);
					} else {
						// No second guide is needed when rseId is null or not positive, for
						// example "0", so this chain finishes here.
						instructionsCallInProgress = false;
						setup();
					}
				}
			}
		);



		// This chain runs alongside the guide chain, and the two may finish in either order.
		NextGenClient.getFeatures(
			pelvizoApp.getNextGenEnvironment(),
			this,
			getLoggingTag(),
			testInstanceId,
			new NextGenAsyncCallback<NextGenFeatureSection[], Exception>()
			{
				@Override
				public void success(NextGenFeatureSection[] returnFeatures)
				{
					// Unlike the guide chain, every returned feature section is kept.
					if (returnFeatures != null) {
						features = new ArrayList<>();
						features.addAll(Arrays.asList(returnFeatures));
					}
				}

				@Override
				public void failure(Exception exception)
				{
					// An empty list, rather than null, marks that the base request failed.
					features = new ArrayList<>();
				}

				@Override
				public void start()
				{
				}

				@Override
				public void complete()
				{
					// setup is not called here; only the RSE feature request's complete callback
					// hands control on, which keeps the tab build after both feature calls.
					featuresCallInProgress = false;
					// The RSE features are requested whatever the value of rseId. Here deviceId
					// comes before rseId, which is the reverse of the argument order in the guide
					// requests.
					NextGenClient.getRSEFeatures(
						pelvizoApp.getNextGenEnvironment(),
						BluetoothPairingInstructionsActivity.this,
						getLoggingTag(),
						deviceId,
						rseId,
						new NextGenAsyncCallback<NextGenFeatureSection[], Exception>()
						{
							@Override
							public void success(NextGenFeatureSection[] rseFeatures)
							{
								if (rseFeatures != null) {
									if (features == null) {
										features = new ArrayList<>();
									}
									// RSE sections are appended after the base feature sections.
									features.addAll(Arrays.asList(rseFeatures));
								}
							}

							@Override
							public void failure(Exception exception)
							{
							}

							@Override
							public void start()
							{

							}

							@Override
							public void complete()
							{
								rseFeaturesCallInProgress = false;
								setup();
							}
						}
					);
				}
			}
		);

	}

	@Override
	public void goBack()
	{
		finish();
	}

	@Override
	protected void onStop()
	{
		// Cancelling before super.onStop stops the requests started under this activity and tag
		// once the screen is no longer visible.
		NextGenClient.cancelAllRequests(this, getLoggingTag());
		super.onStop();
	}

	/**
	 * Builds the tab bar and shows the instructions fragment, but only after all three loads have
	 * ended, whether they succeeded or failed.
	 */
	private void setup()
	{
		if (!instructionsCallInProgress && !featuresCallInProgress && !rseFeaturesCallInProgress) {

			if (progress != null) {
				progress.hide();
			}

			final LinearLayout container = (LinearLayout)findViewById(R.id.container);
			// The tab layout is inflated without a parent and inserted as the container's second
			// child, at index 1.
			View tabs = getLayoutInflater().inflate(R.layout.fragment_bottom_tab_layout, null);
			if (container != null) {
				container.addView(tabs, 1);
			}

			instructionsTab = (LinearLayout) findViewById(R.id.view_tab_instructions);
			featuresTab = (LinearLayout) findViewById(R.id.view_tab_features);
			helpTab = (LinearLayout) findViewById(R.id.view_tab_help);

			instructionsTabLine = findViewById(R.id.view_tab_line_instructions);
			featuresTabLine = findViewById(R.id.view_tab_line_features);
			helpTabLine = findViewById(R.id.view_tab_line_help);

			instructionsText = (CustomFontTextView) findViewById(R.id.instructions_title);
			featuresText = (CustomFontTextView) findViewById(R.id.features_title);
			helpText = (CustomFontTextView) findViewById(R.id.help_title);

			// The colour resource id is kept in a field so that all three click handlers highlight
			// the selected tab line with the brand colour.
			brandColor = BrandUtil.getBrandColorMain(filteredBrand);
			instructionsTabLine.setBackgroundColor(ContextCompat.getColor(BluetoothPairingInstructionsActivity.this, brandColor));
			featuresTabLine.setBackgroundColor(ContextCompat.getColor(BluetoothPairingInstructionsActivity.this, R.color.dark_gray));
			helpTabLine.setBackgroundColor(ContextCompat.getColor(BluetoothPairingInstructionsActivity.this, R.color.dark_gray));

			instructionsText.setTextColor(ContextCompat.getColor(BluetoothPairingInstructionsActivity.this, R.color.white));
			featuresText.setTextColor(ContextCompat.getColor(BluetoothPairingInstructionsActivity.this, R.color.darkish_gray));
			helpText.setTextColor(ContextCompat.getColor(BluetoothPairingInstructionsActivity.this, R.color.darkish_gray));

			// Each fragment is created once here, and tab clicks swap these same instances in and
			// out of the container.
			instructionsFragment = new BluetoothPairingFragmentInstructions();
			featuresFragment = new BluetoothPairingFragmentFeatures();
			helpFragment = new BluetoothPairingFragmentHelp();

			final Activity activity = BluetoothPairingInstructionsActivity.this;
			instructionsTab.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Clicking the tab that is already selected does nothing, so the same fragment
					// is not replaced again.
					if (currentTabId != instructionsTab.getId()) {
						getSupportFragmentManager().beginTransaction().replace(R.id.container_fragments, instructionsFragment, TAG_INSTRUCTIONS_FRAGMENT).commit();
						currentTabId = instructionsTab.getId();
						instructionsTabLine.setBackgroundColor(ContextCompat.getColor(activity, brandColor));
						featuresTabLine.setBackgroundColor(ContextCompat.getColor(activity, R.color.dark_gray));
						helpTabLine.setBackgroundColor(ContextCompat.getColor(activity, R.color.dark_gray));
						instructionsText.setTextColor(ContextCompat.getColor(activity, R.color.white));
						featuresText.setTextColor(ContextCompat.getColor(activity, R.color.darkish_gray));
						helpText.setTextColor(ContextCompat.getColor(activity, R.color.darkish_gray));
					}
				}
			});

			featuresTab.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (currentTabId != featuresTab.getId()) {
						getSupportFragmentManager().beginTransaction().replace(R.id.container_fragments, featuresFragment, TAG_FEATURES_FRAGMENT).commit();
						currentTabId = featuresTab.getId();
						instructionsTabLine.setBackgroundColor(ContextCompat.getColor(activity, R.color.dark_gray));
						featuresTabLine.setBackgroundColor(ContextCompat.getColor(activity, brandColor));
						helpTabLine.setBackgroundColor(ContextCompat.getColor(activity, R.color.dark_gray));
						instructionsText.setTextColor(ContextCompat.getColor(activity, R.color.darkish_gray));
						featuresText.setTextColor(ContextCompat.getColor(activity, R.color.white));
						helpText.setTextColor(ContextCompat.getColor(activity, R.color.darkish_gray));
					}
				}
			});

			helpTab.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (currentTabId != helpTab.getId()) {
						getSupportFragmentManager().beginTransaction().replace(R.id.container_fragments, helpFragment, TAG_HELP_FRAGMENT).commit();
						currentTabId = helpTab.getId();
						instructionsTabLine.setBackgroundColor(ContextCompat.getColor(activity, R.color.dark_gray));
						featuresTabLine.setBackgroundColor(ContextCompat.getColor(activity, R.color.dark_gray));
						helpTabLine.setBackgroundColor(ContextCompat.getColor(activity, brandColor));
						instructionsText.setTextColor(ContextCompat.getColor(activity, R.color.darkish_gray));
						featuresText.setTextColor(ContextCompat.getColor(activity, R.color.darkish_gray));
						helpText.setTextColor(ContextCompat.getColor(activity, R.color.white));
					}
				}
			});

			// The initial fragment is added rather than replaced, and currentTabId is set to match
			// it, so a first tap on the instructions tab does nothing.
			getSupportFragmentManager().beginTransaction().add(R.id.container_fragments, instructionsFragment, TAG_INSTRUCTIONS_FRAGMENT).commit();
			currentTabId = instructionsTab.getId();
		}
	}
}
