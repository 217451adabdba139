package de.pelnevan.comunio2016;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@Test
	public void loginAgainstStandIn() throws Exception {
		StandIn.login(RuntimeEnvironment.getApplication(), "tester", "secret");
		assertTrue(ComunioParser.isLoggedIn);
		assertEquals(4711, State.accountInfo.comid);
		assertEquals("Kickers", State.accountInfo.communityname);
	}

	@Test
	public void wrongPasswordIsRefusedWithServerText() throws Exception {
		StandIn.login(RuntimeEnvironment.getApplication(), "tester", "wrong");
		assertFalse(ComunioParser.isLoggedIn);
		assertEquals("wrong user name or password", ComunioParser.errorString);
	}
}
