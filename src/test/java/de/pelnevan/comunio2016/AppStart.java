/*
 * Walks the app from the launcher activity by following started intents for up to five screens,
 * printing each screen's class name and the visible non-empty texts of its views.
 */
package de.pelnevan.comunio2016;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command (not part of the test suite): starts the stand-ins, launches the
 * launcher activity under Robolectric and prints what each opened screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		StandIn.start();
		Activity screen = Robolectric.buildActivity(SplashScreen.class).setup().get();
		// Stops after five screens or when a screen starts no activity.
		for (int i = 0; screen != null && i < 5; i++) {
			// Runs posted work first so the printed views show what was loaded.
			shadowOf(Looper.getMainLooper()).idle();
			System.out.println("== " + screen.getClass().getSimpleName());
			print(screen.getWindow().getDecorView());
			Intent next = shadowOf(screen).getNextStartedActivity();
			// Builds the next screen from the class named in the started intent and passes that
			// intent along.
			screen = next == null ? null : (Activity) Robolectric.buildActivity(
					Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		}
	}

	private static void print(View v) {
		// A hidden view ends the walk of its whole subtree, children included.
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println("  [" + v.getClass().getSimpleName() + "] " + ((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
	}
}
