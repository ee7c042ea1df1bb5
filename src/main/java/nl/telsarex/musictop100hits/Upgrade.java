/*
 * Shows the pro-version info as HTML in a WebView and sends the user to the store page of the pro
 * app. onCreate loads the HTML from a string resource, titles the top bar, and registers with the
 * shared DataManager. The upgrade button starts an ACTION_VIEW intent for the pro package's market
 * details page. completed sets the shared pro flag, which TopList reads to hide its ad bar and
 * upgrade menu item.
 */
package nl.telsarex.musictop100hits;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import nl.telsarex.androidMusicAppModel.DataManager;

/**
 * Shows the pro version info and links to the pro app in the market.
 */

public class Upgrade extends Activity implements View.OnClickListener
{
	private static final String TAG = "BillingService";
	DataManager data;

	private Context mContext;
	private Button purchaseButton;
	private WebView wvProInfo;
	TopBar topbar;

	/*** LIFE CYCLES ***/
	
	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	public void onBackPressed() {
		// Finishes the activity before the default back handling runs.
		finish();
		super.onBackPressed();
	}
		
	/**
	 * Initialize app
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.i(TAG, "Starting");

		setContentView(R.layout.upgrade);
		mContext = this;

		/**
		 * Initialize widgets 
		 */
		purchaseButton = (Button) findViewById(R.id.bUpgrade);
		purchaseButton.setOnClickListener(this);

		wvProInfo = (WebView) findViewById(R.id.wvProInfo);
		// Passes a null encoding, so the WebView uses its default encoding for the resource HTML.
		wvProInfo.loadData(getString(R.string.pro_info), "text/html", null);

		topbar = new TopBar(this);
		topbar.setTitle("Upgrade to PRO");

		/**
		 * Get data manager
		 */
		data = DataManager.getInstance();
		// Registers so the shared DataManager refers to this screen while it is open.
		data.setActiveActivity(this);

	}

	private void canceled() 
	{
		Toast msg = Toast.makeText(this, "Failed to complete upgrade purchase", 12000);
		msg.show();
	}

	private void completed()
	{
		Toast msg = Toast.makeText(this, "Thank you for purchasing Music Top 100 Hits PRO", 12000);
		msg.show();
		// Sets the pro flag in the shared DataManager and disables the button so the same upgrade
		// is not started again.
		data.setPro(true);
		purchaseButton.setEnabled(false);
	}

	private void refunded() {
		Toast msg = Toast.makeText(this, "Your purchase has been refunded", 12000);
		msg.show();
	}

	private void unable() {
		Toast msg = Toast.makeText(this, "Your device does not support in-app purchase, do you have " +
		" Android Market/Play Store installed?", 12000);
		msg.show();
	}

	/**
	 * onClick listener
	 */
	public void onClick(View v) {
		if (v.getId() == R.id.bUpgrade) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// Uses the market scheme, so a store app must be installed to handle the intent.
			intent.setData(Uri.parse("market://details?id=nl.telsarex.musictop100hits.pro"));
			startActivity(intent);
		} else {
			// Any other clicked view is only logged by its ID.
			Log.i(TAG, "default. ID: " + v.getId());
		}
	}

	@Override
	protected void onPause()
	{
		Log.i(TAG, "onPause())");

		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
