/*
 * Robolectric tests for the push and survey paths: the registration service sending the token and
 * accounts to the backend, the listener service turning a message into a notification whose tap
 * opens SplashScreen and reports that notification, and the survey invitation on the news screen
 * with its opt-out lock. Each test begins logged in as the tester through StandIn. Each test
 * checks outgoing traffic by scanning the requests recorded by StandIn.server. The survey test
 * changes the default locale, so the value saved before each test is put back afterwards.
 */
package de.pelnevan.comunio2016;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Locale;

import de.pelnevan.comunio2016.notification.GCMListenerService;
import de.pelnevan.comunio2016.notification.GCMRegistration;
import de.peltezo.lib.Constants;
import de.peltezo.lib.utils.DataStorage;
import de.peltezo.lib.utils.DataValidator;
import standin.GameServer;

/** Push registration and messages and the survey library. */
@Config(qualifiers = "w400dp-h1200dp")
@RunWith(RobolectricTestRunner.class)
public class PushAnalyticsTest {
	/**
	 * Captured when JUnit creates the test instance, which happens before setUp for each test, so
	 * tearDown can undo the switch to GERMANY and later tests see the host locale.
	 */
	private final Locale locale = Locale.getDefault();

	@Before
	public void setUp() throws Exception {
		StandIn.loginAsTester();
	}

	@After
	public void tearDown() {
		Locale.setDefault(locale);
	}

	/**
	 * Scans every recorded request and keeps overwriting the match, so the newest request to that
	 * path on server.example wins; null when there is none, which is why callers wait with
	 * idleUntil before reading the body.
	 */
	private static GameServer.Request sentTo(String path) {
		GameServer.Request res = null;
		for (GameServer.Request r : StandIn.server.requests())
			if (r.host.equals("server.example") && r.path.equals(path))
				res = r;
		return res;
	}

	@Test
	public void registrationSendsTokenAndAccountsToTheBackend() throws Exception {
		// The account is stored and the database closed before the service starts, so the
		// registration finds an account to list in its request.
		Context app = RuntimeEnvironment.getApplication();
		AccountDatabase adb = new AccountDatabase(app);
		adb.FindOrAddAccount(State.accountInfo);
		adb.Close();
		Robolectric.buildService(GCMRegistration.class).create();
		StandIn.idleUntil(() -> sentTo("updateaccounts.php") != null);
		// The body is URL-decoded before the checks, so the JSON quotes and the token compare as
		// plain text.
		String body = java.net.URLDecoder.decode(sentTo("updateaccounts.php").body, "UTF-8");
		// The length check matters: with an empty token, contains("token=") would pass on its own.
		assertTrue(body, body.contains("token=" + State.gcmToken) && State.gcmToken.length() > 0);
		assertTrue(body, body.contains("\"userid\":4711") && body.contains("\"name\":\"tester\""));
	}

	@Test
	public void messageBecomesNotificationThatOpensTheApp() throws Exception {
		Intent msg = new Intent(RuntimeEnvironment.getApplication(), GCMListenerService.class)
				.putExtra("from", "backend")
				.putExtra("collapse_key", "tester")
				.putExtra("msg", "{\"nId\":\"7\",\"tradableName\":\"Kroos\",\"fromName\":\"Anna Ace\",\"price\":\"5.000.000\"}");
		// The stub GcmListenerService removes "from" from the extras and passes the rest to
		// onMessageReceived; startId 1 and later 2 stand for two separate deliveries.
		Robolectric.buildService(GCMListenerService.class, msg).create().startCommand(0, 1);
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getNotification(GCMListenerService.NOTIFICATION_ID);
		assertEquals("tester: new offer for Kroos from Anna Ace: 5.000.000", shadowOf(n).getContentText().toString());

		// a message without a known number gets the plain app name
		msg.putExtra("msg", "{\"nId\":\"42\"}");
		// The same intent is sent again with only "msg" replaced, so "from" and collapse_key stay
		// as before.
		Robolectric.buildService(GCMListenerService.class, msg).create().startCommand(0, 2);
		// Both messages use NOTIFICATION_ID, so this reads the second notification, which has
		// replaced the first.
		n = shadowOf(nm).getNotification(GCMListenerService.NOTIFICATION_ID);
		assertEquals("comunio", shadowOf(n).getContentText().toString());

		// opening it starts the app, which reports this notification, not the first one
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(SplashScreen.class.getName(), open.getComponent().getClassName());
		Robolectric.buildActivity(SplashScreen.class, open).create();
		StandIn.idleUntil(() -> sentTo("notificationstats.php") != null);
		// The nid is 42, from the second message, not 7: the replacing notification carries its
		// own id through to the stats request.
		assertEquals("nid=42", sentTo("notificationstats.php").body);
	}

	@Test
	public void surveyInvitationShownOnceThenLocked() throws Exception {
		Locale.setDefault(Locale.GERMANY);
		// Must follow setDefault, so State reads the German locale before the news screen is
		// built.
		State.DetermineLocale();
		final Context app = RuntimeEnvironment.getApplication();
		Intent intent = State.GetIntentFromId(Robolectric.buildActivity(android.app.Activity.class).get(), R.string.News);
		ActivityController<ActivityNews> first = Robolectric.buildActivity(ActivityNews.class, intent).setup();
		// Waits for a dialog titled "Survey", not just any dialog, because the latest alert dialog
		// can be a different one until the invitation appears.
		StandIn.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "Survey".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		AlertDialog invitation = ShadowAlertDialog.getLatestAlertDialog();
		assertFalse(DataValidator.isUserCurrentlyLocked(app));
		invitation.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// The click's effects are posted to the main looper, so it is idled before the lock is
		// checked.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue("opted out: no question for a while", DataValidator.isUserCurrentlyLocked(app));

		// the screen stops and ends its survey session; the member's lock and id stay
		first.pause().stop();
		assertTrue(DataValidator.isUserCurrentlyLocked(app));
		assertEquals("p-4711", DataStorage.getValue(app, Constants.PARTICIPANT_IDENTIFIER));

		// a locked user is not asked again
		int asked = invitations();
		Robolectric.buildActivity(ActivityNews.class, intent).setup();
		StandIn.waitForLoading();
		assertEquals(asked, invitations());
	}

	/**
	 * Counts every request recorded so far to Constants.HOST; the survey test compares two counts
	 * instead of searching for one path.
	 */
	private static int invitations() {
		int n = 0;
		for (GameServer.Request r : StandIn.server.requests())
			if (r.host.equals(Constants.HOST))
				n++;
		return n;
	}
}
