package de.pelnevan.comunio2016;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;

import de.pelnevan.comunio2016.compat.SynchronizedRequestList;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedList;

/**
 * All state (queue, memory cache, running task) is static, so every instance shares one queue and
 * one cache, and creating an instance per list item costs nothing.
 */
public class LoadImageScheduler
{
	private final static String TAG = "LoadImageScheduler";
	private static SynchronizedRequestList pendingRequests = new SynchronizedRequestList(); 
	private static ImageGet imageGet = null;
	private static LruCache<String, Bitmap> mMemoryCache = null;

	public void AddImageRequest(PendingRequest p)
	{
		// Initialize memcache if it's null
		if(mMemoryCache == null){
			// Get max. Available Memory
			int maxMemory = (int)(Runtime.getRuntime().maxMemory() / 1024);
			
			// Put in a 8th memcache
			int cacheSize = maxMemory / 8;
			
			// Cache budget is in KB, one eighth of the heap limit; e.g. a 256 MB limit gives
			// 262144 KB, and 262144 / 8 = 32768 KB.
			mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
				// Measure cache size in kb
				protected int sizeOf(String key, Bitmap bitmap) {
					// Bytes per row times rows is the bitmap's byte size, divided into KB to match
					// the cache budget; a bitmap under 1 KB counts as 0.
					return (bitmap.getRowBytes() * bitmap.getHeight()) / 1024;
				}
			};
			
			Logging.Write(TAG, "memcache: " + mMemoryCache.size());
		}
		
		// Try to load it from file. If successful,
		// invalidate image view
		if (LoadFromFile(p))
		{
			p.InvalidateIVs();
		} else
		{
			// I have a http request in my queue, so add to
			// queue, but dont retrieve, otherwise there could be trouble
			// with the files
			if (pendingRequests.isAlreadyQueued(p))
			{
				Logging.Write(TAG, "i already queued this, add but do not download");
				// The duplicate still joins the queue so its views are refreshed once the first
				// request has written the file.
				p.download = false;
			}
			// Returns false when 1000 requests are already waiting; the request is then dropped
			// and its views are never refreshed.
			boolean exec = pendingRequests.OfferRequest(p, 1000);
			if (!exec)
				Logging.Write(TAG, "Skipping image because queue > 1000 items.");
			else
			// Something isn't done, or not even started
			if (imageGet == null || imageGet.done == true)
			{
				// Only one task runs at a time; a finished task either sets done or starts its own
				// successor.
				imageGet = new ImageGet();
				imageGet.execute();
				Logging.Write(TAG, "EXEC " + pendingRequests.size(), Logging.LevelVerbose);
			}

		}
	}

	private boolean LoadFromFile(PendingRequest p)
	{
		// todo, what if somehow the bitmap was loaded asynchronously
		// between this and the request
		if (p.bd != null)
			return true;
		
		// Try to get it from memcache
		Bitmap b = getBitmapFromMemCache(p.url+p.downsamplingfactor);
		if(b != null){
			p.bd = b;
			Logging.Write(TAG, "got from cache " + p.url, Logging.LevelVerbose);
			return true;
		}

		// If image does not exist, return false
		if (p.imfile != null && p.imfile.exists() && p.download == false)
		{
			try
			{
				FileInputStream fis = new FileInputStream(p.imfile);
				b = decodeSampledBitmapFromStream(fis,  p.downsamplingfactor);
				Logging.Write(TAG, "add to cache lof " + p.url, Logging.LevelVerbose);
				// A null bitmap is ignored by addBitmapToMemoryCache, so a failed decode is never
				// cached.
				addBitmapToMemoryCache(p.url + p.downsamplingfactor, b);
				fis.close();
				if (b == null)
				{
					Logging.Write(TAG, "image load error");
					fis.close();
					// Deleting the unreadable file makes the next request for it download again.
					p.imfile.delete();
					return false;
				} else
				{
					p.bd = b;
					Logging.Write(TAG, "found img " + p.imfile, Logging.LevelVerbose);
				}
			} catch (Exception e)
			{
				Logging.Write(TAG, "can not find file: " + e.getMessage());
				return false;
			}
			return true;
		} else
			return false;
	}
	
	private void addBitmapToMemoryCache(String key, Bitmap bitmap) {
		// LruCache does not accept null values
		if (bitmap != null && getBitmapFromMemCache(key) == null) {
		  mMemoryCache.put(key, bitmap);
		  Logging.Write(TAG, "memcache: " + mMemoryCache.size());
		}
	}

	private Bitmap getBitmapFromMemCache(String key) {
		return mMemoryCache.get(key);
	}

	/**
	 * BitmapFactory rounds inSampleSize down to a power of two, so a factor of 3 decodes like 2; a
	 * factor of 1 keeps full size.
	 */
	private static Bitmap decodeSampledBitmapFromStream(InputStream fis, int downsampleFactor)
	{
		BitmapFactory.Options options =  new BitmapFactory.Options();
		// Do downsampling if necessary
		if(downsampleFactor != 1){
			// Decode to the nearest power of 2
	        options.inSampleSize = downsampleFactor;
		}
	    return BitmapFactory.decodeStream(fis,null, options);
	}
	
	/**
	 * Runs on a background thread until the shared queue is empty, then refreshes every request it
	 * took on the UI thread.
	 */
	private class ImageGet extends AsyncTask<Void, Void, Void>
	{
		PendingRequest current = null;
		public boolean done = false;

		// An ImageGet Task is responsible for loading images from the urls in
		// the pending request queue.
		// It polls the next request from the pending queue until it's empty.
		// Afterwards all handled requests are loaded into their image views and,
		// if new requests arrived meanwhile, a new task is started.
		private LinkedList<PendingRequest> getRequests = new LinkedList<PendingRequest>();
		
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onPostExecute(Void params)
		{
			// Call all get requests and set imagedata to the processed
			// instance
			for (PendingRequest p : getRequests)
			{
				// Clearing download lets LoadFromFile read the file this task just wrote.
				p.download = false;
				LoadFromFile(p); // this instance is now imagedata instance
				p.InvalidateIVs();
			}
			
			// Requests added after the loop emptied the queue start a new task here.
			if (pendingRequests.isEmpty() == true)
				done = true;
			else
			{
				imageGet = new ImageGet();
				imageGet.execute();
			}

		}

		@Override
		protected Void doInBackground(Void... path)
		{
					
			// Every polled request, downloaded or not, is kept so its views are refreshed
			// afterwards.
			while ((current = pendingRequests.PollNextRequest()) != null)
			{
				getRequests.offer(current);
				if (current.download == true)
				{
					URL url;
					HttpURLConnection urlConnection;
					try
					{
						url = new URL(current.url);
					} catch (MalformedURLException e)
					{
						Logging.Write(TAG, "malformed url " + current.url);
						// Ends the whole loop; requests still queued are picked up by the task
						// onPostExecute starts.
						return null;
					}
					try
					{
						urlConnection = (HttpURLConnection) url.openConnection();
					} catch (IOException e2)
					{
						Logging.Write(TAG, "url not found " + current.url);
						return null;
					}
					try
					{
						InputStream in = new BufferedInputStream(
								urlConnection.getInputStream());
						
						// If image file is set, it is written to it.
						if (current.imfile != null)
						{
							Logging.Write(TAG, "downloading to " + current.imfile);
							FileOutputStream fos = new FileOutputStream(
									current.imfile);

							byte[] buf = new byte[1024];
							int i = 0;
							while ((i = in.read(buf)) != -1)
								fos.write(buf, 0, i);
							fos.close();
							// Skips decoding; the file is decoded later by LoadFromFile, and the
							// finally block still disconnects.
							continue;
						}

						// if not, the decoded bitmap is kept in bd
						Bitmap image= decodeSampledBitmapFromStream(in,  current.downsamplingfactor);
						addBitmapToMemoryCache(current.url+current.downsamplingfactor, image);
						current.bd = image;
						Logging.Write(TAG, "is null " + current.url);
					} catch (IOException e)
					{
						Logging.Write(TAG, "can not download " + current.url + " " + e.getMessage());
					} finally
					{
						urlConnection.disconnect();
					}
				}

			}
			return null;
		}
	}
	
}
