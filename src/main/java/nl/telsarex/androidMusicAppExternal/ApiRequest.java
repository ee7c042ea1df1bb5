/*
 * Makes one HTTP call to a chart, artist, link-shortening or release-search service on a
 * background thread, and routes the answer back on the UI thread. The constructor captures the
 * DataManager's current context as the screen, so the answer goes to the screen that started the
 * request even if another becomes active later. onPreExecute shows the loader. doInBackground
 * picks the URL by method and returns the body text, or null on an I/O failure. onPostExecute
 * hides the loader, hands the text to a DataManager parser and then calls the screen's follow-up
 * method.
 */
package nl.telsarex.androidMusicAppExternal;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import nl.telsarex.androidMusicAppModel.DataManager;
import nl.telsarex.musictop100hits.ArtistInfo;
import nl.telsarex.musictop100hits.TopList;
import nl.telsarex.musictop100hits.TrackInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One call to a web service, made off the UI thread. The answer is handed to the DataManager's
 * parser and then to the screen that was active when the request started.
 */
public class ApiRequest extends AsyncTask<Void, Void, String> {

	private static final String TAG = "ApiRequest";
	private static final String LASTFM_URL = "http://ws.audioscrobbler.com/2.0/?api_key=YOUR_LASTFM_API_KEY&format=json";
	private static final String BITLY_URL = "http://api.bit.ly/v3/shorten?login=YOUR_BITLY_LOGIN&apiKey=YOUR_BITLY_API_KEY&format=txt";
	private static final String SEVENDIGITAL_URL = "http://api.7digital.com/1.2/release/search?oauth_consumer_key=YOUR_7DIGITAL_KEY";
	private static final String SHARE_PAGE_URL = "http://YOUR-SHARE-PAGE-HOST/api/share";

	private DataManager data;
	private String method;
	private String param;
	private boolean loader;
	/**
	 * Captured at construction. onPostExecute casts it to TopList, ArtistInfo or TrackInfo
	 * according to the method, so a request must be started from the matching screen or the cast
	 * throws ClassCastException.
	 */
	private Object screen;

	public ApiRequest(DataManager data, String method, String param, boolean loader) {
		this.data = data;
		this.method = method;
		this.param = param;
		this.loader = loader;
		this.screen = data.getContext();
	}

	@Override
	protected void onPreExecute() {
		showLoader(true);
	}

	@Override
	protected String doInBackground(Void... params) {
		try {
			// Encoded once for the query-string methods. generateTop100 puts param raw into the
			// path, and generateSharePage posts it unchanged as the JSON body. The encode call
			// declares UnsupportedEncodingException, which is an IOException, so it lands in the
			// catch below.
			String q = URLEncoder.encode(param, "UTF-8");
			if (method.equals("generateTop100")) {
				return request("http://itunes.apple.com/" + param + "/rss/topsongs/limit=100/json", null);
			} else if (method.equals("generateArtistInfo")) {
				return request(LASTFM_URL + "&method=artist.getinfo&artist=" + q, null);
			} else if (method.equals("generateArtistImages")) {
				return request(LASTFM_URL + "&method=artist.getimages&artist=" + q, null);
			} else if (method.equals("share")) {
				return request(BITLY_URL + "&longUrl=" + q, null);
			} else if (method.equals("generateReleaseId")) {
				return request(SEVENDIGITAL_URL + "&country=" + data.getCurrentCountryCode() + "&q=" + q, null);
			} else if (method.equals("generateSharePage")) {
				return request(SHARE_PAGE_URL, param);
			}
		} catch (IOException e) {
			Log.e(TAG, method + " failed: " + e);
		}
		// Reached for an unknown method or after a failure; null tells onPostExecute that there is
		// no answer.
		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		showLoader(false);
		try {
			if (method.equals("generateTop100")) {
				// A failed chart request still stores a null chart and calls initTopListItems, so
				// the chart screen is told that the request ended.
				if (result == null) {
					data.setTop100(null);
				} else {
					data.parseTop100JSONArray(new JSONObject(result).getJSONObject("feed").getJSONArray("entry"));
				}
				((TopList) screen).initTopListItems();
			} else if (method.equals("generateArtistInfo")) {
				if (result != null) {
					JSONObject answer = new JSONObject(result);
					// An answer with an "error" key has no "artist" object, so the whole answer
					// goes to the parser, which decides what the screen shows.
					data.parseArtistInfo(answer.has("error") ? answer : answer.getJSONObject("artist"));
				}
				((ArtistInfo) screen).initArtistInfoViews();
			} else if (result == null) {
				// From here on a missing answer is dropped: these screens get no callback, and the
				// loader was already hidden above.
				return;
			} else if (method.equals("generateArtistImages")) {
				JSONObject images = new JSONObject(result).optJSONObject("images");
				JSONArray pictures = images == null ? null : images.optJSONArray("image");
				// The slideshow is started only when at least one picture came back; with none,
				// the screen is not called at all.
				if (pictures != null && pictures.length() > 0) {
					data.parseArtistImages(images);
					((ArtistInfo) screen).startSlideShow();
				}
			} else if (method.equals("share")) {
				// The text-format answer is trimmed so that surrounding whitespace, such as a
				// trailing newline, stays out of the stored and shared link.
				data.setShortUrl(result.trim());
				data.showShare(result.trim());
			} else if (method.equals("generateReleaseId")) {
				data.parseReleaseId(result);
				((TrackInfo) screen).startSevenDigital();
			} else if (method.equals("generateSharePage")) {
				data.parseSharePage(new JSONObject(result));
				((TrackInfo) screen).startSharePage();
			}
		} catch (JSONException e) {
			// A malformed answer is only logged, and the screen's follow-up call after the failing
			// parse is skipped.
			Log.e(TAG, method + " answer not understood: " + e);
		}
	}

	/**
	 * Shows or hides the progress dialog of the screens that have one.
	 */
	private void showLoader(boolean show) {
		// With loader false no dialog is shown or hidden, because the calls in onPreExecute and
		// onPostExecute both pass through here.
		if (!loader)
			return;
		if (screen instanceof TopList)
			((TopList) screen).showProgressDialog(show);
		else if (screen instanceof TrackInfo)
			((TrackInfo) screen).showProgressDialog(show);
		else if (screen instanceof ArtistInfo)
			((ArtistInfo) screen).showProgressDialog(show);
	}

	/**
	 * A GET, or a POST of the given JSON; the body of a successful answer, as text.
	 */
	private String request(String address, String json) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
		// Both limits are 20 seconds; a timeout throws IOException, which doInBackground turns
		// into a null result.
		conn.setConnectTimeout(20000);
		conn.setReadTimeout(20000);
		try {
			if (json != null) {
				// Writing a body switches HttpURLConnection from GET to POST.
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/json");
				OutputStream out = conn.getOutputStream();
				out.write(json.getBytes("UTF-8"));
				out.close();
			}
			// HttpURLConnection throws IOException here for an error status (400 and up), so only
			// successful bodies are returned.
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// Copies 4096-byte chunks until read returns -1 at the end of the stream.
			for (int n; (n = in.read(buffer)) != -1;) {
				body.write(buffer, 0, n);
			}
			in.close();
			return body.toString("UTF-8");
		} finally {
			// Disconnects whether the exchange succeeded or threw.
			conn.disconnect();
		}
	}
}
