/*
 * The information screen, with the shared top bar (its Info button hidden, as this screen is the
 * target) and a share button. The analytics session opens in onStart and closes in onStop. Sharing
 * asks DataManager for a short link to the app's market page.
 */
package nl.telsarex.musictop100hits;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import nl.telsarex.androidMusicAppModel.DataManager;

/**
 * Shows the information about the app and lets the user share its market page.
 */
public class SixPackInfo extends Activity implements View.OnClickListener {

	DataManager data;
	TopBar topbar;
	TextView tvInfoText;
	Button bShare;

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
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sixpack_info);

		// Must come after setContentView, because TopBar looks up its views in this activity.
		topbar = new TopBar(this);
		topbar.setTitle("Information");
		topbar.setInfoButton(false);

		tvInfoText = (TextView) findViewById(R.id.tvInfoText);
		tvInfoText.setText(R.string.info_text);
		bShare = (Button) findViewById(R.id.bShare);
		bShare.setOnClickListener(this);

		data = DataManager.getInstance();
		// Registers this screen with the shared DataManager so that its callbacks reach it.
		data.setActiveActivity(this);
	}

	public void onClick(View v) {
		if (v.getId() == R.id.bShare) {
			// The short link comes back through DataManager.showShare, which opens the chooser
			data.setActiveActivity(this);
			data.generateShortLink("market://details?id=nl.telsarex.musictop100hits", true);
		}
	}
}
