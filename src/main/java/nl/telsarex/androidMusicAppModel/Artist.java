/*
 * Holds the details kept for one artist: name, biography, a headshot image string, a list of
 * slideshow image strings and similar artists. DataManager's parsers fill it in and attach it to a
 * Track.
 */
package nl.telsarex.androidMusicAppModel;

import java.util.ArrayList;

public class Artist {

	String name;
	String bio;
	/**
	 * Set from the image entry at index 3 when parsed.
	 */
	String headshot;
	ArrayList<String> slideShow;
	/**
	 * Each entry is a two-element array, with the name at index 0 and the link at index 1.
	 */
	ArrayList<String[]> similarArtist;
	
	
	public Artist() {}

	public String getName() {return name;}
	public void setName(String name) {this.name = name;}
	public String getBio() {return bio;}
	public void setBio(String bio) {this.bio = bio;}
	public ArrayList<String> getSlideShow() {return slideShow;}
	public void setSlideShow(ArrayList<String> slideShow) {this.slideShow = slideShow;}
	public ArrayList<String[]> getSimilarArtist() {return similarArtist;}
	public void setSimilarArtist(ArrayList<String[]> similarArtists) {this.similarArtist = similarArtists;}
	public String getHeadshot() {return headshot;}
	public void setHeadshot(String headshot) {this.headshot = headshot;}
}
