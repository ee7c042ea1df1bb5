/*
 * Sorts a touch by the distance between its down and up points. More than 100 px of mostly
 * horizontal travel is a left or right swipe; otherwise more than 100 px of vertical travel is an
 * up or down swipe; anything shorter is passed on as a click.
 */
package nl.telsarex.musictop100hits;

import android.view.MotionEvent;
import android.view.View;

/**
 * Turns a drag over a view into a swipe of the SwipeInterface; a tap stays the view's own click.
 */
public class ActivitySwipeDetector implements View.OnTouchListener {

	static final int MIN_DISTANCE = 100;
	private SwipeInterface activity;
	private float downX, downY;

	public ActivitySwipeDetector(SwipeInterface activity) {
		this.activity = activity;
	}

	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			downX = event.getX();
			downY = event.getY();
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			float deltaX = event.getX() - downX;
			float deltaY = event.getY() - downY;
			// Equal distances count as horizontal. For example, dx -250 with dy 10 calls
			// right2left, and dx 50 with dy 150 calls top2bottom.
			if (Math.abs(deltaX) > MIN_DISTANCE && Math.abs(deltaX) >= Math.abs(deltaY)) {
				if (deltaX > 0)
					activity.left2right(v);
				else
					activity.right2left(v);
			} else if (Math.abs(deltaY) > MIN_DISTANCE) {
				if (deltaY > 0)
					activity.top2bottom(v);
				else
					activity.bottom2top(v);
			} else {
				// A short touch becomes a click here, because returning true below keeps the view
				// from handling the touch itself.
				v.performClick();
			}
		}
		// Consumes every event, ACTION_MOVE included, so the view gets no other touch handling.
		return true;
	}
}
