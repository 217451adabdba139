/*
 * Holds one news post: its date, poster, headline, text and ids. It renders the post as an HTML
 * fragment, and callers wrap a list of fragments in header and footer. setDate turns the server's
 * date string into a short display form. setText removes a sponsor block and an iframe from the
 * escaped text before storing it.
 */
package de.pelnevan.comunio2016;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class ComNewsEntry {
	private static final String TAG = "comnewsentry";
	/**
	 * The calendar and the formatter are static, so every entry shares them and each setDate call
	 * overwrites the calendar's time.
	 */
	private static Calendar calendar = Calendar.getInstance();
    private static final SimpleDateFormat formatter = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
	
	private String date = "";
	private String poster = "";
	private String headline = "";
	private String text = "";
	
	public static String header = "<html>" +
			"  <head>" +
	        "  <meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\">" +
	        "  <style type=\"text/css\">" +
	        "  body { background-color:#46893c; color:#333333; font-family:Arial; font-size:90%; }" +
			"  a:link {color:#333333;}" +
	        "  </style>" +
	        "  </head>" +
	        "  <body>";
	public static String footer = "  </body></html>";
	
	
	private static String headlinehtml = 
  	"  <div style=\"background-color:#FFFFFF; \" align=\"center\">" +
	"  DATEANDPOSTER</br>" +
	"  <b>HEADLINE</b>" +
	"</div>";
	private static String elementhtml = 
  	"  <div style=\"background-color:COLOR; padding:4px; margin-bottom:4px;\" >" +
	"  CONTENT </div>";

	//background color
	public static String color1 = "#e2f1e0";
	public static String color2 = "#c7ddbe";
	
	private long newsid;
	private long ownerid;
	
	public ComNewsEntry() {
		super();
	}
	
	public String getDate() {
		return date;
	}
	
	/**
	 * Produces "dd.MM. HH:mm" in the default time zone. MONTH is zero-based, hence the +1: month
	 * index 5 prints as 06. If parsing fails, the previous date value is kept.
	 */
	public void setDate(String date) {
		//parse date
		try {
			calendar.setTime(formatter.parse(date));
			calendar.get(Calendar.DAY_OF_MONTH);
			Logging.Write(TAG, "DATE NOW: " + date);
			this.date = String.format("%02d",calendar.get(Calendar.DAY_OF_MONTH)) 
					+ "." + String.format("%02d",(calendar.get(Calendar.MONTH)+1)) + ". " 
					+ String.format("%02d",calendar.get(Calendar.HOUR_OF_DAY)) + ":" + String.format("%02d",calendar.get(Calendar.MINUTE));
		}
		catch (ParseException e) {
            Logging.Write(TAG, "date can not be set from string: " + date);
		}
	}

	public String getPoster() {
		return poster;
	}

	public void setPoster(String poster) {
		this.poster = poster;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
        // Cuts the escaped sponsor block out of the text. "&lt;/div&gt;" is 12 characters, so +24
        // skips the first closing tag found and the 12 characters after it.
        int idx = text.indexOf("&lt;div style=&quot;padding-top: 60px;&quot;&gt;\n&lt;div id=&quot;bestLineupSponsorTag&quot;&gt;");
        if (idx != -1) {
	    Logging.Write(TAG, "found sponsor tag");	
	    this.text = text.substring(0, idx);
	    text = text.substring(idx);
	    idx = text.indexOf("&lt;/div&gt;");
	    this.text += text.substring(idx + 12 + 12);
	    text = this.text;
        }
	else
	    this.text = text;

        // After the sponsor branch, text already holds the trimmed result, so the iframe search
        // always runs on the cleaned string.
        idx = text.indexOf("&lt;iframe");
        if (idx != -1) {
            this.text = text.substring(0, idx);
            text = text.substring(idx);
            idx = text.indexOf("&lt;/iframe");
            // "&lt;/iframe&gt;" is 15 characters; only the first iframe is removed.
            this.text += text.substring(idx + 15);
        }

	}

	public String getHeadline() {
		return headline;
	}

	public void setHeadline(String headline) {
		this.headline = headline;
	}

	public void setNewsId(long newsid) {
		this.newsid = newsid;
	}
	
	public long getNewsId() {
		return newsid;
	}

	public void setOwnerId(long ownerid) {
		this.ownerid = ownerid;
	}
	
	public long getOwnerId() {
		return ownerid;
	}

	@Override
	public String toString() {
		return "date=" + date +"\n"+
				"headline=" + headline+"\n"+
				"poster=" + poster+"\n"+
				"text=" + text+"\n";
	}

	/**
	 * A color of 0 selects color1 and any other value selects color2, so alternating 0 and 1
	 * stripes a list. String.replace fills every occurrence of each placeholder.
	 */
	public String getAsHTML(int color) {
		String content = headlinehtml.replace("DATEANDPOSTER", date + " - " + ComunioParser.htmlEntitiesRaw(poster));
		content = ComunioParser.toUtf8(content.replace("HEADLINE", ComunioParser.htmlEntitiesRaw(headline)));
		
		String tmp = elementhtml;
		if (color == 0)
			tmp = tmp.replace("COLOR", ComNewsEntry.color1);
		else
			tmp = tmp.replace("COLOR", ComNewsEntry.color2);
		
		tmp = tmp.replace("CONTENT", ComunioParser.htmlEntitiesRaw(text));
		tmp = ComunioParser.toUtf8(tmp); 
		
		content += tmp;
		return content;
	}
	

}
