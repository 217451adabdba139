/*
 * Shows one of two RSS news feeds inside a wrapper layout, and during a fixed winter-break window
 * lets the user switch between them by tapping the header. get keeps the wrapper and turns the
 * header into a toggle only when the current time lies between the two break calendars; otherwise
 * it strips the tap hint and button. It then starts a KickweltRSS task, which downloads and parses
 * the chosen feed on a background thread into entriesA or entriesB. On the UI thread the task
 * replaces every wrapper child after the header with one row per entry, and a static threadRunning
 * flag blocks toggles while a task is in flight.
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

public class FeedKickwelt implements View.OnClickListener {
    public final String TAG = "FeedKickwelt";

    /**
     * -1 means no limit; any other value caps how many rows onPostExecute adds.
     */
    private int maxEntries = -1;
    private Activity ctx;
    private static final String urlA = "http://www.kickwelt.de/widget/widget_rss_comunio.php";
    private static final String urlB = "http://www.kickwelt.de/widget/widget_rss_comunio_tg.php";
    /**
     * Parses the feed's pubDate text (weekday, day, month name, year, time, zone offset); the
     * English locale is needed so the English day and month names match.
     */
    private static final SimpleDateFormat formatter = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
    /**
     * Output keeps only weekday, day, month name and year, written with German names, so the time
     * of day is dropped.
     */
    private static final SimpleDateFormat formatterOut = new SimpleDateFormat("E, dd MMM yyyy",Locale.GERMAN);
    /**
     * Static and reused: get sets it to the current time for the window check, and loadEntries
     * overwrites it with each parsed item date.
     */
    private static Calendar calendar = Calendar.getInstance();
    /**
     * Lower and upper bounds of the window in which the header toggle is active; the constructor
     * sets both.
     */
    private static Calendar calendarStartWinterbreak=Calendar.getInstance();
    private static Calendar calendarEndWinterbreak=Calendar.getInstance();
    /**
     * Static, so shared by every instance; set in onPreExecute and cleared at the end of
     * onPostExecute.
     */
    private static boolean threadRunning = false;

    /* 0 = entriesA
    * 1 = entriesB
    * */
    private int show=0;
    /**
     * header is only assigned when the toggle is enabled, and onClick dereferences it, so onClick
     * depends on get having registered this listener first.
     */
    ViewGroup header=null,wrapper;

    /**
     * Points at whichever cached list the last task used; onPostExecute reads its rows from here.
     */
    public ArrayList<FeedEntry> entries=null;
    public ArrayList<FeedEntry> entriesA=null;
    public ArrayList<FeedEntry> entriesB=null;


    public FeedKickwelt(Activity ctx, int maxEntries) {
        super();
        this.ctx = ctx;
        this.maxEntries = maxEntries;
        // clear() zeroes the time fields so the bound falls at midnight; the month index is
        // zero-based and day 0 rolls back to the last day of the preceding month.
        calendarStartWinterbreak.clear();
        calendarStartWinterbreak.set(2015,11,0); //Set to 30.11.2015
        calendarEndWinterbreak.clear();
        // Month 1 is the second month because Calendar months count from 0.
        calendarEndWinterbreak.set(2016, 1, 2);   //Set to 2.2.2016
    }

    @Override
    public void onClick(View v){
        // Taps during a load are dropped, so show and the header text cannot get out of step with
        // the list being built.
        if(threadRunning)
            return;
        // Flips show between 0 and 1 on each accepted tap.
        show=(show+1)%2;
        TextView t1=(TextView)header.findViewById(R.id.textView1);
        TextView t2=(TextView)header.findViewById(R.id.textView2);
        if(show==0) {
            t1.setText(ctx.getResources().getText(R.string.CurrentFootballNews));
            t2.setText(ctx.getResources().getText(R.string.TapForTransferRumors));
        }
        else {
            t1.setText(ctx.getResources().getText(R.string.TransferRumors));
            t2.setText(ctx.getResources().getText(R.string.TapForCurrentFootballNews));
        }
        // A new task is needed each time because an AsyncTask instance can only be executed once.
        KickweltRSS f=new KickweltRSS(ctx,wrapper,show);
        f.execute();
    }

    public void get(ViewGroup wrapper){
        this.wrapper=wrapper;
        ViewGroup header=(ViewGroup) wrapper.findViewById(R.id.ExtraDataHeader);
        if(header!=null){
            // Both comparisons are strict, so a moment exactly on either bound counts as outside
            // the window.
            calendar=Calendar.getInstance();
            if(calendar.after(calendarStartWinterbreak) && calendar.before(calendarEndWinterbreak)){
                header.setOnClickListener(this);
                this.header=header;
            }
            else{
                // Outside the window the header keeps only its title and gets no listener, so show
                // stays 0 and only the first feed is shown.
                header.removeView(header.findViewById(R.id.textView2));
                header.removeView(header.findViewById(R.id.ButtonNext));
            }

        }
        // Uses the current show, which is 0 on the first call.
        KickweltRSS f=new KickweltRSS(ctx, wrapper,show);
        f.execute();
    }

    /**
     * One parsed feed item, which also serves as the click listener of its row and opens the
     * item's link with an ACTION_VIEW intent.
     */
    class FeedEntry implements View.OnClickListener {
        public String title = null;
        public String link = null;
        public String date = null;
        public String content = null;
        boolean winterLink=false;
        @Override
        public void onClick(View v){
            // winterLink is true only for items from the second feed, so these log a separate
            // analytics event.
            if(winterLink)
                AnalyticsWrapper.logKickweltTransferLink(ctx);
            else
                AnalyticsWrapper.logExternalWebClick(ctx,link);

            Intent i=new Intent(Intent.ACTION_VIEW);
            Logging.Write(TAG, link);
            i.setData(Uri.parse(link));
            ctx.startActivity(i);
        }
    }


    /**
     * show is copied in at creation, so a later toggle does not change which list this task fills.
     */
    class KickweltRSS extends AsyncTask<Void, Void, Void>{
        Activity ctx;
        ViewGroup wrapper;
        int show;
        public KickweltRSS(Activity ctx,ViewGroup wrapper, int show){
            this.ctx=ctx;
            this.wrapper=wrapper;
            this.show=show;
        }

        @Override
        protected void onPreExecute(){
            threadRunning = true;
            if(show==0) {
                // Lists are created lazily on the UI thread before doInBackground, which calls
                // isEmpty on them and so needs them non-null.
                if(entriesA == null)
                    entriesA=new ArrayList<>();
            }
            else if(entriesB == null)
                entriesB=new ArrayList<>();
        }

        /**
         * Downloads the feed at url and appends one FeedEntry per item element to entries. Returns
         * false on a non-200 response, a parser setup failure, a network or parse error, or a
         * missing child element, and true otherwise; items appended before a failure stay in the
         * list.
         */
        private boolean loadEntries(String url,ArrayList<FeedEntry> entries,boolean isWinterLink){
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            // Do not resolve external entities from the downloaded feed
            try {
                dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException e) {
                // parser does not support these features
            }
            DocumentBuilder dBuilder = null;
            try {
                dBuilder = dbFactory.newDocumentBuilder();
            } catch (ParserConfigurationException e1) {
                return false;
            }
            try {
                // Connect and read each time out after 2000 ms; a timeout surfaces as the
                // IOException caught below.
                HttpURLConnection httppost = (HttpURLConnection) new URL(url).openConnection();
                String userAgent = "comdroid (Android) Version " + ComunioParser.GetVersion(ctx);
                httppost.setRequestProperty("User-Agent", userAgent);
                httppost.setConnectTimeout(2000);
                httppost.setReadTimeout(2000);
                httppost.setDoInput(true);
                httppost.setDoOutput(false);
                httppost.setRequestMethod("GET");
                httppost.setRequestProperty("Content-Type", "text/xml");
                httppost.connect();
                int statusCode = httppost.getResponseCode();
                // Any status other than 200 ends the load before parsing.
                if (statusCode != HttpURLConnection.HTTP_OK) {
                    Logging.Write(TAG, "Response code: " + statusCode);
                    return false;
                }

                Document doc = dBuilder.parse(httppost.getInputStream());
                // normalize merges adjacent text nodes in the tree before the items are read.
                doc.getDocumentElement().normalize();
                NodeList nList = doc.getElementsByTagName("item");

                for (int temp = 0; temp < nList.getLength(); temp++) {
                    org.w3c.dom.Node nNode = nList.item(temp);
                    Element element = (Element) nNode;

                    FeedEntry fe = new FeedEntry();
                    // If an item lacks title, link, pubDate or description, item(0) is null and
                    // the resulting NullPointerException is caught below, ending the whole load.
                    fe.title = element.getElementsByTagName("title").item(0).getTextContent();
                    fe.link = element.getElementsByTagName("link").item(0).getTextContent();
                    fe.date = element.getElementsByTagName("pubDate").item(0).getTextContent();
                    fe.content = element.getElementsByTagName("description").item(0).getTextContent();
                    fe.winterLink=isWinterLink;
                    try {
                        // On success the date is rewritten in the shorter German form; on
                        // ParseException fe.date keeps the raw feed text.
                        calendar.setTime(formatter.parse(fe.date));
                        calendar.get(Calendar.DAY_OF_MONTH);
                        fe.date=formatterOut.format(calendar.getTime());
                    } catch (ParseException e) {
                        Logging.Write(TAG, "date can not be set from string: " + fe.date);
                    }
                    entries.add(fe);
                }

                // Only reached when every item parsed; the error paths return without
                // disconnecting.
                httppost.disconnect();
            } catch(DOMException | NullPointerException e1){
                Logging.Write(TAG,"kickwelt offline");
                return false;
            }  catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e1) {
                Logging.Write(TAG,"TIMEOUT getting kickwelt news");
                return false;
            } catch (SAXException e) {
                Logging.Write(TAG,"sax exception");
                return false;
            }
            return true;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Each feed is fetched only while its cached list is empty, so later toggles redraw
            // from memory; a load that added nothing is retried on the next task.
            if(show == 0) {
                if (entriesA.isEmpty()) {
                    loadEntries(urlA, entriesA, false);
                }
                entries = entriesA;
            }
            if(show == 1) {
                if(entriesB.isEmpty()){
                    loadEntries(urlB, entriesB, true);
                }
                entries = entriesB;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void empty){
            int num;
            // For example, with 30 entries and maxEntries 10, 10 rows are shown.
            if(maxEntries==-1)
                num=entries.size();
            else
                num=Math.min(entries.size(),maxEntries);

            // Child 0 is taken to be the header, so only the rows after it are removed.
            if(wrapper.getChildCount()>1)//remove all which is currently displayed. Except, of course, the extradata header.
                wrapper.removeViews(1, wrapper.getChildCount()-1);

            for(int i=0;i< num;i++){
                // Each row is a fresh feedentry layout inflated with no parent.
                ViewGroup v = (ViewGroup) ctx.getLayoutInflater().inflate(R.layout.feedentry, null);
                TextView tv=(TextView)v.findViewById(R.id.textView1);
                tv.setText(entries.get(i).date);
                // The date is filled in but the view is hidden, so only the title shows.
                tv.setVisibility(View.GONE);

                TextView tv1=(TextView)v.findViewById(R.id.textView2);
                tv1.setText(entries.get(i).title);
                // Even indexes get the light background and odd ones the dark, giving striped
                // rows.
                if(i % 2==0)
                    v.setBackgroundResource(R.drawable.tablelight);
                else
                    v.setBackgroundResource(R.drawable.tabledark);
                // The entry itself handles the tap and opens its link.
                v.setOnClickListener(entries.get(i));

                // Converts dp to pixels with rounding: at density 2.0, vpad = (int)30.5 = 30 and
                // hpad = (int)10.5 = 10.
                float scale = ctx.getResources().getDisplayMetrics().density;
                int vpad=(int)(15*scale + 0.5f);
                int hpad=(int)(5*scale + 0.5f);
                v.setPadding(hpad,vpad,hpad,vpad);

                wrapper.addView(v);
            }
            // Cleared only after all rows are added, which lets onClick accept taps again.
            threadRunning = false;
        }
    }

}
