/*
 * A ListView with a header row that drives a four-state refresh cycle. dispatchTouchEvent watches
 * drags while the first row is visible and switches between the pull and release labels by
 * comparing the drag distance with the header's height. Lifting the finger in the release state,
 * or tapping the header, enters REFRESHING and calls the listener. Touch tracking stops while
 * refreshing, and only onRefreshComplete, called by the owner, brings the view back to the tap
 * state. Every event still goes on to the ListView.
 */
package nl.telsarex.musictop100Widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import nl.telsarex.musictop100hits.R;

/**
 * A ListView with a refresh header on top: pulling the list down past the header, or tapping
 * the header, asks the OnRefreshListener for new data.
 */
public class PullToRefreshListView extends ListView {

	private static final int TAP_TO_REFRESH = 1;
	private static final int PULL_TO_REFRESH = 2;
	private static final int RELEASE_TO_REFRESH = 3;
	private static final int REFRESHING = 4;

	private OnRefreshListener onRefreshListener;
	private RelativeLayout refreshView;
	private TextView refreshViewText;
	private ImageView refreshViewImage;
	private ProgressBar refreshViewProgress;
	private TextView refreshViewLastUpdated;
	/**
	 * Starts in the tap state, matching the header's first label.
	 */
	private int refreshState = TAP_TO_REFRESH;
	private float lastMotionY;

	public interface OnRefreshListener {
		public void onRefresh();
	}

	public PullToRefreshListView(Context context) {
		super(context);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		refreshView = (RelativeLayout) LayoutInflater.from(context).inflate(
				R.layout.pull_to_refresh_header, this, false);
		refreshViewText = (TextView) refreshView.findViewById(R.id.pull_to_refresh_text);
		refreshViewImage = (ImageView) refreshView.findViewById(R.id.pull_to_refresh_image);
		refreshViewProgress = (ProgressBar) refreshView.findViewById(R.id.pull_to_refresh_progress);
		refreshViewLastUpdated = (TextView) refreshView.findViewById(R.id.pull_to_refresh_updated_at);
		refreshView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (refreshState != REFRESHING) {
					refresh();
				}
			}
		});
		// Not selectable, so a tap on the header never reaches the list's item click
		addHeaderView(refreshView, null, false);
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		this.onRefreshListener = onRefreshListener;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (refreshState != REFRESHING) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				lastMotionY = event.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				// Position 0 is the header, so the drag counts only while the top of the list is
				// showing; further down, a drag just scrolls.
				if (getFirstVisiblePosition() == 0) {
					// Measured from ACTION_DOWN, not from the previous move. With a 60 px header,
					// a 70 px pull means release and 30 px means pull, and moving back to 30 px
					// returns to pull. An upward drag leaves the state unchanged.
					float pulled = event.getY() - lastMotionY;
					if (pulled > refreshView.getHeight()) {
						setState(RELEASE_TO_REFRESH, R.string.pull_to_refresh_release_label);
					} else if (pulled > 0) {
						setState(PULL_TO_REFRESH, R.string.pull_to_refresh_pull_label);
					}
				}
				break;
			case MotionEvent.ACTION_UP:
				if (refreshState == RELEASE_TO_REFRESH) {
					refresh();
				} else if (refreshState == PULL_TO_REFRESH) {
					setState(TAP_TO_REFRESH, R.string.pull_to_refresh_tap_label);
				}
				break;
			}
		}
		// Always passed on, so scrolling and item clicks work as in a plain ListView.
		return super.dispatchTouchEvent(event);
	}

	private void setState(int state, int label) {
		refreshState = state;
		refreshViewText.setText(label);
	}

	private void refresh() {
		setState(REFRESHING, R.string.pull_to_refresh_refreshing_label);
		// Swaps the arrow for the spinner until onRefreshComplete swaps them back.
		refreshViewImage.setVisibility(View.GONE);
		refreshViewProgress.setVisibility(View.VISIBLE);
		// The listener is optional; without one the view stays REFRESHING until onRefreshComplete
		// is called.
		if (onRefreshListener != null) {
			onRefreshListener.onRefresh();
		}
	}

	/**
	 * Back to the tap label, with the given text (the time of the update) below it.
	 */
	public void onRefreshComplete(CharSequence lastUpdated) {
		setState(TAP_TO_REFRESH, R.string.pull_to_refresh_tap_label);
		refreshViewProgress.setVisibility(View.GONE);
		refreshViewImage.setVisibility(View.VISIBLE);
		refreshViewLastUpdated.setText(lastUpdated);
		refreshViewLastUpdated.setVisibility(View.VISIBLE);
	}
}
