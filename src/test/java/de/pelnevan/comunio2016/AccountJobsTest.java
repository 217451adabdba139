/*
 * Robolectric tests of the start and login flow. Each test begins with cleared State and no
 * auto-login account, drives SplashScreen and ActivityAccount through their views and intents, and
 * then checks which screen opens next, the message it is given, and what the login leaves in State
 * and in the parser's isLoggedIn and errorString. Background logins are awaited by polling,
 * because the main looper runs only when a test idles it.
 */
package de.pelnevan.comunio2016;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** Start, saved accounts and login. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

	@Before
	public void setUp() throws Exception {
		// Runs before the State reset so every test starts from the same answers and empty shared
		// state.
		StandIn.start();
		State.DeleteAll();
		// -1 means no account is chosen for auto-login until a test saves one.
		State.autoLoginId = -1;
	}

	private static AccountInfo saveAccount(String user, String password) {
		// The parser is started before the account database is opened.
		ComunioParser.Start(RuntimeEnvironment.getApplication());
		AccountDatabase adb = new AccountDatabase(RuntimeEnvironment.getApplication());
		AccountInfo ai = new AccountInfo();
		ai.domain = DomainInfo.domains[0];
		ai.username = user;
		ai.password = password;
		adb.FindOrAddAccount(ai);
		adb.Close();
		return ai;
	}

	private static void saveAutoLoginAccount() {
		AccountInfo ai = saveAccount("tester", "secret");
		AccountDatabase adb = new AccountDatabase(RuntimeEnvironment.getApplication());
		// Uses the sqlid of the stored account; the cast matches SetAutoLoginId's int parameter.
		adb.SetAutoLoginId((int) ai.sqlid);
		adb.Close();
	}

	@Test
	public void loginKeepsTheCommunityPasswordOutOfTheLog() throws Exception {
		// The verbose level lets every message through, so a leaked password would appear in
		// ShadowLog.
		Logging.Start(Logging.LevelVerbose, RuntimeEnvironment.getApplication());
		try {
			StandIn.login(RuntimeEnvironment.getApplication(), "basic", "secret");
		} finally {
			// Ended in finally so logging does not stay on for later tests when the login throws.
			Logging.End();
		}
		assertEquals("club-pass", State.accountInfo.communitypass);
		// Each log line is checked on its own, and the line is given as the failure text.
		for (ShadowLog.LogItem item : ShadowLog.getLogs())
			assertFalse(item.msg, item.msg.contains("club-pass"));
	}

	@Test
	public void startWithoutSavedAccountOpensAccountScreen() {
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		// With no saved account the splash screen goes straight to the account screen.
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(ActivityAccount.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void autoLoginEndsAtTheLicenceRefusal() throws Exception {
		saveAutoLoginAccount();
		// Requests are counted first so only those of this start are searched for the login call.
		int before = StandIn.server.requests().size();
		final SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		// The splash screen shows the domain of the auto-login account before anything is loaded.
		assertEquals(DomainInfo.domains[0], ((TextView) splash.findViewById(R.id.domain)).getText().toString());
		final Intent[] next = new Intent[1];
		// The array lets the lambda hand the started intent back; polling ends once the splash
		// screen starts an activity.
		StandIn.idleUntil(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);

		assertEquals(ActivityAccount.class.getName(), next[0].getComponent().getClassName());
		assertEquals("could not connect to server, please check your internet connection.", next[0].getStringExtra("servermsg"));
		assertFalse(ComunioParser.isLoggedIn);
		boolean askedLogin = false;
		// Only the requests after the recorded count belong to this auto-login.
		for (standin.GameServer.Request r : StandIn.server.requests().subList(before, StandIn.server.requests().size()))
			askedLogin |= r.path.equals("alogin3.php");
		assertFalse("the login never gets past the licence check", askedLogin);
	}

	@Test
	public void failedReloginAfterTheSessionTimedOutOpensTheAccountScreen() throws Exception {
		saveAutoLoginAccount();
		StandIn.loginAsTester();
		// Moves the last action 301 seconds back so the session counts as timed out and the news
		// screen hands over to the splash screen.
		State.lastActionTime -= 301;
		Activity news = StandIn.openScreen(R.string.News);
		// The splash screen is built from the intent the news screen started, as it would be on a
		// real relogin.
		final SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, shadowOf(news).getNextStartedActivity()).setup().get();
		final Intent[] next = new Intent[1];
		StandIn.idleUntil(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
		assertEquals(ActivityAccount.class.getName(), next[0].getComponent().getClassName());
		assertEquals("could not connect to server, please check your internet connection.", next[0].getStringExtra("servermsg"));
		assertFalse(ComunioParser.isLoggedIn);
	}

	@Test
	public void loginViewLogsInOnTheGameDomainAfterARefusedLogin() throws Exception {
		// An empty AccountInfo has no domain, which the wait below depends on.
		State.accountInfo = new AccountInfo(); // as the splash screen leaves it after a refused login
		final SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		Intent accounts = shadowOf(splash).getNextStartedActivity();
		ActivityAccount act = Robolectric.buildActivity(ActivityAccount.class, accounts).setup().get();
		act.findViewById(R.id.ButtonLoginExisting).performClick();
		((TextView) act.findViewById(R.id.EditTextUsername)).setText("tester");
		((TextView) act.findViewById(R.id.EditTextPassword)).setText("secret");
		act.findViewById(R.id.ButtonLogin).performClick();
		// Hands the account screen's result back to the splash screen as if it had returned.
		shadowOf(splash).receiveResult(accounts, Activity.RESULT_OK, shadowOf(act).getResultIntent());
		// the login runs in the background; the main looper is not run, so its account stays
		long end = System.currentTimeMillis() + 20000;
		// Polls every 20 ms for at most 20 seconds; the domain is set by the background login, not
		// by anything on the main looper.
		while (!DomainInfo.domains[0].equals(State.accountInfo.domain) && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertEquals(DomainInfo.domains[0], State.accountInfo.domain);
		// it reaches the licence check, whose refusal opens the account screen again
		StandIn.idleUntil(() -> shadowOf(splash).getNextStartedActivity() != null);
		// The refusal is read from errorString, since this test does not inspect the started
		// intent.
		assertEquals("could not connect to server, please check your internet connection.", ComunioParser.errorString);
	}

	@Test
	public void savedAccountIsListedPickedAndRemoved() {
		saveAccount("tester", "secret");
		ComunioParser.Start(RuntimeEnvironment.getApplication());
		ActivityAccount act = Robolectric.buildActivity(ActivityAccount.class).setup().get();
		LinearLayout wrapper = (LinearLayout) act.findViewById(R.id.AccountWrapper);
		// The one saved account makes exactly one row.
		assertEquals(1, wrapper.getChildCount());
		assertEquals("tester", ((TextView) wrapper.findViewById(R.id.AccountName)).getText().toString());

		// pick it: the account goes back to the splash screen
		wrapper.findViewById(R.id.ButtonAccountLogin).performClick();
		// Picking ends the account screen with RESULT_OK and the user name in the comUser extra.
		assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
		assertEquals("tester", shadowOf(act).getResultIntent().getStringExtra("comUser"));

		// remove it after the confirmation
		act = Robolectric.buildActivity(ActivityAccount.class).setup().get();
		act.findViewById(R.id.AccountWrapper).findViewById(R.id.ButtonAccountEdit).performClick();
		// The confirmation dialog is posted to the main looper and exists only after it runs.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertNotNull(dialog);
		// Confirming removes the account and its row from the list.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(0, ((LinearLayout) act.findViewById(R.id.AccountWrapper)).getChildCount());
	}

	@Test
	public void newCredentialsGoBackToTheSplashScreen() {
		ActivityAccount act = Robolectric.buildActivity(ActivityAccount.class).setup().get();
		act.findViewById(R.id.ButtonLoginExisting).performClick();
		((TextView) act.findViewById(R.id.EditTextUsername)).setText(" tester ");
		((TextView) act.findViewById(R.id.EditTextPassword)).setText("secret1234");
		act.findViewById(R.id.ButtonLogin).performClick();
		// The entered values come back in the result intent instead of being logged in here.
		Intent res = shadowOf(act).getResultIntent();
		// The spaces around the entered name are gone.
		assertEquals("tester", res.getStringExtra("comUser"));
		// "secret1234" has 10 characters and comes back as its first 8, "secret12".
		assertEquals("the password is cut to 8 characters", "secret12", res.getStringExtra("comPass"));
		assertEquals("gameserver.example", res.getStringExtra("comDomain"));
	}

	@Test
	public void loginAgainstStandInAndWrongPasswordRefused() throws Exception {
		// A successful login fills comid and communityname in State.accountInfo.
		StandIn.login(RuntimeEnvironment.getApplication(), "tester", "secret");
		assertTrue(ComunioParser.isLoggedIn);
		assertEquals(4711, State.accountInfo.comid);
		assertEquals("Kickers", State.accountInfo.communityname);

		// A second login with another password over the same state leaves isLoggedIn false.
		StandIn.login(RuntimeEnvironment.getApplication(), "tester", "wrong");
		assertFalse(ComunioParser.isLoggedIn);
		assertEquals("wrong user name or password", ComunioParser.errorString);
	}
}
