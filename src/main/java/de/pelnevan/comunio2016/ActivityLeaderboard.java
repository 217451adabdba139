/*
 * Shows three leaderboard tabs (total, live and prediction) as rows built from manager lists held
 * in State. LoadInBackground asks the parser for the leaderboards and reports whether the session
 * is still logged in. Each tab fragment reads its list from State in onCreateView and draws it
 * with FillLeaderboard. The prediction list is loaded only when its tab is selected:
 * HandleTabChanged reaches that fragment through the static predictionInstance, fetches behind a
 * progress dialog, then redraws it. All fragments share the static parent activity and the static
 * fill flag.
 */
package de.pelnevan.comunio2016;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.pelnevan.comunio2016.compat.ActivityBaseTab;
import de.infonline.lib.IOLEventType;

import java.util.ArrayList;

public class ActivityLeaderboard extends ActivityBaseTab {
	private static final String TAG = "comleaderboard";

	/**
	 * FillTabs adds the tabs in this same 0, 1, 2 order, which HandleTabChanged relies on when it
	 * compares a tab index with VIEW_PREDICTION.
	 */
	private final static int VIEW_TOTAL = 0;
	private final static int VIEW_LIVE = 1;
	private final static int VIEW_PREDICTION = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Paired with onActivityStop in onStop.
		analytics.onActivityStart();
		analytics.logEvent(IOLEventType.ViewAppeared, "Leaderboard");
	}

	@Override
	public void onStop() {
		analytics.onActivityStop();
		super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public boolean FillTabs() {
		AddFragment(R.string.Leaderboard, new LeaderBoardFragmentTotal());
		AddFragment(R.string.LiveScore, new LeaderBoardFragmentLive());
		AddFragment(R.string.PredictionScore, new LeaderBoardFragmentPrediction());

		return true;
	}

	@Override
	public boolean LoadInBackground() {
		ComunioParser.GetLeaderboards();
		// Returns the login flag as it stands after the fetch, so a logged-out session gives
		// false.
		return ComunioParser.isLoggedIn;
	}

	@Override
	protected void HandleTabChanged(int index) {
		// Only the prediction tab loads on demand; the total and live tabs draw whatever State
		// already holds.
		if (index == VIEW_PREDICTION) {
			LeaderboardFragment.StaticFillPredictionLeaderboard();
		}
	}

	@Override
	public boolean PostFillTabs() {
		return true;
	}

	public static class LeaderBoardFragmentPrediction extends
			LeaderboardFragment {
		/**
		 * Each subclass only fixes its viewtype in the argument Bundle, which Android restores
		 * when it recreates a fragment through its no-argument constructor.
		 */
		public LeaderBoardFragmentPrediction() {
			Bundle b = new Bundle();
			b.putInt("viewtype", VIEW_PREDICTION);
			this.setArguments(b);
		}
	}

	public static class LeaderBoardFragmentLive extends LeaderboardFragment {
		public LeaderBoardFragmentLive() {
			Bundle b = new Bundle();
			b.putInt("viewtype", VIEW_LIVE);
			this.setArguments(b);
		}
	}

	public static class LeaderBoardFragmentTotal extends LeaderboardFragment {
		public LeaderBoardFragmentTotal() {
			Bundle b = new Bundle();
			b.putInt("viewtype", VIEW_TOTAL);
			this.setArguments(b);
		}
	}

	public static class LeaderboardFragment extends Fragment {
		public int detailedopenedid=-1, detailedmanagerid=-1;
		protected static ActivityLeaderboard parent=null; // leaking memory, but one activity only => so it's ok
		protected int viewtype = VIEW_TOTAL;
		/**
		 * The prediction fragment registers itself here in onCreateView; until that tab's view
		 * exists this is null and a tab switch does nothing.
		 */
		static LeaderboardFragment predictionInstance = null;
		/**
		 * Static, and set before the task starts, so repeated tab switches trigger at most one
		 * fetch; a failed fetch clears it again. State.DeleteAll clears it, so the next login
		 * fetches again.
		 */
		static boolean LeaderboardPredictionIsFilled = false;

		/**
		 * The rows to draw and the header string resource; both are reset in onCreateView and then
		 * chosen by viewtype.
		 */
		public ArrayList<Manager> p=null;
		public int stringfortext=0;

		LinearLayout scroller;
		View rootView;
		ProgressDialog pd;

		public static void StaticFillPredictionLeaderboard() {
			if(predictionInstance!=null) {
				predictionInstance.FillPredictionLeaderBoard();
			}
		}

		protected void FillPredictionLeaderBoard() {
			// The flag is checked and set on the UI thread before the task starts.
			if(!LeaderboardPredictionIsFilled) {
				LeaderboardPredictionIsFilled=true;
				// Uses the shared parent as context; onPostExecute dismisses it and clears pd.
				pd = ProgressDialog.show(parent, "", getResources().getString(R.string.LoadingDialog), true);
				AsyncTask<Void, Void, Void> u = new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						// Runs on a worker thread; the result is not returned but read from
						// State.leaderboardPrediction in onPostExecute on the UI thread.
						ComunioParser.GetEnhancedPredictionStandings();
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						p = State.leaderboardPrediction;
						// a failed fetch is tried again on the next switch to this tab
						LeaderboardPredictionIsFilled = p != null;
						stringfortext = R.string.PredictionScore;
						scroller.findViewById(R.id.Text3).setVisibility(View.GONE);
						// Sets the header again and appends the fetched rows to scroller.
						FillLeaderboard();
						pd.dismiss();
						pd= null;
					}
				};
				u.execute();
			}

		}


		public LeaderboardFragment() {
			LeaderboardFragment.parent = null;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
								 Bundle savedInstanceState) {
			// The first fragment to create its view fills the shared parent reference used as
			// Context for built views and dialogs.
			if(parent==null) {
				parent = (ActivityLeaderboard)getActivity();
			}

			// Fields are cleared because the same fragment instance can build its view again.
			p=null;
			stringfortext=0;
			scroller=null;
			rootView=null;

			viewtype = getArguments().getInt("viewtype");
			if(viewtype==VIEW_PREDICTION) {
				LeaderboardFragment.predictionInstance=this;
				rootView = inflater.inflate(R.layout.predboardheader, container, false);
			} else rootView = inflater.inflate(R.layout.boardheader, container, false);
			scroller = (LinearLayout)rootView.findViewById(R.id.ScrollContentWrapper);

			switch(viewtype) {
				case VIEW_TOTAL:
					p=State.leaderboardTotal;
					stringfortext = R.string.Leaderboard; // Get leaderboard
					// Only the total tab shows Text3; live keeps it as inflated and prediction
					// hides it.
					scroller.findViewById(R.id.Text3).setVisibility(View.VISIBLE);
					break;
				case VIEW_LIVE:
					p=State.leaderboardLive;
					stringfortext = R.string.LiveScore; // Get leaderboard
					break;
				case VIEW_PREDICTION:
					p=State.leaderboardPrediction;
					stringfortext = R.string.PredictionScore; // Get leaderboard with extra info
					scroller.findViewById(R.id.Text3).setVisibility(View.GONE);
					break;
			}

			FillLeaderboard();
			return rootView;
		}

		protected void FillLeaderboard() {
			// fill data
			((TextView)scroller.findViewById(R.id.TextHeader)).setText(stringfortext);
			// j counts views added before the rows: 1 when the buy banner is shown, else 0. It
			// shifts the row position passed to ManagerOnClick.
			int j=0;
			if(p!=null) {
				int i=0, size = p.size();

				// Without any license the live tab gets a banner with a buy button on top, and
				// each row shows "?" instead of points.
				if(!State.licenseAny() && viewtype == VIEW_LIVE) {
					LinearLayout ll = new LinearLayout(parent);
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					// Converts 7 dp to pixels for the side margins; at density 2.0 this gives 14
					// px.
					int value = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7,
						getResources().getDisplayMetrics());
					lp.setMargins(value, 0, value, 0);
					ll.setLayoutParams(lp);
					ll.setBackgroundResource(R.drawable.tabledark);
					TextView label = new TextView(parent);
					label.setText(R.string.buyButtonLastPoints);
					label.setTextSize(14);
					label.setTextColor(parent.getResources().getColor(R.color.cstdtextcolor));
					ll.addView(label);
					Button b = new Button(parent);
					b.setText(R.string.buy);
					b.setOnClickListener(new OnClickBuyLicense(parent));
					ll.addView(b);
					scroller.addView(ll);
					j=1;
				}

				while(i<size) {
					Manager curp = p.get(i);
					View	curfull=null;
					// A row whose layout comes back null is skipped, but numbering still uses the
					// list index, so positions keep the list rank.
					if(viewtype==VIEW_PREDICTION) curfull = curp.getAsPredictionItemLayout(parent);
					else curfull = curp.getAsBoardItemLayout(parent);
					if(curfull!=null) {
						View cur = curfull.findViewById(R.id.ColorSwitch);
						TextView tv = (TextView)cur.findViewById(R.id.BoardPosition); // set position
						tv.setText((i+1) + ".");
						if(viewtype==VIEW_LIVE) {
							if(State.licenseAny()) {
								tv = (TextView) cur.findViewById(R.id.PlayerPoints);
								// Shows the total plus the live change with its sign: points 50
								// and livepoints 7 give "57 (+7)", livepoints -3 gives "47 (-3)".
								// Negative numbers already carry their minus, so only the positive
								// branch adds "+".
								String text = "" + (curp.points + curp.livepoints);
								if (curp.livepoints >= 0)
									text += " (+" + (curp.livepoints) + ")";
								else text += " (" + (curp.livepoints) + ")";
								tv.setText(text);
							} else {
								tv = (TextView) cur.findViewById(R.id.PlayerPoints);
								tv.setText("?");
							}
						}
						// Rows alternate light and dark by list index.
						if(i%2==0) cur.setBackgroundResource(R.drawable.tablelight); // set background
						else cur.setBackgroundResource(R.drawable.tabledark);

						scroller.addView(curfull);
						// The own row's yellow background is set after the stripe, so it wins.
						if(curp.userid==State.accountInfo.comid) {
							cur.setBackgroundResource(R.drawable.tablelightyellow);
							// Position given as index plus 2 plus j; for example, the first row
							// under the banner gets 3.
							cur.setOnClickListener(new ManagerOnClick(LeaderboardFragment.this, scroller, curp.userid, i+2+j));
						} else cur.setOnClickListener(new ManagerOnClick(LeaderboardFragment.this, scroller, curp.userid, i+2+j));

					}
					++i;
				}
			}
		}
	}

}
