/*
 * Supplies images for Html text: each request returns a placeholder drawable at once and loads the
 * real image in an AsyncTask. Relative sources are resolved against State.accountInfo.domain over
 * http. When a download succeeds, the placeholder is sized to the image and wraps it, and the
 * container view is invalidated so the text redraws with the image. A static counter limits how
 * many downloads are started.
 */
package de.pelnevan.comunio2016;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.Html;
import android.view.View;

import de.pelnevan.comunio2016.compat.HttpGet;

import java.io.InputStream;

public class URLImageParser implements Html.ImageGetter {
    Context context;
    View container;

    /**
     * Shared by all parsers. It is raised on every getDrawable call and lowered when a started
     * task reaches onPostExecute.
     */
    static int threadcount = 0;

    public URLImageParser(View t, Context c) {
        this.context = c;
        this.container = t;
    }

    @Override
    public Drawable getDrawable(String source) {
        // The placeholder is returned immediately; its draw does nothing until onPostExecute
        // assigns the downloaded drawable.
        URLDrawable urlDrawable = new URLDrawable(source);
        threadcount += 1;
        // Only requests made while the count is below 100 start a download; any others keep a
        // placeholder that stays empty.
        if (threadcount < 100) {
            ImageGetterAsyncTask asyncTask = new ImageGetterAsyncTask(
                    urlDrawable);
            asyncTask.execute(source);
        }

        return urlDrawable;
    }

    public class ImageGetterAsyncTask extends AsyncTask<String, Void, Drawable> {
        URLDrawable urlDrawable;

        public ImageGetterAsyncTask(URLDrawable d) {
            this.urlDrawable = d;
        }

        @Override
        protected Drawable doInBackground(String... params) {
            String source = params[0];
            return fetchDrawable(source);
        }

        @Override
        protected void onPostExecute(Drawable result) {
            // Verify the image was found, then set it as the Drawable and
            // invalidate the view to force it to redraw.
            if (result == null) {
                Logging.Write("image getter", "this is null");
            } else {
                // Resizing the placeholder to the image's intrinsic size makes the text layout
                // reserve room for it. Invalidating the container then makes the view draw it.
                urlDrawable.setBounds(0, 0, 0 + result.getIntrinsicWidth(), 0
                        + result.getIntrinsicHeight());
                urlDrawable.drawable = result;
                URLImageParser.this.container.invalidate();
            }
            // Runs for both null and loaded results, so a failed download also frees its slot.
            threadcount -= 1;
        }

        public Drawable fetchDrawable(String urlString) {
            Drawable drawable = null;
            try {
                String insertslash = "/";
                if (urlString.startsWith("/"))
                    insertslash = "";
                String url;
                if (urlString.startsWith("http://"))
                    url = urlString;
                else
                    url = "http://" + State.accountInfo.domain + insertslash + urlString;
                HttpGet getRequest = new HttpGet(url);
                InputStream is = getRequest.openStream();

                drawable = null;
                if (is != null) {
                    drawable = Drawable.createFromStream(is, "src");
                    drawable.setBounds(0, 0, 0
                            + drawable.getIntrinsicWidth(), 0
                            + drawable.getIntrinsicHeight());
                }
                getRequest.closeStream();
            } catch (Exception e) {
                // Any exception, including one raised while decoding or sizing the image, turns
                // into a null result that onPostExecute logs.
                drawable = null;
            }
            return drawable;
        }
    }

    public class URLDrawable extends BitmapDrawable {
        // the loaded drawable; nothing is drawn until it is set
        protected Drawable drawable = null;

        public URLDrawable(String name) {
            super(URLImageParser.this.context.getResources(), name);
        }

        @Override
        public void draw(Canvas canvas) {
            // draw the loaded drawable instead of the placeholder bitmap
            if (drawable != null) {
                drawable.draw(canvas);
            }
        }
    }
}
