/*
 * Runs the team screen, which has three tabs: a list of the user's own players, a playfield for
 * editing the lineup, and the next matchdays. LoadInBackground fetches the team into
 * State.ownTeam, keeps cloned copies in backup and merges the current games into
 * State.playingSchedule. A tap on a slot or the system button opens a chooser activity for a
 * result. onActivityResult then updates each player's inlineup or substitute flag, redraws the
 * slot's batch view and refreshes both fragments through the static references. The activity, its
 * fragments and the three AsyncTasks share static state: the unsaved-change flags, the row layouts
 * and one ProgressDialog. ChangeCompleteLineup turns the per-position lists into slot and
 * substitute strings and sends them through ComunioParser.
 */
package de.pelnevan.comunio2016;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.pelnevan.comunio2016.compat.ActivityBase;
import de.pelnevan.comunio2016.compat.ActivityBaseTab;
import de.pelnevan.comunio2016.predictiongame.Match;
import de.pelnevan.comunio2016.predictiongame.Matchday;
import de.infonline.lib.IOLEventType;

import java.util.ArrayList;

public class ActivityLineup extends ActivityBaseTab
{

	protected int playerid;
	
	private static final String TAG = "comactivitylineup";

	/**
	 * Forces LoadInBackground to fetch again even when State.ownTeam is already set. It starts
	 * true, is cleared after each fetch, and is set again when a player detail screen returns
	 * UPDATESUBSTITUTE.
	 */
	private boolean update = true;

	/**
	 * The last FillPlayersTask started from onResume, kept so onDestroy can cancel it.
	 */
	private AsyncTask<Void, Void, Void> asynctask = null;

	/**
	 * One dialog reference is shared by FillPlayersTask, ChangeCompleteLineup and GetGamedayTask.
	 * Each task stores its own dialog here and sets the field back to null once it has dismissed
	 * it.
	 */
	private static ProgressDialog pd = null;

	/**
	 * The same list object as State.ownTeam; FillLineupView reassigns it, and UpdateArrays
	 * partitions it.
	 */
	static ArrayList<Player> own = State.ownTeam;
	/**
	 * A deep copy of the team made after each fetch by cloning every Player. RevertTeam restores
	 * from it, so edits to the live team never reach these copies.
	 */
	static ArrayList<Player> backup = null;
	/**
	 * Set by every slot edit and by a system change. It is cleared after a successful save, or
	 * once the unsaved-lineup dialog has been shown, so a second back press leaves without saving.
	 */
	static boolean lineupchanged = false;
	/**
	 * When set, the save first sends the new formation and only then sends the players.
	 */
	static boolean systemchanged = false;
	static final int serverError = 2;

	/**
	 * These request codes also serve as the OnClickLineup pos value, so each slot's chooser
	 * reports back under its position group.
	 */
	public static final int GETSTR = 0;
	public static final int GETMID = 1;
	public static final int GETDEF = 2;
	public static final int GETGOA = 3;
	public static final int GETSYSTEM = 4;
	public static final int UPDATESUBSTITUTE = 5;

	/**
	 * True while the playfield tab is showing, so that ViewDisappeared is logged only after a
	 * matching ViewAppeared.
	 */
	private boolean isInLineupView = false;

	
	/**
	 * Holds seven rows in a fixed order: strikers at 0 and 1, midfield at 2 and 3, defenders at 4
	 * and 5, goalie at 6. The lid returned by the chooser indexes this list.
	 */
	static ArrayList<LinearLayout> lineupLayouts = new ArrayList<LinearLayout>();
	
	
	/**
	 * Set in FillTabs. onActivityResult and the save and revert entry points reach the fragments
	 * through these.
	 */
	static OwnPlayersFragment lineupFragment = null;
	static OwnPlayersFragment playersFragment = null;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		analytics.onActivityStart();
		analytics.logEvent(IOLEventType.ViewAppeared, "Lineup");
	}

	@Override
	public void onStop() {
		// The playfield disappearance is logged before the analytics session stops, so the event
		// is still recorded.
		InfonlineLineupLeave();
		
		analytics.onActivityStop();

		super.onStop();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first back press with unsaved edits shows the warning and consumes the key. The flag
		// is then cleared, so the next press goes through.
		if(keyCode == KeyEvent.KEYCODE_BACK && lineupchanged)
		{
			DialogAlert.showDialog(this, R.attr.dialogLineupNotSaved);
			lineupchanged = false;
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}


	/**
	 * Returns false to block leaving on the first attempt while edits are unsaved, with the same
	 * one-time warning as the back key.
	 */
	public boolean OnLeaveActivity()
	{
		if(lineupchanged)
		{
			DialogAlert.showDialog(this, R.attr.dialogLineupNotSaved);
			lineupchanged = false;
			return false;
		}
		return true;
	}
	
	
	@Override
	public void onResume() {
		super.onResume();

		// FillPlayersListView starts a new header whenever a player's position differs from the
		// one before, so each position gets one header only when the team is ordered by position.
		Player.sortMode = Player.sortbyposition;
		
		// Each resume after the base class has set finalized starts a fresh load and list refresh.
		if( finalized ){
			asynctask = new FillPlayersTask();
			asynctask.execute();
	
			Logging.Write(TAG, "resume1");
		}
	}

	
	@Override
	// Call Back method to get the Message form other Activity
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK results are handled; any other result code is ignored and is not passed
		// on to super.
		if (resultCode == RESULT_OK)
			switch (requestCode) {
			case GETSTR:
			case GETMID:
			case GETDEF:
			case GETGOA:
				// Every extra defaults to 0. id is the chosen player and oldid the player the slot
				// showed before; bid is the slot's view id and lid the row index, where -1 marks a
				// substitute slot.
				int id = data.getIntExtra("id", 0);
				int oldid = data.getIntExtra("oldid", 0);
				int bid = data.getIntExtra("bid", 0);
				int lid = data.getIntExtra("lid", 0);
				if (lid >= 0) {
					View b = lineupLayouts.get(lid).findViewById(bid);
					Logging.Write(TAG, "numbers: " + id + " " + oldid + " "
							+ bid + " " + lid);

					if (b != null) {
						lineupchanged = true;
						Logging.Write(TAG, "CHANGED");

						// The slot held a different player, so the flags are swapped, the batch is
						// redrawn and the listener is retagged, and the next tap then sends the
						// new player as curid.
						if (oldid != 0 && oldid != id) {
							Player p = State.getPlayerFromOwnTeam(oldid);
							Player np = State.getPlayerFromOwnTeam(id);

							p.inlineup = false;
							np.inlineup = true;

							np.updateBatch(this, b);
							((OnClickLineup) b.getTag()).ChangeTag(id);
						} else {
							// Here id equals oldid or the slot was empty. Picking the player
							// already shown (for example oldid 17 and id 17) empties the slot. An
							// empty slot given a new id is filled. When both are 0 nothing changes
							// except the flag set above.
							if (oldid != 0) {
								State.getPlayerFromOwnTeam(oldid).inlineup = false;
								Player.unsetBatch(this, b);
								((OnClickLineup) b.getTag()).ChangeTag(0);
							} else if (oldid != id) {
								Player p = State.getPlayerFromOwnTeam(id);

								p.inlineup = true;
								p.updateBatch(this, b);

								((OnClickLineup) b.getTag()).ChangeTag(id);
							}
						}
						// The per-position lists are rebuilt so that a save sends the edited
						// lineup, and the player list is redrawn with the new lineup colours.
						lineupFragment.UpdateArrays();
						playersFragment.FillPlayersListView();
					}
				} else {
					Logging.Write(TAG, "numbers: " + id + " " + oldid + " "
							+ bid + " " + lid);
					// Substitute batch views carry the id slot index + 100, which
					// createSubstituteSelection assigns. For example, a midfield substitute with
					// bid 1 is found at id 101.
					View b = findViewById(R.id.substitutelayout).findViewById(
							bid + 100);
					// Choosing the substitute already shown removes them; when both ids are 0
					// nothing happens.
					if (id == oldid) {
						if (oldid != 0) {
							State.getPlayerFromOwnTeam(oldid).substitute = false;
							Player.unsetBatch(this, b);
							((OnClickLineup) b.getTag()).ChangeTag(0);
							lineupchanged = true;
							playersFragment.FillPlayersListView();
						}
					} else {
						// The previous substitute in this slot is released before the new one is
						// flagged.
						if (oldid != 0)
							State.getPlayerFromOwnTeam(oldid).substitute = false;
						Player np = State.getPlayerFromOwnTeam(id);
						np.substitute = true;
						np.updateBatch(this, b);
						((OnClickLineup) b.getTag()).ChangeTag(id);
						lineupchanged = true;
						playersFragment.FillPlayersListView();
					}
				}
				break;
			case GETSYSTEM:
				String system = data.getStringExtra("choice");
				lineupFragment.ChangeSystem(system);
				break;
			// The player detail screen reports a change, so update is set and the onResume logic
			// runs again, which starts a fresh fetch through FillPlayersTask.
			case UPDATESUBSTITUTE:
				{
					update = true;
					onResume();
				}
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
			}

	}



	protected void onDestroy() {
		// The shared dialog is dismissed here so that no dialog window outlives the activity, and
		// any running load is cancelled.
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
			pd = null;
		}
		if( asynctask != null )
			asynctask.cancel(true);
		
		super.onDestroy();
	}
	

	@Override
	protected void HandleTabChanged(int tab) {
		Logging.Write(TAG, "ontab select " + tab);
		// Index 1 matches the lineup fragment, the second one added in FillTabs. The ad bar is
		// hidden only while the playfield shows.
		if( tab == 1 )
		{
			isInLineupView = true;
			analytics.logEvent(IOLEventType.ViewAppeared, "LineupPlayfield");
			findViewById(R.id.AdBar).setVisibility(View.GONE);
		}
		else
		{
			isInLineupView = false;
			findViewById(R.id.AdBar).setVisibility(View.VISIBLE);
			InfonlineLineupLeave();
		}
	}
	
	private void InfonlineLineupLeave() {
		if( isInLineupView )
		{
			isInLineupView = false;
			analytics.logEvent(IOLEventType.ViewDisappeared, "LineupPlayfield");
		}
	}



	/**
	 * Does nothing when FillTabs has not yet created the lineup fragment.
	 */
	public void SaveCompleteLineup()
	{
		if(lineupFragment != null)
			lineupFragment.SaveCompleteLineup();
	}

	public void RevertTeam()
	{
		if( lineupFragment != null )
			lineupFragment.RevertTeam();
	}
	
	
	/**
	 * Holds one slot's request code (pos), slot index (bid), row (lnum) and current player id
	 * (tag). The intent is rebuilt whenever the tag changes, so it always carries the player
	 * currently in the slot.
	 */
	private class OnClickLineup implements View.OnClickListener {
		public int pos;
		public int bid;
		public int lnum;
		public int tag;

		private Intent myIntent;

		public OnClickLineup(int p, int b, int l, int t) {
			pos = p;
			bid = b;
			lnum = l;
			tag = t;

			CreateIntent();
		}

		public void ChangeTag(int tag) {
			this.tag = tag;

			CreateIntent();
		}

		private void CreateIntent() {
			myIntent = new Intent(ActivityLineup.this,
					ActivityChooseLineupItem.class);
			myIntent.putExtra("pos", pos);
			myIntent.putExtra("curid", tag);
			myIntent.putExtra("bid", bid);
			myIntent.putExtra("lid", lnum);
		}

		@Override
		public void onClick(View v) {
			// pos doubles as the request code, so the result arrives as GETSTR, GETMID, GETDEF or
			// GETGOA.
			startActivityForResult(myIntent, pos);
		}
	}

	/**
	 * Opens the formation chooser, which gets the winter or the normal list depending on the game
	 * type; the choice comes back under GETSYSTEM.
	 */
	private class OnClickSystem implements View.OnClickListener {
		private Intent myIntent = new Intent(ActivityLineup.this,
				ActivityChooseFromList.class);

		public OnClickSystem() {
			if (State.gameType == State.typeWinter)
				myIntent.putExtra("choices", ActivityChooseFromList.lineuplistwinter);
			else
				myIntent.putExtra("choices", ActivityChooseFromList.lineuplist);
		}

		@Override
		public void onClick(View v) {
			startActivityForResult(myIntent, GETSYSTEM);
		}
	}



	@Override
	public boolean FillTabs() {
		
		playersFragment = new OwnPlayersFragmentPlayers();
		AddFragment(R.string.ViewPlayers, playersFragment);
		lineupFragment = new OwnPlayersFragmentLineup();
		AddFragment(R.string.ViewLineup, lineupFragment);
		AddFragment(R.string.ViewNextGames, new NextGamesFragment());

		return true;
	}

	@Override
	public boolean LoadInBackground() {
		// A fetch runs when no team is loaded yet or a refresh was requested. update is cleared
		// before the login check, so after a failed login the next call fetches again only if
		// State.ownTeam is still null.
		if (State.ownTeam == null || update ) {
			ComunioParser.GetOwnPlayers();
			update = false;

			if (!ComunioParser.isLoggedIn)
				return false;

			// If a clone throws, the exception is swallowed and backup keeps only the players
			// copied before that point.
			backup = new ArrayList<Player>();
			if (State.ownTeam != null) {
				try {
					for (int i = 0; i < State.ownTeam.size(); ++i) {
						backup.add((Player) State.ownTeam.get(i).clone());
					}
				} catch (CloneNotSupportedException e) {
				}
			}

			// The fetched current games are merged into the shared schedule that NextGamesFragment
			// reads.
			Matchday md = ComunioParser.GetCurrentGames();
			if( md != null )
				State.playingSchedule.Merge(md);
		}
		return true;
	}

	@Override
	public boolean PostFillTabs() {
		if( playersFragment != null )
			playersFragment.FillPlayersListView();
		return true;
	}

	
	/**
	 * Runs LoadInBackground off the UI thread under the shared dialog and ignores its result, then
	 * redraws the players list.
	 */
	private class FillPlayersTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			pd = ProgressDialog.show(ActivityLineup.this, "",
					getResources().getString(R.string.LoadingDialog), true);
		}

		@Override
		protected Void doInBackground(Void... voids) {
			LoadInBackground();			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The dismiss call is wrapped so that an exception from a dialog whose window is
			// already gone does not escape.
			try {
				if (pd != null)
					pd.dismiss();
			} catch (Exception e) {
				
			}
			
			if( playersFragment != null )
				playersFragment.FillPlayersListView();

			pd = null;
		}
	}










	/**
	 * The view type is also stored in the arguments bundle, because OwnPlayersFragment.onResume
	 * reads showType back from there.
	 */
	static public class OwnPlayersFragmentPlayers extends OwnPlayersFragment
	{
		public OwnPlayersFragmentPlayers()
		{
			super(showPlayers);
			
			Bundle args = new Bundle();
			args.putInt("viewtype", showPlayers);
			setArguments(args);

		}
	}

	static public class OwnPlayersFragmentLineup extends OwnPlayersFragment
	{
		public OwnPlayersFragmentLineup()
		{
			super(showLineup);
			
			Bundle args = new Bundle();
			args.putInt("viewtype", showLineup);
			setArguments(args);
		}
	}

	
	/**
	 * One fragment class serves two views, chosen by showType: the scrolling players list or the
	 * playfield with its batch slots and substitute slots.
	 */
	static public class OwnPlayersFragment extends Fragment {
		public final static int showPlayers = 1;
		public final static int showLineup = 2;
		
		private int showType = showPlayers;
		
		Button systembutton = null;
		Button savebutton = null;

		/**
		 * These lists are filled by UpdateArrays from own, in team order. createSelection draws
		 * slots from them and ChangeCompleteLineup sends them.
		 */
		ArrayList<Player> lineupstrikers = new ArrayList<Player>();
		ArrayList<Player> lineupmidfielders = new ArrayList<Player>();
		ArrayList<Player> lineupdefenders = new ArrayList<Player>();
		ArrayList<Player> lineupgoalies = new ArrayList<Player>();
		ArrayList<Player> lineupsubstitutes = new ArrayList<Player>();
		
		/**
		 * The last formation string chosen in ChangeSystem. It is sent only when systemchanged is
		 * set.
		 */
		public String lineupsystem = "";
		
		/**
		 * The root view inflated in onCreateView; the fill methods look up their rows and buttons
		 * in it.
		 */
		View myView = null;
		
		public OwnPlayersFragment()
		{
			showType = showPlayers;
		}

		public OwnPlayersFragment(int viewtype)
		{
			showType = viewtype;
		}
		
		@Override
		public void onResume() {
			super.onResume();

		    showType = getArguments().getInt("viewtype");

			Logging.Write(TAG, "on resume");
			if(showType == showPlayers)
				FillPlayersListView();
			if(showType == showLineup)
				FillLineupView();
		}

		private View ShowPlayers(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			myView = inflater.inflate(R.layout.defaultview, container, false);
			// The wrapper gets a fixed id so that FillPlayersListView can find it through the
			// activity.
			myView.findViewById(R.id.ScrollContentWrapper).setId( ActivityBase.IdContentWrapper1);
			return myView;
		}

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			if (resultCode == RESULT_OK)
				Logging.Write(TAG, "on result 2 " + requestCode);
		}

		/**
		 * Rebuilds the list from State.ownTeam with a header before each new position. It returns
		 * false when the fragment is detached or no wrapper can be found.
		 */
		public boolean FillPlayersListView(){
			ActivityLineup parent = (ActivityLineup)getActivity();

			if (parent == null) {
				return false;
			}

			LinearLayout scroller = ((LinearLayout) parent.findViewById(ActivityBase.IdContentWrapper1));

			// If the activity cannot find the wrapper, the fragment's own view is searched and the
			// wrapper found there is given the fixed id.
			if(scroller == null) {
				scroller = ((LinearLayout) myView.findViewById(R.id.ScrollContentWrapper));
				if(scroller == null)
					return false;
				scroller.setId( ActivityBase.IdContentWrapper1);
			}

			scroller.removeAllViews();
			
			
			//First title
			Player.pos lastpos = Player.pos.inv;

			if (State.ownTeam != null) {
				ArrayList<Player> p = State.ownTeam;
				int size = State.ownTeam.size();

				for (int i = 0; i < size; ++i) {
					Player curp = p.get(i);
					
					if (lastpos != curp.position) {
						lastpos = curp.position;

						TextView tv = new TextView(parent);
						curp.SetTextFromPosition(tv);

						tv.setGravity(Gravity.CENTER_HORIZONTAL);
						tv.setTextSize(14);
						tv.setTextColor(parent.getResources().getColor(R.color.cstdtextcolor));
						tv.setBackgroundResource(R.drawable.listborder);

						scroller.addView(tv);
					}
					

					
					View curfull = curp.getAsPlayerListLayout(parent);
					if(curfull == null) continue;
					
					View cur = curfull.findViewById(R.id.ColorSwitch);					
					
					// Lineup players alternate two yellow shades by team index, substitutes get
					// their own shade and the rest alternate light and dark. A player on the
					// market is greyed over any of these.
					if(curp.inlineup) {
						if (i % 2 == 0)
							cur.setBackgroundResource( R.drawable.tablelightyellow);
						else
							cur.setBackgroundResource( R.drawable.tabledarkyellow);
					}
					else if(curp.substitute)
						cur.setBackgroundResource( R.drawable.tablesubstitute);
					else
					{
						if (i % 2 == 0)
							cur.setBackgroundResource(R.drawable.tablelight);
						else
							cur.setBackgroundResource( R.drawable.tabledark);
					}
					
					if (curp.onmarket)
						cur.setBackgroundResource( R.drawable.tablegray);
					
					if (curp.value == 0)
							cur.findViewById(R.id.PlayerValue).setVisibility( View.GONE );

					// Captures the team index of the tapped player. The detail screen is started
					// from the activity, so its result reaches ActivityLineup.onActivityResult as
					// UPDATESUBSTITUTE.
					class OnClickPlayer implements View.OnClickListener
					{
						private int arrayid;
						public OnClickPlayer(int arrayid) {
							this.arrayid = arrayid;
						}
						
						@Override
						public void onClick(View v) {
				  			Intent myIntent = new Intent(getActivity(), ActivityManageOffer.class);
				  			myIntent.putExtra("arrayid", arrayid);
				  			myIntent.putExtra("fromLineup", true);
				  			getActivity().startActivityForResult(myIntent, UPDATESUBSTITUTE );

						}
					};

					cur.setOnClickListener(new OnClickPlayer(i));

					scroller.addView(curfull);
				}
			}

			return true;
		}

		/**
		 * Rebuilds the playfield. lineupLayouts must be refilled in exactly this order, because
		 * createSelection and onActivityResult address the rows by index.
		 */
		private boolean FillLineupView() {
			lineupLayouts.clear();

			ActivityLineup parent = (ActivityLineup)getActivity();

			systembutton = null;
			if(parent == null)
				return false;

			lineupLayouts.add((LinearLayout) myView.findViewById( R.id.LineupStriker1));
			lineupLayouts.add((LinearLayout) myView.findViewById( R.id.LineupStriker2));
			lineupLayouts.add((LinearLayout) myView.findViewById( R.id.LineupMidfield1));
			lineupLayouts.add((LinearLayout) myView.findViewById( R.id.LineupMidfield2));
			lineupLayouts.add((LinearLayout) myView.findViewById( R.id.LineupDefender1));
			lineupLayouts.add((LinearLayout) myView.findViewById( R.id.LineupDefender2));
			lineupLayouts.add((LinearLayout) myView.findViewById( R.id.LineupGoalie1));

			systembutton = (Button) myView.findViewById(R.id.ButtonLineupSystem);
			// The label uses the same order that ChangeSystem parses: str-mid-def-goa for winter,
			// def-mid-str otherwise.
			if (State.gameType == State.typeWinter)
				systembutton.setText(State.numStr + "-" + State.numMid + "-"
						+ State.numDef + "-" + State.numGoa);
			else
				systembutton.setText(State.numDef + "-" + State.numMid + "-" + State.numStr);
			systembutton.setOnClickListener(parent.new OnClickSystem());

			savebutton = (Button) myView.findViewById(R.id.ButtonLineupSave);
			savebutton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ChangeCompleteLineup task = new ChangeCompleteLineup(parent, lineupgoalies,
							lineupdefenders, lineupmidfielders, lineupstrikers);
					task.execute();
				}
			});

			// own is pointed at the current team again, because a reload may have replaced the
			// list. A null team shows the connection error and the slots are not built.
			own = State.ownTeam;
			if (own == null) {
				DialogAlert.ConnectionErrorDialog(parent, ComunioParser.errorString).show();
				return false;
			}

			// Must run before createSelection, which fills the slots from these lists.
			UpdateArrays();

			if (State.gameType == State.typeRacing) {

				Logging.Write(TAG, "Type " + State.gameType);

				TextView tv = new TextView(parent);
				tv.setText(R.string.Driver);
				lineupLayouts.get(0).addView(tv);
				tv = new TextView(parent);
				tv.setText(R.string.Engine);
				lineupLayouts.get(2).addView(tv);
				tv = new TextView(parent);
				tv.setText(R.string.Team);
				lineupLayouts.get(4).addView(tv);
				tv = new TextView(parent);
				tv.setText(R.string.TeamLeader);
				lineupLayouts.get(6).addView(tv);

				// In the racing game the formation cannot be changed, so its button is hidden.
				systembutton.setVisibility(View.GONE);

				myView.findViewById(R.id.ContentWrapper).setBackgroundResource(R.drawable.lineup_grand_prix);
			}

			if( State.gameType == State.typeWinter )
				myView.findViewById(R.id.ContentWrapper).setBackgroundResource( R.drawable.lineup_winter );

			if( State.gameType == State.typeSoccer && State.adservice == State.ADS_BY_GUJ && State.gujplayingfield != null ) {
				myView.findViewById(R.id.ContentWrapper).setBackgroundDrawable(State.gujplayingfield.getDrawable());
				
				State.AddGUJPlayfieldAds(parent, myView);
			}
		
			// Each call returns the number of rows it used. For 4-4-2: strikers 2 give 1, midfield
			// 4 gives 2, defenders 4 give 2 and the goalie gives 1, which makes 6. For 3-5-2 the
			// total is 5.
			int numLines = createSelection(GETSTR, State.numStr, lineupstrikers, 0, 1)
					+ createSelection(GETMID, State.numMid, lineupmidfielders, 2, 3)
					+ createSelection(GETDEF, State.numDef, lineupdefenders, 4, 5)
					+ createSelection(GETGOA, State.numGoa, lineupgoalies, 6, 6);

			Logging.Write(TAG, "num lines is " + numLines);

			// When fewer than six rows are used, a spacer of 131 dp goes under the goalie row; at
			// density 2.0 that is 262 pixels.
			if (numLines < 6) {
				FrameLayout sizer = new FrameLayout(parent);

				float scale = parent.getResources().getDisplayMetrics().density;
				int pixels = (int) (131 * scale);

				sizer.setMinimumHeight(pixels);
				lineupLayouts.get(6).addView(sizer);
			}

			// Substitute slots are built only for pro accounts. When accountInfo is null, the
			// substitute area is neither filled nor hidden.
			if (State.accountInfo != null) {
				if (State.accountInfo.proPlayer)
					createSubstituteSelection(0, lineupsubstitutes);
				else
					myView.findViewById(R.id.substitutelayout).setVisibility(View.GONE);
			} 
		
			return true;
		}
		
		private View ShowLineup(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			myView = inflater.inflate(R.layout.lineup, container, false);
			
			return myView;
		}




		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			return showType == showPlayers ? ShowPlayers(inflater, container, savedInstanceState) : ShowLineup(inflater, container, savedInstanceState);
		}

		public void SaveCompleteLineup()
		{
			ChangeCompleteLineup task = new ChangeCompleteLineup(getActivity(), lineupgoalies,
					lineupdefenders, lineupmidfielders, lineupstrikers);
			task.execute();
		}

		/**
		 * Builds the request strings on the UI thread when it is created, then sends them in the
		 * background under the shared dialog.
		 */
		private class ChangeCompleteLineup extends AsyncTask<Void, Void, Void> {
			private boolean success = true;
			private FragmentActivity parent = null;
			private String newlineup = "";
			private String newsubstitutes = "";

			public ChangeCompleteLineup(FragmentActivity parent,
					ArrayList<Player> g, ArrayList<Player> d,
					ArrayList<Player> m, ArrayList<Player> s) {
				this.parent = parent;
				// Slots are numbered one after another across the groups, and each group reserves
				// as many numbers as its formation count, so empty slots are skipped. With numStr
				// 2 and one striker of id 55, the string gets "1_55," and pos then moves from 2 to
				// 3, so the midfielders start at 3.
				int pos = 1;
				int num = State.numStr;

				// Strikers
				for (int i = 0, size = s.size(); i < size; i++, pos++, num--) {
					newlineup = newlineup + Integer.toString(pos) + "_"
							+ Integer.toString(s.get(i).id) + ",";
				}
				pos += num;

				// Midfielder
				num = State.numMid;
				for (int i = 0, size = m.size(); i < size; i++, pos++, num--) {
					newlineup = newlineup + Integer.toString(pos) + "_"
							+ Integer.toString(m.get(i).id) + ",";
				}
				pos += num;

				// Defender
				num = State.numDef;
				for (int i = 0, size = d.size(); i < size; i++, pos++, num--) {
					newlineup = newlineup + Integer.toString(pos) + "_"
							+ Integer.toString(d.get(i).id) + ",";
				}
				pos += num;

				// Goalies
				for (int i = 0, size = g.size(); i < size; i++, pos++) {
					newlineup = newlineup + Integer.toString(pos) + "_"
							+ Integer.toString(g.get(i).id) + ",";
				}

				// Substitutes
				if (State.accountInfo != null && State.accountInfo.proPlayer) {
					ArrayList<Player> p = State.ownTeam;
					int size = State.ownTeam.size();
					for (int i = 0; i < size; ++i) {
						Player curp = p.get(i);
						int pid = curp.id;
						boolean substitute = p.get(i).substitute;

						if (substitute) {
							Player.pos posi = p.get(i).position;
							if (posi == Player.pos.str || posi == Player.pos.dri
									|| posi == Player.pos.nor) {
								newsubstitutes = newsubstitutes + "striker_"
										+ Integer.toString(pid) + ",";
							}
							if (posi == Player.pos.mid || posi == Player.pos.eng
									|| posi == Player.pos.bia) {
								newsubstitutes = newsubstitutes + "midfielder_"
										+ Integer.toString(pid) + ",";
							}
							if (posi == Player.pos.def || posi == Player.pos.team
									|| posi == Player.pos.alp) {
								newsubstitutes = newsubstitutes + "defender_"
										+ Integer.toString(pid) + ",";
							}
							if (posi == Player.pos.goal || posi == Player.pos.lead
									|| posi == Player.pos.ski) {
								newsubstitutes = newsubstitutes + "keeper_"
										+ Integer.toString(pid) + ",";
							}
						}
					}
				}
			}

			@Override
			protected void onPreExecute() {
				ActivityLineup.pd = ProgressDialog.show(getActivity(), "",
						getResources().getString(R.string.LoadingDialog), true);
			}

			@Override
			protected Void doInBackground(Void... voids) {
				// A failed formation change leaves success false, so the players are not sent at
				// all.
				if (systemchanged)
					success = ComunioParser.ChangeLineupSystem( lineupsystem, false, true );

				if (success)
					success = ComunioParser.SetEntireLineup(newlineup,
							newsubstitutes);

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				AnalyticsWrapper.logGameEvent(parent, "aSetLineup");
				
				// After a successful save the change flags are cleared, the cached news is dropped
				// and the playfield is rebuilt from the saved state.
				if (success) {
					lineupchanged = false;
					systemchanged = false;
					lineupLayouts.clear();
					State.comNews = null;
					FillLineupView();
				}

				if( pd != null )
					pd.dismiss();
				pd = null;

				if (!success) {
					if (parent != null) {
						DialogAlert.ConnectionErrorDialog(parent, ComunioParser.errorString).show();
					}
				}
			}
		}
		
		
		/**
		 * Parses the chosen formation into State's counts. Winter strings are read as
		 * str-mid-def-goa; other strings are read as def-mid-str and leave the goalie count
		 * unchanged, so "3-4-3" sets defenders 3, midfield 4 and strikers 3.
		 */
		private void ChangeSystem(String system) {
			Logging.Write(TAG, "lineup change");
			lineupsystem = system;
			
			int str = State.numStr;
			int mid = State.numMid;
			int def = State.numDef;
			int gol = State.numGoa;
			
			Player.pos curpos;
			
			if (State.gameType == State.typeWinter) {
				
				State.numStr = Integer.parseInt(system.split("-")[0]);
				State.numMid = Integer.parseInt(system.split("-")[1]);
				State.numDef = Integer.parseInt(system.split("-")[2]);
				State.numGoa = Integer.parseInt(system.split("-")[3]);
				
				if(       gol != State.numGoa
						|| str != State.numStr
						|| mid != State.numMid
						|| def != State.numDef) {
					systemchanged = true;
					lineupchanged = true;
				}
			}
			else {
				
				State.numStr = Integer.parseInt(system.split("-")[2]);
				State.numMid = Integer.parseInt(system.split("-")[1]);
				State.numDef = Integer.parseInt(system.split("-")[0]);
				
				if(       str != State.numStr
						|| mid != State.numMid
						|| def != State.numDef) {
					systemchanged = true;
					lineupchanged = true;
				}
			}
			
			ArrayList<Player> p = State.ownTeam;
			
			// Drop surplus players from the lineup, starting at the end of the team list
			for( int i=p.size()-1; i>=0; i-- ) {
				
				if( !p.get(i).inlineup)	continue;
				
				curpos = p.get(i).position;
				
				if( str > State.numStr && (curpos == Player.pos.str || curpos == Player.pos.dri || curpos == Player.pos.nor) ) {
					p.get(i).inlineup = false;
					str--;
				}
				if( mid > State.numMid && (curpos == Player.pos.mid || curpos == Player.pos.eng || curpos == Player.pos.bia) ) {
					p.get(i).inlineup = false;
					mid--;
				}
				if( def > State.numDef && (curpos == Player.pos.def || curpos == Player.pos.team || curpos == Player.pos.alp) ) {
					p.get(i).inlineup = false;
					def--;
				}
				if( gol > State.numGoa && (curpos == Player.pos.goal || curpos == Player.pos.lead || curpos == Player.pos.ski) ) {
					p.get(i).inlineup = false;
					gol--;
				}
			}

			lineupLayouts.clear();
			FillLineupView();
			FillPlayersListView();
			
			if( systembutton != null )
				systembutton.setText(system);
		}
		
		/**
		 * Lays out numPlayers slots for one group, three per row: slots 0 to 2 go in layout1 and
		 * the rest in layout2. It returns 1 or 2 rows, so numMid 5 puts three slots in row 2 and
		 * two in row 3 and returns 2. For the goalie both layouts are row 6.
		 */
		private int createSelection(int get, int numPlayers, ArrayList<Player> lineupitems, int layout1, int layout2) {
			ActivityLineup parent = (ActivityLineup)getActivity();

			OnClickLineup onclick;
			View bstr;
			int lnum = layout1;
			int ret = 1;

			lineupLayouts.get(layout1).removeAllViews();
			lineupLayouts.get(layout2).removeAllViews();

			for (int i = 0; i < numPlayers; ++i) {
				if (i==3) {
					ret = 2;
					lnum = layout2;
				}
				
				// Slots beyond the placed players get a blank batch with player id 0, which
				// onActivityResult treats as an empty slot.
				if (i < lineupitems.size()) {
					bstr = lineupitems.get(i).getAsBatchLayout(parent);
					onclick = parent.new OnClickLineup(get, i, lnum,
							lineupitems.get(i).id);
				} else {
					bstr = View.inflate(parent, R.layout.playerbatch, null);
					// Unset empty lineup position
					Player.unsetBatch(parent, bstr);

					onclick = parent.new OnClickLineup(get, i, lnum, 0);
				}
				bstr.setTag(onclick);
				// The view id is the slot index, which comes back as bid and is looked up inside
				// the row given by lid.
				bstr.setId(i);
				bstr.setOnClickListener(onclick);
				lineupLayouts.get(lnum).addView(bstr);
			}

			lineupLayouts.get(layout1).requestLayout();
			
			lineupLayouts.get(layout2).requestLayout();

			return ret;
		}
		
		
		/**
		 * Builds four substitute slots, one per group in the order str, mid, def, goalie, with
		 * view ids 100 to 103. Blank placeholders are made first; each substitute then replaces
		 * the slot of its group, so when two share a group the later one in the list wins.
		 */
		private void createSubstituteSelection(int get, ArrayList<Player> lineupitems) {
			ActivityLineup parent = (ActivityLineup)getActivity();

			OnClickLineup onclick = null;
			View bstr;
			
			ArrayList<View> views = new ArrayList<View>();
			
			for (int i = 0; i < 4; ++i) {
				bstr = View.inflate(parent, R.layout.playerbatch, null);
				// Unset empty lineup position
				Player.unsetBatch(parent, bstr);

				switch(i)
				{
					case 0: onclick = parent.new OnClickLineup(GETSTR, i, -1, 0); break;
					case 1: onclick = parent.new OnClickLineup(GETMID, i, -1, 0); break;
					case 2: onclick = parent.new OnClickLineup(GETDEF, i, -1, 0); break;
					case 3: onclick = parent.new OnClickLineup(GETGOA, i, -1, 0); break;
				}

				bstr.setTag(onclick);
				bstr.setId(i+100);
				bstr.setOnClickListener(onclick);
				views.add(bstr);
			}
			
			for (int i = 0; i < lineupitems.size(); ++i) {
				bstr = lineupitems.get(i).getAsBatchLayout(parent);
				onclick = null;
				
				switch(lineupitems.get(i).position)
				{
					case str: case dri: case nor: onclick = parent.new OnClickLineup(GETSTR, 0, -1, lineupitems.get(i).id); views.set(0, bstr);  	break;
					case mid: case eng: case bia: onclick = parent.new OnClickLineup(GETMID, 1, -1, lineupitems.get(i).id); views.set(1, bstr); 	break;
					case def: case team: case alp: onclick = parent.new OnClickLineup(GETDEF, 2, -1, lineupitems.get(i).id); views.set(2, bstr); 	break;
					case goal: case lead: case ski: onclick = parent.new OnClickLineup(GETGOA, 3, -1, lineupitems.get(i).id); views.set(3, bstr); 	break;
				}
				
				bstr.setTag(onclick);
				// indexOf finds the view just put in place, so the id becomes 100 plus its group
				// slot.
				bstr.setId(views.indexOf(bstr)+100);
				bstr.setOnClickListener(onclick);
			}
			
			LinearLayout ll = (LinearLayout) myView.findViewById( R.id.substitutestr );
			ll.removeAllViews();
			ll.addView(views.get(0));
			ll = (LinearLayout) myView.findViewById( R.id.substitutemid );
			ll.removeAllViews();
			ll.addView(views.get(1));
			ll = (LinearLayout) myView.findViewById( R.id.substitutedef );
			ll.removeAllViews();
			ll.addView(views.get(2));
			ll = (LinearLayout) myView.findViewById( R.id.substitutegoal );
			ll.removeAllViews();
			ll.addView(views.get(3));
			
			myView.findViewById(R.id.substitutelayout).requestLayout();
		}
		
		
		
		
		/**
		 * The team list is cleared and refilled in place with fresh clones, so own, which refers
		 * to the same list, sees the restored players while backup stays untouched for later
		 * reverts.
		 */
		public void RevertTeam()
		{
			if( backup != null && State.ownTeam != null )
			{
				State.ownTeam.clear();
				Logging.Write(TAG, "reverting");
				try {
					for (int i = 0; i < backup.size(); ++i) {
						State.ownTeam.add((Player) backup.get(i).clone());
					}
				} catch (CloneNotSupportedException e) {
				}
			}
			UpdateArrays();

			lineupLayouts.clear();
			FillLineupView();
			FillPlayersListView();
		}
		
		
		/**
		 * Sorts lineup players into the four group lists in team order. Substitutes are collected
		 * whether or not they are also flagged for the lineup.
		 */
		private void UpdateArrays() {
			
			lineupstrikers.clear();
			lineupmidfielders.clear();
			lineupdefenders.clear();
			lineupgoalies.clear();
			lineupsubstitutes.clear();

			
			for (int i = 0; i < own.size(); ++i) {
				Player p = own.get(i);
				
				if (p.inlineup) {
					if (p.position == Player.pos.str
							|| p.position == Player.pos.dri
							|| p.position == Player.pos.nor)
						lineupstrikers.add(p);
					if (p.position == Player.pos.mid
							|| p.position == Player.pos.eng
							|| p.position == Player.pos.bia)
						lineupmidfielders.add(p);
					if (p.position == Player.pos.def
							|| p.position == Player.pos.team
							|| p.position == Player.pos.alp)
						lineupdefenders.add(p);
					if (p.position == Player.pos.goal
							|| p.position == Player.pos.lead
							|| p.position == Player.pos.ski)
						lineupgoalies.add(p);
				}				
				
				if (p.substitute) { 
					lineupsubstitutes.add(p);
				}
			}
		}
		
	}
	
	/**
	 * Shows one matchday from State.playingSchedule with previous and next buttons. A matchday
	 * already loaded by event is shown from the schedule; any other is downloaded through
	 * GetGamedayTask.
	 */
	public static class NextGamesFragment extends Fragment implements View.OnClickListener {
		
		/**
		 * The previous and next event ids and the gameday number of the matchday currently shown,
		 * which the button handler uses for lookups.
		 */
		private int previd = 0;
		private int nextid = 0;
		private int curday = 0;
		
		
		@Override
		public void onResume() {
			super.onResume();
			// -1 asks FillView for the schedule's current matchday.
			FillView(-1);
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
			View v=inflater.inflate(R.layout.defaultview, container, false);
					v.findViewById(R.id.ScrollContentWrapper).setId( ActivityBase.IdContentWrapper3);
			return v;
		}

		private void FillView(int pos) {
			
			ActivityLineup parent = (ActivityLineup)getActivity();
			
			
			LinearLayout ll =  ((LinearLayout)parent.findViewById( ActivityBase.IdContentWrapper3));
			if(ll == null) {
				ll = ((LinearLayout) getView().findViewById(R.id.ScrollContentWrapper));
				if(ll == null)
					return;
				ll.setId( ActivityBase.IdContentWrapper3);
			}
			ll.removeAllViews();

			ViewGroup header = (ViewGroup) View.inflate(parent, R.layout.predictionheader, null);

			
			
			// With an empty schedule pos stays -1, and the view is left cleared, without a header.
			if (pos == -1 && State.playingSchedule.size() > 0)
				pos = State.playingSchedule.GetCurrentIndex();
			
			if (pos != -1) {
				
				curday = State.playingSchedule.get(pos).gameday;

				ArrayList<Match> md = State.playingSchedule.get(pos).matches;
				TextView tv;
				
				// When a matchday has no match list, placeholder text is shown and the navigation
				// buttons stay hidden.
				if( md == null ) {
					tv = (TextView) header.findViewById(R.id.TextEvent);
					tv.setText("Next Games not available");
					tv = (TextView) header.findViewById(R.id.TextEvent2);
					tv.setText("");
				}
				else {
					tv = (TextView) header.findViewById(R.id.TextEvent);
					tv.setText(curday + ". " + parent.getResources().getString(R.string.Gameday));
					
					tv = (TextView) header.findViewById(R.id.TextEvent2);
					tv.setText(State.playingSchedule.get(pos).dates);
				}
				
				// tv now refers to TextEvent2, so only the second header line gets this styling.
				tv.setGravity(Gravity.CENTER_HORIZONTAL);
				tv.setTextSize(14);

				tv.setTextColor(parent.getResources().getColor(R.color.cstdtextcolor));


				ll.addView(header);

				header.findViewById(R.id.ButtonPrev).setVisibility(View.GONE);
				header.findViewById(R.id.ButtonNext).setVisibility(View.GONE);

				if( md != null ) {
					previd = State.playingSchedule.get(pos).event_prev_id;
					nextid = State.playingSchedule.get(pos).event_next_id;

					// An id of 0 or less means there is no neighbouring event, so that button
					// stays hidden.
					if(previd > 0) {
						ImageButton b = (ImageButton)header.findViewById(R.id.ButtonPrev);
						b.setVisibility(ImageButton.VISIBLE);
						b.setOnClickListener(this);
					}
					if(nextid > 0) {
						ImageButton b = (ImageButton)header.findViewById(R.id.ButtonNext);
						b.setVisibility(ImageButton.VISIBLE);
						b.setOnClickListener(this);
					}

					int i = 0;
					//List all next games
					for (Match match : md) {
						ViewGroup mview = match.CreateLayout(parent, false);
						
						if(i%2 == 0)
							mview.findViewById(R.id.ColorSwitch).setBackgroundResource(R.drawable.tablelight);
						else
							mview.findViewById(R.id.ColorSwitch).setBackgroundResource(R.drawable.tabledark);
						i++;

						ll.addView(mview);
					}
				}
			}
		}

		@Override
		public void onClick(View v) {
			
			ActivityLineup parent = (ActivityLineup)getActivity();
			
			if (v.getId() == R.id.ButtonNext ) {
				
				// The cached entry is accepted if it matches the next event id or the following
				// gameday number, provided it was loaded as an event. With curday 12, a loaded
				// entry for gameday 13 is shown even if its event id differs.
				for (int i = 0; i < State.playingSchedule.size(); i++) {
					if (    ((nextid == State.playingSchedule.get(i).event_id) || curday+1 == State.playingSchedule.get(i).gameday) 
							&& State.playingSchedule.get(i).gotAsEvent
						) {
						FillView(i);
						Logging.Write(TAG, "found id, not downloading");
						return;
					}
				}

				parent.new GetGamedayTask(this, nextid).execute();
			}
			if (v.getId() == R.id.ButtonPrev ) {
				
				
				// Mirrors the next lookup, using previd and the preceding gameday.
				for (int i = 0; i < State.playingSchedule.size(); i++) {
					if (    ((previd == State.playingSchedule.get(i).event_id) || curday-1 == State.playingSchedule.get(i).gameday) 
							&& State.playingSchedule.get(i).gotAsEvent
						) {
						FillView(i);
						Logging.Write(TAG, "found id, not downloading");
						return;
					}
				}
				
				parent.new GetGamedayTask(this, previd).execute();
			}
		}
	}
	
	
	/**
	 * Downloads one matchday by event id. It marks the result as loaded by event so later
	 * navigation finds it in the schedule, merges it in and shows the index that Merge returns. A
	 * null download leaves the view as it was.
	 */
	private class GetGamedayTask extends AsyncTask<Void, Void, Void> {
		
		int eventid = 0;
		NextGamesFragment parent = null;
		Matchday md = null;

		GetGamedayTask(NextGamesFragment parent, int eventid) {
			this.eventid = eventid;
			this.parent = parent;
		}
		
		@Override
		protected void onPreExecute() {
			pd = ProgressDialog.show(ActivityLineup.this, "",
					getResources().getString(R.string.LoadingDialog), true);
		}

		@Override
		protected Void doInBackground(Void... voids) {
			md = ComunioParser.GetGamesByEventId(eventid);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			try {
				if (pd != null) {
					pd.dismiss();
				}
			} catch (Exception e) {
			}

			if( md != null ) {
				
				md.gotAsEvent = true;
				
				int mergedIdx = State.playingSchedule.Merge(md);
				
				parent.FillView(mergedIdx);
			}
			pd = null;
		}
	}

}
