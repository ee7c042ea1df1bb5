/*
 * Tests the track screen: its details, preview playback, volume, stepping between tracks, the
 * favourite toggle, sharing, buying and downloading, the artist button and returning to the chart.
 * Screens come from track(n) or from clicking chart rows, where list position n is rank n because
 * position 0 is the chart's header. Playback uses ShadowMediaPlayer, with media info registered
 * for the preview's address before play is pressed. The download test registers MediaStoreProvider
 * under the media store authority and reads back, from its static fields, which files the screen
 * asked it to scan.
 */
package nl.telsarex.musictop100hits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.SeekBar;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import nl.telsarex.androidMusicAppModel.DataManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

public class TrackInfoTest extends AppTestBase {

	/** The media store of the host, which records the files it is asked to scan. */
	public static class MediaStoreProvider extends ContentProvider {
		/**
		 * Every path passed to call is appended in order; it is static so the test can read it
		 * without holding the provider instance Robolectric creates, and the download test waits
		 * on its size.
		 */
		static final List<String> scanned = new ArrayList<String>();
		/** Whether a scanned file is added, and so given a uri. */
		static boolean adds = true;

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			scanned.add(arg);
			Bundle out = new Bundle();
			// With adds false the returned bundle is empty, so the caller gets no uri for the
			// scanned file; the download test uses this to cover a file the store declines to add.
			if (adds)
				out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/audio/media/1"));
			return out;
		}

		/**
		 * The remaining methods are abstract in ContentProvider and must exist; they answer with
		 * nothing because the tests here go through call.
		 */
		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void trackScreenShowsTheTrack() throws Exception {
		TrackInfo track = track(1);
		assertEquals("Track 1 out of 100", text(track, R.id.tvTitle));
		assertEquals("Northern Lights", text(track, R.id.tvTrackTitle));
		assertEquals("The Harbour Band", text(track, R.id.tvTrackArtist));
		assertEquals(View.VISIBLE, track.findViewById(R.id.ivNewBadge).getVisibility());
		assertEquals(View.INVISIBLE, track.findViewById(R.id.ivExplicitBadge).getVisibility());
		awaitPicture((ImageView) track.findViewById(R.id.ivTrackCoverArt));
		assertEquals(View.GONE, track.findViewById(R.id.ivTrackPreviewLoader).getVisibility());

		TopList chart = chart();
		// A null view at position 2 still opens rank 2, since the chart picks the track by
		// position alone.
		chart.getListView().performItemClick(null, 2, 2);
		TrackInfo explicit = next(chart, TrackInfo.class);
		assertEquals("P***r Planes", text(explicit, R.id.tvTrackTitle));
		assertEquals(View.INVISIBLE, explicit.findViewById(R.id.ivNewBadge).getVisibility());
		assertEquals(View.VISIBLE, explicit.findViewById(R.id.ivExplicitBadge).getVisibility());
	}

	@Test
	public void playPausesAndResumesThePreview() throws Exception {
		TrackInfo track = track(1);
		String preview = DataManager.getInstance().getTop100().getTrack(1).getPreview().toString();
		// ShadowMediaPlayer needs media info for a data source before it can prepare it; this
		// registers the preview as a 30000 ms clip with no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(preview), new ShadowMediaPlayer.MediaInfo(30000, 0));

		track.findViewById(R.id.bPlay).performClick();
		// Play prepares the player in the background, so the test waits until the pause button
		// appears before checking the player.
		await(() -> track.findViewById(R.id.bPause).getVisibility() == View.VISIBLE);
		ShadowMediaPlayer player = shadowOf(track.mediaPlayer);
		assertEquals(DataSource.toDataSource(preview), player.getDataSource());
		assertTrue(track.mediaPlayer.isPlaying());

		track.findViewById(R.id.bPause).performClick();
		assertFalse(track.mediaPlayer.isPlaying());
		assertEquals(View.VISIBLE, track.findViewById(R.id.bPlay).getVisibility());

		track.findViewById(R.id.bPlay).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(track.mediaPlayer.isPlaying());
		// Resuming after a pause must reuse the same player, shown by its shadow being the same
		// object, rather than loading the preview again.
		assertTrue(player == shadowOf(track.mediaPlayer));
	}

	@Test
	public void aPreviewThatFailsToLoadCanBePlayedAgain() throws Exception {
		TrackInfo track = track(1);
		String preview = DataManager.getInstance().getTop100().getTrack(1).getPreview().toString();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(preview), new ShadowMediaPlayer.MediaInfo(30000, 0));
		// The host's player fails on the stream, as on a network error, so prepare() throws.
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			shadowOf(track.mediaPlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
			shadowOf(track.mediaPlayer).setState(ShadowMediaPlayer.State.ERROR);
			AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
		});
		track.findViewById(R.id.bPlay).performClick();
		// A failed load shows a toast and puts the buttons back, with play visible and pause
		// hidden.
		await(() -> "Error while loading the preview.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.VISIBLE, track.findViewById(R.id.bPlay).getVisibility());
		assertEquals(View.INVISIBLE, track.findViewById(R.id.bPause).getVisibility());

		// With the default executor restored, a second press must load and play, so a failure
		// leaves the screen able to try again.
		ShadowPausedAsyncTask.overrideExecutor(null);
		track.findViewById(R.id.bPlay).performClick();
		await(() -> track.findViewById(R.id.bPause).getVisibility() == View.VISIBLE);
		assertTrue(track.mediaPlayer.isPlaying());
	}

	@Test
	public void volumeSliderAndKeysSetTheMusicVolume() throws Exception {
		TrackInfo track = track(1);
		AudioManager audio = (AudioManager) track.getSystemService(Context.AUDIO_SERVICE);
		SeekBar slider = (SeekBar) track.findViewById(R.id.sbVolumeSlider);
		// The slider's range matches the music stream's maximum volume, so each step of the slider
		// is one volume step.
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), slider.getMax());

		// Moving the slider sets the music stream volume directly, here to 5.
		slider.setProgress(5);
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		// A volume-up key raises the stream from 5 to 6 and the slider follows; the later single
		// key-down event lowers it back to 5, showing volume keys act on key-down.
		track.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		track.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(6, slider.getProgress());
		track.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(5, slider.getProgress());
	}

	@Test
	public void prevAndNextTurnToTheNeighbouringTracks() throws Exception {
		TrackInfo first = track(1);
		assertFalse(first.findViewById(R.id.bPrev).isEnabled());
		first.findViewById(R.id.bNext).performClick();
		// The next button finishes the current screen and, once the main looper has run for a
		// second, the started screen shows track 2 with previous enabled.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(first.isFinishing());
		TrackInfo second = next(first, TrackInfo.class);
		assertEquals("Track 2 out of 100", text(second, R.id.tvTitle));
		assertTrue(second.findViewById(R.id.bPrev).isEnabled());

		second.findViewById(R.id.bPrev).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("Track 1 out of 100", text(next(second, TrackInfo.class), R.id.tvTitle));

		TopList chart = chart();
		// Position 100 is the last rank, so its screen has next disabled and previous enabled.
		chart.getListView().performItemClick(null, 100, 100);
		TrackInfo last = next(chart, TrackInfo.class);
		assertEquals("Song 100", text(last, R.id.tvTrackTitle));
		assertFalse(last.findViewById(R.id.bNext).isEnabled());
		assertTrue(last.findViewById(R.id.bPrev).isEnabled());
	}

	@Test
	public void favouriteButtonStoresAndRemovesTheTrack() throws Exception {
		TrackInfo track = track(1);
		View fav = track.findViewById(R.id.bAddToFav);
		// The button's background tells the state apart: btn_fav_up when not stored,
		// btn_fav_selected_up when stored.
		assertEquals(R.drawable.btn_fav_up, shadowOf(fav.getBackground()).getCreatedFromResId());
		fav.performClick();
		assertEquals("Northern Lights has been added to your favorites", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.btn_fav_selected_up, shadowOf(fav.getBackground()).getCreatedFromResId());

		// A fresh screen built from the same intent reads fav as true, so the favourite outlives
		// the activity; toggling it off there means yet another fresh screen reads false.
		TrackInfo again = Robolectric.buildActivity(TrackInfo.class, track.getIntent()).setup().get();
		assertTrue(again.fav);
		again.findViewById(R.id.bAddToFav).performClick();
		assertFalse(again.fav);
		assertEquals(R.drawable.btn_fav_up, shadowOf(again.findViewById(R.id.bAddToFav).getBackground()).getCreatedFromResId());
		assertFalse(Robolectric.buildActivity(TrackInfo.class, track.getIntent()).setup().get().fav);
	}

	@Test
	public void shareOpensTheChooserWithTheSharePage() throws Exception {
		TrackInfo track = track(1);
		track.findViewById(R.id.bShare).performClick();
		awaitApi();
		Intent share = shadowOf(track).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		String link = DataManager.getInstance().getCurrentTrackSharePage();
		assertTrue(link.startsWith("http://"));
		// The shared text is the hashtag, title, artist, a second hashtag and the track's share
		// page, in that order.
		assertEquals("#nowplaying Northern Lights - The Harbour Band #musictop100 - " + link,
				share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void buyOpensTheStoreAndDownloadsIntoTheMusicFolder() throws Exception {
		TrackInfo track = track(1);
		track.findViewById(R.id.bDownload).performClick();
		awaitApi();
		String release = DataManager.getInstance().getCurrentReleaseId();
		// The release id is all digits and passed as the releaseId extra; the store page address
		// is built from it with the partner parameter.
		assertTrue(release.matches("\\d+"));
		BuyTrack buy = next(track, BuyTrack.class);
		assertEquals(release, buy.getIntent().getStringExtra("releaseId"));
		WebView store = (WebView) buy.findViewById(R.id.wv7DigitalStore);
		assertEquals("http://m.7digital.com/us/releases/" + release + "/?partner=PARTNER_ID",
				shadowOf(store).getLastLoadedUrl());

		String disposition = "attachment; filename=\"Northern Lights.mp3\"";
		// While external storage is not mounted, a download fails with a toast naming the file
		// taken from the Content-Disposition header.
		shadowOf(store).getDownloadListener().onDownloadStart("http://m.7digital.com/dl/1", "", disposition, "audio/mpeg", 10);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Failed to download: Northern Lights.mp3"));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		// Once storage is mounted and the media store answers, the queued request saves into a
		// downloads folder under Music, named from the header.
		shadowOf(store).getDownloadListener().onDownloadStart("http://m.7digital.com/dl/1", "", disposition, "audio/mpeg", 10);
		DownloadManager manager = (DownloadManager) buy.getSystemService(Context.DOWNLOAD_SERVICE);
		// lastDownload holds the id of the request just queued, which finds it in the download
		// manager and goes into the completion broadcast.
		DownloadManager.Request request = shadowOf(manager).getRequest(buy.lastDownload);
		assertTrue(shadowOf(request).getDestination().getPath()
				.endsWith("Music/Music Top 100 Hits Downloads/Northern Lights.mp3"));

		Intent complete = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		// The completion broadcast for that id makes the screen ask the media store to scan the
		// file; that happens asynchronously, so the test waits for the first recorded path.
		RuntimeEnvironment.getApplication().sendBroadcast(complete.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, buy.lastDownload));
		await(() -> !MediaStoreProvider.scanned.isEmpty());
		assertTrue(MediaStoreProvider.scanned.get(0).endsWith("Music Top 100 Hits Downloads/Northern Lights.mp3"));

		// A download without a file name in its header is named after its address; the media
		// store may decline to add it.
		shadowOf(store).getDownloadListener().onDownloadStart("http://m.7digital.com/dl/2/Paper-Planes.mp3", "", null, "audio/mpeg", 10);
		// Without a Content-Disposition header the file is named after the last segment of its
		// address, here Paper-Planes.mp3.
		assertEquals("Download started: Paper-Planes.mp3", ShadowToast.getTextOfLatestToast());
		MediaStoreProvider.adds = false;
		RuntimeEnvironment.getApplication().sendBroadcast(complete.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, buy.lastDownload));
		// Even when the store adds nothing, the second path must be scanned and the screen's conn
		// must end up disconnected.
		await(() -> MediaStoreProvider.scanned.size() == 2 && !buy.conn.isConnected());
		assertTrue(MediaStoreProvider.scanned.get(1).endsWith("Music Top 100 Hits Downloads/Paper-Planes.mp3"));
	}

	@Test
	public void aJsonReleaseSearchAnswerGivesTheReleaseId() {
		DataManager data = DataManager.getInstance();
		// The release id is read from the first result under response, ReleaseSearchResource and
		// Results, giving "731" here.
		data.parseReleaseId("{\"response\":{\"ReleaseSearchResource\":{\"Results\":[{\"Release\":{\"ReleaseId\":\"731\"}}]}}}");
		assertEquals("731", data.getCurrentReleaseId());
	}

	@Test
	public void artistButtonOpensTheArtistUnlessThereIsNone() throws Exception {
		TrackInfo track = track(1);
		track.findViewById(R.id.bInfo).performClick();
		assertEquals("The Harbour Band", next(track, ArtistInfo.class).artistName);
		// The cover art's hit box opens the same artist screen as the info button.
		track.findViewById(R.id.bTrackCoverArtHitbox).performClick();
		assertEquals("The Harbour Band", next(track, ArtistInfo.class).artistName);

		TopList chart = chart();
		chart.getListView().performItemClick(null, 3, 3);
		TrackInfo duo = next(chart, TrackInfo.class);
		duo.findViewById(R.id.bInfo).performClick();
		// Rank 3 has no artist information, so the info button only shows a toast and starts no
		// screen.
		assertEquals("There is no information availlable for this artist", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(duo).getNextStartedActivity());
	}

	@Test
	public void backReturnsToTheChartAtTheSameRow() throws Exception {
		CountrySelect home = home();
		home.findViewById(R.id.bUS).performClick();
		ActivityController<TopList> screen = Robolectric.buildActivity(TopList.class,
				shadowOf(home).getNextStartedActivity()).setup();
		awaitApi();
		TopList chart = screen.get();
		// After row 30 is fetched, the first visible position is recorded; it must come back when
		// the chart returns to the front.
		row(chart.getListView(), 30);
		int shown = chart.getListView().getFirstVisiblePosition();
		chart.getListView().performItemClick(null, 30, 30);
		TrackInfo track = next(chart, TrackInfo.class);
		// The chart is paused and stopped as when a screen covers it; back finishes the track
		// without starting a new chart, so the restarted chart has to restore its scroll position
		// itself.
		screen.pause().stop();
		track.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(track.isFinishing());
		assertNull(shadowOf(track).getNextStartedActivity());
		screen.restart().start().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(shown, chart.getListView().getFirstVisiblePosition());
	}
}
