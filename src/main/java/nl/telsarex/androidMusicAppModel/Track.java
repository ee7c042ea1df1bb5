/*
 * Holds one chart entry as parsed from the feed: its 1-based position, full title, artist and
 * track name, explicit and new flags, a preview URL and three cover-art URLs. It also carries an
 * Artist filled in later by the artist parsers.
 */
package nl.telsarex.androidMusicAppModel;

import java.net.URL;
import java.util.Date;

public class Track {

	private int position;
	private String title;
	private String artist;
	/**
	 * The name shown for the track; for explicit tracks the parser stores the censored label here.
	 */
	private String trackTitle;

	Date release;
	boolean explicit;
	boolean isNew;

	private URL preview;
	private URL coverArtSmall;
	private URL coverArtMedium;
	private URL coverArtLarge;
	/**
	 * Null until setArtistObject is called.
	 */
	Artist artistObject;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getArtist() {
		return artist;
	}

	public void setArtist(String artist) {
		this.artist = artist;
	}

	public String getTrackTitle() {
		return trackTitle;
	}

	public void setTrackTitle(String trackTitle) {
		this.trackTitle = trackTitle;
	}

	/**
	 * Picks the art by a one-letter size in either case: "L", "M" or "S". Any other string returns
	 * null, and a null size throws NullPointerException.
	 */
	public URL getCoverArt(String size) {

		URL coverArt = null;

		if (size.equals("L") || size.equals("l"))
			coverArt = coverArtLarge;
		else if (size.equals("M") || size.equals("m"))
			coverArt = coverArtMedium;
		else if (size.equals("S") || size.equals("s"))
			coverArt = coverArtSmall;

		return coverArt;
	}

	public void setCoverArtMedium(URL coverArt) {
		coverArtMedium = coverArt;
	}

	public void setCoverArtLarge(URL coverArt) {
		coverArtLarge = coverArt;
	}

	public void setCoverArtSmall(URL coverArt) {
		coverArtSmall = coverArt;
	}

	public URL getPreview() {
		return preview;
	}

	public void setPreview(URL preview) {
		this.preview = preview;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}
	
	public void setReleaseDate(String date) {
		
	}
	
	public Date getReleaseDate() {
		
		return null;	
	}

	public boolean isNew() {
		return isNew;
	}
	
	public void setIsNew(boolean value) {
		isNew = value;
	}
	
	public boolean isExplicit() {
		return explicit;
	}
	
	public void setExplicit(boolean value) {
		explicit = value;
	}

	public Artist getArtistObject() {
		return artistObject;
	}

	public void setArtistObject(Artist artistObject) {
		this.artistObject = artistObject;
	}
	
	/**
	 * Maps an int flag: 0 is not explicit, and any other value, negative included, is explicit.
	 */
	public void setExplicit(int value) {
		if (value == 0)
			explicit = false;
		else
			explicit = true;
	}
}
