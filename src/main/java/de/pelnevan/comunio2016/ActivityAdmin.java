/*
 * Admin screen with two toggle-revealed panels: a league-member list with a penalty form, and the
 * community's recent transfers. Each toggle switched on starts an AsyncTask that reads global
 * State, fetches data through ComunioParser only when the cached list is null, and fills its panel
 * in onPostExecute. The spinner selection keeps selectedPlayerID in step with
 * State.leaderboardTotal, which the penalty button sends along with the parsed amount and reason
 * through AsyncUserAction. After a cancel-transfer action, UpdateAfterUserTask clears the transfer
 * cache and reloads it.
 */
package de.pelnevan.comunio2016;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.ToggleButton;

import de.pelnevan.comunio2016.compat.ActivityBaseNoTab;

import java.util.ArrayList;

public class ActivityAdmin extends ActivityBaseNoTab implements AdapterView.OnItemSelectedListener {
	public static final String TAG = "comadmin";
	/**
	 * Stays 0 until the league list loads, so a penalty submitted before then is sent for id 0.
	 */
	int selectedPlayerID = 0;
	int amount = 0;
	String reason = "";
	
	@Override
    public boolean LoadInBackground() {
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate, so the flag is already false while the base class's onCreate
		// runs.
		execBackgroundThread=false;
		super.onCreate(savedInstanceState);
		// The admin layout is added inside the ScrollContentWrapper container, so that container
		// must exist once super.onCreate has returned.
		getLayoutInflater().inflate(R.layout.admin, (ViewGroup) findViewById(R.id.ScrollContentWrapper));
		
		ViewGroup g = (ViewGroup)findViewById(R.id.BonusLayout);
		g.setVisibility(View.GONE);
		
		ViewGroup g1 = (ViewGroup)findViewById(R.id.TransferlistWrapper);
		g1.setVisibility(View.GONE);
		
		ToggleButton tb = (ToggleButton)findViewById(R.id.toggleButton1);
		// One listener class serves both toggles and tells them apart by view id. Switching a
		// toggle on starts a fresh load on every press, but each task fetches only when its cached
		// State list is null.
		class AdminOptionListener implements CompoundButton.OnCheckedChangeListener {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (buttonView.getId() == R.id.toggleButton1) {
					ViewGroup g = (ViewGroup)findViewById(R.id.BonusLayout);
					if (isChecked) {
						// player has clicked
						new GetLeagueTeamsTask().execute();
						g.setVisibility(View.VISIBLE);
					}
					else {
						g.setVisibility(View.GONE);
					}
				}
				else if (buttonView.getId() == R.id.toggleButton1b) {
					ViewGroup g = (ViewGroup)findViewById(R.id.TransferlistWrapper);
					if (isChecked) {
						new GetTransferHistoryTask().execute();
						g.setVisibility(View.VISIBLE);
					}
					else {
						g.setVisibility(View.GONE);
					}
				}
			}
		}
		tb.setOnCheckedChangeListener(new AdminOptionListener());
		
		ToggleButton tb1 = (ToggleButton)findViewById(R.id.toggleButton1b);
		tb1.setOnCheckedChangeListener(new AdminOptionListener());
		
		Button b = (Button)findViewById(R.id.button1);
		class AdminSetPenalty implements View.OnClickListener {

			@Override
			public void onClick(View v) {
				// Empty or non-numeric text throws NumberFormatException and gets the same message
				// as zero. Negative values pass, so "-5" is sent as -5.
				int amount = 0;
				try {
					amount = Integer.parseInt(((EditText)ActivityAdmin.this.findViewById(R.id.editText1)).getText().toString());
				}
				catch (NumberFormatException e) {
					DialogMessage.showDialog(ActivityAdmin.this, getResources().getString(R.string.AmountNotZero));
					return;
				}
				if (amount == 0) {
					DialogMessage.showDialog(ActivityAdmin.this, getResources().getString(R.string.AmountNotZero));
					return;
				}
				String reason = ((EditText)ActivityAdmin.this.findViewById(R.id.editText2)).getText().toString();
				if (reason.length() == 0) {
					DialogMessage.showDialog(ActivityAdmin.this, getResources().getString(R.string.NeedReason));
					return;
				}
				
				AsyncUserAction as = new AsyncUserAction(ActivityAdmin.this, AsyncUserAction.AC_ADMIN_PENALTY, selectedPlayerID, amount, reason);
				as.SetFinishParent(false);
				as.execute();
			}
		}
		b.setOnClickListener(new AdminSetPenalty());
		
		analytics.onActivityStart();
	}
	
	@Override
	public void onStop() {
		analytics.onActivityStop();
		super.onStop();
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_admin, menu);
        return true;
    }
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * Shares the pd dialog field with GetTransferHistoryTask, so two loads running at once
	 * overwrite each other's dialog reference.
	 */
	private class GetLeagueTeamsTask extends AsyncTask<Void,Void,Void> {
        @Override
        protected void onPreExecute() {
               pd = ProgressDialog.show(ActivityAdmin.this, "", getResources().getString(R.string.LoadingDialog), true);
       } 

        @Override
       protected Void doInBackground(final Void... args) {
    	   if (State.leaderboardTotal == null) {
    		   ComunioParser.GetLeaderboards();
    	   }
           return null;
       } 

       @Override
       protected void onPostExecute(final Void unused) {
           if (State.leaderboardTotal != null) {
               Spinner spinner = (Spinner)findViewById(R.id.spinner1);
               ArrayList<CharSequence> names = new ArrayList<CharSequence>();
               // Names are added in leaderboard order, so a spinner position indexes
               // State.leaderboardTotal directly in onItemSelected.
               for (int i=0; i<State.leaderboardTotal.size(); i++) {
            	   names.add(State.leaderboardTotal.get(i).name);
               }
               if (State.leaderboardTotal.size() > 0) {
            	   // Matches the spinner's default first item, because a penalty can be submitted
            	   // before any onItemSelected call.
            	   selectedPlayerID = State.leaderboardTotal.get(0).userid;
               }
               ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(ActivityAdmin.this, R.layout.admin_spinner_item, names);
               adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
               spinner.setAdapter(adapter);
               spinner.setOnItemSelectedListener(ActivityAdmin.this);
           }
           if (pd != null) {
        	   pd.dismiss();
           }
           pd = null;
       } 
	}
	
	private class GetTransferHistoryTask extends AsyncTask<Void,Void,Void> {
        @Override
        protected void onPreExecute() {
               pd = ProgressDialog.show(ActivityAdmin.this, "", getResources().getString(R.string.LoadingDialog), true);
       } 
        
        @Override
        protected Void doInBackground(final Void... args) {
    	   // Without an account or with communityid 0 nothing is fetched, and a null history then
    	   // leads to the NoTransfersFound dialog.
    	   if (State.transferHistory == null && State.accountInfo != null && State.accountInfo.communityid != 0) {
    		   ComunioParser.GetTransferHistory(State.accountInfo.communityid);
    	   }
           return null;
       } 
        
        @Override
       protected void onPostExecute(final Void unused) {
            if (pd != null) {
                pd.dismiss();
                }
                pd = null;
        	ViewGroup wrap = (ViewGroup)findViewById(R.id.TransferlistWrapper);
        	// Cleared first so repeated toggles or reloads do not stack duplicate transfer rows.
        	wrap.removeAllViews();
        	if (State.transferHistory == null) {
        		DialogMessage.showDialog(ActivityAdmin.this, getResources().getString(R.string.NoTransfersFound));
        	}
        	else {
        		int size = State.transferHistory.size();
        		// With 40 cached transfers, only entries 0 to 24 are laid out.
        		if (size > 25) { // show at most 25 transfers
        			size = 25;
        			}
        		for (int i=0; i<size; i++) {
        			Transfer curp = State.transferHistory.get(i);
        			View cur = curp.GetAsLayout(ActivityAdmin.this);
        			// Transfers whose GetAsLayout returns null are skipped, so fewer than 25 rows
        			// can appear.
        			if (cur != null) {
        				wrap.addView(cur);
        			}
        		}
        	}
       } 
 	}
	
	@Override
	public void UpdateAfterUserTask(int action) {
		if (action == AsyncUserAction.AC_ADMIN_CANCELTRANSFER) {
			// Clearing the cache forces GetTransferHistoryTask to refetch instead of showing the
			// list from before the cancellation.
			State.transferHistory = null;
			new GetTransferHistoryTask().execute();
		}
	}
	
	public void doCancelTransfer(int transferId) {
		Logging.Write(TAG, "cancel transfer: " + transferId);
		AsyncUserAction as = new AsyncUserAction(this, AsyncUserAction.AC_ADMIN_CANCELTRANSFER, transferId);
		as.SetFinishParent(false);
		as.execute();
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos,
			long id) {
		// Depends on State.leaderboardTotal still being the list the adapter was built from.
		selectedPlayerID = State.leaderboardTotal.get(pos).userid;
		Logging.Write("admin", "selected: " + State.leaderboardTotal.get(pos).name);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
	

}
