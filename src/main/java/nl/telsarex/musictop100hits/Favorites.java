/*
 * Lists the tracks saved in the favorites database and lets the user open or delete them. onCreate
 * reads every row through FavoritesDBAdapter into Track objects, stores that list in the shared
 * DataManager and binds it to a TopListAdapter on the activity's ListView. A long press reveals
 * the delete button in that row, tracked through the shared bDelete and deleteActive fields.
 * Deleting removes the record by title and reloads the whole list, while a plain tap or a scroll
 * first hides a revealed button. Otherwise a plain tap opens TrackInfo, and any pause finishes
 * this activity.
 */
package nl.telsarex.musictop100hits;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.imageloader.ImageLoader;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import nl.telsarex.androidMusicAppHelpers.FavoritesDBAdapter;
import nl.telsarex.androidMusicAppModel.DataManager;
import nl.telsarex.androidMusicAppModel.Track;

public class Favorites extends ListActivity {
	public Context ctx;
	DataManager data;
	private FavoritesDBAdapter db;
	TopBar topbar;
	RelativeLayout botbar;
	public ListView listview;
	private ArrayList<Track> favorites;
	private TopListAdapter topListAdapter;
	public Button bDelete;
	public boolean deleteActive = false;
	ProgressDialog pd;

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.favorites);
		this.ctx = this;
		this.pd = new ProgressDialog(this);
		this.pd.setMessage("Loading...");
		this.pd.setCancelable(false);
		this.data = DataManager.getInstance();
		this.data.setActiveActivity(this);
		this.initProLite();
		// The adapter object is created once here, and initFavorites opens and closes it on each
		// load.
		db = new FavoritesDBAdapter(this);
		// Errors from building the top bar or loading rows, such as a stored URL that does not
		// parse, are only printed. In that case the screen is left without a list adapter, because
		// setListAdapter comes last in initFavorites.
		try {
			this.initTopBar("Favorites", false);
			this.initFavorites(0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The hint depends on the list held by DataManager, which initFavorites has just replaced
		// if loading succeeded.
		if (data.getFavorites().size() != 0) {
			Toast toast = Toast.makeText(this,
					"Press and hold an item to delete", Toast.LENGTH_LONG);
			toast.show();
		} else {
			Toast toast = Toast.makeText(this,
					"You have not selected any favorites yet",
					Toast.LENGTH_LONG);
			toast.show();
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (this.data.isPro()) {
			menu.removeItem(R.id.cbUpgrade);
		}
		return true;
	}

	/**
	 * @param menu
	 * @return boolean
	 * @function Creates the menu items
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.country_context, menu);
		return true;
	}

	/**
	 * @param item
	 * @return boolean
	 * @function Set actions for the selected menu item
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.cbInformation) {
			Intent intentSixpackInfo = new Intent(this, SixPackInfo.class);
			startActivity(intentSixpackInfo);
		} else if (item.getItemId() == R.id.cbUpgrade) {
			Intent intentUpgrade = new Intent(this, Upgrade.class);
			startActivity(intentUpgrade);
		}
		return true;
	}

	/**
	 * Check whether we are in pro mode. If so, the banner will be removed.
	 */
	private void initProLite() {
		// Only pro mode changes the layout here; lite mode leaves it as inflated.
		if (this.data.isPro() == true) {
			// We are in pro mode
			this.botbar = (RelativeLayout) this.findViewById(R.id.botBar);
			this.botbar.setVisibility(View.GONE);
		}
	}

	/**
	 * Initializes the topbar
	 */
	private void initTopBar(String pageTitle, boolean info) {
		this.topbar = new TopBar(this);
		this.topbar.setTitle(pageTitle);
		this.topbar.setInfoButton(info);
		this.topbar.setFavoriteButton(false);
	}

	/**
	 * Initialize the favorites list
	 * 
	 * @param index
	 * @throws MalformedURLException
	 */
	private void initFavorites(int index) throws MalformedURLException {
		// Each call rebuilds the list from scratch and replaces both the DataManager copy and the
		// list adapter.
		favorites = new ArrayList<Track>();
		db.open();
		Cursor c = db.getAllRecords();
		try {
			if (c.moveToFirst()) {
				do {
					Track t = new Track();
					t.setTitle(c.getString(c.getColumnIndex("title")));
					// Double quotes in stored track titles are shown as single quotes.
					t.setTrackTitle(c.getString(c.getColumnIndex("track_title")).replaceAll("\"", "'"));
					t.setArtist(c.getString(c.getColumnIndex("artist")));
					// A stored URL that does not parse throws MalformedURLException, which stops the
					// load for all rows.
					t.setCoverArtLarge(new URL(c.getString(c.getColumnIndex("cover_art_L"))));
					t.setCoverArtMedium(new URL(c.getString(c.getColumnIndex("cover_art_m"))));
					t.setCoverArtSmall(new URL(c.getString(c.getColumnIndex("cover_art_s"))));
					t.setPreview(new URL(c.getString(c.getColumnIndex("preview"))));
					t.setReleaseDate(c.getString(c.getColumnIndex("release")));
					t.setExplicit(c.getInt(c.getColumnIndex("explicit")));
					favorites.add(t);
				} while (c.moveToNext());
			}
		} finally {
			// The cursor and the database are closed even when a row throws.
			c.close();
			db.close();
		}

		data.setFavorites(favorites);

		topListAdapter = new TopListAdapter(this, R.layout.toplist_item,
				favorites);
		setListAdapter(topListAdapter);
		// The list is positioned at index minus one. For example, deleting the row at position 5
		// makes the reload pass 4, which selects row 3.
		topListAdapter.lv.setSelection(index - 1);
	}

	/**
	 * Finish the activity as soon as it is paused.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// Because pausing finishes the activity, opening TrackInfo also ends this screen.
		this.finish();
	}

	
	/**
	 * The first long press reveals the delete button inside the pressed row's view and marks
	 * deletion as active. The button is then bound to delete the position of the pressed row.
	 */
	AdapterView.OnItemLongClickListener longListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View v,
				final int pos, long id) {
			if (!deleteActive) {
				bDelete = (Button) v.findViewById(R.id.bDelete);
				System.out.println("Long click: " + pos);
				bDelete.setVisibility(View.VISIBLE);
				deleteActive = true;
			}
			// The delete listener captures pos, removes the database record whose title matches
			// that track, and then reloads every favorite, which resets the displayed list.
			bDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					System.out.println("Delete :" + pos);
					db.open();
					db.deleteRecord(favorites.get(pos).getTitle());
					db.close();
					try {
						initFavorites(pos - 1);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			bDelete.clearFocus();
			// Returning true consumes the long press, so no normal click follows it.
			return true;
		}
	};

	@Override
	protected void onListItemClick(ListView l, View v, final int position,
			long id) {
		// While a delete button is visible, a tap only hides it and clears the flag instead of
		// opening the track.
		if (deleteActive) {
			bDelete.setVisibility(View.INVISIBLE);
			System.out.println("toch!");
			deleteActive = false;
		} else {
			System.out.println("click");
			// TrackInfo gets the tapped position together with favoritesList set to true, which
			// marks the position as an index into the favorites.
			Intent intentTrackInfo = new Intent(this, TrackInfo.class);
			intentTrackInfo.putExtra("track", position);
			intentTrackInfo.putExtra("favoritesList", true);
			startActivity(intentTrackInfo);
		}
	}

	/**
	 * Custom overide for the back button. Finishes the activity.
	 */
	public void onBackPressed() {
		// Runs the default back handling and then finishes explicitly.
		super.onBackPressed();
		this.finish();
	}

	/**
	 * A custom adapter is used to display images and text in a listview. The
	 * ImageLoader loads the cover art.
	 * 
	 */
	private class TopListAdapter extends ArrayAdapter<Track> {
		private ArrayList<Track> tracks;
		private ListView lv;
		private ImageLoader il;

		/**
		 * The constructor reaches the outer activity's ListView, so the adapter must be built
		 * after setContentView. It installs the long-press delete listener and a scroll listener
		 * that hides any revealed delete button as soon as the list moves.
		 */
		public TopListAdapter(Context context, int textViewResourceId,
				ArrayList<Track> tracks) {
			super(context, textViewResourceId, tracks);
			this.tracks = tracks;
			lv = getListView();
			lv.setOnItemLongClickListener(longListener);
			lv.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view,
						int scrollState) {
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
					if (deleteActive) {
						bDelete.setVisibility(View.INVISIBLE);
						deleteActive = false;
					}
				}
			});
			this.il = new ImageLoader();
		}

		/**
		 * Reuses the row view it is given and inflates toplist_item otherwise. Because rows are
		 * reused, both badges are set visible or invisible on every call, not only when they
		 * should show.
		 */
		public View getView(int position, View v, ViewGroup parent) {
			View view = v;
			if (view == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = vi.inflate(R.layout.toplist_item, null);
			}
			Track t = tracks.get(position);
			if (t != null) {
				TextView tvTrackTitle = (TextView) view
						.findViewById(R.id.tvTrackTitle);
				TextView tvArtist = (TextView) view
						.findViewById(R.id.tvArtist);
				ImageView ivNewBadge = (ImageView) view
						.findViewById(R.id.ivNewBadge);
				ImageView ivExpBadge = (ImageView) view
						.findViewById(R.id.ivExplicitBadge);
				ImageView ivCoverArt = (ImageView) view
						.findViewById(R.id.ivCoverArt);
				// The small cover art URL, selected with the key "S", is bound to the image view
				// through ImageLoader.
				il.bind(this, ivCoverArt, t.getCoverArt("S").toString());
				ivCoverArt.setMaxHeight(40);
				ivCoverArt.setMaxWidth(40);
				if (t.isNew()) {
					ivNewBadge.setVisibility(View.VISIBLE);
				} else {
					ivNewBadge.setVisibility(View.INVISIBLE);
				}
				if (t.isExplicit()) {
					ivExpBadge.setVisibility(View.VISIBLE);
				} else {
					ivExpBadge.setVisibility(View.INVISIBLE);
				}

				if (tvTrackTitle != null) {
					tvTrackTitle.setText(t.getTrackTitle());
				}
				if (tvArtist != null) {
					tvArtist.setText(t.getArtist());
				}
			}
			return view;
		}
	}
}
