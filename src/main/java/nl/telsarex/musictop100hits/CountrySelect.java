/*
 * Shows a set of country buttons and opens the top-100 list for the tapped country. onCreate
 * inflates the layout and wires every button named in buttonsStrings to one shared click listener.
 * It then builds the top bar and applies lite or pro styling according to the shared DataManager.
 * In lite mode a Greystripe fullscreen ad is created once, fetched again on every resume and shown
 * on a button tap when ready; after that the country's code is passed to TopList. Flurry sessions
 * bracket the visible lifetime in onStart and onStop, and a back press asks for confirmation
 * before the activity closes.
 */
package nl.telsarex.musictop100hits;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.flurry.android.FlurryAgent;
import com.greystripe.sdk.GSAd;
import com.greystripe.sdk.GSAdErrorCode;
import com.greystripe.sdk.GSAdListener;
import com.greystripe.sdk.GSFullscreenAd;

import nl.telsarex.androidMusicAppModel.DataManager;

public class CountrySelect extends Activity {
	private static final String TAG = "CountrySelect";
	/** Set up Greystripe ads **/
	GSFullscreenAd gsAd;
	/** Get a context **/
	private Context context;
	/** declare a DataManager **/
	DataManager data;
	/** declare the topbar **/
	TopBar topbar;
	/** Declare bottombar **/
	RelativeLayout botbar;
	RelativeLayout rlContainer;
	/** declare the Shared Preferences **/
	SharedPreferences settings;
	/** declare the buttons **/
	Button bUS, bCanada, bGermany, bFrance, bMexico, bSpain;
	Button bItaly, bIreland, bPortugal, bDenmark, bFinland, bAustria;
	Button bLuxembourg, bUK, bAustralia, bJapan, bNetherlands, bNewZealand;
	Button bGreece, bSweden, bNorway, bBelgium, bSlovenia, bSlovakia;
	Button bSwitzerland, bBrazil, bCyprus, bLatvia, bMalta, bRomania;
	Button bCzech, bHungary, bLithuania, bPoland;

	/** Declare all strings containing the name of all the buttons **/
	String[] buttonsStrings = { "bUS", "bCanada", "bGermany", "bFrance",
			"bMexico", "bItaly", "bIreland", "bPortugal", "bDenmark",
			"bFinland", "bAustria", "bLuxembourg", "bUK", "bAustralia",
			"bSpain", "bJapan", "bNetherlands", "bNewZealand", "bGreece",
			"bSweden", "bNorway", "bBelgium", "bSwitzerland", "bBrazil",
			"bCyprus", "bLatvia", "bMalta", "bRomania", "bSlovenia", "bCzech",
			"bHungary", "bLithuania", "bPoland", "bSlovakia" };

	/** Button object array, filled by initButtons in the order of buttonsStrings **/
	Button[] buttonsObjects = { bUS, bCanada, bGermany, bFrance, bMexico,
			bItaly, bIreland, bPortugal, bDenmark, bFinland, bAustria,
			bLuxembourg, bUK, bAustralia, bSpain, bJapan, bNetherlands,
			bNewZealand, bGreece, bSweden, bNorway, bBelgium, bSwitzerland,
			bBrazil, bCyprus, bLatvia, bMalta, bRomania, bSlovenia, bCzech,
			bHungary, bLithuania, bPoland, bSlovakia };

	/** Declare a clickhandle or onClickListener **/
	View.OnClickListener clickHandle = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The ad is only touched in lite mode because initProLite creates gsAd only there, and
			// in pro mode the field stays null. The tap does not wait for the ad, so the country
			// list is started right after display is called.
			if (!data.isPro()) {
				if (gsAd.isAdReady()) {
					Log.e(TAG, "There is an ad");
					gsAd.display();
				} else {
					Log.e(TAG, "No ad to be displayed");
				}
			}
			// Each layout id maps to a two-letter lowercase country code handed to startTopList;
			// for example, a tap on bUK sends "gb". A view id with no branch starts nothing.
			if (v.getId() == R.id.bUS)
				startTopList("us");
			else if (v.getId() == R.id.bCanada)
				startTopList("ca");
			else if (v.getId() == R.id.bGermany)
				startTopList("de");
			else if (v.getId() == R.id.bFrance)
				startTopList("fr");
			else if (v.getId() == R.id.bMexico)
				startTopList("mx");
			else if (v.getId() == R.id.bItaly)
				startTopList("it");
			else if (v.getId() == R.id.bIreland)
				startTopList("ie");
			else if (v.getId() == R.id.bPortugal)
				startTopList("pt");
			else if (v.getId() == R.id.bDenmark)
				startTopList("dk");
			else if (v.getId() == R.id.bFinland)
				startTopList("fi");
			else if (v.getId() == R.id.bAustria)
				startTopList("at");
			else if (v.getId() == R.id.bLuxembourg)
				startTopList("lu");
			else if (v.getId() == R.id.bUK)
				startTopList("gb");
			else if (v.getId() == R.id.bAustralia)
				startTopList("au");
			else if (v.getId() == R.id.bSpain)
				startTopList("es");
			else if (v.getId() == R.id.bJapan)
				startTopList("jp");
			else if (v.getId() == R.id.bNetherlands)
				startTopList("nl");
			else if (v.getId() == R.id.bNewZealand)
				startTopList("nz");
			else if (v.getId() == R.id.bGreece)
				startTopList("gr");
			else if (v.getId() == R.id.bSweden)
				startTopList("se");
			else if (v.getId() == R.id.bNorway)
				startTopList("no");
			else if (v.getId() == R.id.bBelgium)
				startTopList("be");
			else if (v.getId() == R.id.bSwitzerland)
				startTopList("ch");
			else if (v.getId() == R.id.bCzech)
				startTopList("cz");
			else if (v.getId() == R.id.bHungary)
				startTopList("hu");
			else if (v.getId() == R.id.bLithuania)
				startTopList("lt");
			else if (v.getId() == R.id.bPoland)
				startTopList("pl");
			else if (v.getId() == R.id.bSlovakia)
				startTopList("sk");
			else if (v.getId() == R.id.bBrazil)
				startTopList("br");
			else if (v.getId() == R.id.bCyprus)
				startTopList("cy");
			else if (v.getId() == R.id.bLatvia)
				startTopList("lv");
			else if (v.getId() == R.id.bMalta)
				startTopList("mt");
			else if (v.getId() == R.id.bRomania)
				startTopList("ro");
			else if (v.getId() == R.id.bSlovenia)
				startTopList("si");
		}
	};

	/** Clean up when the user leaves the application * */
	protected void onStop() {
		super.onStop();
		// Ends the Flurry session that onStart opened, so the two calls pair up for each visible
		// period.
		FlurryAgent.onEndSession(this);
	}

	/** Customize back press event **/
	@Override
	public void onBackPressed() {
		// Back asks first, and setCancelable(false) keeps the dialog open until one of its two
		// buttons is chosen.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Are you sure you want to exit?")
				.setCancelable(false)
				.setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Yes runs the default back handling and also finishes explicitly,
								// while No only cancels the dialog and keeps this screen.
								CountrySelect.super.onBackPressed();
								CountrySelect.this.finish();
							}
						})
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/** Start analyzing the status of the app **/
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	/** initialize the GUI of the application **/
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.country_select);
		this.context = this;
		// Buttons are wired before the top bar and settings exist. This works because the listener
		// reads data and gsAd only when tapped, and onCreate has set them by then.
		initButtons(buttonsStrings, buttonsObjects);
		// The top bar must exist before initProLite, whose pro branch retitles it.
		initTopBar("Music Top 100 Hits", true);
		this.settings = getSharedPreferences("PRO", 0);
		// The DataManager singleton decides pro or lite mode and is told that this is the current
		// activity.
		this.data = DataManager.getInstance();
		this.data.setActiveActivity(this);
		initProLite();
	}

	/** Allow for user to fetch another ad **/
	@Override
	protected void onResume() {
		super.onResume();
		// Lite mode requests a fresh ad every time the screen returns to the foreground, so one
		// can be ready for the next tap; in pro mode there is no ad object to fetch.
		if (!data.isPro()) {
			gsAd.fetch();
		}
	}

	/**
	 * Check whether we are in pro or lite mode. If we are in pro mode the
	 * banner will be removed and the pro elements will be displayed.
	 */
	private void initProLite() {
		// Lite mode builds the ad and attaches a listener whose callbacks only log. Pro mode hides
		// the bottom bar, switches the title to the PRO one and swaps the container background.
		if (this.data.isPro() == false) {
			/** We are in lite mode **/
			// Create and init the GreyStripe Ad Handler
			gsAd = new GSFullscreenAd(this, "YOUR_GREYSTRIPE_APP_ID");
        	gsAd.addListener(new GSAdListener()
        	{
            	public void onFetchedAd(GSAd ad) {
            		Log.e(TAG, "fetched a ad");
            	}

				@Override
				public void onFailedToFetchAd(GSAd ad, GSAdErrorCode errorCode) {
					Log.e(TAG, "Failed to fetch " + errorCode.toString());
				}

				@Override
				public void onAdDismissal(GSAd ad) {
					Log.e(TAG, "Dismissed");
				}

				@Override
				public void onAdClickthrough(GSAd ad) {
					Log.e(TAG, "Clicked");
				}
        	});
		} else {
			// We are in pro mode
			this.botbar = (RelativeLayout) this.findViewById(R.id.botBar);
			this.botbar.setVisibility(View.GONE);
			this.topbar.setTitle("Music Top 100 Hits PRO");
			RelativeLayout background = (RelativeLayout) findViewById(R.id.rlContainer);
			background.setBackgroundResource(R.drawable.bg_pro);
		}
	}

	/**
	 * @param menu
	 * @return boolean
	 * @function Removes the upgrade item in pro mode
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		// This runs before the menu is shown, so in pro mode the upgrade entry is removed from the
		// menu inflated in onCreateOptionsMenu.
		if (this.data.isPro()) {
			menu.removeItem(R.id.cbUpgrade);
		}
		return true;
	}

	/**
	 * @param menu
	 * @return boolean
	 * @function Creates the menu items
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.country_context, menu);
		return true;
	}

	/**
	 * @param item
	 * @return boolean
	 * @function Set actions for the selected menu item
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		// Information opens SixPackInfo and upgrade opens Upgrade. Any other item is ignored, yet
		// true is returned for every item.
		if (item.getItemId() == R.id.cbInformation) {
			Intent intentSixpackInfo = new Intent(this, SixPackInfo.class);
			startActivity(intentSixpackInfo);
		} else if (item.getItemId() == R.id.cbUpgrade) {
			Intent intentUpgrade = new Intent(this, Upgrade.class);
			startActivity(intentUpgrade);
		}
		return true;
	}

	/**
	 * Initializes the topbar
	 */
	private void initTopBar(String pageTitle, boolean info) {
		this.topbar = new TopBar(this);
		this.topbar.setTitle(pageTitle);
		this.topbar.setInfoButton(info);
	}

	/**
	 * Initializes the buttons
	 * 
	 * @param buttons
	 * @param buttonsObjects
	 */
	private void initButtons(String buttons[], Button buttonsObjects[]) {
		int resID;
		// Each name in buttonsStrings must match a view id in country_select exactly. For an
		// unknown name getIdentifier returns 0, findViewById then yields no button, and the
		// setOnClickListener call fails. The button that is found is stored at the same index of
		// buttonsObjects.
		for (int i = 0; i < buttons.length; i++) {
			resID = getResources().getIdentifier(buttons[i], "id",
					getPackageName());
			buttonsObjects[i] = ((Button) findViewById(resID));
			buttonsObjects[i].setOnClickListener(clickHandle);
			System.out.println(" :: " + buttons[i] + " clickhandle has been set!");
		}
	}

	/**
	 * @param countryCode
	 * @example ca will be canada, de will be germany
	 */
	private void startTopList(String countryCode) {
		// TopList receives the country code, loadTop100 as the string "true" rather than a
		// boolean, and a start position of 0.
		Intent intentTopList = new Intent(this, TopList.class);
		intentTopList.putExtra("countryCode", countryCode);
		intentTopList.putExtra("loadTop100", "true");
		intentTopList.putExtra("position", 0);
		startActivity(intentTopList);
	}

	/**
	 * Show alert.
	 */
	private void alreadyPurchased() {
		// Shows a notice that cannot be cancelled, with a single Ok button whose handler has no
		// body, so pressing it only closes the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(
				"It appears you have already bought the PRO Upgrade for this App, The App wil now restart into PRO mode")
				.setCancelable(false).setPositiveButton("Ok",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}
}
