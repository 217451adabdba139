/*
 * Shows a two-tab market screen: one tab lists players on the transfer market or the results of a
 * player search, the other lists offers made to the user. The lists come from shared static fields
 * in State. LoadInBackground fills the market list, and the SearchPlayers task runs the search.
 * Each fragment rebuilds its rows from those lists on resume, and the market list is also redrawn
 * on every sort, search or close action. The menu and button handlers call FillView on the stored
 * MarketFragment, so they rely on FillTabs having set it. Accepting or declining an offer goes
 * through ActivityOfferAccept and comes back through onActivityResult, which runs an
 * AsyncUserAction.
 */
package de.pelnevan.comunio2016;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.pelnevan.comunio2016.compat.ActivityBase;
import de.pelnevan.comunio2016.compat.ActivityBaseTab;
import de.infonline.lib.IOLEventType;

import java.util.ArrayList;
import java.util.Collections;

public class ActivityMarket extends ActivityBaseTab implements View.OnClickListener {
	/**
	 * These are set by FillTabs and OffersFragment's constructor, and they are static, so every
	 * instance of the activity shares the most recent fragments.
	 */
	private static MarketFragment marketfragment = null;
	private static OffersFragment offersfragment = null;

	/**
	 * The search state is static, so a redraw after resume or recreation shows the same form and
	 * results. searchShow adds the form, and searchShowResult replaces the market list with the
	 * search hits.
	 */
	public static String searchTerm = "";
	public static boolean searchShow = false;
	public static boolean searchShowResult = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        analytics.onActivityStart();
        analytics.logEvent(IOLEventType.ViewAppeared, "Market");
    }

    @Override
    public void onStop() {
        analytics.onActivityStop();
        super.onStop();
    }

	@Override
	public void onResume()
	{
		// Each resume resets the sort to the same mode the date menu item selects.
		Player.sortMode = Player.sortbynosort;
		if (State.comMarketPlayers == null)
		{
            // This is set before super.onResume(), so the base class sees it while resuming
            // whenever the market list has not been loaded yet.
            update = true; // make sure we update
        }
		super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.marketsort, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // Stays true for every menu item handled here; only unknown items are passed on to the
        // base class.
        boolean handled = true;
        Logging.Write("select");
		// Handle item selection
		switch (item.getItemId()) {
		// Each sort item changes only the shared sort mode and then redraws; FillView sorts a
		// fresh copy on every call.
		case R.id.MarketSortByPosition:
			Player.sortMode = Player.sortbyposition;
			marketfragment.FillView(searchShow, searchShowResult);
			break;
		case R.id.MarketSortByValue:
			Player.sortMode = Player.sortbyvalue;
			marketfragment.FillView(searchShow, searchShowResult);
			break;
		case R.id.MarketSortByPoints:
			Player.sortMode = Player.sortbypoints;
			marketfragment.FillView(searchShow, searchShowResult);
			break;
		case R.id.MarketSortByDate:
			Player.sortMode = Player.sortbynosort;
			marketfragment.FillView(searchShow, searchShowResult);
			break;
		// Shows an empty search form above the normal market list, because searchShowResult is
		// false until a search has finished.
		case R.id.search:
			Player.sortMode = Player.sortbynosort;
			searchShow = true;
			searchShowResult = false;
			marketfragment.FillView(searchShow, searchShowResult);
            Logging.Write("search");
			break;
		default:
            handled = super.onOptionsItemSelected(item);
			break;
		}
        return handled;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// The dialog id is used as the title's string resource, and OK closes the whole activity.
		return new AlertDialog.Builder(this)
				.setTitle(id)
				.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								finish();
							}
						}).create();
	}

	@Override
	protected void onDestroy() {
		// Closes a progress dialog left by a search that is still running before the activity goes
		// away.
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
			pd = null;
		}

		super.onDestroy();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.buttonSearch:
			EditText term = (EditText) findViewById(R.id.editSearchTerm);
			if (term != null) {
				// Kept static so FillView can put the term back into the edit field after the form
				// is redrawn.
				searchTerm = term.getText().toString();
                Logging.Write("SEARCH", searchTerm);
				// An empty term starts no search and leaves the form as it is.
				if (searchTerm.length() > 0) {
					// Now parse the results in the background and show a progress dialog
					SearchPlayers PLP = new SearchPlayers();
					PLP.execute();
				}
			}
			break;
		// Hides both the form and the results, so the next FillView draws the plain market list
		// again.
		case R.id.buttonClose:
			searchShow = false;
			searchShowResult = false;
			marketfragment.FillView(searchShow, searchShowResult);
			break;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
            // The index is the row's position in State.comOffersToUser, as set by OffersFragment's
            // listener; -1 means the extra is missing.
            final int index = data.getIntExtra("index", -1);
            final boolean accept = data.getBooleanExtra("accept", false);
            final boolean exec = data.getBooleanExtra("exec", false);
            // Acts only when the other screen confirmed with exec and the index still falls inside
            // the current offers list.
            if (index!=-1 && exec && State.comOffersToUser != null && index < State.comOffersToUser.size()) {

                final Player player = State.comOffersToUser.get(index);

                if (accept) {
                    AsyncUserAction am = new AsyncUserAction(this, AsyncUserAction.AC_ACCEPTOFFER, player, "");
                    am.SetFinishParent(false);
                    am.SetResumeParent(true);
                    am.execute();
                } else {
                    AsyncUserAction am = new AsyncUserAction(this, AsyncUserAction.AC_DECLINEOFFER, player, "");
                    am.SetFinishParent(false);
                    am.SetResumeParent(true);
                    am.execute();
                }
            }
		}
	}


	public static class OffersFragment extends Fragment {

		public OffersFragment() {
			// Registers the newest instance statically so that PostFillTabs fills it.
			offersfragment = this;
		}

		@Override
		public void onResume() {
			super.onResume();
			FillView();
		}

		/**
		 * Returns false only when no list container can be found; otherwise it clears and redraws
		 * all rows.
		 */
		public boolean FillView() {
			ActivityMarket parent = (ActivityMarket) getActivity();

			// Looks up the container by the fixed id first. If that fails, it takes the container
			// from this fragment's own view and gives it that id, so later calls find it directly.
			LinearLayout scroller = (LinearLayout) parent
					.findViewById(ActivityBase.IdContentWrapper2);
			if (scroller == null) {
				scroller = (LinearLayout) getView().findViewById(
						R.id.ScrollContentWrapper);
				if (scroller == null) {
					return false;
				}
				scroller.setId(ActivityBase.IdContentWrapper2);
			}
			scroller.removeAllViews();

			if (State.comOffersToUser != null) {

				// Caps closed offers at 20 grey rows. Open or pending offers are always shown,
				// even after the cap is reached.
				final int maxpast = 20;
				ArrayList<Player> p = State.comOffersToUser;

				int size = State.comOffersToUser.size();
				for (int i = 0, numOff=0; i < size; i++) {
					Player curp = p.get(i);
					View curfull = null;
					// For example, with 25 closed offers followed by one pending offer, the first
					// 20 closed ones are drawn, the next 5 are skipped, and the pending one is
					// still drawn.
					if (numOff<maxpast || curp.onmarket || curp.offerStatus == Player.tra.pending) {
						curfull = curp.getAsOfferLayout(parent);
					}
					if (curfull != null) {
						View cur = curfull.findViewById(R.id.ColorSwitch);
                        Button baccept = (Button) cur.findViewById(R.id.ButtonAcceptOffer);
                        Button bdecline = (Button) cur.findViewById(R.id.ButtonDeclineOffer);
						if (curp.onmarket || curp.offerStatus == Player.tra.pending) {
							if (curp.offerStatus == Player.tra.pending) {
								// set pending offer special color
								cur.setBackgroundResource(R.drawable.tableyellow);

                                // Each listener stores the list index i, not the row position,
                                // which matches how onActivityResult looks the player up.
                                class OnClickOffer implements View.OnClickListener
                                {
                                    private int index;
                                    private boolean accept;

                                    public OnClickOffer(ActivityMarket am, int index, boolean accept) {
                                        this.index = index;
                                        this.accept = accept;
                                    }

                                    public void onClick(View v) {
                                        Intent myIntent = new Intent(getActivity(),ActivityOfferAccept.class);
                                        myIntent.putExtra("index", index);
                                        myIntent.putExtra("accept", accept);
                                        startActivityForResult(myIntent, 0);
                                    }
                                };
                                // Only pending offers get working accept and decline buttons.
                                baccept.setOnClickListener(new OnClickOffer(parent, i, true));
                                bdecline.setOnClickListener(new OnClickOffer(parent, i, false));
							} else {
								// alternate row colors
								if (i % 2 == 0) {
									cur.setBackgroundResource(R.drawable.tablelight);
								} else {
									cur.setBackgroundResource(R.drawable.tabledark);
								}
							}
						} else {
							// set grey background
							cur.setBackgroundResource(R.drawable.tablegray);
                            // Closed offers cannot be answered, so both buttons are removed from
                            // the layout.
                            baccept.setVisibility(View.GONE);
                            bdecline.setVisibility(View.GONE);
							numOff++;
						}
						scroller.addView(curfull);
					}
				}
			}

			return true;
		}

		// coming from fragment
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			// Both fragments inflate the same layout, and the distinct ids IdContentWrapper1 and
			// IdContentWrapper2 keep their containers apart when FillView searches the activity.
			View v = inflater.inflate(R.layout.defaultview, container, false);
			View scrollwrap = v
					.findViewById(R.id.ScrollContentWrapper);
			scrollwrap.setId(ActivityBase.IdContentWrapper2);

			return v;
		}
	}

	public static class MarketFragment extends Fragment {
		
		@Override
		public void onResume() {
			super.onResume();
			FillView(searchShow,searchShowResult);
		}
		
		/**
		 * showsearch adds the form at the top, and showresult draws the search hits in place of
		 * the market list. Returns false when the fragment is detached or has no container.
		 */
		public boolean FillView(boolean showsearch, boolean showresult) {
			final ActivityMarket parent = (ActivityMarket)getActivity();
			if (parent == null)
				return false;

			LinearLayout scroller = (LinearLayout) parent.findViewById(ActivityBase.IdContentWrapper1);
			if (scroller == null)
			{
				scroller = (LinearLayout) getView().findViewById(R.id.ScrollContentWrapper);
				if (scroller == null)
				{
					return false;
				}
				scroller.setId(ActivityBase.IdContentWrapper1);
			}
			scroller.removeAllViews();

			// display nothing if the market is missing
			if (State.comMarketPlayers != null) {
				// now add the list entries
				ArrayList<Player> p=null;

				// add search form
				if (showsearch) {
					// Inflating with a root returns that root, so the new FrameLayout holding the
					// form is what gets added.
					ViewGroup vg = new FrameLayout(parent);
					final View searchview = parent.getLayoutInflater().inflate(R.layout.searchplayer, vg);
					scroller.addView(searchview);

					View button;
					button = searchview.findViewById(R.id.buttonSearch);
					// Both buttons are handled in the activity's onClick.
					button.setOnClickListener(parent);

					button = searchview.findViewById(R.id.buttonClose);
					button.setOnClickListener(parent);

					EditText edit = (EditText) searchview.findViewById(R.id.editSearchTerm);
					edit.setText(searchTerm);
				}

				// arrayid is the player's position in the unsorted source list, not the sorted
				// row, and fromSearch tells the next screen which list that position belongs to.
				class OnClickPlayer implements View.OnClickListener
				{
					private int arrayid;
					private boolean fromsearch = false;

					public OnClickPlayer(int arrayid, boolean fromSearch) {
						this.arrayid = arrayid;
						this.fromsearch = fromSearch;
					}

					@Override
					public void onClick(View v) {
						Intent myIntent = new Intent(parent,ActivityManageOffer.class);
						myIntent.putExtra("arrayid", arrayid);
						myIntent.putExtra("fromMarket", true);
						myIntent.putExtra("fromSearch", fromsearch);
						startActivity(myIntent);
					}
				};

				// insert search results here
				if (showresult) {
					// The numbering runs before sorting, so numInList keeps each player's unsorted
					// position; the third hit gets 2 wherever it ends up. The clone is shallow, so
					// the Player objects in State.comSearchPlayers are numbered too.
					p = (ArrayList<Player>) State.comSearchPlayers.clone();
					for(int i=0;i<p.size();i++){ p.get(i).numInList=i;}
					Collections.sort(p);

					int size = State.comSearchPlayers.size();
					Logging.Write("MARKET", "the size " + size);

					for (int i = 0; i < size; i++) {
						Player curp = p.get(i);
						View curfull = curp.getAsMarketLayout(parent);
						if (curfull != null) {
							View cur = curfull.findViewById(R.id.ColorSwitch);
							if (curp.offerStatus == Player.tra.pending) {
								// set pending offer special color
								cur.setBackgroundResource(R.drawable.tableyellow);
							} else {
								// alternate row colors
								if (i % 2 == 0) {
									cur.setBackgroundResource(R.drawable.tablelight);
								} else {
									cur.setBackgroundResource(R.drawable.tabledark);
								}
							}

							cur.setOnClickListener(new OnClickPlayer(curp.numInList,true));
							scroller.addView(curfull);
						}
					}
					// search results replace the market list
					return true;
				}

				// add "Market from previous round" text-widget 
				boolean firstOff = true;

				// Once 10 grey past-round rows have been added, numOff stops every later row, not
				// only past ones. For example, a sorted list of 3 open players and 12 past ones
				// shows 3 rows, the header and 10 grey rows.
				final int maxpast = 10;
				p = (ArrayList<Player>) State.comMarketPlayers.clone();
				Collections.sort(p);

				int size = State.comMarketPlayers.size();
				for (int i = 0, numOff = 0; i < size; i++) {
					Player curp = p.get(i);
					View curfull = null;
					if (numOff<maxpast) {
						curfull = curp.getAsMarketLayout(parent);
					}
					if (curfull != null) {
						View cur = curfull.findViewById(R.id.ColorSwitch);
						if (curp.offerStatus == Player.tra.pending) {
								// set pending offer special color
								cur.setBackgroundResource(R.drawable.tableyellow);
						} else {
							// alternate row colors
							if (i % 2 == 0) {
								cur.setBackgroundResource(R.drawable.tablelight);
							} else {
								cur.setBackgroundResource(R.drawable.tabledark);
							}
						}
						// Only players still on the market or with a pending offer open
						// ActivityManageOffer when tapped.
						if (curp.onmarket || curp.offerStatus == Player.tra.pending) {
							cur.setOnClickListener(new OnClickPlayer(curp.numInList, false));
						} else {
							// The header goes in once, directly above the first past-round row.
							if (firstOff) {
								firstOff = false;
								TextView tv = new TextView(parent);
								tv.setText(R.string.TransferPast);
								tv.setGravity(Gravity.CENTER_HORIZONTAL);
								tv.setTextSize(14);
								tv.setTextColor(parent.getResources().getColor(R.drawable.stdtextcolor));
								tv.setBackgroundResource(R.drawable.listborder);
								scroller.addView(tv);
							}
							// set grey background
							cur.setBackgroundResource(R.drawable.tablegray);
							numOff++;
						}
						scroller.addView(curfull);
					}

				}
			}

			return true;
		}
		
		// coming from fragment
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.defaultview, container, false);
			View scrollwrap = v.findViewById(R.id.ScrollContentWrapper);
			scrollwrap.setId(ActivityBase.IdContentWrapper1);

			return v;
		}
	}
	
	@Override
	public boolean LoadInBackground() {
		ComunioParser.GetMarket();
		return ComunioParser.isLoggedIn;
	}

	@Override
	protected void HandleTabChanged(int tabIndex) {
	}

	@Override
	public boolean FillTabs() {
		// Creates new fragments on every call, replacing the static references.
		marketfragment = new MarketFragment();
		AddFragment(R.string.ViewMarket, marketfragment);

		offersfragment = new OffersFragment();
		AddFragment(R.string.ViewOffers, offersfragment);

		return true;
	}

	/**
	 * Always returns true. When the market fill fails, the offers tab is not filled.
	 */
	public boolean PostFillTabs() {
		if (marketfragment != null) {
			boolean ok = marketfragment.FillView(searchShow,searchShowResult);
			if (ok == false) {
				Logging.Write("market", "return market");
				return true;
			}
		}
		if (offersfragment != null) {
			boolean ok = offersfragment.FillView();
			if (ok == false) {
				Logging.Write("market", "return offersfragment");
			}
		}
		return true;
	}

	// Show a progress dialog and search the players in the background
	private class SearchPlayers extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			// pd is shared with onDestroy, which closes it if the activity ends before the search
			// finishes.
			pd = ProgressDialog.show(ActivityMarket.this, "",
					getResources().getString(R.string.LoadingDialog), true);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Runs off the UI thread; FillView reads State.comSearchPlayers afterwards when it
			// draws the results.
			ComunioParser.SearchPlayers(searchTerm);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs on the UI thread. Setting both flags keeps the results on screen across later
			// resumes until the form is closed.
			if (marketfragment != null) {
				Logging.Write("MARKET", "fill with search");
				searchShow = true;
				searchShowResult = true;
				marketfragment.FillView(searchShow, searchShowResult);
			}

			if (pd != null)
				pd.dismiss();
			pd = null;
		}
	}

}
