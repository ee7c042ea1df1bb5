/*
 * Shows an artist's page for one track: headshot, a list of similar artists and a biography in a
 * web view. onCreate reads the artist name, the favorites flag and the track index from the intent
 * extras, registers this activity with the shared DataManager and asks it for artist info. It then
 * picks the track from either the favorites or the top-100 list. initArtistInfoViews,
 * showProgressDialog and startSlideShow are public and never called in this class. Pro users see
 * no bottom bar, no upgrade menu entry and every similar artist, while lite users see only the
 * first one.
 */
package nl.telsarex.musictop100hits;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.android.imageloader.ImageLoader;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.telsarex.androidMusicAppModel.DataManager;
import nl.telsarex.androidMusicAppModel.Track;

public class ArtistInfo extends Activity implements View.OnClickListener {

	DataManager data;
	public int trackPosition;
	ImageView ivArtistHeadshot;
	public boolean favoriteList = false;
	TopBar topbar;
	RelativeLayout botbar;
	WebView wvArtistBio;
	LinearLayout llSimilarArtists;
	ArrayList<String[]> similarArtists;
	Button bSlideshow;
	Button bArtistHeadshotHitbox;
	/**
	 * View id given to the lite upgrade button so onClick can recognise it; similar-artist views
	 * use their list index as id instead.
	 */
	public int bUpgradeId = 9999;
	String artistName;
	ProgressDialog pd;
	/**
	 * Only cleared, by startSlideShow; nothing in this class sets it to true.
	 */
	public boolean loading = false;
	Track thisTrack;

	private static final String TAG = "ArtistInfo";

	protected void onStart(){
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	protected void onStop(){
		super.onStop();
		FlurryAgent.onEndSession(this);
		// pd is created in onCreate, so this relies on onCreate having run first.
		pd.dismiss();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.artist_info);
		// getExtras() must be non-null, so the caller has to pass extras; a missing boolean or int
		// extra reads as false or 0.
		artistName = this.getIntent().getExtras().getString("artistName");
		favoriteList =  this.getIntent().getExtras().getBoolean("favoriteList");
		trackPosition = this.getIntent().getExtras().getInt("track");
		pd = new ProgressDialog(this);
		pd.setMessage("Loading...");
		pd.setCancelable(true);
		data = DataManager.getInstance();
		data.setActiveActivity(this);
		// The activity is registered before the request, as onClick also does before asking for
		// images.
		data.generateArtistInfo(artistName, true);
		topbar = new TopBar(this);
		topbar.setTitle(artistName);
		topbar.setInfoButton(false);
		initProLite();
		Log.e(TAG, "FavoritesList == " + favoriteList);
		// With favorites the "track" extra indexes the favorites list; otherwise the extra is
		// ignored and DataManager's current track indexes the top-100 list.
		if (favoriteList){
			thisTrack = data.getFavorites().get(this.getIntent().getExtras().getInt("track"));
		} else {
			thisTrack = data.getTop100().getTrack(data.getCurrentTrack());
		}
		bSlideshow = (Button) findViewById(R.id.bSlideShow);
		bSlideshow.setOnClickListener(this);
		bArtistHeadshotHitbox = (Button) findViewById(R.id.bArtistHeadshotHitbox);
		bArtistHeadshotHitbox.setOnClickListener(this);
	}

	public boolean onPrepareOptionsMenu(Menu menu){
		// Runs each time the menu is shown, so the upgrade entry vanishes as soon as isPro()
		// becomes true.
		if (data.isPro()){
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
	public boolean onOptionsItemSelected ( MenuItem item ){
		if (item.getItemId() == R.id.cbInformation){
			Intent intentSixpackInfo = new Intent(ArtistInfo.this,SixPackInfo.class);
			startActivity(intentSixpackInfo);
		} else if (item.getItemId() == R.id.cbUpgrade){
			Intent intentUpgrade = new Intent(ArtistInfo.this, Upgrade.class);
			startActivity(intentUpgrade);			
		}

		// Every item counts as handled, including unknown ones.
		return true;
	}

	private void initProLite(){
		if (data.isPro()){
			botbar = (RelativeLayout) findViewById(R.id.botBar);
			botbar.setVisibility(View.GONE);
		} 
	}

	/**
	 * Needs thisTrack, the buttons and the ImageLoader views ready, so it must run after onCreate.
	 */
	public void initArtistInfoViews(){
		ImageLoader il = new ImageLoader();
		ivArtistHeadshot = (ImageView) findViewById(R.id.ivArtistHeadshot);
		wvArtistBio = (WebView) findViewById(R.id.tvArtistBio);
		wvArtistBio.getSettings().setJavaScriptEnabled(true);
		wvArtistBio.getSettings().setDefaultTextEncodingName("utf-8");
		System.out.println("Is java enabled? "+  wvArtistBio.getSettings().getJavaScriptEnabled());
		llSimilarArtists = (LinearLayout) findViewById(R.id.llSimilarArtists);
		final Animation animation = new AlphaAnimation(0,1);
		animation.setDuration(500);
		if (thisTrack.getArtistObject() != null){
			// The outer check already guarantees a non-null artist object; a headshot loads
			// asynchronously and fades in on success, while load errors leave the view untouched.
			if ((thisTrack.getArtistObject() != null) && (thisTrack.getArtistObject().getHeadshot() != null) && (thisTrack.getArtistObject().getHeadshot().length() != 0)){
				il.bind(ivArtistHeadshot, thisTrack.getArtistObject().getHeadshot(), new ImageLoader.Callback() {
					public void onImageLoaded(ImageView view, String url) {
						view.startAnimation(animation);
					}
					public void onImageError(ImageView view, String url, Throwable error) {}
				});
			} else {
				// Without a headshot both image buttons are disabled, because they only start the
				// slideshow.
				ivArtistHeadshot.setImageResource(R.drawable.unknown_artist);
				ivArtistHeadshot.startAnimation(animation);
				bArtistHeadshotHitbox.setEnabled(false);
				bSlideshow.setText("No slideshow available");
				bSlideshow.setEnabled(false);
			}
			if ((thisTrack.getArtistObject() != null) && (thisTrack.getArtistObject().getSimilarArtist() != null) && (thisTrack.getArtistObject().getSimilarArtist().size() != 0)){
				similarArtists = thisTrack.getArtistObject().getSimilarArtist();
				boolean upgrade = false;
				// Example with 4 similar artists in lite: index 0 gets a row, index 1 adds the
				// single upgrade button, and indices 2 and 3 add nothing; in pro all 4 get rows.
				for (int i = 0; i < similarArtists.size(); i++) {
					// Lite version: only the first similar artist is shown, the rest is replaced by one upgrade button
					if ((i != 0) && (!data.isPro())){
						if (!upgrade && !data.isPro()) {
							Button bUpgrade = new Button(this);
							bUpgrade.setBackgroundResource(R.drawable.btn_sim_artist_upgrade);
							bUpgrade.setText("Upgrade to PRO to see all similar artists");
							LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
							        LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
							bUpgrade.setLayoutParams(layoutParams);
							bUpgrade.setId(bUpgradeId);
							bUpgrade.setOnClickListener(this);
							llSimilarArtists.addView(bUpgrade);
							upgrade = true;
						}
					} else {
						View simArtist = this.getLayoutInflater().inflate(R.layout.similar_artist, null);
						TextView tvArtistName = (TextView) simArtist.findViewById(R.id.tvArtistName);
						// Element [0] of each entry is the display name; element [1] is the URL
						// opened in onClick.
						tvArtistName.setText(similarArtists.get(i)[0]);
						// The list index becomes the view id, which onClick maps back to the
						// entry.
						simArtist.setId(i);
						simArtist.setOnClickListener(this);
						llSimilarArtists.addView(simArtist);
					}
				}
			} else {
				// The placeholder row gets no click listener, so it does nothing when tapped.
				View simArtist = this.getLayoutInflater().inflate(R.layout.similar_artist, null);
				TextView tvArtistName = (TextView) simArtist.findViewById(R.id.tvArtistName);
				tvArtistName.setText("No similar artists");
				llSimilarArtists.addView(simArtist);
			}
			
			
			String page;
			String result = null;
			// Removes opening and closing tags whose name starts with "a", such as <a href="...">
			// and </a>, but keeps the link text; a tag like <abbr> is stripped too.
			Pattern linkPattern = Pattern.compile("</?[a]{1}[^>]*>");
			if ((thisTrack.getArtistObject() != null) && (thisTrack.getArtistObject().getBio() != null) && (!thisTrack.getArtistObject().getBio().equals("")) ){
				// The bio is inserted as raw HTML; any link colour from the style block only
				// applies to anchors that survive the stripping.
				page = "<html><head><style>a { color: #0086c8; }</style></head><body ><p style=\"font-size:10.6pt;\" align=\"justify\" >"
					+ thisTrack.getArtistObject().getBio()
					+ "</p></body></html>";
			} else {
				page = "<html><head><style>a { color: #0086c8; }</style></head><body ><p style=\"font-size:10.6pt;\" align=\"justify\" >No  biography available for <b>"
					+ thisTrack.getArtist()
					+ "</b>. </p></body></html>";
			}
			Matcher linkMatcher = linkPattern.matcher( page );
			result = linkMatcher.replaceAll( "" );
			// A null base URL is used, and the page is decoded as UTF-8 to match the web view's
			// default encoding.
			wvArtistBio.loadDataWithBaseURL( null, result, "text/html", "UTF-8", null );
		} else {
			// With no artist object, the same fallbacks as above are used for the image, the
			// slideshow, the similar artists and the bio.
			ivArtistHeadshot.setImageResource(R.drawable.unknown_artist);
			ivArtistHeadshot.startAnimation(animation);
			bArtistHeadshotHitbox.setEnabled(false);
			bSlideshow.setText("No slideshow available");
			bSlideshow.setEnabled(false);
			
			View simArtist = this.getLayoutInflater().inflate(R.layout.similar_artist, null);
			TextView tvArtistName = (TextView) simArtist.findViewById(R.id.tvArtistName);
			tvArtistName.setText("No similar artists");
			llSimilarArtists.addView(simArtist);
			
			String page;
			String result = null;
			Pattern linkPattern = Pattern.compile("</?[a]{1}[^>]*>");
			page = "<html><head><style>a { color: #0086c8; }</style></head><body ><p style=\"font-size:10.6pt;\" align=\"justify\" >No  biography available for <b>"
					+ thisTrack.getArtist()
					+ "</b>. </p></body></html>";
			Matcher linkMatcher = linkPattern.matcher( page );
			result = linkMatcher.replaceAll( "" );
			wvArtistBio.loadDataWithBaseURL( null, result, "text/html", "UTF-8", null );
		}
	}

	public void showProgressDialog(boolean b){
		if (b){
			pd.show();
		} else {
			// hide() keeps the dialog so a later call can show it again; onStop dismisses it.
			pd.hide();
		}
	}

	public Button getButton(){
		return bSlideshow;
	}

	private void bUpgradeAction(){
		Intent intentUpgrade = new Intent(ArtistInfo.this,Upgrade.class);
		startActivity(intentUpgrade);
	}	

	/**
	 * Only the favorites flag travels, plus the track index when it is set; otherwise the
	 * slideshow activity gets no track index.
	 */
	public void startSlideShow(){

		Intent intentArtistSlideshow = new Intent(ArtistInfo.this,ArtistSlideshow.class);
		intentArtistSlideshow.putExtra("favoriteList", favoriteList);
		if (favoriteList){
			intentArtistSlideshow.putExtra("track", this.getIntent().getExtras().getInt("track"));
		}
		startActivity(intentArtistSlideshow);
		loading = false;
	}

	private void goToUrl (String url) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		startActivity(i);
	}

	public void onClick(View v){
		// The slideshow button and the headshot hitbox both trigger the same image request for the
		// current artist.
		if (v.getId() == R.id.bSlideShow){
			data.setActiveActivity(this);
			data.generateArtistImages(artistName, true);
		} else if (v.getId() == R.id.bArtistHeadshotHitbox){
			data.setActiveActivity(this);
			data.generateArtistImages(artistName, true);
		} else if (v.getId() == bUpgradeId){
			bUpgradeAction();
		}
		// Similar artist views use their list index as id
		if (similarArtists != null){
			// Checked after the button ids above, so a view id equal to a list index opens that
			// similar artist's URL in an external viewer.
			for (int i = 0; i < similarArtists.size(); i++) {
				if (v.getId() == i ){
					goToUrl(similarArtists.get(i)[1]);
				}
			}
		}
	}
}
