package de.pelnevan.comunio2016.notification;

import android.content.Context;
import android.os.AsyncTask;

import de.pelnevan.comunio2016.Logging;
import de.pelnevan.comunio2016.State;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Talks to the notification backend at State.SERVER_URL.
 */
public final class ServerUtilities {
	private static final String TAG = "ServerUtilities";

	/**
	 * Registers the push token together with the accounts (a JSON array) at the backend. Runs on
	 * the calling thread.
	 */
	public static boolean updateAccounts(Context ctx, String token, String accounts) {
		return post(State.SERVER_URL + "/updateaccounts.php", "token=" + encode(token) + "&accounts=" + encode(accounts));
	}

	/**
	 * Counts a notification that opened the app. Called from the UI thread, so it posts in the
	 * background.
	 */
	public static void updateNotificationStats(final int notificationId) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				post(State.SERVER_URL + "/notificationstats.php", "nid=" + notificationId);
				return null;
			}
		}.execute();
	}

	private static String encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (IOException e) {
			return "";
		}
	}

	private static boolean post(String endpoint, String body) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(endpoint).openConnection();
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
			int status = conn.getResponseCode();
			Logging.Write(TAG, endpoint + ": " + status);
			return status == HttpURLConnection.HTTP_OK;
		} catch (IOException e) {
			Logging.Write(TAG, "post failed: " + e.getMessage());
			return false;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}
}
