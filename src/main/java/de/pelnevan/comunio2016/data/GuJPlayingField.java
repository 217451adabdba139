/*
 * Supplies the lineup background picture as a shared static drawable. The constructor checks the
 * age of a cached file: a file younger than one day is decoded by LoadFromFile, which marks the
 * field as sponsored. Otherwise the bundled default picture is used, the sponsored flag is
 * cleared, and an ad view is created and loaded with this object as its success listener.
 * getDrawable returns whichever drawable is current. The bitmap, drawable and flag are static, so
 * every new instance replaces them for all callers.
 */
package de.pelnevan.comunio2016.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;

import de.guj.ems.mobile.sdk.controllers.IOnAdSuccessListener;
import de.guj.ems.mobile.sdk.views.GuJEMSAdView;
import de.pelnevan.comunio2016.Logging;
import de.pelnevan.comunio2016.R;
import de.pelnevan.comunio2016.State;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;

public class GuJPlayingField implements IOnAdSuccessListener {
	private File imfile = null;
	private Context ctx;
	private static final long serialVersionUID = 1L;
	/**
	 * 86,400,000 milliseconds; the cache file counts as expired once its last-modified time plus
	 * this value lies before now.
	 */
	private static final long day = 1000 * 60 * 60 * 24; // 1 day
	private static final String TAG = "GuJPlayingField";
	private static Bitmap fieldBitMap = null;
	private static BitmapDrawable fieldBitMapDrawable = null;
	private GuJEMSAdView adView;
	public static boolean IsSponsoredPlayfield = false;

	public GuJPlayingField(Context c) {
		ctx = c;

		// State.cacheDir is joined by plain string concatenation, so it must already end with a
		// separator.
		imfile = new File(State.cacheDir + "playfield.dat");

		boolean download = false;
		// check if file exists
		if (imfile.exists()) {
			long timestamp = imfile.lastModified();
			long expires = day;
			// Example: a file modified at 10:00 yesterday expires at 10:00 today, and any check
			// after that takes the default path.
			if (timestamp + expires < Calendar.getInstance()
					.getTimeInMillis()) {
				Logging.Write(TAG, "is expired");
				// file is expired
				download = true;
			} else {
				// file exists and is good
				Logging.Write(TAG, "not expired");
			}
		} else {
			// file does not exists
			download = true;
		}
		if (download) {
			// use the default playing field picture
			if (fieldBitMap != null) {
				// The old bitmap is recycled before it is replaced, since the static field may
				// still hold one decoded by an earlier instance; its drawable is dropped along
				// with it.
				fieldBitMap.recycle();
				fieldBitMapDrawable = null;
			}
			fieldBitMap = BitmapFactory.decodeResource(ctx.getResources(),R.drawable.lineup_soccer); 
			fieldBitMapDrawable = new BitmapDrawable(ctx.getResources(), fieldBitMap);
			IsSponsoredPlayfield = false;

			adView = new GuJEMSAdView(ctx, null, null, null, R.layout.adbargujplayingfield,false);
			adView.setOnAdSuccessListener(this);
			adView.load(); 
		} else {
			// read from file
			LoadFromFile();
		}

	}

	@Override
	public void onAdSuccess() {
	}


	/**
	 * Synchronized on this instance only, while the drawable is static; it returns null after a
	 * cached file fails to decode.
	 */
	public synchronized BitmapDrawable getDrawable() {
		return fieldBitMapDrawable;
	}

	/**
	 * Returns true only when the cached file decoded into a bitmap. A file that fails to decode is
	 * deleted, so the next construction treats it as missing and takes the default path.
	 */
	private synchronized boolean LoadFromFile() {
		if (imfile.exists()) {
			try {
				FileInputStream fis = new FileInputStream(imfile);
				// release the previous bitmap
				if (fieldBitMap != null) {
					fieldBitMap.recycle();
					fieldBitMapDrawable = null;
				}

				// The previous bitmap is already recycled at this point, so if decoding fails the
				// static fields stay null rather than showing the old picture.
				fieldBitMap = BitmapFactory.decodeStream(fis);
				// Close the input stream
				fis.close();
				// check if we loaded the image
				if (fieldBitMap == null) {
					Logging.Write(TAG, "image load error");
					// not a good file anyway
					imfile.delete();
				} else {
					fieldBitMapDrawable = new BitmapDrawable(ctx.getResources(), fieldBitMap);
					Logging.Write(TAG, "found img " + imfile, Logging.LevelVerbose);
					// set flag as sponsored
					IsSponsoredPlayfield=true;
					return true;
				}
			} catch (Exception e) {
				// Any exception, including a failed open, clears the sponsored flag and falls
				// through to return false.
				Logging.Write(TAG, "can not find file: " + e.getMessage());
				IsSponsoredPlayfield=false;
			}
		}
		return false;
	}

	// ////////////////////////////////
	// asynchronous image loader
	private class ImageGet extends AsyncTask<Void, Void, Void> {

		String surl = null;

		ImageGet(String url) {
			surl = url;
		}

		protected void onPreExecute() {

		}

		/**
		 * Runs on the UI thread after the download finishes and decodes the freshly written cache
		 * file.
		 */
		@Override
		protected void onPostExecute(Void params) {
			// load img from file
			LoadFromFile();

		}

		/**
		 * Streams the response body in 1024-byte chunks into the cache file, overwriting it, which
		 * also renews the last-modified time that the expiry check uses. If the URL is malformed
		 * or the connection cannot be opened, it returns early without touching the file.
		 */
		@Override
		protected Void doInBackground(Void... params) {

			URL url;
			try {
				url = new URL(surl);
			} catch (MalformedURLException e) {
				Logging.Write(TAG, "malformed url " + surl);
				return null;
			}
			HttpURLConnection urlConnection;
			try {
				urlConnection = (HttpURLConnection) url.openConnection();
			} catch (IOException e) {
				Logging.Write(TAG, "url not found " + surl);
				return null;
			}

			try {
				// instream from the server, outstream for the cache file
				BufferedInputStream fis = new BufferedInputStream(
						urlConnection.getInputStream());
				byte[] buf = new byte[1024];
				int bytesread = 0;
				Logging.Write(TAG, "downloading to " + imfile.getName());
				FileOutputStream fos = new FileOutputStream(imfile);
				while ((bytesread = fis.read(buf)) != -1) {
					fos.write(buf, 0, bytesread);
				}
				fos.close();
			} catch (IOException e) {
			} finally {
				// Disconnects whether or not the copy succeeded.
				urlConnection.disconnect();
			}

			return null;
		}

	}
}
