/*
 * Drives the lineup, offer and market screens under Robolectric after StandIn.loginAsTester,
 * clicking real views and checking both what the screens show and the request bodies that
 * StandIn.sent returns. Child screens are reached through next(), which builds the activity the
 * parent just started. Where the parent waits for a result, the test passes the child's result
 * intent back with receiveResult and idles the main looper so the parent redraws. row() turns a
 * shown player name into the row to click. Some tests change shared static state, such as
 * State.ownTeam or State.comOffersToUser, before they open a screen.
 */
package de.pelnevan.comunio2016;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.nio.file.Files;

import de.pelnevan.comunio2016.data.PlayerGraphView;
import de.pelnevan.comunio2016.data.PlayerItemAdapter;
import de.pelnevan.comunio2016.compat.ActivityBase;

/** Lineup, player details, market and offers. */
@Config(qualifiers = "w400dp-h1200dp")
@RunWith(RobolectricTestRunner.class)
public class LineupMarketTest {
	/**
	 * A fresh folder for each test; marketRefusalShowsItsLocalText writes its canned server answer
	 * into it, and JUnit deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void setUp() throws Exception {
		// Runs before each test, so every screen below is opened after StandIn.loginAsTester.
		StandIn.loginAsTester();
	}

	/** the row of a player list that shows this name, as the list's click target */
	static View row(View list, String name) {
		View v = StandIn.find(list, name);
		// Climbs from the view that StandIn.find reports for the name up to the ancestor with id
		// ColorSwitch, which the tests use as the row to click; when the name is not found, v
		// starts as null and null is returned.
		while (v != null && v.getId() != R.id.ColorSwitch)
			v = (View) v.getParent();
		return v;
	}

	/** starts the screen that the activity asked for and returns it */
	static Activity next(Activity from) {
		// peek leaves the intent queued, so the later getNextStartedActivity passed to
		// receiveResult still gets this same intent; a consuming call here would leave that later
		// call with nothing.
		Intent i = shadowOf(from).peekNextStartedActivity();
		try {
			// Loads the class named in the intent and hands the intent over so its extras reach
			// the new screen; setup() runs create, start and resume before the activity is
			// returned.
			return Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup().get();
		} catch (ClassNotFoundException e) {
			// A class name that does not load fails the test, and callers need not declare the
			// checked exception.
			throw new AssertionError(e);
		}
	}

	@Test
	public void lineupSystemPlayerChoiceAndSaving() throws Exception {
		final ActivityLineup lineup = (ActivityLineup) StandIn.openScreen(R.string.Lineup);
		((TabHost) lineup.findViewById(R.id.tabhost)).setCurrentTab(1);
		// Tab 1 holds the pitch with the system button, whose views appear only after the tab
		// switch has been processed.
		StandIn.idleUntil(() -> lineup.findViewById(R.id.ButtonLineupSystem) != null);
		// The lineup starts as 4-4-2, with the first goalie slot and the goal substitute slot
		// already filled.
		assertEquals("4-4-2", ((TextView) lineup.findViewById(R.id.ButtonLineupSystem)).getText().toString());
		assertNotNull(StandIn.find(lineup.findViewById(R.id.LineupGoalie1), "Neuer"));
		assertNotNull("the pro member's substitute", StandIn.find(lineup.findViewById(R.id.substitutegoal), "Lloris"));

		// choose the system 3-5-2: a third midfield slot opens
		lineup.findViewById(R.id.ButtonLineupSystem).performClick();
		Activity systems = next(lineup);
		ListView choices = (ListView) ((ViewGroup) systems.findViewById(android.R.id.content)).getChildAt(0);
		// Item 2, the third entry of the chooser, is expected to be 3-5-2.
		shadowOf(choices).performItemClick(2);
		// Passes the chooser's result back to the lineup as its activity result; idling the main
		// looper then runs the posted redraw before the button text is read.
		shadowOf(lineup).receiveResult(shadowOf(lineup).getNextStartedActivity(), Activity.RESULT_OK, shadowOf(systems).getResultIntent());
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("3-5-2", ((TextView) lineup.findViewById(R.id.ButtonLineupSystem)).getText().toString());

		// fill the new midfield slot with the one midfielder left on the bench
		ViewGroup mid = (ViewGroup) lineup.findViewById(R.id.LineupMidfield2);
		// An empty slot is recognised by a PlayerName with no text; if several are empty, the loop
		// keeps the last one.
		View empty = null;
		for (int i = 0; i < mid.getChildCount(); i++)
			if (((TextView) mid.getChildAt(i).findViewById(R.id.PlayerName)).getText().length() == 0)
				empty = mid.getChildAt(i);
		empty.performClick();
		Activity choose = next(lineup);
		ListView bench = (ListView) ((ViewGroup) choose.findViewById(android.R.id.content)).getChildAt(0);
		// Exactly one player may be offered for the new slot, so position 0 is the only choice.
		assertEquals(1, bench.getAdapter().getCount());
		shadowOf(bench).performItemClick(0);
		shadowOf(lineup).receiveResult(shadowOf(lineup).getNextStartedActivity(), Activity.RESULT_OK, shadowOf(choose).getResultIntent());
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNotNull(StandIn.find(lineup.findViewById(R.id.LineupMidfield2), "Oezil"));

		// leaving with unsaved changes asks first
		assertTrue(!lineup.OnLeaveActivity());
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNotNull(lineup.getSupportFragmentManager().findFragmentByTag("dialog"));

		lineup.findViewById(R.id.ButtonLineupSave).performClick();
		// Waiting for setEntireLineup and then for loading to end makes sure the save has finished
		// before the recorded bodies are checked.
		StandIn.idleUntil(() -> StandIn.sent("setEntireLineup") != null);
		StandIn.waitForLoading();
		// The system is sent without dashes, as 352 between tags.
		assertTrue(StandIn.sent("setSystem").body.contains(">352<"));
		String body = StandIn.sent("setEntireLineup").body;
		assertTrue(body, body.contains("10") && body.contains("keeper_2,"));
	}

	@Test
	public void clearingASubstituteBlanksHisSlot() throws Exception {
		final ActivityLineup lineup = (ActivityLineup) StandIn.openScreen(R.string.Lineup);
		((TabHost) lineup.findViewById(R.id.tabhost)).setCurrentTab(1);
		StandIn.idleUntil(() -> lineup.findViewById(R.id.substitutegoal) != null);
		// a row of the choice list handed back for reuse shows its new player
		PlayerItemAdapter choices = new PlayerItemAdapter(lineup, State.ownTeam);
		// getView(0, null, null) builds a new row, and passing that row back for position 1 must
		// rebind its name to the second player of State.ownTeam.
		View reused = choices.getView(1, choices.getView(0, null, null), null);
		assertEquals(State.ownTeam.get(1).name, ((TextView) reused.findViewById(R.id.PlayerName)).getText().toString());

		((ViewGroup) lineup.findViewById(R.id.substitutegoal)).getChildAt(0).performClick();
		// Clicking the filled goal substitute slot opens the chooser for that slot.
		Activity choose = next(lineup);
		// the current substitute is the first row: choosing him again clears the slot
		ListView keepers = (ListView) ((ViewGroup) choose.findViewById(android.R.id.content)).getChildAt(0);
		shadowOf(keepers).performItemClick(0);
		shadowOf(lineup).receiveResult(shadowOf(lineup).getNextStartedActivity(), Activity.RESULT_OK, shadowOf(choose).getResultIntent());
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// Lloris must be gone from the whole substitute area, not only from the goal slot.
		assertNull(StandIn.find(lineup.findViewById(R.id.substitutelayout), "Lloris"));
	}

	@Test
	public void grandPrixSubstituteTakesHisSlot() throws Exception {
		// The own players are loaded and State is changed before openScreen, so the lineup is
		// built from the changed game type and positions.
		ComunioParser.GetOwnPlayers();
		State.gameType = 1;
		// Every player in the goal position is moved to lead.
		for (Player p : State.ownTeam)
			if (p.position == Player.pos.goal)
				p.position = Player.pos.lead;
		final ActivityLineup lineup = (ActivityLineup) StandIn.openScreen(R.string.Lineup);
		((TabHost) lineup.findViewById(R.id.tabhost)).setCurrentTab(1);
		StandIn.idleUntil(() -> lineup.findViewById(R.id.substitutegoal) != null);
		View lloris = StandIn.find(lineup.findViewById(R.id.substitutegoal), "Lloris");
		// Climbs from the name to the ancestor with id 103, the view whose click listener is
		// checked.
		while (lloris.getId() != 103)
			lloris = (View) lloris.getParent();
		assertTrue(lloris.hasOnClickListeners());
	}

	@Test
	public void detailsOfAPlayerAndPuttingHimOnTheMarket() throws Exception {
		final ActivityLineup lineup = (ActivityLineup) StandIn.openScreen(R.string.Lineup);
		row(lineup.findViewById(R.id.viewpager), "Kroos").performClick();
		final ActivityManageOffer offer = (ActivityManageOffer) next(lineup);
		// The name and the quotes load after the screen starts, so the test waits until both are
		// present.
		StandIn.idleUntil(() -> StandIn.find(offer.findViewById(R.id.PlayerWrapper), "Toni Kroos") != null
				&& ((ViewGroup) offer.findViewById(R.id.PlayerQuotesLayout)).getChildCount() > 0);
		ViewGroup quotes = (ViewGroup) offer.findViewById(R.id.PlayerQuotesLayout);
		boolean graph = false;
		// A single PlayerGraphView among the quote children is enough.
		for (int i = 0; i < quotes.getChildCount(); i++)
			graph |= quotes.getChildAt(i) instanceof PlayerGraphView;
		assertTrue("the quotes graph", graph);
		assertEquals(offer.getString(R.string.AddToMarket), ((TextView) offer.findViewById(R.id.ButtonPlaceOffer)).getText().toString());

		TextView amount = (TextView) offer.findViewById(R.id.OfferMoney);
		amount.setText("5100000");
		// Typing 5100000 shows 5.100.000: the field groups the digits in threes with dots.
		assertEquals("5.100.000", amount.getText().toString());
		offer.findViewById(R.id.ButtonPlaceOffer).performClick();
		StandIn.idleUntil(() -> offer.isFinishing());
		String body = StandIn.sent("addTransferPlayer").body;
		// The amount reaches the server ungrouped, as 5100000.
		assertTrue(body, body.contains(">7<") && body.contains("5100000"));
	}

	@Test
	public void marketRefusalShowsItsLocalText() throws Exception {
		File data = tmp.newFolder();
		File answer = new File(data, "service.example/xB.php/addTransferPlayer");
		answer.getParentFile().mkdirs();
		// The canned XML-RPC answer is an error struct whose error code is
		// TRADABLE_BANNED_FROM_MARKET_HINT; the screen must show the matching local string, not
		// the code.
		Files.write(answer.toPath(), ("<?xml version=\"1.0\"?><methodResponse><params><param><value><struct>"
				+ "<member><name>status</name><value><string>ERROR</string></value></member>"
				+ "<member><name>error</name><value><string>TRADABLE_BANNED_FROM_MARKET_HINT</string></value></member>"
				+ "</struct></value></param></params></methodResponse>").getBytes("UTF-8"));
		final ActivityLineup lineup = (ActivityLineup) StandIn.openScreen(R.string.Lineup);
		row(lineup.findViewById(R.id.viewpager), "Kroos").performClick();
		final ActivityManageOffer offer = (ActivityManageOffer) next(lineup);
		StandIn.idleUntil(() -> ((ViewGroup) offer.findViewById(R.id.PlayerQuotesLayout)).getChildCount() > 0);
		((TextView) offer.findViewById(R.id.OfferMoney)).setText("5100000");
		// The click and the wait for the dialog run inside the callback that StandIn.answeredFrom
		// receives along with the folder, so the refusal has to be shown before the callback
		// returns.
		StandIn.answeredFrom(data, refusing -> {
			offer.findViewById(R.id.ButtonPlaceOffer).performClick();
			StandIn.idleUntil(() -> offer.getSupportFragmentManager().findFragmentByTag("dialog") != null);
		});
		android.app.Dialog d = ((DialogFragment) offer.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
		assertEquals(offer.getString(R.string.tradable_banned_from_market_hint), ((TextView) d.findViewById(android.R.id.message)).getText().toString());
	}

	@Test
	public void marketSortSearchAndOffers() throws Exception {
		final ActivityMarket market = (ActivityMarket) StandIn.openScreen(R.string.Market);
		final View pager = market.findViewById(R.id.viewpager);
		assertNotNull(row(pager, "Bale"));
		assertNotNull(row(pager, "Payet"));
		// Sorting by value is expected to set the static Player.sortMode to 2.
		market.onOptionsItemSelected(new RoboMenuItem(R.id.MarketSortByValue));
		assertEquals(2, Player.sortMode);

		market.onOptionsItemSelected(new RoboMenuItem(R.id.search));
		((TextView) market.findViewById(R.id.editSearchTerm)).setText("Mod");
		market.findViewById(R.id.buttonSearch).performClick();
		// Search results arrive asynchronously, so the test waits for a Modric row before it
		// checks the search term that was sent.
		StandIn.idleUntil(() -> row(pager, "Modric") != null);
		assertTrue(StandIn.sent("searchPlayer").body.contains("Mod"));
		pager.findViewById(R.id.buttonClose).performClick();

		// an offer for Bale: not a number, then too low, then accepted by the app
		row(pager, "Bale").performClick();
		final ActivityManageOffer offer = (ActivityManageOffer) next(market);
		TextView amount = (TextView) offer.findViewById(R.id.OfferMoney);
		// An empty amount must bring up the OnlyNumbers title, and 100000 the OfferTooLow title.
		amount.setText("");
		offer.findViewById(R.id.ButtonPlaceOffer).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(offer.getString(R.string.OnlyNumbers), dialogTitle(offer));
		amount.setText("100000");
		offer.findViewById(R.id.ButtonPlaceOffer).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(offer.getString(R.string.OfferTooLow), dialogTitle(offer));
		// Both refusals come from the app itself, so no newOffer request may be recorded yet.
		assertNull(StandIn.sent("newOffer"));
		// The plus 10 percent button fills in the amount, which is shown grouped as 6.600.000 and
		// sent as 6600000.
		offer.findViewById(R.id.ButtonMarketValuePlus10Perc).performClick();
		assertEquals("6.600.000", amount.getText().toString());
		offer.findViewById(R.id.ButtonPlaceOffer).performClick();
		StandIn.idleUntil(() -> offer.isFinishing());
		assertTrue(StandIn.sent("newOffer").body.contains("6600000"));

		// back on the market, the pending offer for Payet is changed
		final ActivityMarket again = (ActivityMarket) StandIn.openScreen(R.string.Market);
		// A new market screen is opened for the change; Payet's offer screen must offer
		// ButtonChangeOffer.
		row(again.findViewById(R.id.viewpager), "Payet").performClick();
		final ActivityManageOffer change = (ActivityManageOffer) next(again);
		((TextView) change.findViewById(R.id.OfferMoney)).setText("4300000");
		change.findViewById(R.id.ButtonChangeOffer).performClick();
		StandIn.idleUntil(() -> change.isFinishing());
		assertTrue(StandIn.sent("changeOffer").body.contains("4300000"));
	}

	private static String dialogTitle(FragmentActivity act) {
		DialogFragment f = (DialogFragment) act.getSupportFragmentManager().findFragmentByTag("dialog");
		// String.valueOf turns a missing title into the text null, so the comparison still yields
		// a readable mismatch.
		return String.valueOf(shadowOf((android.app.AlertDialog) f.getDialog()).getTitle());
	}

	@Test
	public void offerToTheUserIsAccepted() throws Exception {
		// This first opening must leave at least one offer in State.comOffersToUser, or get(0)
		// below throws.
		StandIn.openScreen(R.string.Market);
		// twenty past offers ahead of the pending one leave it listed
		Player past = (Player) State.comOffersToUser.get(0).clone();
		past.onmarket = false;
		past.offerStatus = Player.tra.declined;
		past.name = "Past";
		// The same clone object is inserted at the front 20 times, so the offer that was at index
		// 0 moves to index 20.
		for (int i = 0; i < 20; i++)
			State.comOffersToUser.add(0, past);
		// The market is opened again so that its offer list is built from the padded
		// State.comOffersToUser.
		final ActivityMarket market = (ActivityMarket) StandIn.openScreen(R.string.Market);
		View offers = market.findViewById(ActivityBase.IdContentWrapper2);
		View mueller = row(offers, "Mueller");
		mueller.findViewById(R.id.ButtonAcceptOffer).performClick();
		Activity accept = next(market);
		assertEquals(accept.getString(R.string.AcceptOfferQuestion), ((TextView) accept.findViewById(R.id.AcceptOfferText)).getText().toString());
		accept.findViewById(R.id.ButtonAcceptOffer).performClick();
		// The confirmation's result goes back to the market, which then sends acceptOffer.
		shadowOf(market).receiveResult(shadowOf(market).getNextStartedActivity(), Activity.RESULT_OK, shadowOf(accept).getResultIntent());
		StandIn.idleUntil(() -> StandIn.sent("acceptOffer") != null);
		assertTrue(StandIn.sent("acceptOffer").body.contains("601"));
	}
}
