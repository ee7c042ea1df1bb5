/*
 * Drives the artist and slideshow screens end to end against the catalogue that AppTestBase
 * serves. It covers opening an artist from the chart or from Favorites, the picture, the biography
 * page and the similar-artist rows, the lite and pro limits, and paging through pictures by
 * swiping. The helpers chain screens as a user would and wait for each web request with awaitApi
 * before reading views. Pro mode is switched on through the DataManager singleton, which
 * AppTestBase clears before each test.
 */
package nl.telsarex.musictop100hits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import nl.telsarex.androidMusicAppModel.DataManager;

import org.junit.Test;

public class ArtistInfoTest extends AppTestBase {

	/** The artist screen of a chart track, opened with the track screen's artist button. */
	private static ArtistInfo artist(int position) throws Exception {
		TopList chart = chart();
		// The position alone picks the track, so no row view is needed; since row 0 is the refresh
		// header, position n is chart place n.
		chart.getListView().performItemClick(null, position, position);
		TrackInfo track = next(chart, TrackInfo.class);
		track.findViewById(R.id.bInfo).performClick();
		ArtistInfo artist = next(track, ArtistInfo.class);
		// Waits for the artist-info request before the test reads the views.
		awaitApi();
		return artist;
	}

	private static String similar(ArtistInfo artist, int index) {
		View row = ((LinearLayout) artist.findViewById(R.id.llSimilarArtists)).getChildAt(index);
		return ((TextView) row.findViewById(R.id.tvArtistName)).getText().toString();
	}

	/** The slideshow, opened with the artist screen's button once the pictures have come. */
	private static ArtistSlideshow slideshow(ArtistInfo artist) throws Exception {
		artist.findViewById(R.id.bSlideShow).performClick();
		// The button first fetches the pictures; the slideshow screen is opened only after that
		// request, and the test then waits for its first picture.
		awaitApi();
		ArtistSlideshow slideshow = next(artist, ArtistSlideshow.class);
		awaitPicture(slideshow.ivArtistImage);
		return slideshow;
	}

	private static void swipe(ArtistSlideshow slideshow, float fromX, float toX) throws Exception {
		View overlay = slideshow.findViewById(R.id.bUpgradeToProOverlay);
		Drawable shown = slideshow.ivArtistImage.getDrawable();
		// Kept to tell whether the swipe moved to another picture.
		int before = slideshow.counterWithOffset;
		long now = SystemClock.uptimeMillis();
		// The finger moves only 10 px vertically, so the touch reads as horizontal: 300 to 50 is a
		// 250 px leftward drag.
		overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, 100, 0));
		overlay.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, toX, 110, 0));
		// Waits only when the counter moved; a swipe past either end changes nothing, and waiting
		// would time out.
		if (slideshow.counterWithOffset != before)
			await(() -> slideshow.ivArtistImage.getDrawable() != shown);
	}

	/**
	 * Returns the index of the dot drawn from dot_active, or -1 if none is.
	 */
	private static int activeDot(ArtistSlideshow slideshow) {
		for (int i = 0; i < slideshow.dots.size(); i++)
			if (shadowOf(slideshow.dots.get(i).getDrawable()).getCreatedFromResId() == R.drawable.dot_active)
				return i;
		return -1;
	}

	@Test
	public void artistScreenShowsPictureBioAndSimilarArtists() throws Exception {
		ArtistInfo artist = artist(1);
		assertEquals("The Harbour Band", text(artist, R.id.tvTitle));
		awaitPicture((ImageView) artist.findViewById(R.id.ivArtistHeadshot));
		WebView bio = (WebView) artist.findViewById(R.id.tvArtistBio);
		// The page is handed over whole, its colour's '#' included, and not cut off as a data: URL.
		String bioPage = shadowOf(bio).getLastLoadDataWithBaseURL().data;
		assertTrue(bioPage.contains("color: #0086c8;"));
		assertTrue(bioPage.contains("A band from a port town.</p></body></html>"));
		LinearLayout similar = (LinearLayout) artist.findViewById(R.id.llSimilarArtists);
		// Lite mode shows two of the band's three similar artists, and the second row opens the
		// Upgrade screen.
		assertEquals(2, similar.getChildCount());
		assertEquals("Quiet Rivers", similar(artist, 0));
		similar.getChildAt(1).performClick();
		next(artist, Upgrade.class);

		similar.getChildAt(0).performClick();
		Intent page = shadowOf(artist).getNextStartedActivity();
		// The first row opens the artist's page, with the space in the name encoded as '+'.
		assertEquals("http://www.last.fm/music/Quiet+Rivers", page.getDataString());

		DataManager.getInstance().setPro(true);
		ArtistInfo pro = artist(1);
		// In pro mode all three similar artists from the catalogue are listed.
		assertEquals(3, ((LinearLayout) pro.findViewById(R.id.llSimilarArtists)).getChildCount());
		assertEquals("De Polders", similar(pro, 2));
	}

	@Test
	public void anArtistTheServiceLacksHasNoInformation() throws Exception {
		ArtistInfo artist = artist(4);
		// An artist missing from the catalogue gets the placeholder picture, a biography note
		// naming it, a single "No similar artists" row and a disabled slideshow button. The double
		// space is part of the expected text.
		assertEquals(R.drawable.unknown_artist,
				shadowOf(((ImageView) artist.findViewById(R.id.ivArtistHeadshot)).getDrawable()).getCreatedFromResId());
		WebView bio = (WebView) artist.findViewById(R.id.tvArtistBio);
		assertTrue(shadowOf(bio).getLastLoadDataWithBaseURL().data.contains("No  biography available for <b>Nobody Known</b>"));
		assertEquals("No similar artists", similar(artist, 0));
		TextView slideshow = (TextView) artist.findViewById(R.id.bSlideShow);
		assertFalse(slideshow.isEnabled());
		assertEquals("No slideshow available", slideshow.getText().toString());
	}

	@Test
	public void slideshowShowsTheFirstPictureWithADotForEach() throws Exception {
		ArtistInfo band = artist(1);
		ArtistSlideshow slideshow = slideshow(band);
		// The band has five pictures in the catalogue, so there are five dots, with the first one
		// active.
		assertEquals(5, slideshow.dots.size());
		assertEquals(0, activeDot(slideshow));

		// The headshot hitbox also fetches the pictures and then opens the slideshow.
		band.findViewById(R.id.bArtistHeadshotHitbox).performClick();
		awaitApi();
		assertEquals(ArtistSlideshow.class.getName(), shadowOf(band).getNextStartedActivity().getComponent().getClassName());

		ArtistSlideshow many = slideshow(artist(2));
		// 25 pictures give 21 dots, so the dot row does not grow with every picture.
		assertEquals(25, many.imagesSize);
		assertEquals(21, many.dots.size());
	}

	@Test
	public void swipesPageThroughThePictures() throws Exception {
		ArtistSlideshow slideshow = slideshow(artist(1));
		Drawable first = slideshow.ivArtistImage.getDrawable();
		// A rightward swipe on the first picture stays on it.
		swipe(slideshow, 50, 300);
		assertSame(first, slideshow.ivArtistImage.getDrawable());
		assertEquals(0, activeDot(slideshow));

		swipe(slideshow, 300, 50);
		assertNotSame(first, slideshow.ivArtistImage.getDrawable());
		assertEquals(1, activeDot(slideshow));
		swipe(slideshow, 50, 300);
		assertEquals(0, activeDot(slideshow));

		// Four leftward swipes reach the fifth and last picture, and one more leaves it in place.
		for (int i = 1; i < 5; i++)
			swipe(slideshow, 300, 50);
		assertEquals(4, activeDot(slideshow));
		Drawable last = slideshow.ivArtistImage.getDrawable();
		swipe(slideshow, 300, 50);
		assertSame(last, slideshow.ivArtistImage.getDrawable());
		assertEquals(4, activeDot(slideshow));
	}

	@Test
	public void fromTheFourthPictureLiteModeOffersTheUpgrade() throws Exception {
		ArtistSlideshow slideshow = slideshow(artist(1));
		View overlay = slideshow.findViewById(R.id.bUpgradeToProOverlay);
		// Two leftward swipes reach the third picture, where the overlay is still transparent and
		// a tap opens nothing.
		for (int i = 1; i < 3; i++)
			swipe(slideshow, 300, 50);
		assertEquals(R.drawable.btn_transparant, shadowOf(overlay.getBackground()).getCreatedFromResId());
		overlay.performClick();
		assertNull(shadowOf(slideshow).getNextStartedActivity());
		// The third swipe reaches the fourth picture, where the overlay changes.
		swipe(slideshow, 300, 50);
		assertEquals(R.drawable.btn_hybrid, shadowOf(overlay.getBackground()).getCreatedFromResId());
		// A drag of zero length counts as a tap and opens the Upgrade screen.
		swipe(slideshow, 100, 100);
		next(slideshow, Upgrade.class);

		DataManager.getInstance().setPro(true);
		ArtistSlideshow pro = slideshow(artist(1));
		// In pro mode even the fifth picture keeps the overlay transparent and inert.
		for (int i = 1; i < 5; i++)
			swipe(pro, 300, 50);
		View proOverlay = pro.findViewById(R.id.bUpgradeToProOverlay);
		assertEquals(R.drawable.btn_transparant, shadowOf(proOverlay.getBackground()).getCreatedFromResId());
		proOverlay.performClick();
		assertNull(shadowOf(pro).getNextStartedActivity());
	}

	@Test
	public void aFavoritesArtistAndSlideshowShowThatArtist() throws Exception {
		// favorites() adds track 1 first, so row 0 is The Harbour Band.
		TrackInfo favorite = favorite(favorites(), 0);
		favorite.findViewById(R.id.bInfo).performClick();
		ArtistInfo artist = next(favorite, ArtistInfo.class);
		awaitApi();
		assertEquals("The Harbour Band", text(artist, R.id.tvTitle));
		assertEquals("Quiet Rivers", similar(artist, 0));

		ArtistSlideshow slideshow = slideshow(artist);
		assertEquals(5, slideshow.imagesSize);
		// The slideshow shows the very list stored on the favorite's artist, not a newly fetched
		// copy.
		assertSame(DataManager.getInstance().getFavorites().get(0).getArtistObject().getSlideShow(), slideshow.images);
	}
}
