package de.pelnevan.comunio2016;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

	@Test
	public void startWithoutSavedAccountOpensAccountScreen() {
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(ActivityAccount.class.getName(), next.getComponent().getClassName());
	}
}
