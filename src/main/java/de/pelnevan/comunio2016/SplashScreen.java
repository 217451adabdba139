/*
 * Shows a startup screen that prepares cache storage, notification registration and analytics,
 * then logs in an account before moving on to the main screen. onResume either reloads the
 * auto-login account from AccountDatabase and runs AsyncLogin, or opens ActivityAccount for a
 * result. onActivityResult turns that result into account data in State and also runs AsyncLogin.
 * AsyncLogin reads a season line from a licence server and calls ComunioParser.Login; its
 * onPostExecute then either stores the account and opens the target screen, or reopens
 * ActivityAccount with a dialog or server message.
 */
package de.pelnevan.comunio2016;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import de.pelnevan.comunio2016.notification.GCMRegistration;
import de.pelnevan.comunio2016.notification.ServerUtilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

public class SplashScreen extends FragmentActivity {
	
	private static final String TAG = "comStart";
	boolean allowedToContinue = false;
	
	/**
	 * Public static, so it outlives this activity; it stays null unless onPreExecute creates it
	 * for ADS_BY_ADMOB or ADS_BY_MOBUSI.
	 */
	public static InterstitialAd interstitial=null;
	/**
	 * Read from the "activity" extra on each resume, -1 when absent, and handed to
	 * State.GetIntentFromId after a successful login.
	 */
	private int startView = -1;
	/**
	 * Set by onActivityResult, which Android calls before onResume when ActivityAccount returns,
	 * so that resume skips its own login check once.
	 */
	private boolean tryingtologin = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 setContentView(R.layout.splashscreen);
		 // make sure AsyncTask is loaded on the main thread
		 try{Class.forName("android.os.AsyncTask");} catch(Throwable ignore) {}
		 State.SetCacheDir(this);
		 // State.imageDir points at State.cacheDir and is created with its parent folders when
		 // missing.
		 State.imageDir = new File(State.cacheDir);
		 
		 if(!State.imageDir.exists())
		 {
			 State.imageDir.mkdirs(); 
		 }
		 Logging.Write(TAG,"adservice: "+State.adservice);
		 ComunioParser.Start(getApplicationContext());
		 
		 startService(new Intent(this,GCMRegistration.class));
		 int startnotification = getIntent().getIntExtra("notificationId", -1);
		 // A missing extra gives -1, so only positive notification ids are reported; 0 is ignored
		 // as well.
		 if(startnotification > 0)
		 {
			 Logging.Write(TAG,"NID: "+startnotification);
			 ServerUtilities.updateNotificationStats(startnotification);
		 }
		 // getInstance may return null, so the session start is guarded; ActivityStart runs either
		 // way and is paired with ActivityStop in onStop.
		 AnalyticsWrapper aw=AnalyticsWrapper.getInstance(this);
		 if(aw!=null)
			 aw.initIOLSession(this);
		 			 
		 AnalyticsWrapper.ActivityStart(this);
    }
	
	
	@Override
	public void onStop()
	{
		AnalyticsWrapper.ActivityStop(this);
		super.onStop();
	}
	
	 @Override
	    public void onDestroy() {
	        
	        super.onDestroy();
	    }
	 
	 @Override
	 public void onResume()
	 {
		 super.onResume();
		 Logging.Write(TAG,"resume");
		 startView = getIntent().getIntExtra("activity", -1);
		 if(!tryingtologin){
			 boolean activeAccount = false;
			 
			 boolean forceAccountView = getIntent().getBooleanExtra("forceAccountView", false);
			 // An autoLoginId of -1 means no stored login, which AsyncLogin writes back after any
			 // failure; forceAccountView skips the stored account even when one exists.
			 if(State.autoLoginId >=0 && !forceAccountView)
			 {
				 AccountDatabase accdb = new AccountDatabase(this);
				 State.accountInfo = accdb.GetAccountBySqlId(State.autoLoginId);
				 accdb.close();
				 // An id that finds no row leaves accountInfo null and falls through to the
				 // account screen.
				 if(State.accountInfo != null){
					 if(State.accountInfo.domain!=null)
						((TextView)findViewById(R.id.domain)).setText(State.accountInfo.domain); 
					 new AsyncLogin().execute();
					 activeAccount = true;
				 }
			 }			 
			 if(!activeAccount)
			 {
				 Logging.Write(TAG,"start account");
				 Intent intent = new Intent(this, ActivityAccount.class);
				 // The original extras are copied so ActivityAccount sees flags such as
				 // forceAccountView; request code 1 is the only code onActivityResult handles.
				 intent.putExtras(this.getIntent());
				 startActivityForResult(intent, 1);
			 }
		 }
		 // Cleared on every resume, so only the first resume after a result is skipped.
		 tryingtologin=false;
	 }
	 
	 @Override
	 protected void onActivityResult(int requestCode, int resultCode, Intent data)
	 {
		 super.onActivityResult(requestCode, resultCode, data);
		 // Set for every result, including a cancel, so the following onResume starts no second
		 // login.
		 tryingtologin=true;
		 Logging.Write(TAG,"on result "+requestCode);
		 
		 if(resultCode == RESULT_OK)
		 {
			 switch(requestCode)
			 {
			 	case 1:
			 		long id = data.getLongExtra("comAccount", -1);
			 		// An id of 0 or more picks a saved account; otherwise typed credentials arrive
			 		// in comUser, comPass and comDomain, and with neither no login starts.
			 		if(id >= 0)
			 		{
			 			AccountDatabase accdb = new AccountDatabase(this);
			 			State.accountInfo = accdb.GetAccountBySqlId(id);	
			 			accdb.close();
			 			new AsyncLogin().execute();
			 		}
			 		else
			 		{
			 			if(data.hasExtra("comUser"))
			 			{
			 				State.accountInfo = new AccountInfo();
    				
			 				State.accountInfo.username = data.getStringExtra("comUser");
			 				State.accountInfo.password = data.getStringExtra("comPass");
			 				State.accountInfo.domain = data.getStringExtra("comDomain");
			 				// Carried into AsyncLogin so onPostExecute re-sends accounts to the
			 				// backend only after a successful login.
			 				boolean updateGCM = data.getBooleanExtra("updateGCM", false);
			 				new AsyncLogin(updateGCM).execute();
			 			}
			 		}
		 			break;
			 }
		 
		 }
		 // A cancel closes the splash screen; result codes other than OK and CANCELED only set the
		 // flag.
		 if(resultCode == RESULT_CANCELED)
		 {
			 this.finish();
		 }
	 }
	
	 /**
	  * Runs the licence check and login off the UI thread; onPreExecute and onPostExecute run on
	  * the UI thread around doInBackground.
	  */
	 class AsyncLogin extends AsyncTask<Void, Void, Void> {
		 
		 boolean updateGCM = false;
		
		 public AsyncLogin()
		 {
		 }
		 
		 public AsyncLogin(boolean updateGCMAccounts)
		 {
			 updateGCM = updateGCMAccounts;
		 }
		 
          @Override
          protected void onPreExecute() {
              if (State.adservice == State.ADS_BY_ADMOB || State.adservice == State.ADS_BY_MOBUSI) {
                  SplashScreen.interstitial = new InterstitialAd(SplashScreen.this);
                  if (State.adservice == State.ADS_BY_ADMOB)
                      SplashScreen.interstitial.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
                  if (State.adservice == State.ADS_BY_MOBUSI)
                      SplashScreen.interstitial.setAdUnitId("/XXXXXXXX/YOUR_AD_UNIT_PATH");
                  // The emulator is registered as a test device for this request.
                  AdRequest adRequest = new AdRequest.Builder()
                          .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                          .build();

                  SplashScreen.interstitial.loadAd(adRequest);
              }
          }
		  
			
          @Override
          protected Void doInBackground(Void... params) {
             allowedToContinue=true;
             
             AccountDatabase adb = new AccountDatabase(SplashScreen.this);
             // A missing account or any missing field clears the auto-login id so the next start
             // shows the account screen, and returns before any network access.
             if(State.accountInfo==null){
            	 adb.SetAutoLoginId(-1);
            	 adb.close();
            	 return null;
             }
             else
             {
                 // The domain is always replaced by the first entry of DomainInfo.domains before
                 // it is checked.
                 State.accountInfo.domain = DomainInfo.domains[0];

                 if(State.accountInfo.domain==null){
                    adb.SetAutoLoginId(-1);
             	    adb.close();
             	    return null;
                 }
                 if(State.accountInfo.username==null){
                	 adb.SetAutoLoginId(-1);
              	     adb.close();
              	     return null;
                 }
                 if(State.accountInfo.password==null){  
                	 adb.SetAutoLoginId(-1);
              	     adb.close();
              	     return null;
                 }
             }
             
             
             Logging.Write(TAG,"i need to check your license");
             // An earlier session's login must not count while the licence is not confirmed.
             ComunioParser.isLoggedIn=false;
             try{
                URL url = new URL("https://license.example/xlicense.php");
	            // The URL content is cast to a stream; a null stream sets the connection error and
	            // stops without logging in.
	            InputStream is = (InputStream) url.getContent();  
                   if(is==null){
            	   ComunioParser.errorString="could not connect to server, please check your internet connection.";
            	   Logging.Write(TAG,"can not get license, stream is null");
            	   adb.close();
            	   return null;
               	}
                
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
               
                // Only the first line is read and stored as the current season, then passed to
                // CheckLicense; an empty body gives null.
                State.currentSeason=br.readLine();
                
                Logging.Write(TAG,""+State.currentSeason);
                
                
                adb.CheckLicense(State.currentSeason);

                // Server info is reset before each Login so values from an earlier attempt are not
                // reused.
                ComunioParser.ResetServerInfo();
                ComunioParser.Login(SplashScreen.this);
             
                // On success the account's sqlid is cast to int and stored as the auto-login id,
                // and news is fetched while still on the background thread.
                if(ComunioParser.isLoggedIn){
               	 if(State.accountInfo!=null){
               		 adb.SetAutoLoginId((int)State.accountInfo.sqlid);
               		 Logging.Write(TAG,"sql id "+State.accountInfo.sqlid);
               		 ComunioParser.GetNews();
               	 }
                }     
                adb.close();
             }
             catch(IOException e)
             {
            	 // An IO failure leaves isLoggedIn false with the connection error text, so
            	 // onPostExecute routes to the account screen with that text as servermsg.
            	 Logging.Write(TAG,e.getMessage());
            	 ComunioParser.errorString="could not connect to server, please check your internet connection.";
            	 
             }
             
        	 adb.close();
      	
          
             return null;
          }

          @Override
          protected void onPostExecute(Void result) {
        	  Logging.Write(TAG,"post exec!");
        	  // A null account clears all state and sets an error; since isLoggedIn is now false,
        	  // the else branch below shows that message.
        	  if(State.accountInfo==null){
        		 ComunioParser.isLoggedIn=false;
        		 State.DeleteAll();
        		 ComunioParser.errorString="App failed to login. Please restart the app.";
        		 AccountDatabase adb = new AccountDatabase(SplashScreen.this);
        		 adb.SetAutoLoginId(-1);
        	     adb.close();
            	  
              }
        	  if(ComunioParser.isLoggedIn)
        	  {
        		 
	          	Logging.Write(TAG,"yay exec!");
	          	
	          	AccountDatabase adb = new AccountDatabase(SplashScreen.this);
	          	// FindOrAddAccount returns the stored record for typed credentials, so later
	          	// fields such as sqlid and lastlogin come from the database.
	          	State.accountInfo = adb.FindOrAddAccount(State.accountInfo);
	          	State.accountList = adb.GetAccounts();
	         	adb.SetLastLogin(State.accountInfo);
	          	
	          	// lastlogin is divided by 1000, so 1500000 becomes 1500.
	          	State.lastActionTime = State.accountInfo.lastlogin/1000;
	          	if(updateGCM)
	          	{
	          		GCMRegistration.updateAccountsAtBackend(SplashScreen.this);
	          	}
	          	adb.close(); 
	          	State.licenseAll();
	          	Intent i = State.GetIntentFromId(SplashScreen.this, startView);
	          	// When startView maps to no screen, ActivityNews opens with activity 0; the splash
	          	// screen then finishes so back navigation does not return to it.
	          	if(i == null)
	          	{
		        	i = new Intent(SplashScreen.this, ActivityNews.class);
		        	i.putExtra("activity", 0);
	          	}else{
	          		i.putExtra("activity", startView);
	          	}
	          	i.putExtra("isHome", true);
	        	Logging.Write(TAG,"starting news activity");	        	
	        	SplashScreen.this.startActivity(i);
	        	Logging.Write(TAG,"finishing");
	        	SplashScreen.this.finish();   
	        	Logging.Write(TAG,"done");
            }
            else
            {
            	
            	Intent intent;
            	// Failures are checked in order: a timeout dialog first, then a non-empty
            	// errorString as servermsg, with "account is locked" swapped for the
            	// AccountBlocked text formatted with the domain, and otherwise the wrong-username
            	// dialog.
            	if(ComunioParser.httpTimedOut)
            	{
            		intent = new Intent(SplashScreen.this, ActivityAccount.class);
            		intent.putExtra("dialog",R.attr.dialogHttpTimeout);
            		Logging.Write(TAG,"TIMEOUT");
            	}
            	else
            	{
            		if(ComunioParser.errorString.length()>0){
            			intent = new Intent(SplashScreen.this, ActivityAccount.class);
            			
            			if(ComunioParser.errorString.compareTo("account is locked") == 0){
            				intent.putExtra("servermsg", String.format(getResources().getString(R.string.AccountBlocked), State.accountInfo.domain));
            			}else{
            				intent.putExtra("servermsg", ComunioParser.errorString);
            			}
            			Logging.Write(TAG,"servermsg");
            		}
            		else
            		{
            			intent = new Intent(SplashScreen.this, ActivityAccount.class);
            			intent.putExtra("dialog",R.attr.dialogWrongUsername);
            			Logging.Write(TAG,"wrong name");
            		}
            	}
            	
            	// A fresh empty AccountInfo replaces the failed one; request code 1 sends the next
            	// result back through onActivityResult.
            	State.accountInfo=new AccountInfo();
            	startActivityForResult(intent, 1);            	
            }
          }
	 }
}
