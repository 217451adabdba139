/*
 * Signs up a new user and attaches the account to a community that is new, existing (found by name
 * search) or random. Three mode buttons set comtype and reshape the form, and the choose button
 * checks the community name and starts a background task. In existing mode a typed name that
 * differs from the last picked search result first runs AsyncSearchCommunity; the pick then flows
 * through onActivityResult into comFromSearch and the name field, so a second press (automatic
 * when there is no multiple-hit choice) runs AsyncRegister2. AsyncRegister2 registers the user,
 * creates or joins the community, logs in again and loads data, finishing with RESULT_OK on
 * success. Both tasks share the errorString field and the static state in State and ComunioParser.
 */
package de.pelnevan.comunio2016;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;

public class ActivityCreateAccount extends FragmentActivity implements View.OnClickListener {

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		 
		setContentView( R.layout.accountscreate_new);
        // Cleared on each creation; onResume finishes with RESULT_OK whenever it is true.
        accAssigned=false;
        Button Newbutton = (Button) findViewById( R.id.ButtonCommunityNew );
        Newbutton.setOnClickListener( this );
        Button SearchButton = (Button) findViewById( R.id.ButtonCommunityRandom );
        SearchButton.setOnClickListener( this );
        Button ChooseBtn= (Button) findViewById( R.id.ButtonCommunityExisting );
        ChooseBtn.setOnClickListener( this );
        Button UseButton = (Button) findViewById( R.id.ButtonChooseCommunity );
        UseButton.setOnClickListener( this );
        Button CancelButton2 = (Button) findViewById( R.id.ButtonCancel2 );
        CancelButton2.setOnClickListener( this );
        AnalyticsWrapper.ActivityStart(this);
		// Default result, so Back or Cancel reports RESULT_CANCELED; only a successful
		// AsyncRegister2 replaces it.
		setResult(RESULT_CANCELED);
		// Highlights the mode that matches comtype's initial value Existing.
		activateButton(R.id.ButtonCommunityExisting);
	}

    /**
     * Multiplying by white leaves a background unchanged, so all three mode buttons are first
     * reset and then only the given one is tinted yellow; an id not in the layout leaves all three
     * untinted.
     */
    private void activateButton(int id) {
	    Button b=(Button)findViewById(R.id.ButtonCommunityNew);
		b.getBackground().setColorFilter(0xFFFFFFFF, PorterDuff.Mode.MULTIPLY);

	    b=(Button)findViewById(R.id.ButtonCommunityRandom);
		b.getBackground().setColorFilter(0xFFFFFFFF, PorterDuff.Mode.MULTIPLY);

	    b=(Button)findViewById(R.id.ButtonCommunityExisting);
		b.getBackground().setColorFilter(0xFFFFFFFF, PorterDuff.Mode.MULTIPLY);

	    View v=findViewById(id);
	    if (v!=null) {
            b=(Button)findViewById(id);
			b.getBackground().setColorFilter(0xFFFFFF00, PorterDuff.Mode.MULTIPLY);
        }

    }

    @Override
	public void onResume() {
        super.onResume();
        if (accAssigned) {
            setResult(RESULT_OK);
            finish();
        }
    }
    @Override
	public void onStop() {
		AnalyticsWrapper.ActivityStop(this);
		super.onStop();
	}
    enum CommunityType { None, New,  Existing, Random }
    CommunityType comtype=CommunityType.Existing;

    /**
     * Written by both tasks in doInBackground and read in their onPostExecute to show the failure
     * text.
     */
    String errorString="";
    String domain="core.comunio2016.com";

    /**
     * Last community taken from a search; its name is compared with the typed name to decide
     * between searching again and registering.
     */
    CommunityInfo comFromSearch = new CommunityInfo();

	@Override
	public void onClick( View v ) {
		// Every field is read on each click, mode buttons included, so a task always gets the form
		// values as they are at the moment of the press.
		TextView username = (TextView) findViewById( R.id.EditTextUsername );
		String usernametxt = username.getText().toString();

		TextView name = (TextView) findViewById( R.id.EditTextName );
		String nametxt = name.getText().toString();

		TextView surname=(TextView) findViewById( R.id.EditTextSurname );
		String surnametxt = surname.getText().toString();

		TextView email = (TextView) findViewById( R.id.EditTextEmail );
		String emailtxt = email.getText().toString();

		TextView password = (TextView) findViewById( R.id.EditTextPassword );
		String passwordtxt = password.getText().toString();

		TextView comname = (TextView) findViewById( R.id.EditTextComName );
		String comnametxt = comname.getText().toString();
		
		TextView compass= (TextView) findViewById( R.id.EditTextComPassword );
		String compasstxt = compass.getText().toString();

		switch( v.getId() ) {
		case R.id.ButtonCancel1:
		case R.id.ButtonCancel2:


			// Cancel marks the parser as logged out and clears State before closing with the
			// default canceled result.
			ComunioParser.isLoggedIn=false;

			State.DeleteAll();
			finish();
			break;
		case R.id.ButtonCommunityNew:
            comtype= CommunityType.New;
            activateButton(v.getId());
            TableRow t=(TableRow)findViewById(R.id.PasswordRow);
            t.setVisibility(View.VISIBLE);
            TextView tv=(TextView)findViewById(R.id.TextNameOrId);
            // The label reads "Name" in all three modes.
            tv.setText("Name");
            EditText cn=(EditText)findViewById(R.id.EditTextComName);
            cn.setText("");
            EditText cp=(EditText)findViewById(R.id.EditTextComPassword);
            cp.setText("");
			break;
		case R.id.ButtonCommunityExisting:
            comtype= CommunityType.Existing;
            activateButton(v.getId());
            // make password visible
            t=(TableRow)findViewById(R.id.PasswordRow);
            t.setVisibility(View.VISIBLE);
            tv=(TextView)findViewById(R.id.TextNameOrId);
            tv.setText("Name");
            cn=(EditText)findViewById(R.id.EditTextComName);
            cn.setText("");
            cp=(EditText)findViewById(R.id.EditTextComPassword);
            cp.setText("");
			break;
		case R.id.ButtonCommunityRandom:
            comtype= CommunityType.Random;
            activateButton(v.getId());
            t=(TableRow)findViewById(R.id.PasswordRow);
            t.setVisibility(View.GONE);
            tv=(TextView)findViewById(R.id.TextNameOrId);
            tv.setText("Name");
            cn=(EditText)findViewById(R.id.EditTextComName);
            // Random mode puts placeholder text in the name field so the empty-name check passes;
            // the hidden password is sent as an empty string.
            cn.setText("random community");
            cp=(EditText)findViewById(R.id.EditTextComPassword);
            cp.setText("");
			break;
		case R.id.ButtonChooseCommunity:
			// An empty name only shows a dialog, no task is started.
			if (comnametxt.length()==0)
			{
				DialogMessage.showDialog(this, "Choose a Community Name");
				break;
			}
			if (comtype==CommunityType.New) {
				AsyncRegister2 task=new AsyncRegister2();
				task.SetUserInfo(usernametxt,nametxt,surnametxt,emailtxt,passwordtxt); // collect userdata from user input
				task.SetCommunityType(comtype, -1 ,comnametxt, compasstxt); // -1 means its decided in CreateNewCommunity
				task.execute();
			}
			else
			if (comtype==CommunityType.Existing) {
				// check if the community name has changed, then you need to search for community
				if (comnametxt.compareTo(comFromSearch.name)!=0)
				{
					// ask for community
					AsyncSearchCommunity asc=new AsyncSearchCommunity(comnametxt);
					// After the search the name field holds the picked name, so the next choose
					// press matches comFromSearch.name and goes on to registration.
					asc.execute();
				}
				else
				{
					AsyncRegister2 task=new AsyncRegister2();
					task.SetUserInfo(usernametxt,nametxt,surnametxt,emailtxt,passwordtxt);
					// Uses the id from the search result together with whatever password is typed
					// now; loading a result clears that field.
					task.SetCommunityType(comtype,comFromSearch.id,comnametxt,compasstxt);
					task.execute();
				}

			}
			else
			if (comtype==CommunityType.Random) {
				AsyncRegister2 task=new AsyncRegister2();
				task.SetUserInfo(usernametxt,nametxt,surnametxt,emailtxt,passwordtxt);
				// Random mode sends -1 and empty strings; the community is picked by
				// AssignUserToRandomCommunity.
				task.SetCommunityType(comtype, -1, "", "");
				task.execute();
			}
			break;
		}
	}

	private class AsyncSearchCommunity extends AsyncTaskWithProgressBar {

		String comName="";
		AsyncSearchCommunity( String comName )
		{ super(ActivityCreateAccount.this); this.comName =comName;}

		@Override
		protected Void doInBackground( Void... params ) {
			// Results are stored in State.comSearchResults; the returned text is kept as the
			// message shown if that list is null.
			errorString = ComunioParser.SearchCommunities(domain,comName,20);

			return null;
		}

		@Override
		public void onPostExecute(Void param) {
			super.onPostExecute(param);

			if (State.comSearchResults!=null)
			{
				// More than one hit goes through the chooser; otherwise entry 0 is applied as if
				// it had been chosen there.
				if (State.comSearchResults.size()>1) {
					Intent myIntent = new Intent(ActivityCreateAccount.this, ActivityChooseFromList.class);
					myIntent.putExtra("choices", ActivityChooseFromList.extralist);
					String[] list= State.SearchResultCommunityStrings();
					myIntent.putExtra("custom", list);
					startActivityForResult(myIntent, GETCOMNAME);
				}
				else
				{
					Intent result=new Intent();
					result.putExtra("choiceNumber",0);
					// Calling onActivityResult directly fills comFromSearch and the name field,
					// then the simulated press of the choose button reads that name, finds it
					// equal and starts registration.
					onActivityResult( ActivityCreateAccount.GETCOMNAME, RESULT_OK, result);
					onClick(ActivityCreateAccount.this.findViewById(R.id.ButtonChooseCommunity));
				}
			}
			else
			DialogMessage.showDialog(ActivityCreateAccount.this,errorString);
		}

	}

	enum ErrorType { NoError, AccountError, CommunityError};
	boolean accAssigned=false;

	/**
	 * SetUserInfo and SetCommunityType must be called before execute, because doInBackground only
	 * reads the fields they fill.
	 */
	private class AsyncRegister2 extends AsyncTaskWithProgressBar {
		ErrorType error;
		private static final String TAG="Register";
		String username;
		String name;
		String surname;
		String email;
		String password;

		int comid;
		String comname;
		String compassword;
		CommunityType comtype;
		boolean isOk;

		void SetUserInfo(	String usernametxt, String nametxt, String surnametxt, String emailtxt, String passwordtxt){
			username=usernametxt;
			name=nametxt;
			surname=surnametxt;
			email=emailtxt;
			password=passwordtxt;
		}

		void SetCommunityType(CommunityType commtyp, int commid, String commname, String compass){
			comid=commid;
			compassword=compass;
			comtype=commtyp;
			comname=commname;
		}

		public AsyncRegister2()
		{ super(ActivityCreateAccount.this); }

		@Override
		public void onPostExecute(Void param) {
			super.onPostExecute(null);
			// The message may come from registration, community creation or
			// ComunioParser.errorString, depending on where the background run stopped.
			if (error!= ErrorType.NoError)
			{
				DialogMessage.showDialog(ActivityCreateAccount.this, errorString);
			}
			else
			{
				setResult(RESULT_OK);
				finish();
			}
		}

		@Override
	    protected Void doInBackground( Void... params ) {
			// Starts as success; each failing step below overwrites it.
			error= ErrorType.NoError;
			errorString = ComunioParser.RegisterNewUser(getApplicationContext(), domain, username, password, name, surname, email);
			AnalyticsWrapper.logGameEvent(ActivityCreateAccount.this,"aRegisterUser");
			// A null accountInfo after RegisterNewUser means registration failed, and no community
			// step is tried.
			if (State.accountInfo ==null)
			{
				Logging.Write(TAG, "Register not successful " + errorString);
				error= ErrorType.AccountError;
			}
			else {
				if (comtype==CommunityType.None)
				{
					error= ErrorType.CommunityError;
				}
				else
				if (comtype==CommunityType.Random)
				{
					// Success of the random path is judged only by whether the fresh login
					// afterwards sets ComunioParser.isLoggedIn.
					isOk = ComunioParser.AssignUserToRandomCommunity();
					// Start, ResetServerInfo and Login run in this order in both join paths before
					// data is loaded from the database.
					ComunioParser.Start(ActivityCreateAccount.this);
					ComunioParser.ResetServerInfo();
					ComunioParser.Login(ActivityCreateAccount.this);
					if (ComunioParser.isLoggedIn)
					{
						ComunioParser.PrepareFromDatabase(ActivityCreateAccount.this);
					}
					else
					{
						error= ErrorType.CommunityError;
					}
				}
				else {
					if (comtype == CommunityType.New) {
						errorString = ComunioParser.CreateNewCommunity(domain, comname, compassword);
						// A community id of 0 after creation means failure; a fallback message is
						// used when the parser gave none, and the early return skips assignment.
						if (State.accountInfo.communityid == 0) {
							error = ErrorType.CommunityError;
							if (errorString.length() == 0)
								errorString = "community name already used";
							return null;
						} else {
							comid = State.accountInfo.communityid;
						}
					}

					// comid is the newly created id in new mode and the searched id in existing
					// mode; both it and the password are stored on State.accountInfo before
					// AssignUserToCommunity runs.
					State.accountInfo.communityid = comid;
					State.accountInfo.communitypass= compassword;

					{
						isOk = ComunioParser.AssignUserToCommunity();
						if (!isOk) {
							errorString = ComunioParser.errorString;
							Logging.Write(TAG, "assign not successful "+errorString);
							error = ErrorType.CommunityError;
						} else {
							ComunioParser.Start(ActivityCreateAccount.this);
							ComunioParser.ResetServerInfo();
							ComunioParser.Login(ActivityCreateAccount.this);
							if (ComunioParser.isLoggedIn)
							{
								ComunioParser.PrepareFromDatabase(ActivityCreateAccount.this);
							}
							else
							{
								error= ErrorType.CommunityError;
							}
						}
					}
				}
			}
			return null;
	    }
	}


	/**
	 * Request code shared by the chooser launch and the direct call from AsyncSearchCommunity.
	 */
	protected static final int GETCOMNAME=1;

	@Override
	  public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Make sure the request was successful
	    if (resultCode == RESULT_OK) {
	      // Check which request we're responding to
	    	switch (requestCode)
	    	{
	    	case ActivityCreateAccount.GETCOMNAME:
				// Defaults to -1 when the extra is missing, which skips updating comFromSearch.
				int choiceNum=data.getIntExtra("choiceNumber", -1);

				if (choiceNum>=0)
				{
					if (State.comSearchResults!=null) {
						comFromSearch = State.comSearchResults.get(choiceNum).Clone();
						// The stored password is cleared in both cases; the password row is shown
						// only for a community not marked open.
						if (!State.comSearchResults.get(choiceNum).open) {
							comFromSearch.password="";
							TableRow t = (TableRow) findViewById(R.id.PasswordRow);
							t.setVisibility(View.VISIBLE);
						} else {
							comFromSearch.password="";
							TableRow t = (TableRow) findViewById(R.id.PasswordRow);
							t.setVisibility(View.GONE);
						}
					}

				}
				// Any returned pick puts the screen back into existing-community mode.
				comtype = CommunityType.Existing;
				EditText cp = (EditText)findViewById(R.id.EditTextComPassword);
				cp.setText("");
				EditText cn = (EditText)findViewById(R.id.EditTextComName);
				// Filling the name field with the chosen entry's name makes the next choose press
				// equal comFromSearch.name, which leads to registration instead of another search.
				cn.setText(State.comSearchResults.get(choiceNum).name);

				break;
	    	}
	    }
	  }
}
