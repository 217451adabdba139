/*
 * Keeps a map from player id to the server's last-change time for that player's image, so callers
 * can tell whether a locally stored image is outdated. The constructor chooses the source. If the
 * local cache.dat is missing or older than 14 days, UpdateCacheFile downloads mtime.dat in the
 * background, rewrites cache.dat and fills the map; otherwise LoadUpdateCacheFile reads cache.dat
 * synchronously. Both files hold consecutive pairs of 4-byte integers, an id followed by a time in
 * seconds, and the time is multiplied by 1000 into milliseconds.
 */
package de.pelnevan.comunio2016.data;

import android.os.AsyncTask;
import android.util.SparseArray;

import de.pelnevan.comunio2016.ComunioParser;
import de.pelnevan.comunio2016.DomainInfo;
import de.pelnevan.comunio2016.Logging;
import de.pelnevan.comunio2016.PendingRequest;
import de.pelnevan.comunio2016.State;
import de.pelnevan.comunio2016.compat.HttpGet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

public class ImageUpdateCheck {
	private static final String TAG = "ImageUpdateCheck";
	private File cacheFile = null;
	/**
	 * Keyed by player id, with values in milliseconds; it is created before either loader runs
	 * because both append into it.
	 */
	SparseArray<Long> filetimes = null;

	public ImageUpdateCheck() {

		// check timestamp of otherwise updated cache list
		cacheFile = new File(State.imageDir, "cache.dat");
		boolean updateCache = false;
		if (cacheFile.exists()) {
			Logging.Write(TAG, "cache exists, check time");
			long timestamp = cacheFile.lastModified();
			// 1,209,600,000 milliseconds, which still fits in an int, so the int product does not
			// overflow.
			long expires = 1000 * 60 * 60 * 24 * 14; // 14 days
			if ((Calendar.getInstance().getTimeInMillis() - timestamp) > expires) {
				Logging.Write(TAG, "cache is old, update");
				// old image cache
				updateCache = true;
			}
		} else {
			Logging.Write(TAG, "cache does not exist, update");
			// get current update timestamps
			updateCache = true;
		}
		// create structure for file timestamps
		filetimes = new SparseArray<Long>();

		if (updateCache) {
			Logging.Write(TAG, "run update");
			// Runs asynchronously, so IsNewFileAvailable called right after construction may see
			// an empty or partly filled map and report no new file.
			new UpdateCacheFile().execute();
		} else {
			Logging.Write(TAG, "run load");
			LoadUpdateCacheFile();
		}
	}

	/**
	 * Returns true only when the map holds a later time than the one given. A player id of 0, or
	 * an id not in the map, yields false. Example: a map value of 1,500,000,000,000 against
	 * 1,400,000,000,000 gives true.
	 */
	public boolean IsNewFileAvailable(PendingRequest p,
			long timestampofexistingfile) {
		boolean newfileavail = false;
		if (p.playerid!=0 && filetimes != null) {
			Long result = filetimes.get(p.playerid);
			Logging.Write(TAG, "check if new file available", Logging.LevelVerbose);
			if (result == null) {
				Logging.Write(TAG, "file not in hashmap " + p.playerid);
			} else if (result > timestampofexistingfile) {
				newfileavail = true;
				Logging.Write(TAG, "new file available " + p.playerid, Logging.LevelVerbose);
			} else {
				Logging.Write(TAG, "file on disk is good " + p.playerid, Logging.LevelVerbose);
			}
		}
		return newfileavail;
	}

	void LoadUpdateCacheFile() {
		// load changed files from file
		try {
			DataInputStream dis = new DataInputStream(new FileInputStream(
					cacheFile));
			try {
				while (true) {
					// read fileID
					int fileID = dis.readInt();
					// Seconds become milliseconds; casting to long before multiplying keeps a
					// value such as 1,500,000,000 seconds from overflowing int.
					long time = ((long) dis.readInt()) * 1000;
					// put into hashmap
					filetimes.append(fileID, time);
				}

			} catch (EOFException eof) {
				// Reaching the end of the file is the normal loop exit; a trailing incomplete
				// record is dropped because its readInt throws here.
				System.out.println("[EOF]");
				dis.close();
			}
		} catch (FileNotFoundException e) {
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}

	class UpdateCacheFile extends AsyncTask<Void, Void, Void> {

		boolean runOk = false;
		String imageDir = null;

		/**
		 * Runs on the UI thread before the download and picks the image directory for the
		 * account's domain; with no account info, imageDir stays null and runOk stays false.
		 */
		protected void onPreExecute() {
			if (State.accountInfo != null) {
				String domain = State.accountInfo.domain;
				DomainInfo di = new DomainInfo();
				imageDir = di.imageLocation(domain);
				runOk = true;
			} 
		}

		@Override
		protected Void doInBackground(Void... params) {
			// The list is fetched from droidgetplayerimage, then the domain's image directory,
			// then mtime.dat.
			HttpGet httpGet = new HttpGet(ComunioParser.droidgetplayerimage + "/" + imageDir+ "/mtime.dat");
			Logging.Write(TAG, "cache url: " + ComunioParser.droidgetplayerimage + "/" + imageDir+ "/mtime.dat");
			InputStream is = httpGet.openStream();
			if (is != null) {
				// read cachelist
				try {
					DataInputStream dis = new DataInputStream(is);
					DataOutputStream dos = new DataOutputStream(
							new FileOutputStream(cacheFile));
					while (true) {
						try {
							// read fileID
							int fileID = dis.readInt();
							// read timestamp
							int timestamp = dis.readInt();
							// write to newfile
							dos.writeInt(fileID);
							// Each pair is written back unchanged, still in seconds, so
							// LoadUpdateCacheFile can later apply the same conversion; writing
							// cache.dat also renews the timestamp that the 14-day check uses.
							dos.writeInt(timestamp);
							// put into hashmap
							filetimes.append(fileID, ((long) timestamp) * 1000);
						} catch (EOFException e) {
							// End of stream ends the copy; a pair cut off after its id is dropped,
							// since the id was read but not yet written.
							break;
						}
					}
					dos.close();
				} catch (FileNotFoundException e) {
					Logging.Write(TAG, "FileNotFoundException error");
				} catch (IOException e) {
					Logging.Write(TAG, "IOException error");
				}

			} else
				Logging.Write(TAG, "conn error");
			// Called on every path, including when openStream returned null.
			httpGet.closeStream();

			return null;

		}

	}
}
