package nl.telsarex.musictop100hits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.BooleanSupplier;

import nl.telsarex.androidMusicAppModel.DataManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.StandInServer;

/**
 * Runs the app in Robolectric with the stand-in server as the JVM's http proxy, as the app's
 * host would: the network connected, the server answering from the catalogue below.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected StandInServer server;

	/**
	 * The US chart holds 100 tracks: 1 is new, 2 explicit, 3 by two artists, 4 by an artist that
	 * last.fm lacks. There is no French chart.
	 */
	protected Path catalogue() throws Exception {
		// Track 1 carries today's date so it counts as new. The others are dated 2020-01-01.
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		StringBuilder c = new StringBuilder();
		c.append("chart | us | Northern Lights | The Harbour Band | ").append(today).append(" |\n");
		c.append("chart | us | Paper Planes | Lena Vale | 2020-01-01 | P***r Planes\n");
		c.append("chart | us | Golden Hour | Lena Vale & Marco Reyes | 2020-01-01 |\n");
		c.append("chart | us | Empty Streets | Nobody Known | 2020-01-01 |\n");
		for (int i = 5; i <= 100; i++)
			c.append("chart | us | Song ").append(i).append(" | Artist ").append(i).append(" | 2020-01-01 |\n");
		c.append("artist | The Harbour Band | A band from a port town. | Quiet Rivers; Lena Vale; De Polders | 5\n");
		c.append("artist | Lena Vale | A singer. | Marco Reyes | 25\n");
		Path file = Files.createTempFile("catalogue", ".txt");
		Files.write(file, c.toString().getBytes("UTF-8"));
		return file;
	}

	@Before
	public void startHost() throws Exception {
		// The DataManager singleton is cleared before each test so favourites, pro mode and the
		// active screen do not carry over.
		Field instance = DataManager.class.getDeclaredField("_instance");
		instance.setAccessible(true);
		instance.set(null, null);
		server = new StandInServer(0, catalogue());
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		// Each test starts connected. A test can call setOnline(false) to go offline.
		setOnline(true);
	}

	@After
	public void stopHost() {
		server.stop();
	}

	protected static void setOnline(boolean online) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				online ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, online));
	}

	/** Runs the main looper until the condition holds. */
	protected static void await(BooleanSupplier done) throws InterruptedException {
		// Gives up after 20 seconds.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			// Runs the posted main-thread work, including an AsyncTask's onPostExecute.
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return;
			// Lets background threads, such as a request in doInBackground, make progress between
			// checks.
			Thread.sleep(10);
		}
		fail("timed out");
	}

	/** Waits until the last web service request has been handled. */
	protected static void awaitApi() throws InterruptedException {
		// Waits only for the most recent request. Earlier ones are not awaited.
		await(() -> DataManager.getInstance().getApiRequest().getStatus() == AsyncTask.Status.FINISHED);
	}

	protected static void awaitPicture(ImageView view) throws InterruptedException {
		await(() -> view.getDrawable() != null);
	}

	/** The activity that the given one started last, launched as the system would. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T next(Activity from, Class<T> expected) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		// setup() takes the activity through create, start and resume with the intent it was
		// started with.
		T activity = (T) Robolectric.buildActivity(expected, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	protected static CountrySelect home() {
		CountrySelect home = Robolectric.buildActivity(CountrySelect.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return home;
	}

	/** The US chart, opened from the home screen. */
	protected static TopList chart() throws InterruptedException {
		CountrySelect home = home();
		home.findViewById(R.id.bUS).performClick();
		TopList chart = next(home, TopList.class);
		awaitApi();
		return chart;
	}

	/** A row of the chart as the list shows it; row 0 is the refresh header. */
	protected static View row(ListView list, int position) {
		list.setSelection(position);
		shadowOf(Looper.getMainLooper()).idle();
		// getChildAt counts visible children only, so the index is offset by the first visible
		// position.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** The track screen of a chart position, opened by tapping its row. */
	protected static TrackInfo track(int position) throws InterruptedException {
		TopList chart = chart();
		ListView list = chart.getListView();
		// Chart position and list position are the same number, since the header takes list
		// position 0.
		list.performItemClick(row(list, position), position, position);
		return next(chart, TrackInfo.class);
	}

	/** Tracks 1 and 2 made favourites with the track screen's button; Favorites opened from the top bar. */
	protected static Favorites favorites() throws InterruptedException {
		// Each track() call opens a new home screen and chart.
		track(1).findViewById(R.id.bAddToFav).performClick();
		TrackInfo second = track(2);
		second.findViewById(R.id.bAddToFav).performClick();
		second.findViewById(R.id.bFav).performClick();
		return next(second, Favorites.class);
	}

	/** The track screen of a favourite, opened by tapping its row. */
	protected static TrackInfo favorite(Favorites favorites, int position) {
		ListView list = favorites.getListView();
		list.performItemClick(row(list, position), position, position);
		return next(favorites, TrackInfo.class);
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
