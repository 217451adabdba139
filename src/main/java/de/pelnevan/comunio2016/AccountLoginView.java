/*
 * Builds the login form shown inside the account screen and, on submit, stores the typed
 * credentials in the shared State.accountInfo before asking the owning ActivityAccount to finish
 * the login. Building the form logs out any current account but keeps its domain for a fresh
 * AccountInfo, so the form starts from an empty account with a known domain. The stayinview flag
 * tells ActivityAccount.onResumeLocal whether to keep this form or rebuild the account list, and
 * both buttons clear it.
 */
package de.pelnevan.comunio2016;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AccountLoginView implements View.OnClickListener
{
	private static final String TAG = "comaccountloginview";
	
	/** Objects **/
	private LinearLayout ll = null;
	private ActivityAccount ctx = null;
	
	/** operations **/
	public static final int GETDOMAIN = 0;
	public static final int GETBUYRESULT = 1;
	
	/**
	 * While true, ActivityAccount.onResumeLocal returns early, so a resume keeps this form instead
	 * of replacing it with the account list.
	 */
	public boolean stayinview = true;
	
	public AccountLoginView(ActivityAccount ctx)
	{
		this.ctx = ctx;
		
		// create layout
		ll = (LinearLayout) LinearLayout.inflate(this.ctx, R.layout.accountslogin, null);
		Button bLogin = (Button) ll.findViewById(R.id.ButtonLogin);
		Button bCancel = (Button) ll.findViewById(R.id.ButtonCancel);
		
		// domain
		String curDomain = "gameserver.example";
		
		// An existing account is logged out first, and its domain carries over to the new empty
		// AccountInfo; without one the default domain is used.
		if (State.accountInfo != null)
		{
			curDomain = State.accountInfo.domain;
			ComunioParser.Logout(ctx, false);
		}
		
		// set an empty accounts info object
		State.accountInfo = new AccountInfo();
		State.accountInfo.domain = curDomain;
		
		bLogin.setOnClickListener(this);
		bCancel.setOnClickListener(this);
	}
	
	public LinearLayout getLayout()
	{
		return this.ll;
	}
	
	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.ButtonCancel) {
			this.stayinview = false;
			// Calling onResume directly, with stayinview now false, makes the activity rebuild the
			// account list in place of this form.
			ctx.onResume();
		}
		
		if (v.getId() == R.id.ButtonLogin)
		{
		    this.stayinview = false;

			// create new accounts info
			if (State.accountInfo == null) {
				State.accountInfo = new AccountInfo();
			}

			TextView txUsername = (TextView) ll.findViewById(R.id.EditTextUsername);
			TextView txPassword = (TextView) ll.findViewById(R.id.EditTextPassword);
			
			State.accountInfo.username = txUsername.getText().toString().trim();
			State.accountInfo.password = txPassword.getText().toString().trim();
			
			/**
			 * password is cut to at most 8 characters
			 **/
			if (State.accountInfo.password.length() > 8)
			{
				// Trimming happens before the cut, so "  abcdefghij " becomes "abcdefghij" and
				// then "abcdefgh"; passwords of eight or fewer characters stay as they are.
				State.accountInfo.password =  State.accountInfo.password.substring(0,8);
			}

			// check username and password
			ctx.DoCheckedLogin(true);
		}
	}
}
