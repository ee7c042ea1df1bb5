/*
 * Wires the four buttons of the top bar layout that each screen includes; the constructor must run
 * after setContentView, since it finds the views in the activity. One listener handles all four
 * buttons by view id. Screens hide Info or Favorites with the setters, and can take the Home and
 * Favorites buttons to change them.
 */
package nl.telsarex.musictop100hits;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * The bar at the top of each screen, from the included layout top_bar: the title, Home,
 * Favorites, Info and Menu.
 */
public class TopBar implements View.OnClickListener {

	Activity activity;
	TextView tvTitle;
	Button bHome, bFav, bSixpackInfo, bMenu;

	public TopBar(Activity activity) {
		this.activity = activity;
		tvTitle = (TextView) activity.findViewById(R.id.tvTitle);
		bHome = (Button) activity.findViewById(R.id.bHome);
		bFav = (Button) activity.findViewById(R.id.bFav);
		bSixpackInfo = (Button) activity.findViewById(R.id.bSixpackInfo);
		bMenu = (Button) activity.findViewById(R.id.bMenu);
		bHome.setOnClickListener(this);
		bFav.setOnClickListener(this);
		bSixpackInfo.setOnClickListener(this);
		bMenu.setOnClickListener(this);
	}

	public void setTitle(String title) {
		tvTitle.setText(title);
	}

	public void setInfoButton(boolean show) {
		bSixpackInfo.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	public void setFavoriteButton(boolean show) {
		bFav.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/**
	 * Returns the live button; setting a new click listener on it replaces this TopBar's handling
	 * of Favorites.
	 */
	public Button getFavButton() {
		return bFav;
	}

	public Button getHomeButton() {
		return bHome;
	}

	public void onClick(View v) {
		if (v.getId() == R.id.bHome) {
			// Back to the home screen, closing the screens above it
			Intent intentHome = new Intent(activity, CountrySelect.class);
			// CLEAR_TOP finishes the screens above an existing CountrySelect, and SINGLE_TOP hands
			// that instance the intent instead of creating a new one.
			intentHome.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			activity.startActivity(intentHome);
		} else if (v.getId() == R.id.bFav) {
			activity.startActivity(new Intent(activity, Favorites.class));
		} else if (v.getId() == R.id.bSixpackInfo) {
			activity.startActivity(new Intent(activity, SixPackInfo.class));
		} else if (v.getId() == R.id.bMenu) {
			// Opens the current activity's options menu, the same menu as the hardware Menu key.
			activity.openOptionsMenu();
		}
	}
}
