/*
 * Robolectric tests that log in as the tester account and check the leaderboard's three tabs, a
 * manager's team shown in place, and the prediction game's matchdays, tips and kickoff times. Tab
 * lists are read from the fragments of the pager adapter, and loading that runs in the background
 * is awaited with idleUntil. The last test covers PlayingSchedule.Merge without any screen.
 */
package de.pelnevan.comunio2016;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import de.pelnevan.comunio2016.data.PlayingSchedule;
import de.pelnevan.comunio2016.predictiongame.JSONParsePredictionGame;
import de.pelnevan.comunio2016.predictiongame.Match;
import de.pelnevan.comunio2016.predictiongame.Matchday;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;


/** Leaderboard, prediction standings and the prediction game. */
@Config(qualifiers = "w400dp-h1200dp")
@RunWith(RobolectricTestRunner.class)
public class LeaderboardPredictionTest {
	/**
	 * Gives one test an empty folder from which requests get answers.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void setUp() throws Exception {
		// Each test starts logged in as the tester account.
		StandIn.loginAsTester();
	}

	/** the list of the tab's fragment */
	private static ViewGroup tabList(ActivityLeaderboard board, int tab) {
		// The list comes from the fragment the pager adapter returns for the tab index; 0 is the
		// total, 1 the live, 2 the prediction standings.
		Fragment f = ((ActivityLeaderboard.SectionsPagerAdapter) ((android.support.v4.view.ViewPager) board.findViewById(R.id.viewpager)).getAdapter()).getItem(tab);
		return (ViewGroup) f.getView().findViewById(R.id.ScrollContentWrapper);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static View rowOf(ViewGroup list, String name) {
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView tv = (TextView) list.getChildAt(i).findViewById(R.id.PlayerName);
			if (tv != null && tv.getText().toString().equals(name))
				return list.getChildAt(i);
		}
		// A missing row fails the test and names the row.
		throw new AssertionError("no row " + name);
	}

	@Test
	public void standingsLiveScoreAndPredictionStandings() throws Exception {
		final ActivityLeaderboard board = (ActivityLeaderboard) StandIn.openScreen(R.string.Leaderboard);
		ViewGroup total = tabList(board, 0);
		// 40 points on the last matchday took Tom from third to first
		View tom = rowOf(total, "Tom Tester");
		// Position, points with the last matchday's gain in brackets, and the change of position
		// are all shown in the row.
		assertEquals("1.", text(tom, R.id.BoardPosition));
		assertEquals("125 (+40)", text(tom, R.id.PlayerPoints));
		assertEquals("+2", text(tom, R.id.BoardPositionPrevText));
		View anna = rowOf(total, "Anna Ace");
		assertEquals("2.", text(anna, R.id.BoardPosition));
		assertEquals("-1", text(anna, R.id.BoardPositionPrevText));

		// a pro member sees the live points: total plus the live delta
		ViewGroup live = tabList(board, 1);
		assertEquals("118 (+8)", text(rowOf(live, "Tom Tester"), R.id.PlayerPoints));

		((TabHost) board.findViewById(R.id.tabhost)).setCurrentTab(2);
		// The prediction standings load only once their tab is selected; more than two children
		// means rows have been added to the list.
		StandIn.idleUntil(() -> State.leaderboardPrediction != null && tabList(board, 2).getChildCount() > 2);
		View predicted = rowOf(tabList(board, 2), "Tom Tester");
		assertEquals("1.", text(predicted, R.id.BoardPosition));
		// PredTotalPoints holds the points of the prediction game, not those of the league.
		assertEquals("4", text(predicted, R.id.PredTotalPoints));
	}

	@Test
	public void predictionStandingsFetchedAgainForTheNextLogin() throws Exception {
		for (String user : new String[] {"tester", "basic"}) {
			StandIn.login(RuntimeEnvironment.getApplication(), user, "secret");
			// Seconds, not milliseconds, so the new login does not count as timed out.
			State.lastActionTime = System.currentTimeMillis() / 1000;
			final ActivityLeaderboard board = (ActivityLeaderboard) StandIn.openScreen(R.string.Leaderboard);
			((TabHost) board.findViewById(R.id.tabhost)).setCurrentTab(2);
			// The wait ends only if each login loads its own prediction standings.
			StandIn.idleUntil(() -> State.leaderboardPrediction != null && tabList(board, 2).getChildCount() > 2);
		}
	}

	@Test
	public void failedPredictionStandingsAreFetchedOnTheNextVisitOfTheTab() throws Exception {
		final ActivityLeaderboard board = (ActivityLeaderboard) StandIn.openScreen(R.string.Leaderboard);
		TabHost tabs = (TabHost) board.findViewById(R.id.tabhost);
		// While the empty folder answers, the fetch gets no data.
		StandIn.answeredFrom(tmp.newFolder(), empty -> {
			tabs.setCurrentTab(2);
			// Waits until the tab has sent a request and loading has ended, so the failed result
			// is in place before the check.
			StandIn.idleUntil(() -> !empty.requests().isEmpty());
			StandIn.waitForLoading();
		});
		assertEquals(null, State.leaderboardPrediction);
		// Leaving the tab and coming back starts a new fetch.
		tabs.setCurrentTab(0);
		tabs.setCurrentTab(2);
		StandIn.idleUntil(() -> State.leaderboardPrediction != null && tabList(board, 2).getChildCount() > 2);
	}

	@Test
	public void tappingAManagerShowsHisTeam() throws Exception {
		ActivityLeaderboard board = (ActivityLeaderboard) StandIn.openScreen(R.string.Leaderboard);
		final ViewGroup total = tabList(board, 0);
		// The row count before the tap, so added team rows can be told apart.
		final int rows = total.getChildCount();
		rowOf(total, "Anna Ace").findViewById(R.id.ColorSwitch).performClick();
		// The team appears as extra rows in the same list.
		StandIn.idleUntil(() -> total.getChildCount() > rows && StandIn.find(total, "Modric") != null);
		assertTrue(StandIn.find(total, "Buffon") != null);

		// with the session lost, no team comes back: the panel stays empty
		ComunioParser.isLoggedIn = false;
		// With the session lost and no team in State, the load returns nothing.
		State.otherTeam = null;
		rowOf(total, "Tom Tester").findViewById(R.id.ColorSwitch).performClick();
		// Done once no child group still starts with a progress bar, meaning the load has ended.
		StandIn.idleUntil(() -> {
			for (int i = 0; i < total.getChildCount(); i++)
				if (total.getChildAt(i) instanceof ViewGroup && ((ViewGroup) total.getChildAt(i)).getChildAt(0) instanceof android.widget.ProgressBar)
					return false;
			return true;
		});
		assertEquals(null, StandIn.find(total, "Modric"));
	}


	@Test
	public void matchdaysAndPlacingAPrediction() throws Exception {
		final ActivityPredictionGame game = (ActivityPredictionGame) StandIn.openScreen(R.string.PredictionGame);
		final ViewGroup list = (ViewGroup) game.findViewById(R.id.ScrollContentWrapper);
		// The header shows the number of the current matchday.
		assertEquals("2. " + game.getString(R.string.Gameday), text(list, R.id.TextEvent));
		View romania = list.getChildAt(1);
		assertEquals("Romania", text(romania, R.id.home));
		// a match of the prediction calendar shows the day and time of its kickoff
		JSONParsePredictionGame calendar = new JSONParsePredictionGame();
		// Parsed from the resource file of the calendar answer.
		calendar.parse(new String(Files.readAllBytes(Paths.get("src/test/resources/server/service.example/xpredictiongame.php/getPredictionCalendar")), "UTF-8"), true);
		View first = calendar.getResult().get(0).matches.get(0).CreateLayout(game, true);
		// The file gives the kickoff in seconds; Date takes milliseconds, hence the factor 1000.
		// The expected texts use the default time zone, as the layout does.
		Date kickoff = new Date(1981000000L * 1000);
		assertEquals(new SimpleDateFormat("dd.MM.").format(kickoff), text(first, R.id.kickoffday));
		assertEquals(new SimpleDateFormat("HH:mm").format(kickoff), text(first, R.id.kickofftime));

		// two digits make a tip: 2:1
		Match match = State.playingSchedule.get(State.playingSchedule.GetCurrentIndex()).matches.get(0);
		// The tip view of the current matchday's first match, found by its id.
		View tip = romania.findViewById(match.tipViewId);
		tip.performClick();
		// Each digit is one key press: the first sets the home score (2), the second the guest
		// score (1) and sends the tip.
		tip.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_2));
		tip.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_1));
		StandIn.idleUntil(() -> StandIn.sent("setPrediction") != null);
		String body = StandIn.sent("setPrediction").body;
		// The tip goes out in XML-RPC form, with match 103 and the scores 2 and 1.
		assertTrue(body.contains("<name>predictionhome</name><value><int>2</int>"));
		assertTrue(body.contains("<name>predictionguest</name><value><int>1</int>"));
		assertTrue(body.contains("<name>predictionid</name><value><int>103</int>"));
		assertEquals("2", text(tip, R.id.tiphome));

		// back to the last matchday: its matches have kicked off and take no tip
		list.findViewById(R.id.ButtonPrev).performClick();
		StandIn.idleUntil(() -> text(list, R.id.TextEvent).startsWith("1."));
		Match played = null;
		// The loop leaves the last match of matchday 11.
		for (Match m : State.playingSchedule.get(State.playingSchedule.GetArrayIdEventId(11)).matches)
			played = m;
		View closed = list.findViewById(played.tipViewId);
		closed.requestFocus();
		// A kicked-off match does not consume the key, so dispatchKeyEvent returns false.
		assertFalse(closed.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_3)));
	}

	/**
	 * A matchday with its own, previous and next event ids; 0 stands for no neighbour in the tests
	 * below.
	 */
	private static Matchday matchday(int id, int prev, int next) {
		Matchday md = new Matchday();
		md.event_id = id;
		md.event_prev_id = prev;
		md.event_next_id = next;
		return md;
	}

	@Test
	public void insertedMatchdayKeepsTheCurrentOne() {
		// a matchday that goes in after the current one leaves it current
		PlayingSchedule schedule = new PlayingSchedule();
		Matchday current = matchday(11, 0, 0);
		schedule.add(current);
		schedule.add(matchday(13, 12, 0));
		// 12 names 11 before and 13 after it, so it lands at index 1 between them.
		schedule.Merge(matchday(12, 11, 13));
		assertEquals(12, schedule.get(1).event_id);
		assertEquals(current, schedule.get(schedule.GetCurrentIndex()));

		// one that goes in before it moves it on
		schedule = new PlayingSchedule();
		schedule.Merge(current = matchday(12, 11, 13));
		// 11 goes in before 12, so the current index moves from 0 to 1 and still points to 12.
		schedule.Merge(matchday(11, 10, 12));
		assertEquals(current, schedule.get(schedule.GetCurrentIndex()));
	}
}
