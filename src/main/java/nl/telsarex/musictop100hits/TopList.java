/*
 * Shows one country's top-100 track list and opens track details or the upgrade screen from it.
 * onCreate reads the loadTop100, countryCode and position extras, titles the top bar with the
 * country name, and registers with the shared DataManager singleton. It then either asks
 * DataManager to generate the list or fills it at once with initTopListItems. Pull-to-refresh
 * disables the list and the top-bar buttons and calls generateTop100 again; pullToRefreshComplete
 * turns them back on at the end of initTopListItems. The list's scroll position is kept in
 * DataManager's index and top fields.
 */
package nl.telsarex.musictop100hits;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.imageloader.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import nl.telsarex.androidMusicAppModel.DataManager;
import nl.telsarex.androidMusicAppModel.Track;
import nl.telsarex.musictop100Widgets.PullToRefreshListView;

public class TopList extends ListActivity
{
	private static final String TAG = "TopList";
	/**
	 * Replaced with a new adapter on every initTopListItems call.
	 */
	private TopListAdapter topListAdapter;
	TopBar topbar;
	/**
	 * Built in onCreate; showProgressDialog shows or hides it, and onStop dismisses it.
	 */
	ProgressDialog pd;
	/**
	 * loadTop100 is compared with "false" in onCreate, so it must be present in the extras.
	 */
	String loadTop100, countryName, countryCode;
	TextView tv;
	/**
	 * Shared singleton that also holds the scroll position and the pro flag read by this activity
	 * and by Upgrade.
	 */
	DataManager data;

	/**	Used to store the position of the 
	 * 	selected track (used with track info).**/
	private int position;

	/**
	 * Process vars
	 */
	public boolean top100HasBeenParsed;
	public boolean top100ItemsHaveBeenSet;

	/**
	 * Pro layout vars
	 */
	RelativeLayout botbar; // bottom ad bar

	/*** LIFE CYCLES ***/
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Starts the analytics session that onStop closes with onEndSession.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
		pd.dismiss();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}


	@Override
	protected void onRestart() {
		super.onRestart();
		// Stores the first visible row and its pixel offset, then scrolls back with them. Example:
		// row 12 whose top sits 30 px above the list gives index 12 and top -30, and
		// setSelectionFromTop(12, -30) returns to the same spot.
		data.index = getListView().getFirstVisiblePosition(); //save list position
		View v = getListView().getChildAt(0);
		// A missing child view (an empty list) gives an offset of 0, which puts the saved row
		// flush with the top.
		data.top = (v == null) ? 0 : v.getTop();
		// Registers this activity again, since another activity such as Upgrade may have
		// registered itself while this one was stopped.
		data.setActiveActivity(this); // set activity in the data manager

		getListView().setSelectionFromTop(data.index, data.top); //restore list position
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs before each showing of the menu, so the upgrade item is hidden whenever the pro
		// flag is set.
		if (data.isPro()) {
			menu.removeItem(R.id.cbUpgrade);
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.country_context, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == R.id.cbInformation) {
			Intent intentSixpackInfo = new Intent(this, SixPackInfo.class);
			startActivity(intentSixpackInfo);

		} else if (item.getItemId() == R.id.cbUpgrade) {
			Intent intentUpgrade = new Intent(this, Upgrade.class);
			startActivity(intentUpgrade);
		}
		// Returns true for every item, including ones not handled above.
		return true;
	}

	/**
	 * On create
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.toplist);

		/**
		 * Get intent data
		 */
		loadTop100 		= getIntent().getExtras().getString("loadTop100");
		countryCode 	= getIntent().getExtras().getString("countryCode");
		
		// getInt returns 0 when the extra is missing, as it is for launches from the retry dialog.
		position = getIntent().getExtras().getInt("position");
		Log.e(TAG, "New position = " + position);
		
		// Example: "nl" gives "Netherlands" as the top-bar title.
		countryName = countryCode2Name(countryCode);

		/**
		 * Initialize top bar 
		 */
		initTopBar(countryName, false);

		/**
		 * Initialize Progress Dialog
		 */
		pd = new ProgressDialog(this);
		pd.setMessage("Loading...");
		// Not cancelable, so the user cannot close the dialog while it is showing.
		pd.setCancelable(false);

		/**
		 * get instance of the data manager.
		 */
		data = DataManager.getInstance();
		// The registration and the country code are set before generateTop100 runs, and
		// initProLite depends on data already being fetched.
		data.setActiveActivity(this);
		data.setCurrentCountryCode(countryCode);

		/**
		 * Pro lite
		 */
		initProLite();

		/** 
		 * Generate the top list unless the activity was opened with
		 * loadTop100 set to "false".
		 */
		if (!loadTop100.equals("false")) {
			// Passes true here and false on pull-to-refresh. In this branch the list is not filled
			// by this class; it only calls initTopListItems itself in the else branch.
			data.generateTop100(countryCode, true);
		}else /* Initialize adapter and set top100 items. */{
			initTopListItems();
		}
	}
	
	/**
	 * Misc functions
	 */

	/**
	 * 
	 * If Pro version is set, remove bottom ad bar.
	 */
	private void initProLite() {
		// Pro users lose the bottom ad bar; nothing else changes.
		if (data.isPro()) {
			botbar = (RelativeLayout)findViewById(R.id.botBar);
			botbar.setVisibility(View.GONE);
		}		
	}

	/**
	 * Add items top 100 array, initialize adapter, and add adapter to listview.
	 * Called on activity first creation and when a firm update has been called.
	 */
	public void initTopListItems()
	{
		/**
		 * (re)initialize adapter
		 */
		ArrayList<Track> trackList; 

		// With no top-100 data, an empty adapter is still installed, so the list shows empty and
		// the retry dialog appears over it.
		if (data.getTop100() == null) {
			trackList = new ArrayList<Track>();
			showRetryDialog();
		}else {
			Log.e(TAG, "get tracks");
			trackList = data.getTop100().getTracks();	
		}

		// The adapter uses trackList directly, so later changes to that list show up on the next
		// redraw.
		topListAdapter = new TopListAdapter(this, R.layout.toplist_item, trackList);		
		setListAdapter(topListAdapter);

		// Fades the list in from fully transparent to opaque over 500 ms.
		Animation animation = new AlphaAnimation(0.0f,1.0f);
		animation.setDuration(500);

		getListView().startAnimation(animation);				

		/**
		 * When update was succesfull
		 */
		Log.e(TAG, "count: " + getListView().getCount() + "set selected: " + data.getCurrentTrack());

		// The listener is registered first, then the refresh header gets a timestamp and the
		// controls that onRefresh disabled are enabled again.
		initPullToRefresh();	
		pullToRefreshComplete();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		try {
			// Blocks the calling thread for one second whenever a started activity returns a
			// result.
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private void showRetryDialog() {
		// Retry starts a new TopList with loadTop100 "true" and the same country, then finishes
		// this one, so the new onCreate runs generateTop100. Cancel only closes the dialog and
		// leaves the empty list.
		AlertDialog.Builder builder = new AlertDialog.Builder(TopList.this);
		builder.setMessage("Something went wrong when trying to retrieve the iTunes Top 100, would you like to retry?" +
				" Please note that it might be possible that your country does not support an iTunes Store")
				.setCancelable(false)
				.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Intent intentTopList = new Intent(TopList.this, TopList.class);
						intentTopList.putExtra("countryCode", countryCode);
						intentTopList.putExtra("loadTop100", "true");
						TopList.this.startActivity(intentTopList);						
						finish();
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void pullToRefreshComplete() {
		Date date = new Date(); //java.util.date
		
		// The pattern gives weekday, day, month name, year and 24-hour time in the default locale.
		SimpleDateFormat formatter =
				new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss"); 
		String formattedDate = formatter.format(date);
		((PullToRefreshListView) getListView()).onRefreshComplete("Last update: " + formattedDate);
		((PullToRefreshListView) getListView()).setEnabled(true);
		// Re-enables the buttons that onRefresh disabled.
		topbar.getFavButton().setEnabled(true);
		topbar.getHomeButton().setEnabled(true);
	}

	private void initPullToRefresh() {
		((PullToRefreshListView) getListView()).setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			public void onRefresh() {
				((PullToRefreshListView) getListView()).setEnabled(false);
				topbar.getFavButton().setEnabled(false);
				topbar.getHomeButton().setEnabled(false);
				// The false flag tells DataManager that this is a pull-to-refresh, not a first
				// load.
				data.generateTop100(countryCode, false); // pull to refresh
			}
		});
	}


	private void initTopBar(String title, boolean infoEnabled) {
		topbar = new TopBar(this);
		topbar.setTitle(title);
		topbar.setInfoButton(infoEnabled);
	}

	/**
	 * Maps a country code to its display name, "Unknown" if not listed.
	 */
	public String countryCode2Name(String countryCode) 
	{	    
		// Matches are exact and case-sensitive: "US" gives "Unknown". countryCode must not be
		// null, because equals is called on it.
		String ret = "Unknown";
		if (countryCode.equals("us")) {ret = "U.S.A.";}
		else if (countryCode.equals("ca")) {ret = "Canada";}
		else if (countryCode.equals("de")) {ret = "Germany";}
		else if (countryCode.equals("fr")) {ret = "France";}
		else if (countryCode.equals("mx")) {ret = "Mexico";}
		else if (countryCode.equals("it")) {ret = "Italy";}
		else if (countryCode.equals("ie")) {ret = "Ireland";}
		else if (countryCode.equals("pt")) {ret = "Portugal";}
		else if (countryCode.equals("dk")) {ret = "Denmark";}
		else if (countryCode.equals("fi")) {ret = "Finland";}
		else if (countryCode.equals("at")) {ret = "Austria";}
		else if (countryCode.equals("lu")) {ret = "Luxembourg";} 
		else if (countryCode.equals("gb")) {ret = "UK";}
		else if (countryCode.equals("au")) {ret = "Australia";}
		else if (countryCode.equals("es")) {ret = "Spain";}
		else if (countryCode.equals("jp")) {ret = "Japan";} 
		else if (countryCode.equals("nl")) {ret = "Netherlands";} 
		else if (countryCode.equals("nz")) {ret = "New Zealand";}
		else if (countryCode.equals("gr")) {ret = "Greece";}
		else if (countryCode.equals("se")) {ret = "Sweden";}
		else if (countryCode.equals("no")) {ret = "Norway";} 
		else if (countryCode.equals("be")) {ret = "Belgium";} 
		else if (countryCode.equals("ch")) {ret = "Switzerland";}
		else if (countryCode.equals("br")) {ret = "Brazil";}
		else if (countryCode.equals("cy")) {ret = "Cyprus";}
		else if (countryCode.equals("lv")) {ret = "Latvia";} 
		else if (countryCode.equals("mt")) {ret = "Malta";} 
		else if (countryCode.equals("ro")) {ret = "Romania";} 
		else if (countryCode.equals("si")) {ret = "Slovenia";} 
		else if (countryCode.equals("cz")) {ret = "Czech Republic";} 
		else if (countryCode.equals("hu")) {ret = "Hungary";} 
		else if (countryCode.equals("lt")) {ret = "Lithuania";} 
		else if (countryCode.equals("pl")) {ret = "Poland";} 
		else if (countryCode.equals("sk")) {ret = "Slovakia";}
		return ret;
		
		
	}

	/**
	 * Show/hide progress dialog.
	 */
	public void showProgressDialog(boolean show) {
		// hide keeps the dialog so it can be shown again; only onStop dismisses it.
		if (show) { pd.show();} else { pd.hide(); }
	}

	/**
	 * Intent TrackInformation 
	 */


	public void startTrackInfo(int trackPosition) {
		// Passes the clicked list position as the "track" extra, with favoritesList set to false.
		Intent intentTrackInfo = new Intent(this, TrackInfo.class);
		intentTrackInfo.putExtra("track", trackPosition);
		intentTrackInfo.putExtra("favoritesList", false);
		startActivity(intentTrackInfo);

		Log.e(TAG, data.index + " -> index | " + data.top + " -> top");
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The detail screen opens only while a network is connected or connecting; otherwise a
		// long toast explains why.
		if (isOnline()) {
			startTrackInfo(position);			
		} else {
			Toast.makeText(getApplicationContext(), "Unable to complete request, are you connected to the internet?", Toast.LENGTH_LONG).show();	
		}
	}

	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) 
		getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network gives false without checking its state.
		return cm.getActiveNetworkInfo() != null && 
		cm.getActiveNetworkInfo().isConnectedOrConnecting();
	}
	
	static class ViewHolder {
		TextView tvTrackTitle;
		TextView tvArtist;
		ImageView ivNewBadge;
		ImageView ivExpBadge;
		ImageView ivCoverArt;
	}

	private class TopListAdapter extends ArrayAdapter<Track> {

		private ArrayList<Track> tracks;
		private ImageLoader il;

		public TopListAdapter(Context context, int textViewResourceId, ArrayList<Track> tracks) {
			super(context, textViewResourceId, tracks);
			this.tracks = tracks;
			// Each adapter gets its own loader, so each initTopListItems call starts with a fresh
			// one.
			il = new ImageLoader();
		}

		@Override
		public View getView(int position, View v, ViewGroup parent)
		{
			// A recycled row view is reused; a new one is inflated only when none is passed in.
			if(v == null) {
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.toplist_item, null);
			}

			// When the track is null, the view is returned unchanged and may still show a recycled
			// row's contents.
			Track t = tracks.get(position);

			if (t != null) {
				TextView tvTrackTitle = (TextView) v.findViewById(R.id.tvTrackTitle);
				TextView tvArtist = (TextView) v.findViewById(R.id.tvArtist);
				
				ProgressBar bar = (ProgressBar) v.findViewById(R.id.pbImageLoading);
				ImageView ivNewBadge = (ImageView) v.findViewById(R.id.ivNewBadge);
				ImageView ivExpBadge = (ImageView) v.findViewById(R.id.ivExplicitBadge);
				ImageView ivCoverArt = (ImageView) v.findViewById(R.id.ivCoverArt);

				// The loader fetches the cover art from the URL given by getCoverArt("S") and
				// binds it to the image view, with this adapter passed in.
				il.bind(this, ivCoverArt, t.getCoverArt("S").toString());
				ivCoverArt.setMaxHeight(40);
				ivCoverArt.setMaxWidth(40);

				/**
				 * New and explicit badges
				 */
				if (t.isNew()) {
					// Each badge is set both ways because row views are recycled; otherwise a
					// badge from an earlier track would stay visible.
					ivNewBadge.setVisibility(View.VISIBLE);
				} else {
					ivNewBadge.setVisibility(View.INVISIBLE);					
				}

				if (t.isExplicit()) {
					ivExpBadge.setVisibility(View.VISIBLE);
				} else {
					ivExpBadge.setVisibility(View.INVISIBLE);
				}

				// fill data
				if (tvTrackTitle != null) tvTrackTitle.setText((position+1) + ". " + t.getTrackTitle());
				// The title line above shows a 1-based rank, so position 0 reads "1. " followed by
				// the track title.
				if (tvArtist != null) tvArtist.setText( t.getArtist());
			}

			return v;
		}
		
}

}
