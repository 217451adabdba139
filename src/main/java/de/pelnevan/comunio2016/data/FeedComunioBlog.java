/*
 * Fetches an RSS feed in the background and builds one `FeedEntry` per item from its title, link,
 * date, author and description. The link is tagged with a query marker and the date is
 * reformatted. The entries are then shown as inflated rows in the given wrapper, each opening its
 * link when tapped. `get` starts the task: `onPreExecute` creates `entries` on the UI thread,
 * `doInBackground` fills it, and `onPostExecute` makes the header open the blog's home page and
 * adds the rows. A `maxEntries` of -1 shows every entry; any other value caps the row count.
 */
package de.pelnevan.comunio2016.data;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.pelnevan.comunio2016.AnalyticsWrapper;
import de.pelnevan.comunio2016.ComunioParser;
import de.pelnevan.comunio2016.Logging;
import de.pelnevan.comunio2016.R;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class FeedComunioBlog {
    public final String TAG = "FeedComunioBlog";
    public ArrayList<FeedEntry> entries = null;
    /**
     * These three are static, so every instance shares them for parsing and re-formatting item
     * dates.
     */
    private static Calendar calendar = Calendar.getInstance();
    /**
     * Reads feed dates written with English day and month abbreviations, a time and a zone offset.
     */
    private static final SimpleDateFormat formatter = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
    /**
     * Writes only the weekday and date, with German abbreviations, dropping the time.
     */
    private static final SimpleDateFormat formatterOut = new SimpleDateFormat("E, dd MMM yyyy", Locale.GERMAN);
    /**
     * -1 means no limit; `onPostExecute` turns any other value into a cap on the rows shown.
     */
    private int maxEntries = -1;
    private Activity ctx;

    class FeedEntry implements View.OnClickListener {
        public String title = null;
        public String link = null;
        public String date = null;
        public String author = null;
        public String content = null;

        @Override
        public void onClick(View v) {
            // Reports the external click through the analytics wrapper before opening the link.
            AnalyticsWrapper.logExternalWebClick(ctx, link);
            Intent i = new Intent(Intent.ACTION_VIEW);
            Logging.Write(TAG, link);
            i.setData(Uri.parse(link));
            ctx.startActivity(i);
        }

    }


    public FeedComunioBlog(Activity context) {
        ctx = context;
        maxEntries = -1;
    }

    public FeedComunioBlog(Activity context, int maxEntries) {
        ctx = context;
        this.maxEntries = maxEntries;
    }

    public void get(ViewGroup wrapper) {
        new ComunioBlogRSS(ctx, wrapper).execute();
    }

    class ComunioBlogRSS extends AsyncTask<Void, Void, Void> {
        Activity ctx = null;
        ViewGroup wrapper = null;
        public ComunioBlogRSS(Activity c, ViewGroup w) {
            ctx = c;
            wrapper = w;
        }
        @Override
        protected void onPreExecute() {
            if (entries == null) {
                entries = new ArrayList<FeedEntry>();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            DocumentBuilderFactory dbFactory= DocumentBuilderFactory.newInstance();
            DocumentBuilder dBuilder = null;
            try {
                dBuilder = dbFactory.newDocumentBuilder();
            } catch (ParserConfigurationException e1) {
                return null;
            }

            try {

                HttpURLConnection httppost = (HttpURLConnection)(new URL("http://comunioblog.de/feed/"))
                        .openConnection();
                // Sends the app's version in the user agent string.
                String userAgent = "comdroid (Android) Version " + ComunioParser.GetVersion(ctx);
                httppost.setRequestProperty("User-Agent", userAgent);
                // Two-second connect and read timeouts; a timeout raises an `IOException`, which
                // is logged below as a timeout and leaves no entries added.
                httppost.setConnectTimeout(2000);
                httppost.setReadTimeout(2000);
                httppost.setDoInput(true);
                httppost.setDoOutput(false);
                httppost.setRequestMethod("GET");
                httppost.setRequestProperty("Content-Type", "text/xml");
                httppost.connect();

                int statusCode = httppost.getResponseCode();
                // Any other status is only logged, and the list is left as it was.
                if(statusCode == HttpURLConnection.HTTP_OK) {
                    Document doc = dBuilder.parse(httppost.getInputStream());
                    doc.getDocumentElement().normalize();
                    NodeList nList = doc.getElementsByTagName("item");
                    for (int temp = 0; temp < nList.getLength(); temp++) {
                        Element element = (Element)nList.item(temp);
                        FeedEntry fe = new FeedEntry();
                        // If an item lacks one of these tags, `item(0)` is null and the following
                        // call throws a `NullPointerException`, caught below; that ends the loop,
                        // and items already added stay.
                        fe.title = element.getElementsByTagName("title").item(0).getTextContent();
                        // Every link gets the "?comunioandroid" marker, so ".../post/" becomes
                        // ".../post/?comunioandroid".
                        fe.link = element.getElementsByTagName("link").item(0).getTextContent() + "?comunioandroid";
                        fe.date = element.getElementsByTagName("pubDate").item(0).getTextContent();
                        fe.author = element.getElementsByTagName("dc:creator").item(0).getTextContent();
                        fe.content = element.getElementsByTagName("description").item(0).getTextContent();
                        try {
                            // Parses with the English pattern and re-formats in German; when
                            // parsing fails, the raw `pubDate` text stays in `date`.
                            calendar.setTime(formatter.parse(fe.date));
                            calendar.get(Calendar.DAY_OF_MONTH);
                            fe.date = formatterOut.format(calendar.getTime());
                        } catch(ParseException e) {
                            Logging.Write(TAG, "date can not be set from string: " + fe.date);
                        }
                        entries.add(fe);
                    }
                    httppost.disconnect();
                } else {
                    Logging.Write(TAG, "Response code: " + statusCode);
                }
            } catch (DOMException | NullPointerException e) {
                Logging.Write(TAG, "comunioblog offline");
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                Logging.Write(TAG, "TIMEOUT getting comunioblog");
            } catch (SAXException e) {
                Logging.Write(TAG, "sax exception");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // Open  comuniobloglink
            ViewGroup v = (ViewGroup)wrapper.findViewById(R.id.ExtraDataHeader);
            FeedEntry mainUrl = new FeedEntry();
            mainUrl.link = "http://comunioblog.de/";
            v.setOnClickListener(mainUrl);

            //limit the number of entry, if maxEntries is set
            int num;
            // With `maxEntries` 3 and 10 entries, 3 rows are shown; a cap larger than the list
            // uses the list size.
            if(maxEntries == -1) {
                num = entries.size();
            } else {
                num = Math.min(entries.size(), maxEntries);
            }

        	// Write list
            for(int i=0; i<num; i++) {
            	// Inflated without a parent, then attached to the wrapper at the end of the loop.
            	ViewGroup v1 = (ViewGroup)ctx.getLayoutInflater().inflate(R.layout.feedentry, null);
                TextView tv = (TextView)v1.findViewById(R.id.textView1);
                tv.setText(entries.get(i).date);
                TextView tv2 = (TextView)v1.findViewById(R.id.textView2);
                tv2.setText(entries.get(i).title);
                // Even indexes get the light background and odd ones the dark, so the first row is
                // light.
                if(i%2==0) {
                    v1.setBackgroundResource(R.drawable.tablelight);
                } else {
                    v1.setBackgroundResource(R.drawable.tabledark);
                }
                // The entry itself handles the row's click and opens its own link.
                v1.setOnClickListener(entries.get(i));
                wrapper.addView(v1);
            }
        }
    }
}
