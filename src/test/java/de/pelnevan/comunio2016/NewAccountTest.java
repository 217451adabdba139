/*
 * Fills the registration form of ActivityCreateAccount before each test, and each test then picks
 * a community option: random, existing by search, or new by name. The checks look at the login
 * state and account data in State, the requests StandIn recorded, the result code, and the dialog
 * tagged dialog that the screen shows on a refusal. Success shows as the activity finishing, while
 * each refusal keeps it open.
 */
package de.pelnevan.comunio2016;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v4.app.DialogFragment;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Registering a user and joining or creating a community. */
@RunWith(RobolectricTestRunner.class)
public class NewAccountTest {
	/**
	 * Built again for each test in setUp, with the form already filled.
	 */
	private ActivityCreateAccount act;

	@Before
	public void setUp() throws Exception {
		StandIn.start();
		State.DeleteAll();
		// No test here calls loginAsTester: the account comes from the form, and
		// ComunioParser.Start is called directly after State.DeleteAll.
		ComunioParser.Start(RuntimeEnvironment.getApplication()); // as the splash screen did
		act = Robolectric.buildActivity(ActivityCreateAccount.class).setup().get();
		// All five form fields are filled here; tests overwrite single fields afterwards with
		// text().
		text(R.id.EditTextUsername, "newbie");
		text(R.id.EditTextName, "New");
		text(R.id.EditTextSurname, "Bie");
		text(R.id.EditTextEmail, "newbie@mail.example");
		text(R.id.EditTextPassword, "pw123");
	}

	private void text(int id, String s) {
		((TextView) act.findViewById(id)).setText(s);
	}

	@Test
	public void registerAndJoinRandomCommunity() throws Exception {
		act.findViewById(R.id.ButtonCommunityRandom).performClick();
		act.findViewById(R.id.ButtonChooseCommunity).performClick();
		// The activity finishing marks that registering, joining and logging in all succeeded.
		StandIn.idleUntil(() -> act.isFinishing());
		assertTrue(ComunioParser.isLoggedIn);
		assertEquals(5000, State.accountInfo.comid);
		assertEquals("Random Eleven", State.accountInfo.communityname);
	}

	@Test
	public void searchAndJoinExistingCommunity() throws Exception {
		act.findViewById(R.id.ButtonCommunityExisting).performClick();
		text(R.id.EditTextComName, "Kick");
		act.findViewById(R.id.ButtonChooseCommunity).performClick();
		StandIn.idleUntil(() -> act.isFinishing());
		boolean assigned = false;
		// Any recorded request that names assignToCommunity together with 815 counts as the join.
		for (standin.GameServer.Request r : StandIn.server.requests())
			assigned |= r.body.contains("comunio.assignToCommunity") && r.body.contains("815");
		assertTrue(assigned);
		assertEquals(android.app.Activity.RESULT_OK, shadowOf(act).getResultCode());
	}

	@Test
	public void failedLoginAfterJoiningIsShown() throws Exception {
		// the game server knows no login for this name
		text(R.id.EditTextUsername, "stranger");
		act.findViewById(R.id.ButtonCommunityExisting).performClick();
		text(R.id.EditTextComName, "Kick");
		act.findViewById(R.id.ButtonChooseCommunity).performClick();
		// The refusal shows as the dialog tagged dialog, and the activity stays open.
		StandIn.idleUntil(() -> act.getSupportFragmentManager().findFragmentByTag("dialog") != null);
		assertFalse(ComunioParser.isLoggedIn);
		assertFalse(act.isFinishing());
	}

	@Test
	public void emptyCommunityNameStopsTheRegistration() throws Exception {
		// Whatever StandIn.sent returns for registerNewUser before the click, possibly null.
		standin.GameServer.Request registered = StandIn.sent("registerNewUser");
		act.findViewById(R.id.ButtonCommunityNew).performClick();
		act.findViewById(R.id.ButtonChooseCommunity).performClick();
		StandIn.idleUntil(() -> act.getSupportFragmentManager().findFragmentByTag("dialog") != null);
		StandIn.waitForLoading();
		// The expected message is a fixed English text, not a string resource.
		assertEquals("Choose a Community Name", ((TextView) ((DialogFragment) act.getSupportFragmentManager()
				.findFragmentByTag("dialog")).getDialog().findViewById(android.R.id.message)).getText().toString());
		// assertSame compares identity, so StandIn.sent must still return that very object, with
		// no newer registerNewUser request in its place.
		assertSame("no registration is sent", registered, StandIn.sent("registerNewUser"));
		assertFalse(act.isFinishing());
	}

	@Test
	public void createdCommunityRefusedShowsServerText() throws Exception {
		act.findViewById(R.id.ButtonCommunityNew).performClick();
		text(R.id.EditTextComName, "Kickers");
		act.findViewById(R.id.ButtonChooseCommunity).performClick();
		StandIn.idleUntil(() -> act.getSupportFragmentManager().findFragmentByTag("dialog") != null);
		Dialog d = ((DialogFragment) act.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
		assertTrue(d.isShowing());
		// The server's own refusal text is shown unchanged.
		assertEquals("community name already used",
				((TextView) d.findViewById(android.R.id.message)).getText().toString());
		assertFalse(act.isFinishing());
	}
}
