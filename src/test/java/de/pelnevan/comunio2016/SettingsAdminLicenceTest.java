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
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import de.pelnevan.comunio2016.billing.PaidStore;

/** Notification settings, admin, and the licence purchase against the store stand-in. */
@Config(qualifiers = "w400dp-h1200dp")
@RunWith(RobolectricTestRunner.class)
public class SettingsAdminLicenceTest {
	/**
	 * JUnit gives each test a new empty folder; the failure test uses it as the data of a second
	 * game server that has nothing to answer.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void tearDown() {
		PaidStore.clear();
	}

	/**
	 * Runs the tasks already queued on the main looper once, without waiting for background work
	 * the way StandIn.idleUntil does.
	 */
	private static void idle() {
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/**
	 * Reads the message of the dialog fragment tagged "dialog" after idling, so a dialog shown by
	 * a click is already attached; if no fragment has that tag, getDialog is called on null and
	 * the test fails with an exception.
	 */
	private static String serverDialog(android.support.v4.app.FragmentActivity act) {
		idle();
		return ((TextView) ((DialogFragment) act.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog()
				.findViewById(android.R.id.message)).getText().toString();
	}

	@Test
	public void notificationSettingsReadAndSaved() throws Exception {
		StandIn.loginAsTester();
		final Activity settings = StandIn.openScreen(R.string.Settings);
		// The checkboxes carry ids 10000 and up that are not resource ids, so the first one
		// existing is the sign that the settings have loaded.
		StandIn.idleUntil(() -> settings.findViewById(10000) != null);
		assertTrue("notification 1 is on", ((CheckBox) settings.findViewById(10000)).isChecked());
		assertFalse(((CheckBox) settings.findViewById(10001)).isChecked());
		assertEquals(View.GONE, settings.findViewById(R.id.notificationStore).getVisibility());

		// Unchecked box 10001 is toggled; only then does the save button become visible, and its
		// click sends setMobileNotification.
		settings.findViewById(10001).performClick();
		assertEquals(View.VISIBLE, settings.findViewById(R.id.saveNotifications1).getVisibility());
		settings.findViewById(R.id.saveNotifications1).performClick();
		StandIn.idleUntil(() -> StandIn.sent("setMobileNotification") != null);
		String body = StandIn.sent("setMobileNotification").body;
		assertTrue(body, body.contains("notificationsids"));
	}

	@Test
	public void settingsShownWhenTheyLoadAfterAFailure() throws Exception {
		StandIn.loginAsTester();
		Intent i = State.GetIntentFromId(Robolectric.buildActivity(Activity.class).get(), R.string.Settings);
		ActivityController<ActivitySettings> controller = Robolectric.buildActivity(ActivitySettings.class, i);
		// Loading runs against a server on the empty folder, so it fails; the lambda's server
		// argument is not needed, and afterwards answeredFrom points the app back at the usual
		// server.
		StandIn.answeredFrom(tmp.newFolder(), empty -> {
			controller.setup();
			// Waits for the progress bar instead of checkbox 10000, because on failure no
			// checkboxes are created.
			StandIn.idleUntil(() -> controller.get().findViewById(R.id.progressBar).getVisibility() == View.GONE);
		});
		final ActivitySettings settings = controller.get();
		assertEquals("notifications currently not available", ((TextView) settings.findViewById(R.id.notificationHeader)).getText().toString());
		// Pausing and resuming reloads the settings, now from the usual server, which turns the
		// failure header into an empty one and fills the details.
		controller.pause().resume();
		StandIn.idleUntil(() -> settings.findViewById(10000) != null);
		assertEquals(View.VISIBLE, settings.findViewById(R.id.notificationdetails).getVisibility());
		assertEquals("", ((TextView) settings.findViewById(R.id.notificationHeader)).getText().toString());
	}

	@Test
	public void adminTransfersCancelAndPenalty() throws Exception {
		StandIn.loginAsTester();
		final ActivityAdmin admin = (ActivityAdmin) StandIn.openScreen(R.string.Admin);
		admin.findViewById(R.id.toggleButton1b).performClick();
		final ViewGroup transfers = (ViewGroup) admin.findViewById(R.id.TransferlistWrapper);
		// toggleButton1b shows the transfer list; two rows are expected, with Payet first.
		StandIn.idleUntil(() -> transfers.getChildCount() == 2);
		assertEquals("Payet", ((TextView) transfers.getChildAt(0).findViewById(R.id.PlayerName)).getText().toString());

		transfers.getChildAt(0).findViewById(R.id.ButtonCancelTransfer).performClick();
		idle();
		AlertDialog confirm = (AlertDialog) ((DialogFragment) admin.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		StandIn.idleUntil(() -> StandIn.sent("cancelTransfer") != null);
		// The cancel call's XML body must carry 77 as an element value for the chosen row.
		assertTrue(StandIn.sent("cancelTransfer").body.contains(">77<"));
		StandIn.waitForLoading();

		admin.findViewById(R.id.toggleButton1).performClick();
		StandIn.waitForLoading();
		((TextView) admin.findViewById(R.id.editText1)).setText("0");
		admin.findViewById(R.id.button1).performClick();
		assertEquals(admin.getString(R.string.AmountNotZero), serverDialog(admin));
		((TextView) admin.findViewById(R.id.editText1)).setText("-500000");
		admin.findViewById(R.id.button1).performClick();
		assertEquals(admin.getString(R.string.NeedReason), serverDialog(admin));
		// the reason goes out as text, "$" and markup included
		((TextView) admin.findViewById(R.id.editText2)).setText("late lineup <$5 & more>");
		admin.findViewById(R.id.button1).performClick();
		StandIn.idleUntil(() -> StandIn.sent("setPenalty") != null);
		String body = StandIn.sent("setPenalty").body;
		// The reason must arrive with "<", "&" and ">" as XML entities and "$" unchanged, next to
		// the amount and 4711.
		assertTrue(body, body.contains(">-500000<") && body.contains("late lineup &lt;$5 &amp; more&gt;") && body.contains(">4711<"));
		assertTrue(ComunioParser.isLoggedIn);
	}

	@Test
	public void unpaidLicenceStaysLocked() throws Exception {
		StandIn.login(RuntimeEnvironment.getApplication(), "basic", "secret");
		// Marks the session fresh, as loginAsTester does, so the screens open for this second
		// account as well.
		State.lastActionTime = System.currentTimeMillis() / 1000;
		assertFalse(State.licenseAny());

		final Activity settings = StandIn.openScreen(R.string.Settings);
		StandIn.idleUntil(() -> settings.findViewById(10000) != null);
		settings.findViewById(R.id.buyButton).performClick();
		Activity buy = LineupMarketTest.next(settings);
		idle();
		buy.findViewById(R.id.ProductLayout4).performClick();
		idle();
		assertTrue(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).startsWith("Error: Error purchasing"));
		assertFalse(State.licenseAny());

		// the restore asks the store, which owns nothing
		buy.findViewById(R.id.restore_button).performClick();
		idle();
		AccountDatabase adb = new AccountDatabase(buy);
		// CheckLicense is run for the current season after the restore, so State reflects what the
		// store reported; the price stays visible because nothing is owned.
		adb.CheckLicense(State.currentSeason);
		adb.Close();
		assertFalse(State.licenseAny());
		assertEquals(View.VISIBLE, buy.findViewById(R.id.ProductPrice4).getVisibility());
	}

	@Test
	public void aPaidBundleUnlocksTheFeatures() throws Exception {
		StandIn.login(RuntimeEnvironment.getApplication(), "basic", "secret");
		// Paid before the buy screen is built, so the restore finds the bundle in IabHelper.owned.
		PaidStore.pay("comunio2016_bundle");
		Activity buy = org.robolectric.Robolectric.buildActivity(ActivityBuyLicense.class).setup().get();
		idle();
		buy.findViewById(R.id.restore_button).performClick();
		idle();
		// Restoring the bundle turns on every licence, which hides product 4's price and shows its
		// image.
		assertTrue(State.licenseAll());
		assertEquals(View.GONE, buy.findViewById(R.id.ProductPrice4).getVisibility());
		assertNotNull(((ImageView) buy.findViewById(R.id.imageButton4)).getDrawable());
	}
}
