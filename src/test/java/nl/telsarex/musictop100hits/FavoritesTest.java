/*
 * Checks the favorites list and the track and artist screens reached from it. Before any favorite
 * is stored, the chart's favorites button leads to an empty list and a toast; the favorites()
 * helper then gives a screen holding two stored tracks, one plain and one explicit. Deleting is
 * tested through a real long-press gesture sent to the list, with the main looper run forward past
 * the long-press timeout, and also by calling the long-click listener directly. Tapping a favorite
 * opens a track screen that counts within the favorites and steps between them.
 */
package nl.telsarex.musictop100hits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class FavoritesTest extends AppTestBase {

	/**
	 * Reads the title text of the row at a list position through the base class's row helper.
	 */
	private static String title(ListView list, int position) {
		return ((TextView) row(list, position).findViewById(R.id.tvTrackTitle)).getText().toString();
	}

	@Test
	public void favoritesListsTheStoredTracks() throws Exception {
		TopList chart = chart();
		chart.findViewById(R.id.bFav).performClick();
		next(chart, Favorites.class);
		// With nothing stored yet, opening favorites from the chart only shows a toast saying so.
		assertEquals("You have not selected any favorites yet", ShadowToast.getTextOfLatestToast());

		Favorites favorites = favorites();
		// Once favorites exist, the screen shows a hint on how to delete one.
		assertEquals("Press and hold an item to delete", ShadowToast.getTextOfLatestToast());
		ListView list = favorites.getListView();
		assertEquals(2, list.getCount());
		assertEquals("Northern Lights", title(list, 0));
		View explicit = row(list, 1);
		// The second favorite is the explicit track: its title is shown with asterisks, its
		// explicit badge is visible, and its delete button stays hidden until a long press.
		assertEquals("P***r Planes", ((TextView) explicit.findViewById(R.id.tvTrackTitle)).getText().toString());
		assertEquals("Lena Vale", ((TextView) explicit.findViewById(R.id.tvArtist)).getText().toString());
		assertEquals(View.VISIBLE, explicit.findViewById(R.id.ivExplicitBadge).getVisibility());
		assertEquals(View.INVISIBLE, explicit.findViewById(R.id.bDelete).getVisibility());
	}

	@Test
	public void longPressShowsDeleteWhichRemovesTheFavorite() throws Exception {
		Favorites favorites = favorites();
		ListView list = favorites.getListView();
		// Once the cover art has come, no late relayout of the list hides the button again.
		awaitPicture((ImageView) row(list, 1).findViewById(R.id.ivCoverArt));
		View first = row(list, 0);
		awaitPicture((ImageView) first.findViewById(R.id.ivCoverArt));
		// A press held past the long-press time, then lifted, leaves the delete button showing.
		long now = SystemClock.uptimeMillis();
		// The touch point is the centre of the first row in list coordinates, so the list routes
		// the gesture to that row.
		float x = first.getLeft() + first.getWidth() / 2f, y = first.getTop() + first.getHeight() / 2f;
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		// Holding the press for the long-press timeout plus a 200 ms margin lets the long press
		// fire before the finger is lifted; the up event keeps the same down time so both events
		// form one gesture.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
		list.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
		View delete = first.findViewById(R.id.bDelete);
		assertEquals(View.VISIBLE, delete.getVisibility());
		// Tapping another row while a delete button shows only hides that button again, and in
		// that case no track screen is started.
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertEquals(View.INVISIBLE, delete.getVisibility());
		assertTrue(shadowOf(favorites).getNextStartedActivity() == null);

		// Calling the long-click listener directly shows the delete button without a timed
		// gesture; pressing it removes the first favorite and leaves only the explicit track.
		list.getOnItemLongClickListener().onItemLongClick(list, first, 0, 0);
		delete.performClick();
		assertEquals(1, list.getCount());
		assertEquals("P***r Planes", title(list, 0));
	}

	@Test
	public void tappingAFavoriteOpensItAndStepsThroughTheFavorites() throws Exception {
		Favorites favorites = favorites();
		TrackInfo first = favorite(favorites, 0);
		// A track opened from favorites is counted within the favorites, here 1 out of 2, so
		// previous is disabled on the first and next on the last.
		assertEquals("Favorite 1 out of 2", text(first, R.id.tvTitle));
		assertEquals("Northern Lights", text(first, R.id.tvTrackTitle));
		assertFalse(first.findViewById(R.id.bPrev).isEnabled());
		assertTrue(first.findViewById(R.id.bNext).isEnabled());

		first.findViewById(R.id.bNext).performClick();
		// Idling the main looper for one second runs whatever the next button scheduled before the
		// started screen is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		TrackInfo second = next(first, TrackInfo.class);
		assertEquals("Favorite 2 out of 2", text(second, R.id.tvTitle));
		assertEquals("P***r Planes", text(second, R.id.tvTrackTitle));
		assertTrue(second.findViewById(R.id.bPrev).isEnabled());
		assertFalse(second.findViewById(R.id.bNext).isEnabled());

		// Back finishes the track screen and starts the favorites list again, which must still
		// hold both tracks.
		second.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(second.isFinishing());
		assertEquals(2, next(second, Favorites.class).getListView().getCount());
	}

	@Test
	public void artistOfAFavoriteOpensFromItsTrackScreen() throws Exception {
		Favorites favorites = favorites();
		TrackInfo track = favorite(favorites, 1);
		track.findViewById(R.id.bInfo).performClick();
		ArtistInfo artist = next(track, ArtistInfo.class);
		awaitApi();
		assertEquals("Lena Vale", text(artist, R.id.tvTitle));
		// The artist screen reached from a favorite has favoriteList set, and its similar-artists
		// section shows the first similar artist's name.
		assertTrue(artist.favoriteList);
		assertEquals("Marco Reyes", ((TextView) artist.findViewById(R.id.llSimilarArtists)
				.findViewById(R.id.tvArtistName)).getText().toString());
	}
}
