/*
 * Fetches the body of a stored URL over one `HttpURLConnection`, in one of two ways. `execute`
 * reads the whole body into a string, disconnects and returns the status code, and `content` then
 * gives that string. `openStream` returns the raw body stream, but only on HTTP 200, and the
 * caller must call `closeStream` once done reading. Both methods keep their connection in the
 * shared `urlConnection` field, so `closeStream` disconnects whichever connection was opened last.
 */
package de.pelnevan.comunio2016.compat;

import de.pelnevan.comunio2016.Logging;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class HttpGet {

	private String url;
	private String charset;
	private static final String TAG = "httpget";
	private HttpURLConnection urlConnection = null;
	private String content;
	
	public HttpGet(String url) {
		this.url = url;
		// An empty charset makes `execute` use the platform default reader instead of a named
		// charset.
		this.charset = "";
	}
	
    public HttpGet(String url, String charset) {
        this.url = url;
        this.charset = charset;
    }

	public int execute() {
		// Stays 0 when the URL is malformed or opening the stream fails, so 0 tells the caller the
		// fetch failed; otherwise it holds the HTTP status code.
		int ret = 0;
		try {
		    BufferedReader br;
			
		    URL url = new URL(this.url);
            urlConnection = (HttpURLConnection) url.openConnection();
            if(charset.length() > 0) {
                br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), charset));
            } else {
                br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            }
			// Reset only after the stream opened, so an earlier exception leaves `content` as it
			// was before, which is null if nothing was ever read.
			content = "";
			String curLine;
			ret = urlConnection.getResponseCode();
			try {
				while ((curLine = br.readLine()) != null){
					// `readLine` strips line terminators, so lines are joined without newlines; a
					// body of "a\nb" becomes "ab".
					content += curLine;
				}
			} catch (IOException e) {
				Logging.Write(TAG, e.getMessage());
				// A failure while reading the body reports 0 even though a status code was known;
				// `content` keeps the part read so far.
				ret = 0;
			}
		} catch (MalformedURLException e) {
			Logging.Write(TAG, "MalformedURLException error");
		} catch (IOException e) {
			Logging.Write(TAG, "IOException error");
		} finally {
			// Runs on every path, so `execute` leaves no open connection and needs no
			// `closeStream` afterwards.
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		return ret;
	}
	
	public String content() {
	    return content;
	}

	public InputStream openStream(){
		InputStream ret = null;
	    try {
	    	URL url = new URL(this.url);
	    	urlConnection = (HttpURLConnection) url.openConnection();
	    	// On any code other than 200 this returns null but keeps the connection, so the caller
	    	// should still call `closeStream`.
	    	if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
	    		ret = urlConnection.getInputStream();
	    	}
		} catch (MalformedURLException e) {
			Logging.Write(TAG, "MalformedURLException error");
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
			// Clearing the field stops a later `closeStream` from disconnecting this connection a
			// second time.
			urlConnection = null;
		} catch (IOException e) {
			Logging.Write(TAG, "IOException error");
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
			urlConnection = null;
		}
		return ret;
	}
	
	public void closeStream(){
		if (urlConnection != null) {
			urlConnection.disconnect();
		}	
	}
}
