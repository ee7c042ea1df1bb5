/*
 * Drives the home, chart, info and upgrade screens under Robolectric and checks what a user sees
 * and which screen each action starts. Each test builds its screens through the base class's
 * helpers, presses views or menu items, and reads the started intent back from the activity's
 * shadow. Dialog button handling is posted to the main looper, so the tests idle it before
 * checking whether an activity is finishing. The pro test switches the shared DataManager
 * singleton into pro mode before building any screen, so every screen it checks is built in that
 * mode.
 */
package nl.telsarex.musictop100hits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.Button;

import nl.telsarex.androidMusicAppModel.DataManager;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

public class CountrySelectTest extends AppTestBase {

	@Test
	public void homeShowsTheCountriesAndOpensTheChartOfOne() {
		CountrySelect home = home();
		assertEquals("Music Top 100 Hits", text(home, R.id.tvTitle));
		assertEquals(View.VISIBLE, home.findViewById(R.id.botBar).getVisibility());
		// The home screen holds 34 country buttons, and each one must be shown and carry a label,
		// so a layout change that hides or blanks any of them fails here.
		assertEquals(34, home.buttonsStrings.length);
		for (int i = 0; i < home.buttonsStrings.length; i++) {
			Button b = home.buttonsObjects[i];
			assertTrue(b.isShown());
			assertTrue(b.getText().length() > 0);
		}
		// The chart is told which country to show only through the countryCode extra, here the
		// two-letter code "ca" for the Canada button.
		home.findViewById(R.id.bCanada).performClick();
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(TopList.class.getName(), intent.getComponent().getClassName());
		assertEquals("ca", intent.getStringExtra("countryCode"));
	}

	@Test
	public void backAsksBeforeClosingTheApp() {
		CountrySelect home = home();
		home.onBackPressed();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Are you sure you want to exit?", shadowOf(ask).getMessage().toString());
		// The negative answer dismisses the exit question; idling the main looper runs the posted
		// click handling, after which the home screen must still be alive.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(home.isFinishing());

		home.onBackPressed();
		// A second back press asks again, and this time the positive answer must finish the home
		// screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(home.isFinishing());
	}

	@Test
	public void topBarButtonsOpenTheirScreens() throws Exception {
		TopList chart = chart();
		chart.findViewById(R.id.bHome).performClick();
		Intent intent = shadowOf(chart).getNextStartedActivity();
		assertEquals(CountrySelect.class.getName(), intent.getComponent().getClassName());
		// Home is started with FLAG_ACTIVITY_CLEAR_TOP, so going home from a chart drops the
		// screens stacked above it instead of piling another home on top.
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

		chart.findViewById(R.id.bFav).performClick();
		assertEquals(Favorites.class.getName(), shadowOf(chart).getNextStartedActivity().getComponent().getClassName());

		CountrySelect home = home();
		home.findViewById(R.id.bSixpackInfo).performClick();
		next(home, SixPackInfo.class);

		// The menu button opens a popup window rather than an activity, so the test counts the
		// window roots before and after the click and expects exactly one more.
		int windows = WindowManagerGlobal.getInstance().getViewRootNames().length;
		home.findViewById(R.id.bMenu).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(windows + 1, WindowManagerGlobal.getInstance().getViewRootNames().length);
	}

	@Test
	public void optionsMenuOpensInformationAndUpgrade() throws Exception {
		TopList chart = chart();
		// clickMenuItem calls the options-menu handler directly, so the information and upgrade
		// items are checked without the menu being opened on screen.
		shadowOf(chart).clickMenuItem(R.id.cbInformation);
		next(chart, SixPackInfo.class);
		shadowOf(chart).clickMenuItem(R.id.cbUpgrade);
		next(chart, Upgrade.class);
	}

	@Test
	public void infoScreenSharesAShortLinkToTheApp() throws Exception {
		CountrySelect home = home();
		home.findViewById(R.id.bSixpackInfo).performClick();
		SixPackInfo info = next(home, SixPackInfo.class);
		assertEquals(info.getString(R.string.info_text), text(info, R.id.tvInfoText));

		info.findViewById(R.id.bShare).performClick();
		// The share text waits on a pending request for the short link, so awaitApi runs before
		// the share intent is read; the link must be a bit.ly address inside the shared text.
		awaitApi();
		Intent share = shadowOf(info).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		String link = DataManager.getInstance().getShortUrl();
		assertTrue(link.startsWith("http://bit.ly/"));
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(link));
	}

	@Test
	public void upgradeScreenShowsProAndOpensItsMarketPage() {
		CountrySelect home = home();
		shadowOf(home).clickMenuItem(R.id.cbUpgrade);
		Upgrade upgrade = next(home, Upgrade.class);
		WebView info = (WebView) upgrade.findViewById(R.id.wvProInfo);
		// The pro description is loaded into the web view as data rather than from a URL, so its
		// text is read back from the shadow's last loaded data.
		assertTrue(shadowOf(info).getLastLoadData().data.contains("No ads"));
		upgrade.findViewById(R.id.bUpgrade).performClick();
		assertEquals("market://details?id=nl.telsarex.musictop100hits.pro",
				shadowOf(upgrade).getNextStartedActivity().getDataString());
	}

	@Test
	public void proModeDropsTheAdsAndTheUpgrade() throws Exception {
		// Pro mode is set before the first screen is built because the screens read it while they
		// set themselves up.
		DataManager.getInstance().setPro(true);
		CountrySelect home = home();
		assertEquals(View.GONE, home.findViewById(R.id.botBar).getVisibility());
		assertEquals("Music Top 100 Hits PRO", text(home, R.id.tvTitle));
		assertEquals(R.drawable.bg_pro,
				shadowOf(home.findViewById(R.id.rlContainer).getBackground()).getCreatedFromResId());

		// Both the home and the chart screen must hide the ad bar and, once their menu is created,
		// keep the information item while leaving out the upgrade item.
		Activity[] screens = { home, chart() };
		for (Activity screen : screens) {
			assertEquals(View.GONE, screen.findViewById(R.id.botBar).getVisibility());
			RoboMenu menu = new RoboMenu(screen);
			// Creating and then preparing the menu follows the order the platform uses, so the
			// check holds whichever of the two callbacks drops the upgrade item.
			screen.onCreateOptionsMenu(menu);
			screen.onPrepareOptionsMenu(menu);
			assertNotNull(menu.findItem(R.id.cbInformation));
			assertNull(menu.findItem(R.id.cbUpgrade));
		}
	}

	@Test
	public void adWhirlHidesTheAdContainer() {
		CountrySelect home = home();
		// Destroying the ad must collapse its container to GONE so it no longer takes layout
		// space.
		new AdWhirl(home).destroyAd();
		assertEquals(View.GONE, home.findViewById(R.id.llAdWhirl).getVisibility());
	}
}
