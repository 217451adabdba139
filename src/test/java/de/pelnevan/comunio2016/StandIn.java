package de.pelnevan.comunio2016;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.function.BooleanSupplier;

import standin.GameServer;

/**
 * Starts the game-server stand-in from stubs/ on the test data and logs in through the app's own
 * ComunioParser, as the jobs behind the licence check begin.
 */
class StandIn {
	static GameServer server;

	static GameServer start() throws Exception {
		if (server == null)
			server = new GameServer(new File("src/test/resources/server")).useAsProxy();
		return server;
	}

	interface Step {
		void run(GameServer other) throws Exception;
	}

	/** runs the step against a game server on another data folder, then points the app back at the usual one */
	static void answeredFrom(File data, Step step) throws Exception {
		GameServer other = new GameServer(data).useAsProxy();
		try {
			step.run(other);
		} finally {
			server.useAsProxy();
			other.stop();
		}
	}

	static void login(Context ctx, String user, String password) throws Exception {
		start();
		State.DeleteAll();
		State.accountInfo = new AccountInfo();
		State.accountInfo.domain = DomainInfo.domains[0];
		State.accountInfo.username = user;
		State.accountInfo.password = password;
		ComunioParser.Start(ctx);
		ComunioParser.ResetServerInfo();
		ComunioParser.Login(ctx);
	}

	/** logs in as the test account, with a fresh session */
	static void loginAsTester() throws Exception {
		login(RuntimeEnvironment.getApplication(), "tester", "secret");
		State.lastActionTime = System.currentTimeMillis() / 1000;
	}

	/** opens a screen as the navigation does (State.GetIntentFromId) and waits for its data */
	static Activity openScreen(int id) throws Exception {
		Intent i = State.GetIntentFromId(Robolectric.buildActivity(Activity.class).get(), id);
		Activity a = Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup().get();
		waitForLoading();
		return a;
	}

	/** waits until no loading dialog shows any more */
	static void waitForLoading() throws InterruptedException {
		idleUntil(() -> {
			for (Dialog d : ShadowDialog.getShownDialogs())
				if (d instanceof ProgressDialog && d.isShowing())
					return false;
			return true;
		});
	}

	/** runs the main looper until the condition holds, while background tasks finish */
	static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out; requests: " + requestList());
			Thread.sleep(20);
		}
	}

	private static String requestList() {
		StringBuilder sb = new StringBuilder();
		for (GameServer.Request r : server.requests())
			sb.append(r.host).append('/').append(r.path).append(' ').append(r.body.replaceAll("(?s).*comunio\\.([A-Za-z]+).*", "$1")).append("; ");
		return sb.toString();
	}

	/** the last request that called this game method */
	static GameServer.Request sent(String method) {
		GameServer.Request res = null;
		for (GameServer.Request r : StandIn.server.requests())
			if (r.body.contains("comunio." + method + "<"))
				res = r;
		return res;
	}

	/** the view that shows this text */
	static View find(View v, String text) {
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), text);
				if (f != null)
					return f;
			}
		return null;
	}
}
