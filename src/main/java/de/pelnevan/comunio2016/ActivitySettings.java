/*
 * Shows the account's notification settings as checkboxes and writes changes back. Each resume
 * with account info starts RequestNotificationSettings, which loads curSettings off the UI thread,
 * may turn settings off for unlicensed type-0 players, and then builds one checkbox per setting
 * into the basic, plus or pro group. Toggling a checkbox changes curSettings in place and reveals
 * both save buttons; either button hides them again and runs SaveNotificationSettings, which sends
 * the whole curSettings object. curSettings is the one piece of state shared by the UI callbacks
 * and both background tasks.
 */
package de.pelnevan.comunio2016;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import de.pelnevan.comunio2016.compat.ActivityBaseNoTab;
import de.pelnevan.comunio2016.data.NotificationSettings;

public class ActivitySettings extends  ActivityBaseNoTab implements View.OnClickListener, CompoundButton.OnCheckedChangeListener{
	/**
	 * Null until the first load finishes, and stays null if the parser returned nothing; in that
	 * case no checkboxes are built, so onCheckedChanged cannot reach it.
	 */
	NotificationSettings	curSettings		= null;

    @Override
    public void onCreate(Bundle icicle)
    {
        // Assigned before super.onCreate so the flag is already set while the base class's
        // onCreate runs.
        execBackgroundThread	= false;
        super.onCreate(icicle);
        // The settings layout goes into the base layout's scroll wrapper; both save buttons start
        // hidden and appear only after a checkbox changes.
        getLayoutInflater().inflate(R.layout.settings, (ViewGroup) findViewById(R.id.ScrollContentWrapper));
        Button	b=(Button) findViewById(R.id.saveNotifications1);
        b.setOnClickListener(this);
        b.setVisibility(View.GONE);
        b=(Button) findViewById(R.id.saveNotifications2);
        b.setOnClickListener(this);
        b.setVisibility(View.GONE);   
        analytics.onActivityStart();
    }
	
    @Override
    public void onResume() {
		super.onResume();
    	// Settings are reloaded and the checkboxes rebuilt on every resume, so toggles that were
    	// not saved are replaced by the loaded values.
    	if (State.accountInfo == null)
    		OnError();
        else
        	new RequestNotificationSettings().execute();
    }    
    @Override
    public void onStop() {
        analytics.onActivityStop();
    	super.onStop();
    }
    
    public void onClick(View v) {
		// Both save buttons share this handler; hiding both before the save starts means another
		// save can begin only after a checkbox changes again.
		if (v.getId() == R.id.saveNotifications1 ||v.getId() == R.id.saveNotifications2) {
	        Button	b=(Button) findViewById(R.id.saveNotifications1);
	        b.setVisibility(View.GONE);         
	        b=(Button) findViewById(R.id.saveNotifications2);
	        b.setVisibility(View.GONE);   	        	        
			new SaveNotificationSettings().execute();
		}		
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Checkbox ids are the setting index plus 10000, so subtracting restores the index: the
		// checkbox for setting 3 has id 10003 and maps back to 3. Any change, even toggling back,
		// shows the save buttons.
		int checkboxId	= buttonView.getId()-10000;
        Button	b=(Button) findViewById(R.id.saveNotifications1);
        b.setVisibility(View.VISIBLE); 
        b=(Button) findViewById(R.id.saveNotifications2);
        b.setVisibility(View.VISIBLE);   
        curSettings.SetNotificationSetting(checkboxId, isChecked);		
	}
    
    private class SaveNotificationSettings extends AsyncTask<Void, Void, Void> {
        protected void onPreExecute() {
        	findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        }
        /**
         * Sends the whole settings object rather than single entries; onPostExecute hides the
         * progress bar whatever the call did.
         */
        protected Void doInBackground(final Void ... args) {
            ComunioParser.SetNotificationSettings(curSettings);
            return null;
        }
        protected void onPostExecute(final Void unused) {
        	findViewById(R.id.progressBar).setVisibility(View.GONE);
        }  		
    }
    
    private class RequestNotificationSettings  extends AsyncTask<Void, Void, Void> {
        protected void onPreExecute() {
        	findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        	findViewById(R.id.notificationHeader).setVisibility(View.GONE);
        }
        protected Void doInBackground(final Void ... args) {
            curSettings	= ComunioParser.GetNotificationSettings(ActivitySettings.this);
            if (curSettings != null) {
            	// For player type 0 when State.licenseAny() is false, settings 0 to 9 other than 8
            	// are forced off; changed is true if any SetNotificationSetting call returned
            	// true, and only then are the settings sent back.
            	if (State.accountInfo.playerType == 0 && !State.licenseAny() ) {
            		// ohne Lizenz bleibt nur Benachrichtigung 8 aktiv
            		boolean changed	= false;
            		for (int i = 0; i < 10; i++)
            			if (i != 8)
            				changed |= curSettings.SetNotificationSetting(i, false);
            		
            		if (changed)
            			ComunioParser.SetNotificationSettings(curSettings);            		
            	}
            }
            return null;
        }
        protected void onPostExecute(final Void unused) {
         	findViewById(R.id.progressBar).setVisibility(View.GONE);
        	findViewById(R.id.notificationHeader).setVisibility(View.VISIBLE);
        	// A null result from the parser leaves the details hidden and puts the message into
        	// the header instead.
        	if (curSettings == null) {
        		TextView tv	= (TextView) findViewById(R.id.notificationHeader);
        		tv.setVisibility(View.VISIBLE);
        		tv.setText("notifications currently not available");
        		findViewById(R.id.notificationdetails).setVisibility(View.GONE);
        	}
        	else {
        		((TextView) findViewById(R.id.notificationHeader)).setText("");
        		findViewById(R.id.notificationdetails).setVisibility(View.VISIBLE);
                // Three passes fill the basic, plus and pro groups with types 0, 1 and 2; a
                // setting goes into the group whose type equals its NotificationAvail entry.
                for (int j = 0; j < 3; j++) {
                	int		type	= 0;
                	ViewGroup target	= (ViewGroup) findViewById(R.id.notificationBasic);
                	switch(j) {
                	case 0:
                		target	= (ViewGroup) findViewById(R.id.notificationBasic);
                		type	= 0;
                		break;
                	case 1:
                		target	= (ViewGroup) findViewById(R.id.notificationPlus);
                		type	= 1;
                		break;
                	case 2:
                		target	= (ViewGroup) findViewById(R.id.notificationPro);
                		type	= 2;
                		break;
                	}
                    // Clears checkboxes from an earlier resume so a group is not filled twice.
                    target.removeAllViews();
                    // Only the plus pass handles the store area: unlicensed type-0 players get the
                    // buy button wired, everyone else has the store area hidden.
                    if (j == 1) {
                    	if (State.accountInfo.playerType == 0 && !State.licenseAny()) {
                            Button b	= (Button) findViewById(R.id.buyButton);
                            b.setOnClickListener(new OnClickBuyLicense(ActivitySettings.this));   
                    	}
                    	else
                    		findViewById(R.id.notificationStore).setVisibility(View.GONE);
                    }

                    // Counts only the checkboxes added to this group, so backgrounds alternate
                    // light, dark, light within each group.
                    int	colorswitch	= 0;    
                    for (int i = 0; i < NotificationSettings.numSettings; i++) {
                    	if (NotificationSettings.NotificationAvail[i] == type) {      
                            CheckBox	cb      = new CheckBox(ActivitySettings.this);
                            // setChecked runs before the listener is attached, so loading the
                            // stored value does not call onCheckedChanged or show the save
                            // buttons.
                            cb.setChecked(curSettings.GetNotificationSetting(i));
                            cb.setText(NotificationSettings.NotificationStrings[i]);
                            cb.setId(i+10000);
                    		if (colorswitch % 2 == 0)
                    			cb.setBackgroundResource(R.drawable.tablelight);
                    		else
                    			cb.setBackgroundResource(R.drawable.tabledark);
                            cb.setOnCheckedChangeListener(ActivitySettings.this);
                            // A checkbox is locked when the player type is below the group type
                            // and State.licenseAny() is false; for example type 0 in the pro group
                            // (2) is locked, while type 2 there stays clickable.
                            if (State.accountInfo.playerType < type	&& !State.licenseAny())
                                cb.setClickable(false); // clicken nicht moeglich
                            target.addView(cb);
                            colorswitch++;
                        }
                    }
                    // pro nur anzeigen fuer Pro-Spieler
                    if (!State.accountInfo.proPlayer) {
                    	// Runs on every pass, hiding the pro group and tv3 whenever
                    	// accountInfo.proPlayer is false.
                    	findViewById(R.id.notificationPro).setVisibility(View.GONE);
                    	findViewById(R.id.tv3).setVisibility(View.GONE);
                    }
                }     	}
        }   
    }    
	public boolean LoadInBackground() {
		return true;
	}    
}
