/*
 * Exercises the chart screen of one country: its rows, the retry dialog when a chart cannot be
 * loaded, pull-to-refresh, and opening a track from a row. The list holds a pull-to-refresh header
 * at position 0 followed by the 100 tracks, so list position n is rank n. Loads run off the UI
 * thread, so awaitApi is called before anything they fill in is read. The France chart is the case
 * where loading fails, which leaves DataManager's top 100 null and raises the retry dialog.
 */
package nl.telsarex.musictop100hits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import nl.telsarex.androidMusicAppModel.DataManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class TopListTest extends AppTestBase {

	@Test
	public void chartShowsTheCountrysTracks() throws Exception {
		TopList chart = chart();
		assertEquals("U.S.A.", text(chart, R.id.tvTitle));
		ListView list = chart.getListView();
		// One header row plus the 100 tracks gives 101 list entries.
		assertEquals(1 + 100, list.getCount());

		View first = row(list, 1);
		// Titles carry their rank as a prefix; rank 1 is new but not explicit, while rank 2 is the
		// reverse.
		assertEquals("1. Northern Lights", ((TextView) first.findViewById(R.id.tvTrackTitle)).getText().toString());
		assertEquals("The Harbour Band", ((TextView) first.findViewById(R.id.tvArtist)).getText().toString());
		assertEquals(View.VISIBLE, first.findViewById(R.id.ivNewBadge).getVisibility());
		assertEquals(View.INVISIBLE, first.findViewById(R.id.ivExplicitBadge).getVisibility());
		// Cover art is set asynchronously, so the test waits until the picture is on the view
		// before moving on.
		awaitPicture((ImageView) first.findViewById(R.id.ivCoverArt));

		View second = row(list, 2);
		assertEquals("2. P***r Planes", ((TextView) second.findViewById(R.id.tvTrackTitle)).getText().toString());
		assertEquals(View.INVISIBLE, second.findViewById(R.id.ivNewBadge).getVisibility());
		assertEquals(View.VISIBLE, second.findViewById(R.id.ivExplicitBadge).getVisibility());
	}

	@Test
	public void aChartThatCannotBeHadOffersARetry() throws Exception {
		CountrySelect home = home();
		home.findViewById(R.id.bFrance).performClick();
		TopList chart = next(home, TopList.class);
		awaitApi();
		// A failed load leaves no top 100 in the shared DataManager and shows a dialog whose
		// message begins with "Something went wrong".
		assertNull(DataManager.getInstance().getTop100());
		AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(retry).getMessage().toString().startsWith("Something went wrong"));
		// Cancelling only dismisses the dialog; the list keeps just its header row, so the count
		// is 1.
		retry.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(retry.isShowing());
		assertEquals(1, chart.getListView().getCount());

		// The dismissed dialog's positive button is still pressed: it starts a fresh chart for the
		// same country with loadTop100 "true" and finishes the current screen, so a retry is a new
		// screen rather than a reload in place.
		retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent again = shadowOf(chart).getNextStartedActivity();
		assertEquals("fr", again.getStringExtra("countryCode"));
		assertEquals("true", again.getStringExtra("loadTop100"));
		assertTrue(chart.isFinishing());
	}

	@Test
	public void pullingTheListDownReloadsTheChart() throws Exception {
		TopList chart = chart();
		ListView list = chart.getListView();
		View header = list.getChildAt(0);
		TextView label = (TextView) header.findViewById(R.id.pull_to_refresh_text);
		TextView updated = (TextView) header.findViewById(R.id.pull_to_refresh_updated_at);
		assertTrue(updated.getText().toString().startsWith("Last update: "));
		// Clearing the timestamp lets the later check prove that the refresh wrote a new "Last
		// update:" text rather than the old one surviving.
		updated.setText("");

		long now = SystemClock.uptimeMillis();
		// The drag must exceed the header's height; with a 40 px header the finger moves from y 10
		// to y 100, which is 90 px, past the 40 px needed.
		float pull = header.getHeight() + 50;
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, 100, 10 + pull, 0));
		assertEquals(chart.getString(R.string.pull_to_refresh_release_label), label.getText().toString());
		// Lifting past that distance starts the refresh and disables the home and favorites
		// buttons until the load completes, so neither can leave the screen mid-load.
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, 100, 10 + pull, 0));
		assertEquals(chart.getString(R.string.pull_to_refresh_refreshing_label), label.getText().toString());
		assertFalse(chart.findViewById(R.id.bHome).isEnabled());
		assertFalse(chart.findViewById(R.id.bFav).isEnabled());

		awaitApi();
		// When the load ends the label returns to its tap text, the timestamp is rewritten, the
		// buttons are enabled again and the list still holds 101 entries.
		assertEquals(chart.getString(R.string.pull_to_refresh_tap_label), label.getText().toString());
		assertTrue(updated.getText().toString().startsWith("Last update: "));
		assertTrue(chart.findViewById(R.id.bHome).isEnabled());
		assertEquals(1 + 100, list.getCount());

		// Tapping the header starts the same refresh as pulling it.
		header.performClick();
		assertEquals(chart.getString(R.string.pull_to_refresh_refreshing_label), label.getText().toString());
		awaitApi();
		assertTrue(chart.findViewById(R.id.bFav).isEnabled());
	}

	@Test
	public void tappingARowOpensItsTrackWhenOnline() throws Exception {
		TopList chart = chart();
		ListView list = chart.getListView();
		// While offline, tapping a row only shows a connection toast and starts no screen; back
		// online, the same row opens its track counted out of 100.
		setOnline(false);
		list.performItemClick(row(list, 1), 1, 1);
		assertEquals("Unable to complete request, are you connected to the internet?", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(chart).getNextStartedActivity());

		setOnline(true);
		list.performItemClick(row(list, 1), 1, 1);
		TrackInfo track = next(chart, TrackInfo.class);
		assertEquals("Track 1 out of 100", text(track, R.id.tvTitle));
		assertEquals("Northern Lights", text(track, R.id.tvTrackTitle));
	}
}
