/*
 * Keeps the app's shared state in one lazily created instance: the parsed chart, favorites, the
 * current track index, release id, share link, pro and ad flags and the media player. Each
 * generate method starts an ApiRequest tagged with an operation name, and the parse methods turn
 * JSON or XML responses into that state. parseArtistInfo and parseArtistImages pick their target
 * track through the active activity, so setActiveActivity must be called first with an ArtistInfo.
 * parseArtistInfo must also run before parseArtistImages for the same track.
 */
package nl.telsarex.androidMusicAppModel;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import nl.telsarex.androidMusicAppExternal.ApiRequest;
import nl.telsarex.musictop100hits.ArtistInfo;
import nl.telsarex.musictop100hits.SixPackInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class DataManager extends DefaultHandler {

	/**
	 * Created on the first getInstance call and then shared by every caller.
	 */
	private static DataManager _instance = null;
	
	private Top100 top100;
	private String currentTrackReleaseId;
	private ArrayList<Track> favoritesList;
	private String currentCountryCode;
	private String shortUrl;
	private URL currentPreview;
	private URL currentCoverArt;
	/**
	 * Index passed to Top100.getTrack by the artist parsers when the activity is not showing
	 * favorites.
	 */
	private int currentTrack;
	private String currentTrackSharePage;
	private boolean _PRO = false;
	private boolean _AdShown = false;
	private MediaPlayer mediaPlayer;
	/**
	 * Held as Object and cast where it is used: to SixPackInfo in showShare and to ArtistInfo in
	 * the artist parsers.
	 */
	Object activity;
	public ApiRequest api;
	public int top;
	public int index;

	public static synchronized DataManager getInstance() {
		if (_instance == null)
			_instance = new DataManager();
		return _instance;

	}

	public void setActiveActivity(Object activity) {
		this.activity = activity;
	}

	/**
	 * Opens the connection, decodes the stream into a Bitmap and closes it. An IOException is
	 * logged and null is returned, and BitmapFactory also yields null for data it cannot decode.
	 */
	public Bitmap getRemoteImage(final URL aURL) {
		Bitmap bm = null;
		try {
			final URLConnection conn = aURL.openConnection();
			conn.connect();
			final BufferedInputStream bis = new BufferedInputStream(
					conn.getInputStream());
			bm = BitmapFactory.decodeStream(bis);
			bis.close();
		} catch (final IOException e) {
			Log.d("DEBUGTAG", "Oh noooz an error...");
		}

		return bm;
	}

	// A thread REST metodes
	public void generateTop100(String countryCode, boolean loader) {
		// Every generate method has this shape: it executes a new ApiRequest built from this
		// manager, an operation tag, one argument and the loader flag. The request is stored in
		// api, replacing the reference to any earlier one.
		api = (ApiRequest) new ApiRequest(this, "generateTop100", countryCode,
				loader).execute();
	}

	public void generateArtistInfo(String artistName, boolean loader) {
		Log.e("Artistname", artistName);
		api = (ApiRequest) new ApiRequest(this, "generateArtistInfo",
				artistName, loader).execute();
	}

	public void generateArtistImages(String artistName, boolean loader) {
		api = (ApiRequest) new ApiRequest(this, "generateArtistImages",
				artistName, loader).execute();
	}

	public void generateShortLink(String url, boolean loader) {
		api = (ApiRequest) new ApiRequest(this, "share", url, loader).execute();
	}

	public void generateReleaseId(String searchQuery, boolean loader) {
		api = (ApiRequest) new ApiRequest(this, "generateReleaseId",
				searchQuery, loader).execute();
	}

	public void generateSharePage(String json, boolean loader) {
		api = (ApiRequest) new ApiRequest(this, "generateSharePage", json,
				loader).execute();
	}

	public void showShare(final String result) {
		final String shareSubject = "Android Top 100 Music App";
		// With result "abc" the body reads "Check out this great app in the Android Market! abc
		// #musictop100".
		final String shareBody = "Check out this great app in the Android Market! "
				+ result + " #musictop100";
		// A plain-text ACTION_SEND intent, started from activity, which must be a SixPackInfo or
		// the cast throws ClassCastException.
		final Intent shareIntent = new Intent(
				android.content.Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
		shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
		((SixPackInfo) activity).startActivity(shareIntent);
	}

	public void showSharePage(final String bitly) {
	}

	public Top100 getTop100() {
		return top100;
	}

	public void setTop100(Top100 top100) {
		this.top100 = top100;
	}

	public String getCurrentReleaseId() {
		return currentTrackReleaseId;
	}

	public URL getCurrentPreview() {
		return currentPreview;
	}

	public URL getCurrentCoverArt() {
		return currentCoverArt;
	}

	public void setCurrentPreview(int trackPosition) {
	}

	public void setCurrentCoverArt(int trackPosition) {
	}

	public Object getContext() {
		return activity;
	}

	public void parseReleaseId(String response) {

		// An answer that holds no release id leaves none, rather than the previous track's.
		currentTrackReleaseId = null;
		JSONObject jObject = null;
		// The expected path is response.ReleaseSearchResource.Results[0].Release.ReleaseId. A
		// missing key, an empty Results array or text that is not JSON throws JSONException, and
		// parsing moves on to the XML attempt.
		try {
			jObject = new JSONObject(response);

			JSONObject object = jObject.getJSONObject("response")
					.getJSONObject("ReleaseSearchResource");
			JSONArray array = object.getJSONArray("Results");
			JSONObject objectResults = array.getJSONObject(0);
			JSONObject objectResult = objectResults.getJSONObject("Release");
			String releaseId = objectResult.getString("ReleaseId");
			currentTrackReleaseId = releaseId;

			System.out.println(releaseId);

			return;
		} catch (JSONException e) {}
		
		// Not JSON: fall back to reading the release id from an XML response
		try {
			// Only the first release element counts, so a search with three results keeps the
			// first one's id.
			boolean first = true;
			
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(new StringReader (response));
			int eventType = xpp.getEventType();
			
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if(eventType == XmlPullParser.START_DOCUMENT) {
					System.out.println("Start document");
				} else if(eventType == XmlPullParser.START_TAG && xpp.getName().equals("release")) {
					
					if(first) {
						currentTrackReleaseId = xpp.getAttributeValue(null, "id");
						System.out.println("Release = "+ xpp.getAttributeValue(null, "id"));
						first = false;
					}
		        }
				eventType = xpp.next();
		    }
			System.out.println("End document");
			
			
		} catch(Exception e) {
			// A malformed document ends parsing here, and an id already read from an earlier
			// release element is kept.
			e.printStackTrace();
		}
	}

	/**
	 * Builds a fresh Top100 from the feed entries and assigns it only after the loop, so a
	 * JSONException on any entry leaves the previous chart in place.
	 */
	public void parseTop100JSONArray(JSONArray jsonArrayTop100)
			throws JSONException {

		Top100 top100 = new Top100();
		String title;
		String artist;
		String trackTitle;
		String explicitTrackTitle;
		Date release;
		boolean isNew;
		boolean explicit;
		URL coverArtSmall;
		URL coverArtMedium;
		URL coverArtLarge;
		String releaseDate;
		URL preview;

		Track t;
		for (int i = 0; i < jsonArrayTop100.length(); i++) {
			t = new Track();
			explicit = false;
			explicitTrackTitle = null;

			artist = jsonArrayTop100.getJSONObject(i).getJSONObject(
					"im:artist").getString("label");
			trackTitle = jsonArrayTop100.getJSONObject(i).getJSONObject(
					"im:name").getString("label");
			// An attributes object on im:name marks the track explicit. Its im:censoredLabel then
			// becomes the displayed track title instead of the plain name.
			if (jsonArrayTop100.getJSONObject(i).getJSONObject("im:name")
					.has("attributes")) {
				explicit = true;
				explicitTrackTitle = jsonArrayTop100.getJSONObject(i).getJSONObject(
						"im:name").getJSONObject("attributes").getString(
						"im:censoredLabel");
			}
			title = jsonArrayTop100.getJSONObject(i).getJSONObject("title")
					.getString("label");
			releaseDate = jsonArrayTop100.getJSONObject(i).getJSONObject(
					"im:releaseDate").getString("label");
			coverArtSmall = null;
			coverArtMedium = null;
			coverArtLarge = null;
			preview = null;
			// The URLs are read in order: the preview from link[1], then small, medium and large
			// art from im:image[0..2]. A failure keeps the URLs read before it and leaves the rest
			// null.
			try {
				preview = new URL(jsonArrayTop100.getJSONObject(i).getJSONArray(
						"link").getJSONObject(1).getJSONObject("attributes")
						.getString("href"));
				coverArtSmall = new URL(jsonArrayTop100.getJSONObject(i)
						.getJSONArray("im:image").getJSONObject(0).getString(
								"label"));
				
				coverArtMedium = new URL(jsonArrayTop100.getJSONObject(i)
						.getJSONArray("im:image").getJSONObject(1).getString(
								"label"));
				
				coverArtLarge = new URL(jsonArrayTop100.getJSONObject(i)
						.getJSONArray("im:image").getJSONObject(2).getString(
								"label"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			
			// 7 * 24 * 60 * 60 * 1000 is 604,800,000 milliseconds, which still fits in an int, so
			// the product does not overflow before the subtraction.
			Date todayMinus7 = new Date(System.currentTimeMillis()
					- (7 * 24 * 60 * 60 * 1000));
			// Starts as now, so a releaseDate that fails to parse counts as new.
			release = new Date();
			SimpleDateFormat curFormater = new SimpleDateFormat("yyyy-MM-dd");
			try {
				try {
					release = curFormater.parse(releaseDate);
				} catch (ParseException e) {
					e.printStackTrace();
				}
			} catch (android.net.ParseException e) {
				release = null;
				e.printStackTrace();
			}
			// A track is new when its release is on or after the instant seven days back: released
			// three days ago it is new, ten days ago it is not. The parsed date is local midnight,
			// so a date exactly seven days back is usually not new.
			if (todayMinus7.compareTo(release) <= 0)
				isNew = true;
			else
				isNew = false;

			// handle censored titles
			if (explicit == false)
				t.setTrackTitle(trackTitle);
			else
				t.setTrackTitle(explicitTrackTitle);
			t.setIsNew(isNew);
			t.setArtist(artist);
			t.setExplicit(explicit);
			t.setTitle(title);
			t.setReleaseDate(releaseDate);
			t.setCoverArtSmall(coverArtSmall);
			t.setCoverArtMedium(coverArtMedium);
			t.setCoverArtLarge(coverArtLarge);
			t.setPreview(preview);
			t.setPosition(i + 1);
			top100.addTrack(t);
		}
		this.top100 = top100;
	}

	public String getShortUrl() {
		return shortUrl;
	}

	public void setShortUrl(String shortUrl) {
		this.shortUrl = shortUrl;
	}

	public void setCurrentCountryCode(String countryCode) {
		this.currentCountryCode = countryCode;
	}

	public String getCurrentCountryCode() {
		return currentCountryCode;
	}

	/**
	 * Collects the text of size[5] from each image entry's sizes list. A JSONException stops the
	 * loop, but the images gathered so far are still stored.
	 */
	public void parseArtistImages(JSONObject jsonObject) {
		ArrayList<String> images = new ArrayList<String>();
		
		try {
			String imageUrl;
			int imageArraySize = jsonObject.getJSONArray("image").length();
			JSONArray imageArray = jsonObject.getJSONArray("image");
			
			for(int i = 0; i < imageArraySize; i++) {
				imageUrl = imageArray.getJSONObject(i).getJSONObject("sizes").getJSONArray("size").getJSONObject(5).getString("#text");
				images.add(imageUrl);
				System.out.println(imageUrl);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// The ArtistInfo's favoriteList flag picks the target: favorites at its trackPosition,
		// otherwise the chart track at currentTrack. That track's Artist must already be set,
		// since the slideshow is stored through getArtistObject().
		if(((ArtistInfo) activity).favoriteList) {
			favoritesList.get(((ArtistInfo) activity).trackPosition).getArtistObject().setSlideShow(images);
		} else {
			getTop100().getTrack(currentTrack).getArtistObject().setSlideShow(images);
		}
	}

	public void parseSharePage(JSONObject jsonObject) {

		try {
			currentTrackSharePage = jsonObject.getString("link");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

	}

	public void parseArtistInfo(JSONObject jsonObject) {
		String name, headshot, bio;
		String simArtistName;
		String simArtistLink;
		System.out.println(jsonObject.toString());
		Artist artist = new Artist();
		ArrayList<String[]> similarArtists = new ArrayList<String[]>();
		// An error response only prints its message; no Artist is attached, and the track keeps
		// any earlier one.
		if (jsonObject.has("error")) {

			try {
				System.out.println(jsonObject.getString("message"));
			} catch (JSONException e) {
				e.printStackTrace();
			}

		} else {
			try {
				// Any missing field, including an image array shorter than four entries, throws
				// JSONException before the Artist is attached, so nothing on the track changes.
				name = jsonObject.getString("name");
				// The headshot is read from the image entry at index 3.
				headshot = jsonObject.getJSONArray("image").getJSONObject(3)
						.getString("#text");
				bio = jsonObject.getJSONObject("bio").getString("content");
				JSONArray similarArtistsArray = jsonObject.getJSONObject(
						"similar").getJSONArray("artist");
				int similarArtistsSize = similarArtistsArray.length();
				String[] sim;
				System.out.println("Similar artists:");

				// Each similar artist becomes a {name, url} pair, read from the name and url keys
				// of its entry.
				for (int i = 0; i < similarArtistsSize; i++) {
					sim = new String[2];
					simArtistName = similarArtistsArray
							.getJSONObject(i).getString("name");
					sim[0] = simArtistName;
					simArtistLink = similarArtistsArray
							.getJSONObject(i).getString("url");
					sim[1] = simArtistLink;
					similarArtists.add(sim);
					System.out.println(simArtistName);
				}

				artist.setBio(bio);
				artist.setHeadshot(headshot);
				artist.setName(name);
				artist.setSimilarArtist(similarArtists);
				try {
					// Targets the same track as parseArtistImages. If activity is not an
					// ArtistInfo, the new Artist is dropped and the stack trace printed.
					if (((ArtistInfo) activity).favoriteList) {
						favoritesList.get(((ArtistInfo) activity).trackPosition)
							.setArtistObject(artist);
					} else {
						getTop100().getTrack(currentTrack).setArtistObject(artist);
					}
				} catch (ClassCastException e) {
					e.printStackTrace();
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public void setCurrentTrack(int trackPosition) {
		this.currentTrack = trackPosition;
	}

	public int getCurrentTrack() {
		return currentTrack;
	}

	public String getCurrentTrackSharePage() {
		return currentTrackSharePage;
	}

	public void setCurrentTrackSharePage(String currentTrackSharePage) {
		this.currentTrackSharePage = currentTrackSharePage;
	}

	public void setFavorites(ArrayList<Track> favorites) {
		this.favoritesList = favorites;
	}

	public ArrayList<Track> getFavorites() {
		return favoritesList;
	}

	public ApiRequest getApiRequest() {
		return api;
	}
	
	public boolean isPro() {
		return _PRO;
	}

	public void setPro(boolean pro) {
		this._PRO = pro;
	}
	public void setMediaPlayer(MediaPlayer mediaPlayer) {
		this.mediaPlayer = mediaPlayer;
	}
	public MediaPlayer getMediaPlayer() {
		return mediaPlayer;
	}

	public boolean getAdShown() {
		return _AdShown;
	}

	public void setAdShown(boolean adShown) {
		this._AdShown = adShown;
	}
}
