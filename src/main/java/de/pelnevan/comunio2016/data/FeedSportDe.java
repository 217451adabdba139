/*
 * Shows a single sport news RSS feed, with a thumbnail per item, inside a wrapper layout. get
 * keeps the wrapper, removes the tap hint and button from the header if one is present, and starts
 * a SportDeRSS task. The task fills the shared entries list on a background thread only while it
 * is empty. On the UI thread it then replaces every wrapper child after the header with one row
 * per entry and queues the thumbnail downloads on a LoadImageScheduler. A static threadRunning
 * flag is set for the duration of each task, and onClick ignores taps while it is true.
 */
package de.pelnevan.comunio2016.data;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.pelnevan.comunio2016.AnalyticsWrapper;
import de.pelnevan.comunio2016.ComunioParser;
import de.pelnevan.comunio2016.LoadImageScheduler;
import de.pelnevan.comunio2016.Logging;
import de.pelnevan.comunio2016.PendingRequest;
import de.pelnevan.comunio2016.R;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class FeedSportDe implements View.OnClickListener {
    public final String TAG = "FeedSportDE";

    /**
     * -1 means no limit; any other value caps how many rows onPostExecute adds.
     */
    private int maxEntries = -1;
    private Activity ctx;
    private static final String urlA = "http://www.sport.de/rss/fussball/uefa-euro/";
    private static Calendar calendar = Calendar.getInstance();

    /**
     * Static, so shared by every instance; set in onPreExecute and cleared at the end of
     * onPostExecute.
     */
    private static boolean threadRunning = false;

    /* Toggled by onClick; the feed loading does not depend on it.
    * */
    private int show=0;
    ViewGroup header=null,wrapper;

    /**
     * Cache of parsed items; once filled, later tasks redraw from it without downloading again.
     */
    public ArrayList<FeedEntry> entries=null;

    public FeedSportDe(Activity ctx, int maxEntries) {
        super();
        this.ctx = ctx;
        this.maxEntries = maxEntries;
    }

    @Override
    public void onClick(View v){
        // Taps arriving while a task is running are ignored.
        if(threadRunning)
            return;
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
        // A fresh task each time, since an AsyncTask instance runs only once; it redraws from the
        // cached entries.
        SportDeRSS f=new SportDeRSS(ctx,wrapper,show);
        f.execute();
    }

    public void get(ViewGroup wrapper){
        this.wrapper=wrapper;
        ViewGroup header=(ViewGroup) wrapper.findViewById(R.id.ExtraDataHeader);
        if(header!=null){
            // The header keeps only its title; no listener is attached here.
            header.removeView(header.findViewById(R.id.textView2));
            header.removeView(header.findViewById(R.id.ButtonNext));
        }
        SportDeRSS f=new SportDeRSS(ctx, wrapper,show);
        f.execute();
    }

    /**
     * One parsed item, which also serves as the click listener of its row and opens its link with
     * an ACTION_VIEW intent.
     */
    class FeedEntry implements View.OnClickListener {
        public String title = null;
        public String link = null;
        public String date = null;
        public String content = null;
        public String imageUrl = null;

        @Override
        public void onClick(View v){
            AnalyticsWrapper.logSportDeLink(ctx);
            Intent i=new Intent(Intent.ACTION_VIEW);
            Logging.Write(TAG, link);
            i.setData(Uri.parse(link));
            ctx.startActivity(i);
        }
    }


    class SportDeRSS extends AsyncTask<Void, Void, Void>{
        Activity ctx;
        ViewGroup wrapper;
        int show;
        public SportDeRSS(Activity ctx,ViewGroup wrapper, int show){
            this.ctx=ctx;
            this.wrapper=wrapper;
            this.show=show;
        }

        @Override
        protected void onPreExecute(){
            threadRunning = true;
                // Created on the UI thread before doInBackground, which calls isEmpty on it and so
                // needs it non-null.
                if(entries == null)
                    entries=new ArrayList<>();
        }

        /**
         * Downloads the feed and appends one FeedEntry per item element; returns false on a
         * non-200 status, a parser setup failure, or a network, parse or missing-element error.
         * Items added before a failure stay in the list.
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
                HttpURLConnection httppost = (HttpURLConnection) new URL(url).openConnection();
                String userAgent = "comdroid (Android) Version " + ComunioParser.GetVersion(ctx);
                httppost.setRequestProperty("User-Agent", userAgent);
                // Connect and read each time out after 2000 ms, which surfaces as the IOException
                // caught below.
                httppost.setConnectTimeout(2000);
                httppost.setReadTimeout(2000);
                httppost.setDoInput(true);
                httppost.setDoOutput(false);
                httppost.setRequestMethod("GET");
                httppost.setRequestProperty("Content-Type", "text/xml");
                httppost.connect();
                int statusCode = httppost.getResponseCode();
                if (statusCode != HttpURLConnection.HTTP_OK) {
                    Logging.Write(TAG, "Response code: " + statusCode);
                    return false;
                }

                Document doc = dBuilder.parse(httppost.getInputStream());
                doc.getDocumentElement().normalize();
                NodeList nList = doc.getElementsByTagName("item");

                for (int temp = 0; temp < nList.getLength(); temp++) {
                    org.w3c.dom.Node nNode = nList.item(temp);
                    Element element = (Element) nNode;

                    FeedEntry fe = new FeedEntry();
                    fe.title = element.getElementsByTagName("title").item(0).getTextContent();
                    // The row's link is read from the guid element rather than from link.
                    fe.link = element.getElementsByTagName("guid").item(0).getTextContent();
                    fe.date = element.getElementsByTagName("pubDate").item(0).getTextContent();
                    // A missing title, guid, pubDate or description makes item(0) null; the
                    // NullPointerException is caught below and ends the load.
                    fe.content = element.getElementsByTagName("description").item(0).getTextContent();
                    //Drop everything up to the first closed tag and from the first line break on
                    if(fe.content.contains("/>")) fe.content=fe.content.substring(fe.content.indexOf("/>")+2);
                    if(fe.content.contains("<br")) fe.content=fe.content.substring(0,fe.content.indexOf("<br"));
                    // Example: "<img .../>Goal scored<br/>Report" becomes "Goal scored [mehr...]";
                    // without either marker the whole description is kept before the suffix.
                    fe.content = fe.content + " [mehr...]";
                    // A missing enclosure element or url attribute also yields a
                    // NullPointerException that ends the load.
                    fe.imageUrl = element.getElementsByTagName("enclosure").item(0).getAttributes().getNamedItem("url").getTextContent();
                    entries.add(fe);
                }

                // Reached only when every item parsed; the error paths return without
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
            // Downloads only while the cache is empty, so a load that added nothing is retried by
            // the next task.
            if(entries.isEmpty()){
                loadEntries(urlA, entries, false);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void empty){
            int num;
            if(maxEntries==-1)
                num=entries.size();
            else
                num=Math.min(entries.size(),maxEntries);

            // Child 0 is taken to be the header, so only the rows after it are removed.
            if(wrapper.getChildCount()>1)//remove all which is currently displayed. Except, of course, the extradata header.
                wrapper.removeViews(1, wrapper.getChildCount()-1);
            // One scheduler collects the image requests of every row built in this pass.
            LoadImageScheduler loader = new LoadImageScheduler();

            for(int i=0;i< num;i++){
                ViewGroup v = (ViewGroup) ctx.getLayoutInflater().inflate(R.layout.feedentry_sportde, null);
                TextView tv=(TextView)v.findViewById(R.id.textView2);
                tv.setText(entries.get(i).title);
                TextView tv1=(TextView)v.findViewById(R.id.textView3);
                tv1.setText(entries.get(i).content);
                ImageView iv=(ImageView)v.findViewById(R.id.imageview);

                if(iv!=null){
                    // Items with an empty image url get no image request, and the image view stays
                    // as inflated.
                    if (entries.get(i).imageUrl.length()>0){
                        String imageUrl = entries.get(i).imageUrl;
                        PendingRequest ig = new PendingRequest(ctx, iv, imageUrl);
                        // The cache name comes from the url's last path segment without its
                        // extension: "pic.jpg" becomes "spic.dat".
                        String cachefile = imageUrl.substring(imageUrl.lastIndexOf("/")+1);
                        if(cachefile.contains(".")) cachefile=cachefile.substring(0,cachefile.lastIndexOf("."));
                        ig.SetCacheFile("s"+cachefile+".dat", 0L);
                        // Narrow views decode smaller images: under 75 uses factor 4 and under 150
                        // uses factor 2, otherwise the request's default applies. Negative widths
                        // such as MATCH_PARENT or WRAP_CONTENT also fall under 75.
                        if (iv.getLayoutParams().width < 75)
                            ig.downsamplingfactor = 4;
                        else if (iv.getLayoutParams().width < 150)
                            ig.downsamplingfactor = 2;
                        loader.AddImageRequest(ig);
                    }
                }
                // Even indexes get the light background and odd ones the dark, giving striped
                // rows.
                if(i % 2==0)
                    v.setBackgroundResource(R.drawable.tablelight);
                else
                    v.setBackgroundResource(R.drawable.tabledark);
                v.setOnClickListener(entries.get(i));

                // Converts dp to pixels with rounding: at density 1.5, vpad = (int)23.0 = 23 and
                // hpad = (int)8.0 = 8.
                float scale = ctx.getResources().getDisplayMetrics().density;
                int vpad=(int)(15*scale + 0.5f);
                int hpad=(int)(5*scale + 0.5f);
                v.setPadding(hpad,vpad,hpad,vpad);

                wrapper.addView(v);
            }
            // Cleared only after all rows are added.
            threadRunning = false;
        }
    }

}
