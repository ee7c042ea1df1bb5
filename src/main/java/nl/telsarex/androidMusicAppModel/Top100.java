package nl.telsarex.androidMusicAppModel;

import java.util.ArrayList;

/**
 * The chart of one country, in the order DataManager.parseTop100JSONArray adds its tracks.
 */
public class Top100 {

	private ArrayList<Track> tracks = new ArrayList<Track>();

	public void addTrack(Track track) {
		tracks.add(track);
	}

	/**
	 * The list itself, so changes made through it change the chart.
	 */
	public ArrayList<Track> getTracks() {
		return tracks;
	}

	/**
	 * Takes the 1-based chart position: getTrack(1) is the number one.
	 */
	public Track getTrack(int position) {
		// Position 0, or one past the last track, throws IndexOutOfBoundsException.
		return tracks.get(position - 1);
	}
}
