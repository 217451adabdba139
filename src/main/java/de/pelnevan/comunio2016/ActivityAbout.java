/*
 * Shows four tabbed web pages and a checkbox that switches analytics tracking on or off.
 * LoadInBackground fetches each page over HTTP into the source array. The array is indexed by the
 * same viewtype that FillTabs hands to each AboutFragment. The fragment cuts its page down to the
 * content block, wraps it in the shared header and footer and shows it in a WebView. The activity
 * itself is the click listener for the contact button and the change listener for the checkbox
 * that the fragments set up.
 */
package de.pelnevan.comunio2016;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import de.pelnevan.comunio2016.compat.ActivityBaseTab;
import de.pelnevan.comunio2016.compat.HttpGet;
import de.infonline.lib.IOLEventType;

import java.net.HttpURLConnection;
import java.util.Locale;

public class ActivityAbout extends ActivityBaseTab implements View.OnClickListener, CompoundButton.OnCheckedChangeListener
{
	private static final String TAG = "comabout";
	
	public ProgressDialog pd;
	
	/**
	 * Page bodies, indexed 0 to 3 by viewtype; an entry stays null when its download did not
	 * return HTTP 200.
	 */
	private String[] source = new String[4];
	private String[] urls = new String[4];
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{

		// Navigation is enabled only when an account is selected; all three flags are assigned
		// before super.onCreate runs.
		this.showNav = (State.accountInfo != null);
		this.checkForTimeout= false;
		this.showCookieWarning = false;
		super.onCreate(savedInstanceState);

		analytics.onActivityStart();
		analytics.logEvent(IOLEventType.ViewAppeared, "About");
	}
	
	@Override
	public void onStop()
	{
		analytics.onActivityStop();
		super.onStop();
	}
	
	@Override
	public void onResume()
	{		
		super.onResume();
	}
	
	@Override
	public void onClick(View v)
	{
		// Without a selected account the contact link points at the default host, otherwise at the
		// account's domain.
		String domain = "www.comunio.de";
		if (State.accountInfo != null) {
			domain = State.accountInfo.domain;
		}
		
		switch(v.getId())
		{
			case R.id.ButtonImpressum :
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("http://" + domain + "/contact.phtml"));
				startActivity(i);
				break;
			
			case R.id.ButtonSettings :
				i = new Intent(this, ActivitySettings.class);
				startActivity(i);
				break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
	{
		AccountDatabase adb = new AccountDatabase(this);
		boolean checked = buttonView.isChecked();
		
		switch(buttonView.getId())
		{
			case R.id.enableINFOnline:
				// The checkbox state turns analytics on or off globally for the app, and each
				// change is written to the log.
				if (checked) 
				{
					analytics.globalActivate(this);
					Logging.Write("INFONLINE ON");
				}
				else
				{
					analytics.globalDeActivate(this);
					Logging.Write("INFONLINE OFF");
				}
			break;
		}
		
		adb.close();
	}
	
	/** internal functions **/
	private void AddFragment(int titleResource, int viewtype)
	{
		// The viewtype argument is the index into source that the fragment will display.
		Bundle param = new Bundle();
		param.putInt("viewtype", viewtype);
		AddFragment(titleResource, new AboutFragment(), param);
	}

	@Override
	public boolean FillTabs() 
	{
		// Tab order must match the indices in LoadInBackground: tab 0 shows the page from urls[0],
		// and so on through tab 3 with urls[3].
		AddFragment(R.string.DSE, 0);
		AddFragment(R.string.Howto, 1);
		AddFragment(R.string.Rules, 2);
		AddFragment(R.string.About, 3);

		return true;
	}

	@Override
	public boolean PostFillTabs() 
	{
		return true;
	}

	@Override
	public boolean LoadInBackground()
	{
		String domain = "www.comunio.de";
		if (State.accountInfo != null) {
			domain = State.accountInfo.domain;
		}
		
        // Pages 0 and 3 come from a fixed info host and pages 1 and 2 from the account's domain;
        // each URL carries the device locale string, for example de_DE.
        urls[0] = "http://appinfo.example/xabout.php?language=" + Locale.getDefault().toString() + "&p=dse";
        urls[1] = "http://" + domain + "/demo.phtml?language=" + Locale.getDefault().toString();
        urls[2] = "http://" + domain + "/rules.phtml?printview=true&language=" + Locale.getDefault().toString();
        urls[3] = "http://appinfo.example/xabout.php?language=" + Locale.getDefault().toString() + "&p=about";

        // Downloads run one after another; a failed request leaves its slot null, which the
        // fragment later shows as an empty page.
        for (int i=0; i<4; i++)
        {
        	HttpGet httpGet = new HttpGet(urls[i], "UTF8");
			if (httpGet.execute() == HttpURLConnection.HTTP_OK)
			{
				source[i] = httpGet.content();
			}
        }
		
		return true;
	}

	@Override
	protected void HandleTabChanged(int tabIndex)
	{
	}
	
	/**
	 * Displays one page of the parent's source, chosen by the viewtype argument, and wires the
	 * contact button and the analytics checkbox to the parent activity.
	 */
	public static class AboutFragment extends Fragment
	{
		private ActivityAbout parent;
		private int viewtype = 0;
		
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			viewtype = this.getArguments().getInt("viewtype");
			parent = (ActivityAbout) getActivity();

			View rootView = inflater.inflate(R.layout.about, container, false);
			Logging.Write(TAG, "container: " + container.getId());

			WebView tv = (WebView) rootView.findViewById(R.id.TextContent);

			if (parent == null) {
				tv.loadData(header + "not logged in, please return to main menu" + footer, "text/html", "UTF-8");
			}
			else
			{
				tv.setScrollContainer(false);
				tv.setVerticalScrollBarEnabled(false);

				// A missing page becomes an empty string, so the concatenation below renders only
				// the header and footer instead of the text "null".
				if (parent.source[viewtype] == null)
				{
					parent.source[viewtype] = "";
				}
				else
				{
					// Keeps the text from the content div up to, but not including, the footer
					// div; each cut is skipped if its marker is absent. The result is written back
					// into source, so a recreated fragment finds the content marker at index 0 and
					// no footer, and the text stays unchanged.
					int p1 = parent.source[viewtype].indexOf("<div id=\"content\">");
					if (p1 != -1)
					{
						parent.source[viewtype] = parent.source[viewtype].substring(p1);
					}

					p1 = parent.source[viewtype].indexOf("<div id=\"footer\">");
					if (p1 != -1)
					{
						parent.source[viewtype] = parent.source[viewtype].substring(0, p1);
					}
				}
				
				// load data
				tv.loadDataWithBaseURL("http://www.comunio.de", header + parent.source[viewtype] + footer, "text/html", "UTF-8", null);


				final WebViewClient client = new WebViewClient()
				{
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, final String url) {
						boolean result = false;
						Logging.Write(TAG, url + " clicked");

						// open external links in the browser
						if (url.startsWith("http://")) {
							AnalyticsWrapper.logExternalWebClick(parent, url);
							view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
							result = true;
						}
						return result;
					}
				};

				tv.setWebViewClient(client);


				Button b = (Button) rootView.findViewById(R.id.ButtonImpressum);
				b.setOnClickListener(parent);
				
				// handle checkboxes / buttons
				AccountDatabase adb = new AccountDatabase(parent);
				CheckBox cb;
				
				cb = (CheckBox) rootView.findViewById(R.id.enableINFOnline);
				// The checkbox shows the stored setting, checked for any value above zero, and is
				// visible only on the first tab, viewtype 0.
				cb.setChecked(adb.GetINFOnline() > 0);

				State.DetermineLocale();

				if (viewtype != 0) cb.setVisibility(View.GONE);
				// The listener is attached after setChecked, so restoring the stored state does
				// not fire onCheckedChanged.
				cb.setOnCheckedChangeListener(parent);
				
				adb.Close();
			}
			
			return rootView;
		}
	}
	
	/**
	 * HTML wrapped around every page body; its style sets a light background with dark text and
	 * links.
	 */
	public static String header =
			"<html>" +
			"  <head>" +
			"  <meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\">" +
			"  <style type=\"text/css\">" +
				"  body { background-color:#e2f1e0; color:#333333; font-family:Arial; font-size:90%; }" +
				"  a:link {color:#333333;}" +
			"  </style>" +
				"  </head>" +
					"  <body>";
	
	public static String footer = "  </body></html>";
}
