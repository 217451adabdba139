/*
 * Checks the parts that screens share after StandIn.loginAsTester: the drawer list and where its
 * items lead, logout, the action bar's custom account view, the cookie warning and ad slot, and
 * the return to SplashScreen when the last action is too old. Screens that get started are checked
 * through Robolectric's queue of started intents and are not run.
 */
package de.pelnevan.comunio2016;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import de.guj.ems.mobile.sdk.views.GuJEMSAdView;

/** The drawer, the action bar, logout and the screen base (loading, cookie warning, timeout, ads). */
/* a screen tall enough for every drawer row */
@Config(qualifiers = "w400dp-h1200dp")
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

	@Before
	public void setUp() throws Exception {
		StandIn.loginAsTester();
	}

	/**
	 * Drawer items carry a string resource id as their item id, so the position is found by
	 * matching ids, not by a fixed order; an id missing from the list fails the test.
	 */
	private static int position(ListView list, int stringId) {
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItemId(i) == stringId)
				return i;
		throw new AssertionError("no drawer item " + stringId);
	}

	@Test
	public void drawerOpensScreensAndLogsOut() throws Exception {
		Activity news = StandIn.openScreen(R.string.News);
		assertEquals("Tom Tester", ((TextView) news.findViewById(R.id.TextPlayerName)).getText().toString());
		assertEquals("Kickers", ((TextView) news.findViewById(R.id.TextCommunityName)).getText().toString());
		ListView list = (ListView) news.findViewById(R.id.left_drawer_list);
		assertEquals("a community leader also gets Admin", 9, list.getAdapter().getCount());

		int pos = position(list, R.string.Leaderboard);
		list.performItemClick(list.getChildAt(pos), pos, list.getAdapter().getItemId(pos));
		Intent next = shadowOf(news).getNextStartedActivity();
		assertEquals(ActivityLeaderboard.class.getName(), next.getComponent().getClassName());
		// The target screen receives the drawer position in its activity extra.
		assertEquals(pos, next.getIntExtra("activity", -1));

		pos = position(list, R.string.Logout);
		list.performItemClick(list.getChildAt(pos), pos, list.getAdapter().getItemId(pos));
		next = shadowOf(news).getNextStartedActivity();
		// Logout must start SplashScreen with forceAccountView set, clear ComunioParser.isLoggedIn
		// and finish the current screen.
		assertEquals(SplashScreen.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("forceAccountView", false));
		assertFalse(ComunioParser.isLoggedIn);
		assertTrue(news.isFinishing());
	}

	@Test
	public void actionBarShowsTheAccount() throws Exception {
		android.support.v7.app.AppCompatActivity news = (android.support.v7.app.AppCompatActivity) StandIn.openScreen(R.string.News);
		View bar = news.getSupportActionBar().getCustomView();
		assertEquals("tester", ((TextView) bar.findViewById(R.id.textName)).getText().toString());
		// The budget text must equal the string that State.accountInfo formats, so the formatting
		// is not repeated here.
		assertEquals(State.accountInfo.getBalanceAsString(), ((TextView) bar.findViewById(R.id.textBudget)).getText().toString());
	}

	@Test
	public void cookieWarningShowsOnceAndAdSlotHoldsTheBanner() throws Exception {
		Activity news = StandIn.openScreen(R.string.News);
		ViewGroup adBar = (ViewGroup) news.findViewById(R.id.AdBar);
		// The ad slot inside AdBar holds the imported ad view class.
		assertTrue(adBar.findViewById(R.id.AdInstance) instanceof GuJEMSAdView);
		View warning = news.findViewById(R.id.CookieWarning);
		assertNotNull(warning);
		warning.findViewById(R.id.buttonClose).performClick();
		assertEquals(View.GONE, warning.getVisibility());

		// A screen opened after the warning was closed has no warning view at all, so the
		// dismissal outlasts the screen.
		Activity again = StandIn.openScreen(R.string.Settings);
		assertNull(again.findViewById(R.id.CookieWarning));
	}

	@Test
	public void expiredSessionGoesBackToTheSplashScreenToLogInAgain() throws Exception {
		// Moves the last action 301 seconds into the past, counted in seconds since the epoch, as
		// the division by 1000 shows.
		State.lastActionTime = System.currentTimeMillis() / 1000 - 301;
		Intent i = State.GetIntentFromId(Robolectric.buildActivity(Activity.class).get(), R.string.Market);
		Activity market = Robolectric.buildActivity(ActivityMarket.class, i).setup().get();
		// Starting the market itself must redirect: SplashScreen is started and the market
		// finishes.
		Intent next = shadowOf(market).getNextStartedActivity();
		assertEquals(SplashScreen.class.getName(), next.getComponent().getClassName());
		assertTrue(market.isFinishing());
	}
}
