package de.pelnevan.comunio2016.compat;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import de.pelnevan.comunio2016.Logging;
import de.pelnevan.comunio2016.R;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Base Tab Activity.
 * <p/>
 * This base class supports the use of tabs.
 * The tab layout is set in the "onCreate" method,
 * the tabs are created after the data has been loaded.
 *
 * A tab content consist of "Fragments", they are
 * defined using "AddFragment".
 *
 * The content of one tab is defined through one "Fragment"
 */
public abstract class ActivityBaseTab extends ActivityBase implements ViewPager.OnPageChangeListener, TabHost.OnTabChangeListener, TabHost.TabContentFactory {
    // tag for this class
    private static final String TAG = ActivityBaseTab.class.getSimpleName();

    // attributes of this class
    private SectionsPagerAdapter mAdapter;
    private TabHost mTabHost;
    ViewPager mViewPager;

    private ArrayList<Fragment> fragments = new ArrayList<Fragment>();
    private ArrayList<Integer> titles = new ArrayList<Integer>();
    private int oldTab = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        finalized = false;

        // Tab activities always use the layout with navigation, whatever showNav says.
        setContentView(R.layout.defaulttabswithnav);

        CreateBaseView();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * called when the selected tab changes
     */
    protected abstract void HandleTabChanged(int tab);

    /**
     * Interface method to set up the tabs, e.g. using "AddFragment".
     *
     * This method is called in GUI thread after the data
     * has been loaded in the background thread.
     *
     * @return false if there was a error during filling, true otherwise
     */
    protected abstract boolean FillTabs();

    /**
     * Interface method to fill the tabs with data.
     *
     * This method is called in GUI thread, so this method
     * is used to put the loaded data onto the GUI
     *
     * @return false if there was a error during filling, true otherwise
     */
    protected abstract boolean PostFillTabs();

    /**
     * The call order sets the tab order. fragments and titles are parallel lists that share an
     * index, and title is a string resource id.
     */
    public void AddFragment(int title, Fragment f) {
        this.fragments.add(f);
        this.titles.add(title);
    }

    /**
     * The arguments are attached before the fragment is added, so it has them when the pager first
     * creates it.
     */
    public void AddFragment(int title, Fragment f, Bundle args) {
        f.setArguments(args);

        this.fragments.add(f);
        this.titles.add(title);
    }

    /**
     * Runs on the UI thread after the first load. Tabs are built here only once, because FillData
     * runs only while finalized is false.
     */
    @Override
    protected boolean PostFillDataThread() {
        /* set up tabhost */
        mTabHost = (TabHost) findViewById(R.id.tabhost);

        mTabHost.setup();
        mTabHost.setOnTabChangedListener(this);
        mTabHost.getTabWidget().setDividerDrawable(R.drawable.tab_divider);

        if (!FillTabs())
            return false;

        finalized = true;

        mViewPager = (ViewPager) mTabHost.findViewById(R.id.viewpager);
        mAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mAdapter);
        mViewPager.addOnPageChangeListener(this);

        int i = 0;
        Locale l = Locale.getDefault();

        // Every tab gets the same ViewPager from createTabContent, so tabs act only as indicators
        // and the pager holds the fragments.
        for (i = 0; i < fragments.size(); i++) {
            final String name = "tab" + i;
            final String title = (getResources().getString(titles.get(i))).toUpperCase(l);

            TabHost.TabSpec tabspec = mTabHost.newTabSpec(name).
                    setIndicator( createCustomIndicator(title));

            tabspec.setContent(this);

            mTabHost.addTab(tabspec);
        }

        /* select the following tab */
        int showTab = getIntent().getIntExtra("TabNum", -1);

        // The default of -1 keeps the first tab selected.
        if (showTab >= 0)
            mTabHost.setCurrentTab(showTab);

        return PostFillTabs();
    }

    /**
     * A reload only refreshes the tab contents; the tabs themselves are not rebuilt.
     */
    @Override
    protected boolean PostUpdateDataThread() {
        return PostFillTabs();
    }


    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            Locale l = Locale.getDefault();
            return getString(titles.get(position)).toUpperCase(l);
        }
    }

    // ------------------------------------------------------------------------------------------
    // OnTabChangeListener implementation

    @Override
    public void onTabChanged(String tabId) {
        // Setting the pager item fires onPageScrolled, which sets the tab again. Updating oldTab
        // first stops that loop and keeps HandleTabChanged to one call per change.
        final int pos = mTabHost.getCurrentTab();

        if (oldTab != pos) {
            // show the page of the selected tab
            oldTab = pos;

            mViewPager.setCurrentItem(pos);

            // The event name is the upper-cased page title, lower-cased again using the default
            // locale.
            analytics.logTabEvent(mViewPager.getAdapter().getPageTitle(pos).toString().toLowerCase());


            HandleTabChanged(pos);
        }
    }

    // ------------------------------------------------------------------------------------------
    // OnPageChangeListener implementation
    // handles swiping between tabs

    /**
     * This method will be invoked when the current page is scrolled, either as part
     * of a programmatically initiated smooth scroll or a user initiated touch scroll.
     *
     * @param position             Position index of the first page currently being displayed.
     *                             Page position+1 will be visible if positionOffset is nonzero.
     * @param positionOffset       Value from [0, 1) indicating the offset from the page at position.
     * @param positionOffsetPixels Value in pixels indicating the offset from position.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset,
                               int positionOffsetPixels) {
        // The current item is read instead of position, because during a scroll position is the
        // page on the left, not the selected one.
        final int pos = mViewPager.getCurrentItem();

        if (oldTab != pos) {
            oldTab = pos;

            mTabHost.setCurrentTab(pos);

            HandleTabChanged(pos);
        }
    }

    /**
     * This method will be invoked when a new page becomes selected. Animation is not
     * necessarily complete.
     *
     * @param position Position index of the new selected page.
     */
    @Override
    public void onPageSelected(int position) {
    }

    /**
     * Called when the scroll state changes. Useful for discovering when the user
     * begins dragging, when the pager is automatically settling to the current page,
     * or when it is fully stopped/idle.
     *
     * @param state The new scroll state.
     * @see ViewPager#SCROLL_STATE_IDLE
     * @see ViewPager#SCROLL_STATE_DRAGGING
     * @see ViewPager#SCROLL_STATE_SETTLING
     */
    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * method to custom the format the title of a tab
     */
    public View createCustomIndicator(String title) {
        // Inflated without a parent; the TabHost attaches the indicator itself.
        ViewGroup v = (ViewGroup) getLayoutInflater().inflate(R.layout.tabitem, null);
        TextView txt = (TextView) v.findViewById(R.id.TabText);
        txt.setText(title);

        Logging.Write(TAG, "call create tab");
        Logging.Write(TAG, title);
        return v;
    }

    @Override
    public View createTabContent(String tag) {
        // The same pager view is returned for every tag.
        return mTabHost.findViewById(R.id.viewpager);
    }
}
