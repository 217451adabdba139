package de.pelnevan.comunio2016;

import android.content.Context;

import java.io.File;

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
}
