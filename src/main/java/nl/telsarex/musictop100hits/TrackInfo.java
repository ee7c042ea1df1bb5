/*
 * Shows one track's title, artist, badges and cover art, picked from either the favorites list or
 * the top-100 list held by the shared DataManager, and lets the user stream its preview, favorite
 * it, share it, buy it or open artist info. onCreate reads the "track" position and
 * "favoritesList" flag from the intent and has to set thisTrack and db before the init methods
 * run, because they read both. Prev and next start a fresh TrackInfo through applyRotation, which
 * passes the flip center as "values" so the new instance's onStart plays the matching entry flip.
 * Preview playback goes from bPlayAction through initMediaPlayer into the StreamPreview task, with
 * previewLoaded deciding whether Play builds a player or only starts one. The volume keys and the
 * slider both write to the music stream through AudioManager.
 */
package nl.telsarex.musictop100hits;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.gesture.GestureOverlayView;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crittercism.app.Crittercism;
import com.flurry.android.FlurryAgent;
import com.google.android.imageloader.ImageLoader;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import nl.telsarex.androidMusicAppHelpers.FavoritesDBAdapter;
import nl.telsarex.androidMusicAppModel.DataManager;
import nl.telsarex.androidMusicAppModel.Track;
import nl.telsarex.musictop100Widgets.FlipAnimation;

import org.json.JSONException;
import org.json.JSONObject;

public class TrackInfo extends Activity {

	private final static String TAG = "TrackInfo";
	/**
	 * Set once in onCreate, from favorites or from the top 100; the text, cover, favorite, share,
	 * download and preview code all read it.
	 */
	Track thisTrack;
	/**
	 * Stays null until the first Play press, when initMediaPlayer builds it.
	 */
	MediaPlayer mediaPlayer = null;
	/**
	 * Its base depends on the list: favorites count from 0, while the top-100 button limits in
	 * initButtons treat it as running from 1 to 100.
	 */
	int trackPosition;
	TextView tvTrackTitle, tvTrackArtist;
	ImageView ivCoverArt, ivNewBadge, ivExplicitBadge, ivTrackPreviewLoader;
	RelativeLayout rlTrackPreviewLoading, botbar;
	Button bAddToFav, bInfo, bShare, bPrev, bPlay, bPause, bNext, bDownload, bCoverArtHitbox;
	TopBar topbar;
	DataManager data;
	FavoritesDBAdapter db;
	/**
	 * Becomes true only in preparedListener; bPlayAction uses it to choose between starting the
	 * existing player and building a new one.
	 */
	public boolean previewLoaded = false;
	/**
	 * fav mirrors the favorite button's drawable and is kept in step by setFavButton; bFavAction
	 * toggles on it.
	 */
	public boolean fav = false, favoritesList = false, loading = false;
	ProgressDialog pd;
	AudioManager audio;
	/**
	 * The favorites count, or a fixed 100 for the top list; initButtons compares trackPosition
	 * against it to disable Next.
	 */
	int listSize;
	SeekBar volumeSlider = null;
	
	
	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
		
		 // A "from" extra means a prev or next press on another instance opened this one; the view
		 // stays hidden until the entry flip's onAnimationStart shows it.
		 ScrollView sv = (ScrollView) findViewById(R.id.svTrackInfoScrollView);
		
		if (getIntent().getExtras().containsKey("from")) {
			sv.setVisibility(View.GONE);
			
			if (getIntent().getExtras().getString("from")
					.equals("prev")) {
				// A prev exit flips from 0 to -80, so the entry comes in from 80 to 0, turning
				// about the center the old screen stored in "values".
				applyRotation( 80, 0, sv, null, getIntent().getExtras()
						.getFloatArray("values"));
			}
			if (getIntent().getExtras().getString("from")
					.equals("next")) {
				Log.e(TAG, "width/2 : " + sv.getWidth() / 2);
				applyRotation(-80, 0, sv, null, getIntent().getExtras()
						.getFloatArray("values"));
			}
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	@Override
	protected void onDestroy() {
		Log.e(TAG, "OnDestoy");
		super.onDestroy();
		
		// Only the Play and Pause buttons are reset here; the player object stays stored in
		// DataManager, where a later bPlayAction can release it.
		if (mediaPlayer != null) {
			
			System.out.println("Invoke mediaplayer releasement");
			bPlay.setEnabled(true);
			bPlay.setVisibility(View.VISIBLE);
			bPause.setEnabled(false);
			bPause.setVisibility(View.INVISIBLE);
			
		}
	}
	@Override
	protected void onResume() {
		// Reads the favorite state again every time the screen comes back to the front, so the
		// button matches the database, for example after returning from ArtistInfo.
		db.open();
		setFavButton(db.isFavorite(thisTrack.getTitle()));
		db.close();
		super.onResume();
	}
	
	/**
	 * After playback ends Play comes back, and previewLoaded stays true, so the next press calls
	 * start() on the same player, which plays it again from the beginning.
	 */
	MediaPlayer.OnCompletionListener mediaListener = new MediaPlayer.OnCompletionListener() {
		
		@Override
		public void onCompletion(MediaPlayer mp) {
			bPause.setVisibility(View.INVISIBLE);
			bPause.setEnabled(false);
			bPlay.setVisibility(View.VISIBLE);
			bPlay.setEnabled(true);
		}
	};
	
	MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
		
		@Override
		public void onPrepared(MediaPlayer mp) {
			bPause.setVisibility(View.INVISIBLE);
			bPause.setEnabled(false);
			bPlay.setVisibility(View.VISIBLE);
			bPlay.setEnabled(true);
			// From here on bPlayAction no longer builds a player for this track.
			previewLoaded = true;
		}
	};
	
	SeekBar.OnSeekBarChangeListener seekbarListener = new SeekBar.OnSeekBarChangeListener() {
		
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			
			// The slider's maximum is the stream's maximum index, so progress maps one to one onto
			// a volume step; flag 0 asks for no system volume panel.
			audio.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
			
		}
	};
	
	/**
	 * One listener serves all nine buttons and dispatches on the view id; the cover-art hitbox
	 * behaves exactly like Info.
	 */
	View.OnClickListener clickHandle = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.bAddToFav){
				bFavAction();
			}else if (v.getId() == R.id.bInfo){
				bInfoAction();
			}else if (v.getId() == R.id.bShare){
				try {
					bShareAction();
				} catch (UnsupportedEncodingException e2) {
					e2.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			else if (v.getId() == R.id.bPrev){
				bPrevAction();
			}
			else if (v.getId() == R.id.bPlay){
				// Any exception from building or starting the player, such as an IOException from
				// setDataSource, brings Play back through previewFailed.
				try {
					bPlayAction();
				} catch (Exception e1) {
					e1.printStackTrace();
					previewFailed();
				}
			}
			else if (v.getId() == R.id.bPause){
				try {
					pausePreview();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			else if (v.getId() == R.id.bNext){
				bNextAction();
			}
			else if (v.getId() == R.id.bDownload){
				bDownloadAction();
			}else if (v.getId() == R.id.bTrackCoverArtHitbox){
				bInfoAction();
			}
		}
	};
	
	View.OnTouchListener gestureListener;
	GestureOverlayView rlSwipeLayout;
	
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.track_info);
		
		// getExtras() must be non-null here; a missing "track" reads as 0 and a missing
		// "favoritesList" as false.
		trackPosition = getIntent().getExtras().getInt("track");
		favoritesList = getIntent().getExtras().getBoolean("favoritesList");
		
		
		data = DataManager.getInstance();
		// DataManager is one shared instance, and this screen and its position are stored in it
		// before anything else reads it.
		data.setActiveActivity(this);
		data.setCurrentTrack(trackPosition);
		
		// Runs before the top bar is built, so pro users never see the bottom bar.
		initProLite();
		topbar = new TopBar(this);
		topbar.setInfoButton(false);
		
		
		
		if(favoritesList){
			if(data == null){
				Log.e(TAG, "data == null");
			}else{
				Log.e(TAG, "data != null");
			}
			if(data.getFavorites() == null){
				Log.e(TAG, "favorites == null");
			}else{
				Log.e(TAG, "favorites != null");
			}
			// Favorites are 0-based, so the title adds one: position 0 of 3 reads "Favorite 1 out
			// of 3".
			thisTrack = data.getFavorites().get(trackPosition);
			listSize = data.getFavorites().size();
			topbar.setTitle("Favorite " + (trackPosition + 1) + " out of "
					+ listSize);
		}else{
			// Any NullPointerException in this block, such as getTop100() returning null, ends the
			// screen here, so none of the init calls below run.
			try{
				thisTrack = data.getTop100().getTrack(trackPosition);
				listSize = 100;
				topbar.setTitle("Track " + (trackPosition) + " out of "
						+ listSize);
			}catch(NullPointerException e){
				Log.e(TAG, "Top100 = null");
				e.printStackTrace();
				Crittercism.logHandledException(e);
				Toast.makeText(getApplicationContext(), "Error while loading trackinfo.", Toast.LENGTH_LONG).show();
				finish();
				return;
				
			}
			
		}
		
		
		// Created once and reused; showProgressDialog only shows or hides it.
		pd = new ProgressDialog(this);
		pd.setMessage("Loading...");
		pd.setCancelable(true);
		
		// Has to exist before initButtons, which opens it to read the favorite state.
		db = new FavoritesDBAdapter(this);
		
		// initTextAndCover and initButtons both need thisTrack, which is set above.
		initTextAndCover();
		checkFav();
		initButtons();
		initVolumeSlider();
		
	}
	

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs each time the menu is about to show, so pro users never get the Upgrade entry.
		if(data.isPro()){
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
		// Returns true for every item, including ones neither branch handles.
		return true;
	}
	
	private void initProLite(){
		if(data.isPro()){
			botbar = (RelativeLayout) findViewById(R.id.botBar);
			botbar.setVisibility(View.GONE);
		}
	}

	private void checkFav() {
	}

	private void initButtons() {
		bAddToFav = (Button) findViewById(R.id.bAddToFav);
		bInfo = (Button) findViewById(R.id.bInfo);
		bShare = (Button) findViewById(R.id.bShare);
		bPrev = (Button) findViewById(R.id.bPrev);
		
		bPlay = (Button) findViewById(R.id.bPlay);
		bPause = (Button) findViewById(R.id.bPause);
		
		bNext = (Button) findViewById(R.id.bNext);
		bDownload = (Button) findViewById(R.id.bDownload);
		bCoverArtHitbox = (Button) findViewById(R.id.bTrackCoverArtHitbox);
		
		// Top-list positions run from 1 to 100: position 1 disables Prev and position 100 disables
		// Next.
		if(!favoritesList){
			if(trackPosition == 1){
				bPrev.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_prev_disabled_up));
				bPrev.setEnabled(false);
			}else{
				bPrev.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_prev_up));
				bPrev.setEnabled(true);
			}
			
			if(trackPosition == listSize){
				bNext.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_next_disabled_up));
				bNext.setEnabled(false);
			}else{
				bNext.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_next_up));
				bNext.setEnabled(true);
			}
		}else{
			// Favorites are 0-based: with 3 favorites, position 0 disables Prev and position 2
			// disables Next, because 2 + 1 == 3.
			if(trackPosition == 0){
				bPrev.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_prev_disabled_up));
				bPrev.setEnabled(false);
			}else{
				bPrev.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_prev_up));
				bPrev.setEnabled(true);
			}
			
			if(trackPosition+1 == listSize){
				bNext.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_next_disabled_up));
				bNext.setEnabled(false);
			}else{
				bNext.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_next_up));
				bNext.setEnabled(true);
			}
		}
		
		
		
		// The database is opened and closed around each single query, as in every other use here.
		db.open();
		setFavButton(db.isFavorite(thisTrack.getTitle()));
		db.close();
		
		
		
		bAddToFav.setOnClickListener(clickHandle);
		bInfo.setOnClickListener(clickHandle);
		bShare.setOnClickListener(clickHandle);
		bPrev.setOnClickListener(clickHandle);
		bPlay.setOnClickListener(clickHandle);
		bPause.setOnClickListener(clickHandle);
		bNext.setOnClickListener(clickHandle);
		bDownload.setOnClickListener(clickHandle);
		bCoverArtHitbox.setOnClickListener(clickHandle);
		
		
	}
	
	
	
	private void initTextAndCover() {
		ivNewBadge = (ImageView) findViewById(R.id.ivNewBadge);
		ivExplicitBadge = (ImageView) findViewById(R.id.ivExplicitBadge);
		tvTrackTitle = (TextView) findViewById(R.id.tvTrackTitle);
		tvTrackArtist = (TextView) findViewById(R.id.tvTrackArtist);
		tvTrackTitle.setText(thisTrack.getTrackTitle());
		tvTrackArtist.setText(thisTrack.getArtist());
		
		rlTrackPreviewLoading = (RelativeLayout) findViewById(R.id.rlTrackPreviewLoading);
		ivTrackPreviewLoader = (ImageView) findViewById(R.id.ivTrackPreviewLoader);
		// The spinner starts rotating now, while its loading overlay stays hidden until
		// StreamPreview.onPreExecute shows it.
		Animation a = AnimationUtils.loadAnimation(this, R.anim.rotate);
		ivTrackPreviewLoader.startAnimation(a);
		rlTrackPreviewLoading.setVisibility(View.INVISIBLE);
		ivTrackPreviewLoader.setVisibility(View.VISIBLE);
		
		if (!thisTrack.isExplicit()) {
			ivExplicitBadge.setVisibility(View.INVISIBLE);
		}
		if (!thisTrack.isNew()) {
			ivNewBadge.setVisibility(View.INVISIBLE);
		}
		ivCoverArt = (ImageView) findViewById(R.id.ivTrackCoverArt);
		
		// Loads the "L" size cover; nothing happens on an error, so the spinner stays in place
		// over the cover.
		ImageLoader il = new ImageLoader();
		il.bind(ivCoverArt, thisTrack.getCoverArt("L").toString(), new ImageLoader.Callback() {
			@Override
			public void onImageError(ImageView view, String url, Throwable error) {
			}
			@Override
			public void onImageLoaded(ImageView view, String url) {
				ivTrackPreviewLoader.setVisibility(View.GONE);
				Animation a = AnimationUtils.loadAnimation((Context) data.getContext(),R.anim.zoom_enter);
				// setDuration on the set pushes 500 ms to both children, so the zoom and the
				// fade-in end together.
				Animation a2 = new AlphaAnimation(0.0f, 1.0f);
				 AnimationSet as = new AnimationSet(true);
				 as.addAnimation(a);
				 as.addAnimation(a2);
				 as.setDuration(500);
				view.startAnimation(as);
			}
		});
	}

	private void initVolumeSlider() {
		volumeSlider = (SeekBar) findViewById(R.id.sbVolumeSlider);
		volumeSlider.setOnSeekBarChangeListener(seekbarListener);
		
		
		// audio has to be assigned before setProgress below, because the listener registered above
		// fires on that change and calls audio.setStreamVolume.
		audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		int maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
		// This change fires seekbarListener with the current value, which writes the same volume
		// back to the stream.
		volumeSlider.setProgress(currentVolume);    
		volumeSlider.setMax(maxVolume);

	}

	

	/**
	 * Starts playback and swaps the buttons so that only Pause can be pressed.
	 */
	private void playPreview() throws Exception {
		if (!loading) {
			mediaPlayer.start();
			bPause.setVisibility(View.VISIBLE);
			bPause.setEnabled(true);
			bPlay.setVisibility(View.INVISIBLE);
			bPlay.setEnabled(false);
		}
	}
	/**
	 * The preview could not be set up, prepared or started: Play comes back so it can be pressed
	 * again. A player that never prepared leaves previewLoaded false, so that press builds a new one.
	 */
	private void previewFailed() {
		ivTrackPreviewLoader.setVisibility(View.INVISIBLE);
		bPlay.setVisibility(View.VISIBLE);
		bPlay.setEnabled(true);
		Toast.makeText(getApplicationContext(), "Error while loading the preview.", Toast.LENGTH_LONG).show();
	}
	/**
	 * Pauses playback and swaps the buttons so that only Play can be pressed.
	 */
	private void pausePreview() {
		if (!loading) {
			mediaPlayer.pause();
			bPause.setVisibility(View.INVISIBLE);
			bPause.setEnabled(false);
			bPlay.setVisibility(View.VISIBLE);
			bPlay.setEnabled(true);
		}
	}
	/**
	 * Hardware volume keys are taken over by dispatchKeyEvent so the slider stays in step. The
	 * stream is only raised when it is not already at its maximum.
	 */
	private void bVolUpAction() {
		int currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);

		// At the maximum this passes max + 1 to setProgress, which SeekBar clamps to its maximum.
		if (currentVolume != audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)) {
			audio.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume + 1,
					0);
		}
		volumeSlider.setProgress(currentVolume + 1);
	}

	/**
	 * Mirrors bVolUpAction: volume 5 sets the stream and the slider to 4, and at 0 the slider gets
	 * -1, which SeekBar clamps to 0.
	 */
	private void bVolDownAction() {
		int currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
		if (currentVolume != 0) {
			audio.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume - 1,
					0);
		}
		volumeSlider.setProgress(currentVolume - 1);
	}
	
	/**
	 * On the first press previewLoaded is false, so any player stored in DataManager (for example
	 * one from the previous track) is released before a new one is built; once prepared, later
	 * presses only call start().
	 */
	private void bPlayAction() throws Exception {
		System.out.println("Previewloaded = " + previewLoaded);
		if (data.getMediaPlayer() != null) {
			if (!previewLoaded) {
				data.getMediaPlayer().release();
			}
		}
		

		if (previewLoaded == true) {
			playPreview();
		} else {
			initMediaPlayer();
		}
	}

	/**
	 * Volume and Back are always consumed, both down and up, so the system does not act on them as
	 * well; only the down event acts, so one press moves one step.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int action = event.getAction();
		int keyCode = event.getKeyCode();
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			if (action == KeyEvent.ACTION_DOWN) {
				bVolUpAction();
			}
			return true;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			if (action == KeyEvent.ACTION_DOWN) {
				bVolDownAction();
			}
			return true;
		case KeyEvent.KEYCODE_BACK:
			if (action == KeyEvent.ACTION_DOWN) {
				bBackAction();
			}
			return true;
		default:
			return super.dispatchKeyEvent(event);
		}
	}
	
	/**
	 * From favorites the Favorites screen is opened again before this one closes.
	 */
	private void bBackAction() {
		if(favoritesList) {
			Intent favoritesIntent = new Intent(this, Favorites.class);
			startActivityForResult(favoritesIntent, 0);
			finish();
		}else{
			Intent topListIntent = new Intent(this,	TopList.class);
			topListIntent.putExtra("loadTop100", "false");
			topListIntent.putExtra("countryCode", data.getCurrentCountryCode());
			topListIntent.putExtra("position", trackPosition);
			finish();
		}
	}
	
	/**
	 * The subject also starts the body: a title X gives "#nowplaying X #musictop100 - " followed
	 * by DataManager's current share page.
	 */
	public void startSharePage() {
		String shareSubject = "#nowplaying " + thisTrack.getTitle() + " #musictop100";
		String shareBody = data.getCurrentTrackSharePage();
		Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, shareSubject);
		sharingIntent.putExtra(
				android.content.Intent.EXTRA_TEXT, shareSubject + " - " + shareBody);
		startActivity(sharingIntent);
	}
	
	
	/**
	 * Any exception while building or sending the payload is caught here and shown as a toast, so
	 * the declared exceptions do not reach clickHandle from these steps.
	 */
	protected void bShareAction() throws UnsupportedEncodingException, JSONException {
		JSONObject object = new JSONObject();
		try {
			object.put("type", "song");
			object.put("track", thisTrack.getTrackTitle());
			object.put("preview_url", thisTrack.getPreview().toString());
			object.put("image_url", thisTrack.getCoverArt("L").toString());
			object.put("app_id", "9");
			object.put("artist", thisTrack.getArtist());
			// Stores this screen in DataManager again right before the share-page request.
			data.setActiveActivity(this);
			data.generateSharePage(object.toString(), true);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(getApplicationContext(), "Error while sharing this track.", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Toggles on fav: a delete and an insert are both keyed by getTitle(), and the insert also
	 * stores all three cover sizes and the preview URL.
	 */
	private void bFavAction() {
		if (fav) {
			db.open();
			db.deleteRecord(thisTrack.getTitle());
			db.close();
			setFavButton(false);
		} else {
			db.open();
			long id = db
					.insertRecord(thisTrack.getTitle(), thisTrack.getArtist(),
							thisTrack.getTrackTitle(), thisTrack.getCoverArt("S").toString(),
							thisTrack.getCoverArt("M").toString(), thisTrack.getCoverArt("L")
									.toString(), thisTrack.getPreview().toString(),
							"Release_date", thisTrack.isExplicit());
			System.out.println("Track has been added to favorites: " + id);
			Toast.makeText(this, thisTrack.getTrackTitle() + " has been added to your favorites", Toast.LENGTH_SHORT).show();
			db.close();
			setFavButton(true);
		}

	}
	/**
	 * Both branches update this.fav together with the drawable, so bFavAction always sees the
	 * state the button shows.
	 */
	private void setFavButton(boolean fav) {
		if (fav) {
			bAddToFav.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_fav_selected_up));
			this.fav = fav;
		} else {
			bAddToFav.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_fav_up));
			this.fav = fav;
		}
	}
	
	/**
	 * An empty, null or "&"-containing artist, such as "A & B", only shows a message and does not
	 * open ArtistInfo.
	 */
	private void bInfoAction() {
		String artist = thisTrack.getArtist();
		if (artist == null || artist.length() == 0 || artist.contains("&")) {
			Toast msg = Toast
					.makeText(this,
							"There is no information availlable for this artist",
							Toast.LENGTH_LONG);
			msg.show();
		} else {

			Intent intentArtistInfo = new Intent(this, ArtistInfo.class);
			intentArtistInfo.putExtra("artistName", thisTrack.getArtist());
			Log.e(TAG, "track position " + trackPosition);
			intentArtistInfo.putExtra("favoriteList", favoritesList);
			intentArtistInfo.putExtra("track", trackPosition);
			startActivity(intentArtistInfo);
		}
	}
	
	/**
	 * Prev is disabled at once, so a second tap during the 300 ms flip cannot start another
	 * activity; the new screen gets position - 1 and "from" = "prev".
	 */
	private void bPrevAction() {
		System.out.println("Previous");
		bPrev.setEnabled(false);
		
		 ScrollView sv = (ScrollView) findViewById(R.id.svTrackInfoScrollView);
		
		Intent intentTrackInfo = new Intent(this, TrackInfo.class);
		intentTrackInfo.putExtra("favoritesList", favoritesList);
		intentTrackInfo.putExtra("track", trackPosition - 1);
		intentTrackInfo.putExtra("from", "prev");
		
		applyRotation(0, -80, sv, intentTrackInfo, null);
	}
	
	/**
	 * Like bPrevAction, but toward position + 1, with a flip from 0 to 80 and "from" = "next".
	 */
	private void bNextAction() {
		System.out.println("next");
		bNext.setEnabled(false);
		
		 ScrollView sv = (ScrollView) findViewById(R.id.svTrackInfoScrollView);
		
		Intent intentTrackInfo = new Intent(this, TrackInfo.class);
		intentTrackInfo.putExtra("favoritesList", favoritesList);
		intentTrackInfo.putExtra("track", trackPosition + 1);
		intentTrackInfo.putExtra("from", "next");
		
		applyRotation(0, 80, sv, intentTrackInfo, null);
	}

	/**
	 * Removes double quotes from the title before the release-id request: 'Say "Hi"' becomes 'Say
	 * Hi'.
	 */
	private void bDownloadAction() {
		data.setActiveActivity(this);
		data.generateReleaseId(thisTrack.getTitle().replaceAll("\"", ""), true);
	}
	
	/**
	 * Opens BuyTrack with the release id DataManager holds at that moment.
	 */
	public void startSevenDigital() {
		String releaseId = data.getCurrentReleaseId();
		Intent intentBuyTrack = new Intent(this, BuyTrack.class);
		intentBuyTrack.putExtra("releaseId", releaseId);
		startActivityForResult(intentBuyTrack, 0);
	}
	
	/**
	 * Both buttons are hidden while loading, and prepare() is left to StreamPreview, so this
	 * method only builds the player and sets its source.
	 */
	private void initMediaPlayer() throws IllegalArgumentException,
			IllegalStateException, IOException {
		ivTrackPreviewLoader.setVisibility(View.VISIBLE);
		
		bPause.setVisibility(View.INVISIBLE);
		bPause.setEnabled(false);
		bPlay.setVisibility(View.INVISIBLE);
		bPlay.setEnabled(false);

		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnCompletionListener(mediaListener);
		mediaPlayer.setOnPreparedListener(preparedListener);
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mediaPlayer.setDataSource(thisTrack.getPreview().toString());
		new StreamPreview().execute(this);
			// The spinner is hidden as soon as the task is queued; from here the loading overlay
			// from onPreExecute shows the progress instead.
			ivTrackPreviewLoader.setVisibility(View.INVISIBLE);
	}
	public void showProgressDialog(boolean b) {
		if (b) {
			pd.show();
		} else {
			// hide() keeps the dialog, so the same instance can be shown again.
			pd.hide();
		}
	}
	
	/**
	 * An exit flip turns about the view's center, and the entry flip reuses that same point from
	 * "values": a 480x800 view turns about (240, 400) on both screens.
	 */
	private void applyRotation(float start, float end, View v, Intent intent, float[] coordinates) {
		float centerX = 0 ;
		float centerY = 0;
		if(coordinates!= null) {
			centerX = coordinates[0];
			centerY = coordinates[1];
		} else {
			centerX = v.getWidth() / 2.0f;
			centerY = v.getHeight() / 2.0f;
		}
		
		final float finalCenterX = centerX;
		final float finalCenterY = centerY;	
		final Intent finalIntent = intent;
		final View finalView = v;
		Log.e(TAG, "CenterX : " + centerX + " CenterY: " + centerY);
		// Create a new 3D rotation with the supplied parameter
		// The animation listener starts the next track's activity when the animation ends
		final FlipAnimation rotation = new FlipAnimation(start, end, centerX, centerY);
		rotation.setDuration(300);
		rotation.setFillAfter(true);
		rotation.setInterpolator(new AccelerateInterpolator());
		 
		Log.e(TAG, "start animation..");
		AnimationSet as = new AnimationSet(true);
		
		Animation brightnessAnimation, slideAnimation = null, scaleAnimation;
		// A start of 0 marks an exit, which fades out and zooms closed; any other start marks an
		// entry, which fades in and zooms open.
		if(start == 0f) {
			brightnessAnimation = new AlphaAnimation(1.0f, 0.0f);
			scaleAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.zoom_close);
		} else {
			brightnessAnimation = new AlphaAnimation(0.0f, 1.0f);
			scaleAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.zoom_open);
		}
		// Only these four start/end pairs pick a slide, and they are exactly the pairs used by
		// bNextAction, bPrevAction and onStart.
		if(start == 0f && end == 80f ) {
			slideAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_out_to_left);
		}
		if(start == 0f && end == -80f ) {
			slideAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_out_to_right);
		}
		if(start == 80f && end == 0f ) {
			slideAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_in_from_left);
		}
		if(start == -80f && end == 0f ) {
			slideAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_in_from_right);
		}
		
		
		
		// Every part lasts 300 ms, like the flip, so all four end at the same moment.
		brightnessAnimation.setDuration(300);
		slideAnimation.setDuration(300);
		scaleAnimation.setDuration(300);
		
		as.addAnimation(brightnessAnimation);
		as.addAnimation(scaleAnimation);
		as.addAnimation(rotation);
		as.addAnimation(slideAnimation);
		as.setAnimationListener(new Animation.AnimationListener(){

			@Override
			public void onAnimationEnd(Animation animation) {
				// Only exit flips carry an intent: this screen closes and the next one starts with
				// the flip center, so its entry flip turns about the same point.
				if(finalIntent != null) {
					finish();
					finalView.setVisibility(View.INVISIBLE);
					finalIntent.putExtra("values", new float[]{finalCenterX, finalCenterY});
					startActivityForResult(finalIntent, 0);		
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {				
			}

			@Override
			public void onAnimationStart(Animation animation) {
				// Makes the view visible when the flip starts, undoing the GONE that onStart set
				// for entry flips.
				finalView.setVisibility(View.VISIBLE);				
			}

		});
		v.startAnimation(as);
	}
	
	/**
	 * Loads the preview off the main thread, because prepare() blocks until the stream is ready.
	 * onPreExecute shows the loading overlay and onPostExecute hides it and starts playback, or
	 * brings Play back when prepare() failed. Both run on the UI thread.
	 */
	private class StreamPreview extends AsyncTask<Object, Object, Object> {

	    @Override
	    protected Object doInBackground(Object... params) {
	        try {
	        	// The player is handed to the DataManager before prepare(), so a later TrackInfo
	        	// instance can reach it through getMediaPlayer() and release it. If prepare()
	        	// throws, the exception is handed to onPostExecute, which then brings Play back.
	        	data.setMediaPlayer(mediaPlayer);
	            mediaPlayer.prepare();
	        } catch (Exception e) {
	            e.printStackTrace();
	            return e;
	        }
	        return null;
	    }



	    @Override
		protected void onPostExecute(Object result) {
	    	// The overlay is hidden whether prepare() succeeded or not.
	    	rlTrackPreviewLoading.setVisibility(View.INVISIBLE);
	    	if (result != null) {
	    		previewFailed();
	    		return;
	    	}
	    	try {
				// Reached only after a successful prepare(), so start() runs on a prepared player.
				playPreview();
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.onPostExecute(result);
		}



		@Override
		protected void onPreExecute() {
			rlTrackPreviewLoading.setVisibility(View.VISIBLE);
			super.onPreExecute();
		}
	}

}
