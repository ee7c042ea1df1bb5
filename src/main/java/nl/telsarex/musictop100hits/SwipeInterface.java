package nl.telsarex.musictop100hits;

import android.view.View;

/**
 * Told by ActivitySwipeDetector which way the finger swept over a view.
 */
public interface SwipeInterface {

	/**
	 * Each name gives the finger's direction, e.g. left2right for a sweep from left to right. Each
	 * receives the view swept over.
	 */
	public void bottom2top(View v);

	public void left2right(View v);

	public void right2left(View v);

	public void top2bottom(View v);
}
