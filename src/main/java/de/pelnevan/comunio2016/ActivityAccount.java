/*
 * Lets the user pick, log into or delete a stored account, or start creating one, and returns the
 * chosen credentials to the caller as the activity result. onResumeLocal builds the account list
 * from State.accountList and binds its buttons. It is also called directly to redraw the list
 * after a cancelled login form or a deletion. The login form and the per-account login buttons end
 * in SetResultAndFinish, which puts the account's id, username, password and domain into the
 * result and finishes with RESULT_OK. Leaving any other way keeps the RESULT_CANCELED set in
 * onCreate. State.accountInfo is the current account, shared and overwritten by all these paths.
 */
package de.pelnevan.comunio2016;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import de.pelnevan.comunio2016.compat.ActivityBase;
import de.pelnevan.comunio2016.data.FeedSportDe;
import de.pelnevan.comunio2016.notification.GCMRegistration;

public class ActivityAccount extends AppCompatActivity
{
	final static String TAG = "comaccount";
	static final int dialogDelete = 0;
	static final int dialogUsernamePasswordWrong = 1;
    static final int dialogHttpTimeOut = 2;
	static final int dialogLoginDisabled = 3;
	
    public ProgressDialog pd;

    /** return codes */
    private static final int GET_REGISTERACCOUNT = 2;
	
	/** gui */
    private View content = null;
    
    /** data */
	public String currentSeason = "2080";

	/** view controller */
	private AccountLoginView alv = null;

	/** whether the account list layout is already shown */
	private boolean lastViewWasAccountList = false;

	AccountDatabase adb = null;

	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
		AnalyticsWrapper.ActivityStart(this);

		// The starting intent may ask for an alert dialog or a server message to appear on top of
		// the list.
		if (this.getIntent().hasExtra("dialog")) {
			DialogAlert.showDialog(this, this.getIntent().getIntExtra("dialog", 0));
		}

		if (this.getIntent().hasExtra("servermsg")) {
			DialogAlert.showDialogServerMessage(this, this.getIntent().getStringExtra("servermsg"));
		}

		// Set as the default so that leaving without choosing an account reports a cancellation to
		// the caller.
		this.setResult(RESULT_CANCELED);

    }
	
	@Override
	public void onStart() 
	{
		super.onStart();
	}

	@Override
    public void onStop()
    {
		AnalyticsWrapper.ActivityStop(this);
        super.onStop();
    }

    @Override
    public void onResume()
    {
        super.onResume();
		onResumeLocal();
    }

	public void onResumeLocal()
	{
        Logging.Write(TAG, " on resume local");

		// While the login form is on screen, a resume keeps it instead of replacing it with the
		// list.
		if (alv != null && alv.stayinview == true)
		{
			return;
		}

		// The list layout is inflated only once; later calls reuse content and only refill the
		// accounts and rebind the buttons.
		if (!lastViewWasAccountList) {
			content = View.inflate(this, R.layout.accounts, null);
			setContentView(content);
		}

		State.SetTitleBar(this, false, false);
		
		ViewGroup adbar = (ViewGroup) content.findViewById(R.id.AdBar);
		ActivityBase.AddAdBanner(this, adbar, State.ADS_MODE_STARTPAGE);
		ActivityBase.AddCookieWarning(this, adbar);

		lastViewWasAccountList = true;
		
		// Fill accounts to wrapper layout
		FillAccounts();
		FillExtraData();
	
		// Bind buttons
		Button baccExisting = (Button) this.findViewById(R.id.ButtonLoginExisting);
		Button baccNew = (Button) this.findViewById(R.id.ButtonLoginCreate);
		ImageButton babout = (ImageButton) this.findViewById(R.id.ButtonAbout);

		// The anonymous listener receives the activity through SetContext, because this inside the
		// listener refers to the listener itself.
		baccExisting.setOnClickListener(new View.OnClickListener() {

			private ActivityAccount ctx;

			View.OnClickListener SetContext(ActivityAccount ctx) {
				this.ctx = ctx;
				return this;
			}

			@Override
			public void onClick(View v) {

				// replace the account list with the login view
				LinearLayout wrapper = (LinearLayout) findViewById(R.id.AccountWrapper);

				// The account rows are replaced by the login form; building AccountLoginView also
				// logs out any current account and sets an empty one.
				wrapper.removeAllViews();

				alv = new AccountLoginView(this.ctx);
				wrapper.addView(alv.getLayout());
			}

		}.SetContext(this));

		baccNew.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				Intent myIntent = new Intent(ActivityAccount.this, ActivityCreateAccount.class);
				startActivityForResult(myIntent, GET_REGISTERACCOUNT);
			}

		});
		
		// Each launcher builds its intent once and passes the title resource as the activity
		// extra.
		class Launcher implements View.OnClickListener {
			private Intent i;
			
			public Launcher(Context ctx, Class<?> cls, int id)
			{
				i = new Intent(ctx, cls);
				i.putExtra("activity", id);
			}
			
			@Override
			public void onClick(View v)
			{
				startActivity(i);
			}
		} 
		
		babout.setOnClickListener(new Launcher(this, ActivityAbout.class, R.string.About));
		
		// second about button, not present in every layout
		babout = (ImageButton) this.findViewById(R.id.ButtonAbout2);
		// findViewById returns null when the layout has no second about button, so that button is
		// bound only if present.
		if (babout != null) {
			babout.setOnClickListener(new Launcher(this, ActivityAbout.class, R.string.About));
		}
		
		AnalyticsWrapper.logViewAppeared(this, "Start");
	}
	
	/**
	 * Adds one row per entry of State.accountList, each with a login and an edit button bound to
	 * the row index; a null list only clears the wrapper.
	 */
	protected void FillAccounts()
	{
		LinearLayout wrapper = (LinearLayout) this.findViewById(R.id.AccountWrapper);
		if (State.accountList != null)
		{
			wrapper.removeAllViews();
			for (int i=0; i<State.accountList.size(); i++)
			{
				AccountInfo ai = State.accountList.get(i);
				ViewGroup accLayout = ai.GetAsAccountItemLayout(this);
				
				Button blogin = (Button) accLayout.findViewById(R.id.ButtonAccountLogin);
				Button bedit = (Button) accLayout.findViewById(R.id.ButtonAccountEdit);
				
		        class OnClickLogin implements View.OnClickListener {
		        	
		        	/**
		        	 * The click reads State.accountList at this index, so it relies on the list
		        	 * still matching the rows on screen.
		        	 */
		        	private int arrayid;
		        	private boolean delete;
		        	
		        	public OnClickLogin(int id, boolean delete) {
		        		this.arrayid = id;
		        		this.delete = delete;
		        	}
		        	
					@Override
					public void onClick(View v)
					{
						// set new current account
						State.accountInfo = State.accountList.get(arrayid);

						if (delete)
						{
							// show delete dialog
							DialogAlert.showDialog(ActivityAccount.this, R.attr.dialogDeleteAccount);
                        }
						else
						{
							// return the selected account
							SetResultAndFinish(State.accountInfo, false);
						}
					}
		        }
		        
		        /** add handlers **/
		        blogin.setOnClickListener(new OnClickLogin(i, false));
		        // The edit button reuses the handler with delete set: it selects the account and
		        // opens the delete confirmation dialog instead of returning a result.
		        bedit.setOnClickListener(new OnClickLogin(i, true));
		        
				wrapper.addView(accLayout);
			}
		}
		else
		{
			// remove view
			wrapper.removeAllViews();
		}
	}

	protected void FillExtraData()
	{
		LinearLayout wrapper = (LinearLayout) this.findViewById(R.id.ExtraDataWrapper);

		if (wrapper != null) {
			// Only German locales get the sports feed, and other locales hide the wrapper. The
			// feed is requested only while the wrapper holds at most one child.
			if (State.locale.startsWith("de")) {
				if (wrapper.getChildCount() <= 1) {
					FeedSportDe fsd = new FeedSportDe(this, -1);
					fsd.get(wrapper);
				}
			} else {
				wrapper.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (resultCode == RESULT_OK)
		{
	    	switch (requestCode)
	    	{
				// A positive buyresult continues the login with the current account, passing false
				// for the updateGCM flag.
				case AccountLoginView.GETBUYRESULT :

					int res = data.getIntExtra("buyresult", -1);

					if (res > 0)
					{
						// we have bought a account
						DoCheckedLogin(false);
					}
				    break;

				default:
					break;
	    	}
		}
	}

	/**
	 * Does nothing when no account is selected; otherwise returns that account to the caller and
	 * stores the flag as updateGCM in the result intent.
	 */
	protected void DoCheckedLogin(boolean updateGCMAccounts)
	{
		if (State.accountInfo == null) return;

		// finish activity
		SetResultAndFinish(State.accountInfo, updateGCMAccounts);
	}

	private void SetResultAndFinish(AccountInfo ai, boolean updateGCM) {
		// The intent that started this activity is reused as the result, so its original extras
		// travel back along with the account fields.
		Intent i = getIntent();
		i.putExtra("comAccount", ai.sqlid);
		i.putExtra("comUser", ai.username);
		i.putExtra("comPass", ai.password);
		i.putExtra("comDomain", ai.domain);
		i.putExtra("updateGCM", updateGCM);
		setResult(RESULT_OK, i);
		finish();
	}

	/**
	 * Removes the current account from the database, reloads State.accountList from it, sends the
	 * account list to the push backend, clears the selection and redraws the list.
	 */
	public void doDeleteAccount()
	{
		AccountDatabase adb = new AccountDatabase(this);
		adb.RemoveAccount(State.accountInfo);
		State.accountList = adb.GetAccounts();
		adb.Close();
    	
    	GCMRegistration.updateAccountsAtBackend( this );

		// Cleared after the backend update, so the deleted account is no longer current when
		// onResumeLocal redraws the list.
		State.accountInfo = null;
    	onResumeLocal();
	}
}
