/*
 * Describes one image load: the target view, the source URL, an optional cache file and the bitmap
 * once it is loaded. A caller builds it from a URL or a player id. It may then call SetCacheFile
 * to decide whether a download is needed, find duplicates by URL with searchSimilar or
 * isContainedIn, and attach extra views with AddAdditionalIV. Finally InvalidateIVs pushes the
 * bitmap into every attached view.
 */
package de.pelnevan.comunio2016;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import de.pelnevan.comunio2016.data.ImageUpdateCheck;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedList;

public class PendingRequest
{
    public Context ctx = null;
    public ImageView iv = null;
    public Bitmap bd = null;
    public String url = null;
    public File imfile = null;
    
    /**
     * Starts true from either constructor; SetCacheFile resets it and sets it again only when the
     * cached copy is missing or judged stale.
     */
    public boolean download = false;
    public int playerid = 0;
    
    public long timestamp = 0;
    public long expires = 0;
    
    public int downsamplingfactor = 1;
    
    /**
     * Created lazily by the first SetCacheFile call that finds an existing file, then shared by
     * every request.
     */
    private static ImageUpdateCheck imageUpdateCheck = null;
    private ArrayList<ImageView> additionalIvs = null;
    
    public PendingRequest(Context _ctx, ImageView _iv, String _url)
    {
        ctx = _ctx;
        iv = _iv;
        url = _url;
        
        download = true;
    }
    
    public PendingRequest(Context _ctx, ImageView _iv, String imagetype, int _playerid)
    {
        ctx = _ctx;
        iv = _iv;
        
        download = true;
        playerid = _playerid;
        
        // For player id 42 the URL is the base path, a slash, the image type, a slash and then
        // 42.jpg.
        url = ComunioParser.droidgetplayerimage + "/" + imagetype + "/" + _playerid + ".jpg";
    }
    
    /**
     * expires is a maximum age in milliseconds, and 0 means no age limit. Example: with expires
     * 3600000 and a file modified two hours ago, now minus 3600000 is still later than the
     * modification time, so download becomes true.
     */
    public void SetCacheFile(String name, long _expires)
    {
        imfile = new File(State.imageDir, name);
        expires = _expires;
        
        download = false;
        if (!imfile.exists())
            download = true;
        else
        {
            if (imageUpdateCheck == null)
                imageUpdateCheck = new ImageUpdateCheck();
            
            timestamp = imfile.lastModified();
            if (imageUpdateCheck.IsNewFileAvailable(this, timestamp))
                download = true;
            
            //calculate expire time
            if (expires != 0)
            {
                long miliseconds_now = Calendar.getInstance().getTimeInMillis();
                if (miliseconds_now-expires > timestamp)
                    download = true;
            }
        }
    }
    
    /**
     * Returns the first queued request whose URL equals this one, or null when none matches;
     * isContainedIn runs the same test but only reports whether a match exists.
     */
    public PendingRequest searchSimilar(LinkedList<PendingRequest> listRequests)
    {
        Iterator<PendingRequest> it = listRequests.iterator();
        
        PendingRequest curItem = null;
        while (it.hasNext())
        {
            curItem = it.next();
            
            if (this.url.compareTo(curItem.url) == 0)
                return curItem;
        }

        return null;
    }
    public boolean isContainedIn(LinkedList<PendingRequest> listRequests)
    {
        boolean res = false;
        for (PendingRequest curItem: listRequests)
        {
            if (this.url.compareTo(curItem.url) == 0)
            {
                res = true;
                break;
            }
        }
        
        return res;
    }
    
    public void AddAdditionalIV(ImageView addiv)
    {
        if (additionalIvs == null)
            additionalIvs = new ArrayList<ImageView>();
        
        additionalIvs.add(addiv);
    }
    
    /**
     * Does nothing until a bitmap is set; then the main view and each additional view get the same
     * bitmap and are redrawn.
     */
    public void InvalidateIVs()
    {
        if (iv != null && bd != null)
        {
            iv.setImageBitmap(bd);
            iv.invalidate();
        }
        if (additionalIvs != null && bd != null)
        {
            for (ImageView addiv: additionalIvs)
            {
                addiv.setImageBitmap(bd);
                addiv.invalidate();
            }
        }
    }
}
