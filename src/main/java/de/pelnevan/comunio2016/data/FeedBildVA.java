/*
 * Downloads an XML statistics page in the background and turns each match element into a
 * `FeedEntry`. Each entry holds the two team codes from the match name, their mapped numeric ids,
 * the matchday and a statistics link. The entry then becomes the click handler of the view whose
 * id is the home id plus 1000. `get` starts the task: `onPreExecute` creates the shared `entries`
 * list on the UI thread, `doInBackground` fills it, and `onPostExecute` wires the clicks. Because
 * `entries` belongs to the outer object, repeated `get` calls add to the same list.
 */
package de.pelnevan.comunio2016.data;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;

import de.pelnevan.comunio2016.Logging;
import de.pelnevan.comunio2016.compat.HttpGet;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class FeedBildVA {
    public final String TAG = "FeedBildVA";
    public ArrayList<FeedEntry> entries = null;
    /**
     * Maps the lowercase team codes found in match names to the numeric ids used to build view
     * ids; a code missing from the map leaves the id at 0.
     */
    private HashMap<String,Integer> tagMap = null;
    private Activity ctx;

    /**
     * An inner class so `onClick` can use the outer activity to open `link` in any app that
     * handles `ACTION_VIEW`.
     */
    class FeedEntry implements View.OnClickListener {
    	public String home = null;
    	public String guest = null;
    	public int homeid = 0;
    	public int guestid = 0;
    	public String link = null;
    	public int day = 0;
		@Override
		public void onClick(View v) {
		    Intent i = new Intent(Intent.ACTION_VIEW);
		    Logging.Write(TAG, link);
		    i.setData(Uri.parse(link));
		    ctx.startActivity(i);
		}
    }


    public FeedBildVA(Activity context) {
        ctx = context;

        // Build a tag map
        tagMap = new HashMap<String, Integer>();
        tagMap.put("bns", 80);
        tagMap.put("bvb", 5);
        tagMap.put("lev", 8);
        tagMap.put("vfb", 14);
        tagMap.put("s04", 10);
        tagMap.put("wol", 12);
        tagMap.put("fca", 68);
        tagMap.put("bre", 6);
        tagMap.put("m05", 18);
        tagMap.put("scf", 21);
        tagMap.put("hof", 62);
        tagMap.put("hsv", 4);
        tagMap.put("h96", 17);
        tagMap.put("bmg", 3);
        tagMap.put("bsc", 7);
        tagMap.put("fcn", 2);
        tagMap.put("fcb", 1);
        tagMap.put("ffm", 9);
        tagMap.put("scp", 81);
        tagMap.put("koe", 13);
    }

    public void get(ViewGroup wrapper) {
        new FeedBildVATask(ctx, wrapper).execute();
    }

    class FeedBildVATask extends AsyncTask<Void, Void, Void> {
        Activity ctx = null;
        ViewGroup wrapper = null;
        public FeedBildVATask(Activity c, ViewGroup w) {
            ctx = c;
            wrapper = w;
        }
        @Override
        protected void onPreExecute() {
            // Created only once, so a later run adds its matches behind those of earlier runs
            // rather than replacing them.
            if (entries == null) {
                entries = new ArrayList<FeedEntry>();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder dBuilder = null;
            try {
                dBuilder = dbFactory.newDocumentBuilder();
            } catch (ParserConfigurationException e1) {
                // A parser setup failure ends the task with nothing added; `onPostExecute` still
                // runs over whatever the list already holds.
                return null;
            }

            // get the page
            String url = "http://www.bild.de/permurl/buli/1-liga/statistics";
            HttpGet httpGet = new HttpGet(url);
            InputStream is = httpGet.openStream();
            Document doc = null;
            // `openStream` returns null on a non-200 response or an I/O failure; `closeStream`
            // here disconnects the connection a non-200 response leaves open.
            if(is == null) {
                httpGet.closeStream();
                return null;
            }
            try {
                doc = dBuilder.parse(is);
            } catch (SAXException e) {
                Logging.Write(TAG,"SAXException error");
            } catch (IOException e) {
                Logging.Write(TAG,"IOException error");
            }
            // `doc` stays null when parsing threw, so the task ends without adding entries.
            if(doc == null) {
                httpGet.closeStream();
                return null;
            }
            doc.getDocumentElement().normalize();

            // get the #matchday
            NodeList nList = doc.getElementsByTagName("matchday");
            int day = 0;
            if(nList.getLength() > 0) {
            	// Only the first `matchday` element is read, and its `name` attribute must be an
            	// integer string: "12" gives day 12. With no such element, `day` stays 0.
            	String dayt = nList.item(0).getAttributes().getNamedItem("name").getTextContent();
            	day = Integer.parseInt(dayt);
                Logging.Write(TAG, "day:" + day);
            }

            // find the match nodes
            nList = doc.getElementsByTagName("match");
            Logging.Write(TAG, "len:" + nList.getLength());
            for (int temp = 0; temp < nList.getLength(); temp++) {
            	Element element = (Element)nList.item(temp);
            	FeedEntry fe = new FeedEntry();
            	// split match name into home and guest, get match url
            	String match = element.getAttribute("name");
            	// A name such as "bvb-s04" splits into home "bvb" and guest "s04".
            	String [] split = match.split("-");
            	fe.home = split[0];
            	fe.guest = split[1];
            	fe.day = day;
            	fe.link = element.getAttribute("statisticurl");
            	
            	// map names
            	if(tagMap.containsKey(fe.home)) {
            		fe.homeid = tagMap.get(fe.home);
            		Logging.Write(TAG, "HOME +"+fe.home);
            	} else {
            		Logging.Write(TAG, "HERE IS THE ERROR +"+fe.home);
            	}
            	if(tagMap.containsKey(fe.guest)) {
            		fe.guestid = tagMap.get(fe.guest);
            	}

            	// add
            	entries.add(fe);
            }
            httpGet.closeStream();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
        	for(int i=0; i<entries.size(); i++) {
        		// The view id is `homeid` plus 1000, so home "bvb" maps to 5 and gives view 1005,
        		// while an unmapped home gives 1000. Only the home team's view is looked up here,
        		// and entries whose view is not found are skipped.
        		ViewGroup v = (ViewGroup)ctx.findViewById(entries.get(i).homeid+1000);
        		if(v != null) {
        			v.setOnClickListener(entries.get(i));
        		}
        	}
        }
    }
}
