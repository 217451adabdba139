/*
 * Shows a tabbed news screen: for locales starting with "de" a sports feed tab and a blog feed tab
 * come first, then the community news tab, while other locales get only the news tab. The
 * background load fetches news through ComunioParser.GetNews, and PostFillTabs then makes the news
 * tab redraw from State.comNews. NewsFragment renders all news entries as one WebView and holds a
 * hidden form for posting a news item. The form's draft text is saved to the "AddNews" preferences
 * on pause, restored on each redraw, and wiped once the parent's userData holds
 * "asyncActionSuccess".
 */
package de.pelnevan.comunio2016;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melnykov.fab.FloatingActionButton;
import com.melnykov.fab.ObservableScrollView;

import de.pelnevan.comunio2016.compat.ActivityBaseTab;
import de.pelnevan.comunio2016.data.FeedComunioBlog;
import de.pelnevan.comunio2016.data.FeedSportDe;
import de.infonline.lib.IOLEventType;

public class ActivityNews extends ActivityBaseTab
{
    private static final String TAG = "comactivitynews";
    public NewsFragment newsFragment = null;

    public void onCreate(Bundle savedInstanceState)
    {
        // Assigned before super.onCreate so the ad mode is already in place while the base class's
        // creation runs.
        showAdMode = State.ADS_MODE_STARTPAGE;
        super.onCreate(savedInstanceState);

        analytics.onActivityStart();
        analytics.logEvent(IOLEventType.ViewAppeared, "News");
    }

    public void onStart()
    {
        analytics.startSurveySession(this);
        super.onStart();
    }

    public void onStop()
    {
        // Ends the tracking begun in onCreate and the survey session begun in onStart, both before
        // the base class stops.
        analytics.onActivityStop();
        analytics.stopSurveySession();
        super.onStop();
    }

    public void onResume()
    {
        super.onResume();
    }

    /**
     * Tabs appear in the order they are added. For example "de_AT" yields three tabs and "en_US"
     * only the news tab. The news fragment is kept in a field so PostFillTabs can refresh it after
     * loading.
     */
    public boolean FillTabs()
    {
        if(State.locale.startsWith("de"))
        {
            AddFragment(R.string.kickwelt, new KickweltFragment());
            AddFragment(R.string.comunioblog, new ComunioBlogFragment());
        }
        newsFragment = new NewsFragment();
        AddFragment(R.string.News, newsFragment);
        return true;
    }

    /**
     * Runs off the UI thread; the returned flag is the parser's login state after the fetch, so a
     * lost session is reported as false.
     */
    public boolean LoadInBackground()
    {
        ComunioParser.GetNews();
        return ComunioParser.isLoggedIn;
    }

    protected void HandleTabChanged(int tab)
    {
    }

    /**
     * Calls the fragment's onResume directly because that is where UpdateView runs, so the freshly
     * loaded news gets drawn.
     */
    public boolean PostFillTabs()
    {
        if (newsFragment != null)
        {
            newsFragment.onResume();
        }
        return true;
    }

    public static class NewsFragment extends Fragment
    {
        /**
         * The add-news form, inflated in onCreateView and added hidden to the fragment's root;
         * onPause and UpdateView read and write its headline and text fields.
         */
        private View AddNewsView = null;

        public void onResume()
        {
            super.onResume();
            UpdateView();
        }

        public void onPause()
        {
            super.onPause();
            ActivityNews parent = (ActivityNews) getActivity();
            if (parent != null)
            {
                // Saves the draft on every pause so unsent text survives leaving the tab;
                // UpdateView puts it back into the fields.
                SharedPreferences settings = parent.getSharedPreferences("AddNews", Context.MODE_PRIVATE);
                settings.edit().putString("headline", ((TextView) AddNewsView.findViewById(R.id.NewsHeadline)).getText().toString()).commit();
                settings.edit().putString("newstext", ((TextView) AddNewsView.findViewById(R.id.NewsText)).getText().toString()).commit();
            }
        }


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            // The floating button is attached to the scroll view, so the fab library shows and
            // hides it as the content scrolls.
            ViewGroup v = (ViewGroup) inflater.inflate(R.layout.defaultviewwithfab, container, false);

            ObservableScrollView listView = (ObservableScrollView) v.findViewById(R.id.DefaultScrollView);
            final FloatingActionButton fab = (FloatingActionButton) v.findViewById(R.id.fab);
            fab.attachToScrollView(listView);

            // Inflated with v as parent but not attached, so v's layout params apply; it is added
            // at the end of onCreateView and starts hidden.
            AddNewsView = inflater.inflate(R.layout.addnews, v, false);
            Button addnewsbutton = (Button) AddNewsView.findViewById(R.id.ButtonSubmitNews);
            Button cancelbutton = (Button) AddNewsView.findViewById(R.id.ButtonCancel);

            class OnAddNewsClick implements View.OnClickListener
            {
                public void onClick(View v)
                {
                    fab.hide();
                    AddNewsView.setVisibility(View.VISIBLE);
                }
            }
            fab.setOnClickListener(new OnAddNewsClick());

            // Shared by the submit button (add true) and the cancel button (add false). Submit
            // with an empty headline or text, e.g. "Hi" and "", only shows a message. A full
            // submit starts an AC_ADDNEWS action that keeps the activity open and resumes it
            // afterwards. Cancel sets "asyncActionSuccess" and redraws, which hides the form and
            // wipes the stored draft.
            class MyOnclick implements View.OnClickListener
            {
                private TextView headline = null;
                private TextView content = null;
                private boolean add = true;
                private AsyncUserAction addAction;

                MyOnclick(TextView th, TextView tc, boolean add)
                {
                    this.headline = th;
                    this.content = tc;
                    this.add = add;
                }

                public void onClick(View v)
                {
                    ActivityNews parent = (ActivityNews) getActivity();
                    String sheadline = headline.getText().toString();
                    String scontent = content.getText().toString();
                    if (add && (sheadline.length() == 0 || scontent.length() == 0))
                    {
                        DialogMessage.showDialog(getActivity(), getActivity().getString(R.string.NewsFieldMissing));
                    }
                    else if (add)
                    {
                        addAction = new AsyncUserAction(parent, AsyncUserAction.AC_ADDNEWS, sheadline, scontent);
                        addAction.SetFinishParent(false);
                        addAction.SetResumeParent(true);
                        parent.update = true;
                        addAction.execute();
                    }
                    else
                    {
                        parent.userData.putBoolean("asyncActionSuccess", true);
                        UpdateView();
                    }
                }
            }
            addnewsbutton.setOnClickListener(new MyOnclick((TextView) AddNewsView.findViewById(R.id.NewsHeadline),
                    (TextView)AddNewsView.findViewById(R.id.NewsText), true));
            cancelbutton.setOnClickListener(new MyOnclick((TextView) AddNewsView.findViewById(R.id.NewsHeadline),
                    (TextView) AddNewsView.findViewById(R.id.NewsText), false));
            v.addView(AddNewsView);
            AddNewsView.setVisibility(View.GONE);

            return v;
        }

        /**
         * Redraws the tab and returns false when the fragment is detached or ScrollContentWrapper
         * is not found in the activity's views. Otherwise it hides the form, restores or clears
         * the draft, replaces the scroller's content and shows the fab again.
         */
        private boolean UpdateView()
        {
            ActivityNews parent = ((ActivityNews) getActivity());
            if (parent == null) return false;
            LinearLayout scroller = (LinearLayout) parent.findViewById(R.id.ScrollContentWrapper);
            if (scroller == null) return false;
            if (AddNewsView != null)
            {
                AddNewsView.setVisibility(View.GONE);

                SharedPreferences settings = parent.getSharedPreferences("AddNews", Context.MODE_PRIVATE);
                // Checked before the fields are refilled, so after a success or a cancel the form
                // is reset to empty strings and the flag is consumed.
                if (parent.userData.getBoolean("asyncActionSuccess", false))
                {
                    settings.edit().putString("headline", "").commit();
                    settings.edit().putString("newstext", "").commit();
                    parent.userData.remove("asyncActionSuccess");
                }

                ((TextView) AddNewsView.findViewById(R.id.NewsHeadline)).setText(settings.getString("headline", ""));
                ((TextView) AddNewsView.findViewById(R.id.NewsText)).setText(settings.getString("newstext", ""));

            }

            // Emptied first so that repeated redraws replace the news view instead of stacking
            // another one below it.
            scroller.removeAllViews();
            FloatingActionButton fab = (FloatingActionButton) parent.findViewById(R.id.fab);
            if (fab != null)
            {
                fab.show();
            }

            if (State.comNews != null)
            {
                WebView newsView = new WebView(parent);
                newsView.setScrollContainer(false);
                newsView.setVerticalScrollBarEnabled(false);

                // Builds one HTML page from the header, each entry's HTML and the footer. Entries
                // get i % 2 as their argument, so entries 0, 1 and 2 receive 0, 1 and 0.
                String webContent = ComNewsEntry.header;
                for (int i = 0; i < State.comNews.size(); i++)
                {
                    webContent += State.comNews.elementAt(i).getAsHTML(i % 2);
                }

                webContent += ComNewsEntry.footer;

                if (State.accountInfo == null)
                    newsView.loadDataWithBaseURL(null, webContent, "text/html", "UTF-8", null);
                else
                    newsView.loadDataWithBaseURL("http://" + State.accountInfo.domain, webContent, "text/html", "UTF-8", null);

                WebViewClient client = new WebViewClient()
                {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url)
                    {
                        boolean ret = false;
                        if (url.contains("?"))
                        {
                            url += "&comunioandroid";
                        }
                        else
                        {
                            url += "?comunioandroid";
                        }
                        Logging.Write(TAG, url + " clicked");
                        // http and https links are handed to an external viewer and return true so
                        // the WebView does not load them. Other schemes return false, and the
                        // WebView loads the original URL without the marker.
                        if (url.startsWith("http://") || url.startsWith("https://"))
                        {
                            AnalyticsWrapper.logExternalWebClick(parent, url);
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            view.getContext().startActivity(intent);
                            ret = true;
                        }

                        return ret;
                    }
                };
                newsView.setWebViewClient(client);

                scroller.addView(newsView);
            }

            return true;
        }
    }


    public static class KickweltFragment extends Fragment
    {
        public void onResume()
        {
            super.onResume();
            // A child count of 0 or 1 triggers the feed fetch, while 2 or more skips it, so later
            // resumes do not add the feed again.
            ViewGroup wrapper = (ViewGroup) getActivity().findViewById(R.id.KickweltDataWrapper);
            // fill only if not filled
            if (wrapper.getChildCount() <= 1)
            {
                new FeedSportDe(getActivity(), -1).get(wrapper);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            View rootView = inflater.inflate(R.layout.kickweltroll, container, false);
            return rootView;
        }
    }

    public static class ComunioBlogFragment extends Fragment
    {

        public void onResume()
        {
            super.onResume();
            // Same check as the sports tab: the blog feed is fetched only while the wrapper holds
            // at most one child.
            ViewGroup wrapper = (ViewGroup) getActivity().findViewById(R.id.ExtraDataWrapper);
            if (wrapper.getChildCount() <= 1)
            {
                new FeedComunioBlog(getActivity()).get(wrapper);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            View rootView = inflater.inflate(R.layout.comunioblogroll, container, false);
            return rootView;
        }
    }
}
