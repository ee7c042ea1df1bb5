/*
 * Shows an artist's slideshow images one at a time, stepping back or forward on horizontal swipes,
 * with a row of at most 21 dots marking the position. onCreate reads the image list from
 * DataManager, builds the dots, binds the first image and highlights the first dot. Each step
 * moves counterWithOffset (the image index) and, only near the ends of a long list, counter (the
 * dot index), then rebinds the image and redraws the dots. From the fourth image on, non-pro users
 * see a different overlay, and tapping it opens the Upgrade screen.
 */
package nl.telsarex.musictop100hits;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.imageloader.ImageLoader;

import java.util.ArrayList;

import nl.telsarex.androidMusicAppModel.DataManager;

public class ArtistSlideshow extends Activity implements View.OnClickListener, SwipeInterface, Animation.AnimationListener {
	//--- xml views ---//
	ImageView ivArtistImage;
	/**
	 * Looks up the same overlay button as bOverlay, so that button receives both swipe touches and
	 * clicks.
	 */
	Button rlSwipeLayout;
	LinearLayout llImageCounter;
	Button bPrev;
	Button bNext;
	Button bOverlay;
	TextView tvImageCounter;
	//-----------------//

	//--- utils ---//
	DataManager data;
	ImageLoader il;
	boolean touched = false;
	/**
	 * Index of the highlighted dot; it stays behind counterWithOffset when there are more images
	 * than maxDots.
	 */
	int counter = 0;
	int counterWithOffset = 0;
	ArrayList<ImageView> dots;
	Button bClose;
	//-------------//

	//--- avaiable images to loop through ---//
	ArrayList<String> images;
	int imagesSize;
	//---------------------------------------//

	//--- constants ---//
	static final int midDot = 11;
	/**
	 * With more than maxDots images the dot row is capped, and the dot at index midDot-1 (10)
	 * stays highlighted while the extra images go by.
	 */
	static final int maxDots = 21;
	//-----------------//

	int offset = 0;

	public void onCreate(Bundle icicle){
		super.onCreate(icicle);

		setContentView(R.layout.artist_slideshow);

		data = DataManager.getInstance();
		data.setActiveActivity(this);

		initViews();
		initSwipeDetector();
		// Must run before the image loader and the dot setup, which both read images and
		// imagesSize.
		initSlideShowArray();
		initImageLoader();
		initImageCounter();

		activeDot();
	}


	@Override
	public boolean onPrepareOptionsMenu (final Menu menu) {
		// Runs before each menu display, so pro users never see the upgrade entry.
		if (data.isPro()){
			menu.removeItem(R.id.cbUpgrade);
		}

		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu){	
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.country_context, menu);

		return true;
	}


	@Override
	public boolean onOptionsItemSelected(final MenuItem item){

		if(item.getItemId() == R.id.cbInformation){

			// display sixpack information
			final Intent intentSixpackInfo = new Intent(this, SixPackInfo.class);
			startActivity(intentSixpackInfo);
		}
		else if (item.getItemId() == R.id.cbUpgrade) {
			final Intent intentUpgrade = new Intent(this, Upgrade.class);
			startActivity(intentUpgrade);
		}

		return true;
	}
	/** 
	 * Initialize the views so this class has access to the layout
	 * */
	private void initViews(){
		ivArtistImage = (ImageView)findViewById(R.id.ivArtistImage);
		llImageCounter = (LinearLayout)findViewById(R.id.llImageCounter);

		bOverlay = (Button)findViewById(R.id.bUpgradeToProOverlay);
		bOverlay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (v.getId() == R.id.bUpgradeToProOverlay) {
					System.out.println("Trigger : " + counterWithOffset + " - " + data.isPro());
					// Opens the upgrade screen only for non-pro users, and only from the fourth
					// image (index 3) on, the same point where activeDot changes the background.
					if(counterWithOffset >= 3 && !data.isPro()){						
						System.out.println("Trigger inside if");
						bUpgradeAction();
					}
				}
			}

			private void bUpgradeAction(){

				// display upgrade screen
				final Intent intentUpgrade = new Intent(ArtistSlideshow.this, Upgrade.class);
				startActivity(intentUpgrade);
			}
		});
	}

	/**
	 * Initialize the swipe detector
	 */
	private void initSwipeDetector(){

		// swipe detector
		final ActivitySwipeDetector swipe = new ActivitySwipeDetector(this);
		rlSwipeLayout = (Button)findViewById(R.id.bUpgradeToProOverlay);
		rlSwipeLayout.setOnTouchListener(swipe);

	}

	/**
	 * Initialize the slideshow image array
	 */
	private void initSlideShowArray(){
		if (getIntent().getBooleanExtra("favoriteList", false)) {
			// Favorites are indexed by the track extra, which defaults to 0; otherwise the current
			// top-100 track's slideshow is used.
			images = data.getFavorites().get(getIntent().getIntExtra("track", 0)).getArtistObject().getSlideShow();
		} else {
			images = data.getTop100().getTrack(data.getCurrentTrack()).getArtistObject().getSlideShow();
		}
		imagesSize = images.size();


		if(maxDots < imagesSize){
			// Number of images that share the middle dot; for example, 25 images give an offset of
			// 4.
			offset = imagesSize - (maxDots);
		}
	}

	/**
	 * Mark the active dot and update the overlay background
	 */
	private void activeDot(){

		for(int i = 0; i < dots.size(); i++){
			if(i == counter){
				dots.get(i).setImageResource(R.drawable.dot_active);
			}else{
				dots.get(i).setImageResource(R.drawable.dot);
			}
		}

		if(counterWithOffset < 3){
			bOverlay.setBackgroundResource(R.drawable.btn_transparant);
		}
		else{
			bOverlay.setBackgroundResource(R.drawable.btn_hybrid);
		}

		// Checked last, so for pro users this overrides the background chosen from the image
		// index.
		if(data.isPro()) {
			bOverlay.setBackgroundResource(R.drawable.btn_transparant);
		}
	}

	/**
	 * This will create the imageview objects dynamically in t
	 * he linearlayout.
	 * We will fill this up with imageviews and position the active image
	 * according to how many images we have.
	 */
	private void initImageCounter(){
		dots = new ArrayList<ImageView>();

		int dotCount = 0;

		// One dot per image up to maxDots; for example, 30 images still produce 21 dots.
		if(imagesSize > maxDots){
			dotCount = maxDots;
		}
		else{
			dotCount = imagesSize;
		}

		for(int i = 0; i < dotCount; i++){
			ImageView tempDot = new ImageView(this);
			final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);

			layoutParams.setMargins(4, 0, 4, 0);

			tempDot.setImageResource(R.drawable.dot);
			tempDot.setLayoutParams(layoutParams);

			dots.add(tempDot);
			llImageCounter.addView(tempDot);
		}
	}


	/**
	 * Initialize the imageloader (for slideshow)
	 */
	private void initImageLoader(){
		il = new ImageLoader();
		// Needs at least one image, because get(0) on an empty list throws
		// IndexOutOfBoundsException.
		il.bind(ivArtistImage, images.get(counter), null);
	}

	@Override
	public void onClick(View v){
	}


	public void bNextAction(){

		if((counterWithOffset + 1) == (imagesSize)){}
		else{

			counterWithOffset++;

			// The dot follows the image except while counterWithOffset is between midDot and
			// midDot+offset-1. With 25 images (offset 4), images 1 to 10 move the dot to 10,
			// images 11 to 14 keep it at 10, and images 15 to 24 carry it to 20, the last dot.
			if((counterWithOffset < midDot) || (counterWithOffset >= midDot + offset)){
				System.out.println("Counter ++");

				counter++;
			}

			il.bind(ivArtistImage, images.get(counterWithOffset), null);
			activeDot();
		}

		System.out.println("counterWithOffset = " + counterWithOffset);
		System.out.println("counter = " + counter);
		System.out.println("----------------------------------------");
	}

	/**
	 * Loads the animation, sets it to 400 ms with this activity as the listener, and attaches it
	 * to the image view; the returned callback is always null.
	 */
	private ImageLoader.Callback animate(int effect) {
		System.out.println("Callback");
		Animation ani = AnimationUtils.loadAnimation(this, effect);
		ani.setDuration(400L);
		ani.setAnimationListener(this);
		ivArtistImage.setAnimation(ani);
		return null;
	}
	public void bPrevAction(){

		if(counterWithOffset == 0){			
		}
		else{

			animate(R.anim.shake);
			
			counterWithOffset--;
			System.out.println("counterWithOffset < midDot :: " + counterWithOffset + " < " + midDot);
			System.out.println("counterWithOffset >= midDot + offset :: " + counterWithOffset + " >= " + (midDot + offset));
			// Mirrors the test in bNextAction, shifted by one because counterWithOffset has
			// already been decremented. With offset 4, going from image 15 to 14 moves the dot
			// from 11 to 10, images 13 down to 10 keep it at 10, and image 9 moves it to 9.
			if((counterWithOffset < midDot - 1) || (counterWithOffset >= (midDot - 1) + offset) ){
				System.out.println("Counter --");


				counter--;
			}

			il.bind(ivArtistImage, images.get(counterWithOffset), null);
			activeDot();
		}

		System.out.println("counterWithOffset = " + counterWithOffset);
		System.out.println("counter = " + counter);
		System.out.println("----------------------------------------");
	}

	@Override
	public void bottom2top(View v) {}

	@Override
	public void left2right(View v) {
		// A left-to-right swipe steps back one image; a right-to-left swipe, handled below, steps
		// forward.
		bPrevAction();		
	}

	@Override
	public void right2left(View v) {
		bNextAction();
	}

	@Override
	public void top2bottom(View v) {}


	@Override
	public void onAnimationEnd(Animation animation) {
		System.out.println("End");
	}

	@Override
	public void onAnimationRepeat(Animation animation) {}

	@Override
	public void onAnimationStart(Animation animation) {}



}
