/*
 * Covers the news screen (reading, posting and how posted text is encoded), the feeds shown under
 * a German locale, the about screen with its page, buttons and tracking opt-out, and the loading,
 * caching and update check of player pictures. Requests are checked against the bodies recorded by
 * StandIn.server, and count() lets a test wait for a call made after a given moment. One test
 * changes the default locale, and tearDown restores the one captured when the test object was
 * built. The picture test clears static LoadImageScheduler fields through reflection before it
 * loads anything.
 */
package de.pelnevan.comunio2016;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import de.pelnevan.comunio2016.data.ImageUpdateCheck;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import java.io.File;
import java.io.StringReader;
import java.util.Locale;

import standin.GameServer;

/** News, posting news, the outside feeds, about and the images. */
@Config(qualifiers = "w400dp-h1200dp")
@RunWith(RobolectricTestRunner.class)
public class NewsTest {
	/**
	 * Captured when the test instance is created, before any test changes the default.
	 */
	private final Locale locale = Locale.getDefault();

	@Before
	public void setUp() throws Exception {
		StandIn.loginAsTester();
	}

	@After
	public void tearDown() {
		// Restores the locale that germanNewsShowsTheOutsideFeeds changes, so the next test starts
		// with the original default.
		Locale.setDefault(locale);
	}

	private static int count(String method) {
		// Counts the bodies that contain comunio. followed by the method and a <; for example
		// count("getNews") matches comunio.getNews</methodName> but not comunio.getNewsX, because
		// the trailing < ends the match at the method name.
		int n = 0;
		for (GameServer.Request r : StandIn.server.requests())
			if (r.body.contains("comunio." + method + "<"))
				n++;
		return n;
	}

	@Test
	public void newsShownAndNewEntryPosted() throws Exception {
		final ActivityNews news = (ActivityNews) StandIn.openScreen(R.string.News);
		ViewGroup scroller = (ViewGroup) news.findViewById(R.id.ScrollContentWrapper);
		WebView web = (WebView) scroller.getChildAt(0);
		// The news HTML is read from the last loadDataWithBaseURL call on the WebView that is the
		// first child of the scroll wrapper.
		String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
		assertTrue(html.contains("Welcome") && html.contains("The season starts on Friday."));

		// The floating button opens the posting form.
		news.findViewById(R.id.fab).performClick();
		View form = news.findViewById(R.id.ButtonSubmitNews);
		assertTrue(form.isShown());
		// a missing text is refused by the app itself
		((TextView) news.findViewById(R.id.NewsHeadline)).setText("Hello");
		form.performClick();
		StandIn.idleUntil(() -> news.getSupportFragmentManager().findFragmentByTag("dialog") != null);
		assertEquals(news.getString(R.string.NewsFieldMissing), ((TextView) ((DialogFragment) news.getSupportFragmentManager()
				.findFragmentByTag("dialog")).getDialog().findViewById(android.R.id.message)).getText().toString());
		// No setNews request may have been recorded at this point.
		assertEquals(null, StandIn.sent("setNews"));

		// Taken before the second submit, so the wait below ends only when a getNews call is made
		// after the post.
		int before = count("getNews");
		((TextView) news.findViewById(R.id.NewsText)).setText("Good luck to all!");
		form.performClick();
		StandIn.idleUntil(() -> count("getNews") > before);
		StandIn.waitForLoading();
		GameServer.Request post = StandIn.sent("setNews");
		assertTrue(post.body.contains("Hello") && post.body.contains("Good luck to all!"));
	}

	@Test
	public void newsWithMarkupCharactersIsSentAsText() throws Exception {
		final ActivityNews news = (ActivityNews) StandIn.openScreen(R.string.News);
		news.findViewById(R.id.fab).performClick();
		((TextView) news.findViewById(R.id.NewsHeadline)).setText("Wurst & Salat");
		((TextView) news.findViewById(R.id.NewsText)).setText("<3 for \"all\"");
		// Counted before the click, so the wait ends when the new setNews call is recorded.
		final int before = count("setNews");
		news.findViewById(R.id.ButtonSubmitNews).performClick();
		StandIn.idleUntil(() -> count("setNews") > before);
		StandIn.waitForLoading();
		String body = StandIn.sent("setNews").body;
		// The body is cut at <?xml so only the XML-RPC call is parsed; the parse fails if the &, <
		// or quotes were not escaped, and getTextContent returns the decoded text, which must
		// match what was typed.
		Document call = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(body.substring(body.indexOf("<?xml")))));
		String params = call.getDocumentElement().getTextContent();
		assertTrue(params, params.contains("Wurst & Salat") && params.contains("<3 for \"all\""));
	}

	@Test
	public void germanNewsShowsTheOutsideFeeds() throws Exception {
		Locale.setDefault(Locale.GERMANY);
		// DetermineLocale is called after the default changes, so the app takes up German before
		// the screen opens.
		State.DetermineLocale();
		final Activity news = StandIn.openScreen(R.string.News);
		final ViewGroup sport = (ViewGroup) news.findViewById(R.id.KickweltDataWrapper);
		// Feed entries load after the screen opens, so the wait is for the child at index 1 that
		// the checks read.
		StandIn.idleUntil(() -> sport.getChildCount() > 1);
		assertEquals("France win the opener", ((TextView) sport.getChildAt(1).findViewById(R.id.textView2)).getText().toString());
		// The entry text ends with the [mehr...] marker appended after it.
		assertEquals("Payet scores late. [mehr...]", ((TextView) sport.getChildAt(1).findViewById(R.id.textView3)).getText().toString());
		// an image address without an extension still shows its entry; one with no image ends the list
		assertEquals(3, sport.getChildCount());

		final ViewGroup blog = (ViewGroup) news.findViewById(R.id.ExtraDataWrapper);
		StandIn.idleUntil(() -> blog.getChildCount() > 1);
		assertEquals("Lineup tips for matchday 2", ((TextView) blog.getChildAt(1).findViewById(R.id.textView2)).getText().toString());
	}

	@Test
	public void aboutShowsItsPagesAndButtons() throws Exception {
		Activity about = StandIn.openScreen(R.string.About);
		WebView page = (WebView) about.findViewById(R.id.TextContent);
		// The page HTML is read from the last loadDataWithBaseURL call.
		String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
		assertTrue(html.contains("About this app") || html.contains("Privacy"));
		assertTrue("the footer is cut off", !html.contains("footer</div>"));

		about.findViewById(R.id.ButtonImpressum).performClick();
		Intent web = shadowOf(about).getNextStartedActivity();
		assertEquals("http://core.comunio2016.com/contact.phtml", web.getDataString());
		about.findViewById(R.id.ButtonSettings).performClick();
		assertEquals(ActivitySettings.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void trackingOptOutLastsThroughTheOtherTabs() throws Exception {
		Activity about = StandIn.openScreen(R.string.About);
		CheckBox optIn = (CheckBox) about.findViewById(R.id.enableINFOnline);
		// The box starts checked, and one click turns tracking off.
		assertTrue("tracking is on after the first start", optIn.isChecked());
		optIn.performClick();
		// the pager drops and re-creates the pages (and their hidden check boxes) on the way
		TabHost tabs = (TabHost) about.findViewById(R.id.tabhost);
		// Visits tabs 0 to 3 and back again; after each change the main looper runs so recreated
		// pages are bound, and then a newly opened AccountDatabase and the AnalyticsWrapper
		// instance must both still report 0.
		for (int tab : new int[] {0, 1, 2, 3, 2, 1, 0}) {
			tabs.setCurrentTab(tab);
			shadowOf(android.os.Looper.getMainLooper()).idle();
			AccountDatabase adb = new AccountDatabase(about);
			assertEquals("on tab " + tab, 0, adb.GetINFOnline());
			adb.Close();
			assertEquals(0, AnalyticsWrapper.getInstance(about).active);
		}
	}

	@Test
	public void playerPictureFetchedCachedAndCheckedForANewerOne() throws Exception {
		Player p = new Player();
		p.id = 7;
		p.teamId = 5;
		p.name = "Kroos";
		Activity act = StandIn.openScreen(R.string.Settings);
		// a fresh process: the shared image queue may still hold the unfinished loads of earlier tests' screens
		for (String field : new String[] {"imageGet", "mMemoryCache"}) {
			java.lang.reflect.Field f = LoadImageScheduler.class.getDeclaredField(field);
			f.setAccessible(true);
			f.set(null, null);
		}
		final ImageView photo = (ImageView) p.getAsBatchLayout(act).findViewById(R.id.PlayerPhoto);
		// the 40 pixel wide picture, sampled down by 4 for a view narrower than 75
		StandIn.idleUntil(() -> photo.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() == 10);
		// The fetched picture is stored under the player id, as p7.dat for id 7.
		assertTrue(new File(State.imageDir, "p7.dat").exists());

		// the host's mtime.dat says when each picture last changed
		final ImageUpdateCheck check = new ImageUpdateCheck();
		final PendingRequest old = new PendingRequest(act, null, "em16", 7);
		// With a known time of 1000 ms a newer picture must be reported, and the wait covers
		// fetching the listing.
		StandIn.idleUntil(() -> check.IsNewFileAvailable(old, 1000L));
		// Fetching the listing leaves a cache.dat file in the image folder.
		assertTrue(new File(State.imageDir, "cache.dat").exists());
		// 2000000000L * 1000 + 1 is 2,000,000,000 seconds in milliseconds plus one; with that as
		// the known time, no newer picture may be reported.
		assertFalse(check.IsNewFileAvailable(old, 2000000000L * 1000 + 1));
	}
}
