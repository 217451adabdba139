/*
 * Runs one user action against the game server on a background thread. An integer action code
 * picks the branch, and the constructors fill only the fields that action reads. While the call
 * runs, a progress dialog blocks the screen. Back on the UI thread, a failure shows a dialog built
 * from the Message the parser filled in. A success updates the cached Player flags, logs
 * analytics, notifies the parent ActivityBase and then finishes or resumes it.
 */
package de.pelnevan.comunio2016;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;

import de.pelnevan.comunio2016.compat.ActivityBase;

public class AsyncUserAction extends AsyncTask<Void, Void, Void>  {
	private static final String TAG = "AsyncUserAction";
    /**
     * Static, so all instances share it: it holds the dialog of the most recently started task, is
     * set in onPreExecute and is cleared in onPostExecute.
     */
    private static ProgressDialog pd = null;

    /**
     * The codes drive the switches in doInBackground, onPostExecute and updateAnalytics, and the
     * same code is passed to the parent's UpdateAfterUserTask.
     */
    public static final int AC_PLACEOFFER 		= 0;
    public static final int AC_DIRECTOFFER 		= 1;
    public static final int AC_MARKETADD 		= 2;
    public static final int AC_MARKETREMOVE 	= 3;
    public static final int AC_OFFERDELETE 		= 4;
    public static final int AC_OFFERCHANGE 		= 5;
    public static final int AC_ADDSUBSTITUTE 	= 6;
    public static final int AC_REMOVESUBSTITUTE	= 7;
    public static final int AC_ACCEPTOFFER 		= 8;
    public static final int AC_DECLINEOFFER 	= 9;
    public static final int AC_ADDTOLINEUP 		= 10;
    public static final int AC_REMOVEFROMLINEUP	= 11;
    public static final int AC_REPLACEINLINEUP	= 12;
    public static final int AC_ADDNEWS			= 13;
    public static final int AC_PREDICTIONTEST	= 14;
    public static final int AC_SETPREDICTION	= 15;
    public static final int AC_ADMIN_CANCELTRANSFER = 16;
    public static final int AC_ADMIN_PENALTY	= 17;

    int action = 0;
    Player p = null;
    /**
     * Read only by AC_REPLACEINLINEUP as the player that goes in. It is public because no
     * constructor sets it, so callers assign it after construction.
     */
    public Player p2 = null;
    String price = "";
    String headline = "";
    String content = "";
    int tiphome = 0;
    int tipguest = 0;
    int tipevent = 0;
    int intdata = 0;
    int touserid = 0;
    int amount = 0;
    String reason = "";


    /**
     * Stays false unless the chosen parser call returns true; the failure branch in onPostExecute
     * runs whenever it is false.
     */
    boolean result = false;

    /**
     * Filled by the parser calls that take it; on failure onPostExecute reads its text m and its
     * critical flag.
     */
    Message rstring = new Message();
    FragmentActivity parent = null;

    /**
     * On success the parent finishes by default; resumeParent is consulted only when this is
     * false.
     */
    boolean finishActivity = true;
    boolean resumeParent = false;
    
    /**
     * Carries intdata, which only AC_ADMIN_CANCELTRANSFER reads.
     */
    AsyncUserAction(FragmentActivity parent, int action, int data)
    {
    	this.parent = parent;
    	this.action = action;
    	this.intdata = data;
    }
    
    /**
     * Fields for AC_SETPREDICTION.
     */
    AsyncUserAction(FragmentActivity parent, int action, int tipevent, int tiphome, int tipguest)
    {
    	this.parent = parent;
    	this.action = action;
    	this.tipevent = tipevent;
    	this.tiphome = tiphome;
    	this.tipguest = tipguest;
    }
    
    /**
     * Fields for AC_ADMIN_PENALTY.
     */
    AsyncUserAction(FragmentActivity parent, int action, int touser, int amount, String reason)
    {
    	this.parent = parent;
    	this.action = action;
    	this.touserid = touser;
    	this.amount = amount;
    	this.reason = reason;
    }

    /**
     * For the player actions; price is ignored by the codes that send no amount, and the offer
     * codes use the player's offerId instead of id.
     */
    AsyncUserAction(FragmentActivity parent, int action, Player player, String price)
    {
        this.parent = parent;
        this.action = action;
        this.p = player;
        this.price = price;
    }

    /**
     * Fields for AC_ADDNEWS.
     */
    AsyncUserAction(FragmentActivity parent, int action, String headline, String content)
    {
        this.parent = parent;
        this.action = action;
        this.headline = headline;
        this.content = content;
    }
    
    void SetFinishParent(boolean finish)
    {
    	this.finishActivity = finish;
    }

    void SetResumeParent(boolean resume)
    {
    	this.resumeParent = resume;
    }


    @Override
    protected void onPreExecute() {
    	// The dialog is indeterminate and not cancelable, so it stays up until onPostExecute
    	// dismisses it.
    	pd =  ProgressDialog.show(parent, "", parent.getResources().getString(R.string.LoadingDialog) , true,false);
    }

	@Override
	protected Void doInBackground(Void... params) {
		// Runs off the UI thread, so it only calls the parser and stores the outcome in fields;
		// all UI work waits for onPostExecute.
		switch(action)
		{
			case AC_PLACEOFFER: 
				result = ComunioParser.OfferPlace(p.id, price, rstring);
			break;
			case AC_DIRECTOFFER:
				result = ComunioParser.OfferPlaceDirect(p.id, price, rstring);
			break;
			case AC_MARKETADD:
				result = ComunioParser.MarketAdd(p.id, price, rstring);
			break;
			case AC_MARKETREMOVE:
				result = ComunioParser.MarketRemove(p.id, rstring);
			break;
			case AC_OFFERDELETE:
				result = ComunioParser.OfferDelete(p.offerId, rstring);
			break;
			case AC_OFFERCHANGE:
				result = ComunioParser.OfferChange(p.offerId, price, rstring);
			break;
			case AC_ADDSUBSTITUTE:
				result = ComunioParser.AddSubstitute(p.id, rstring);
			break;
			case AC_REMOVESUBSTITUTE:
				result = ComunioParser.RemoveSubstitute(p.id, rstring);
			break;
			case AC_ACCEPTOFFER:
				result = ComunioParser.OfferAccept(p.offerId, rstring);
			break;
			case AC_DECLINEOFFER:
				result = ComunioParser.OfferDecline(p.offerId, rstring);
			break;
			case AC_ADDTOLINEUP:
				result = ComunioParser.AddToLineup(p.id);
			break;
			case AC_REMOVEFROMLINEUP:
				result = ComunioParser.RemoveFromLineup(p.id);
			break;
			// The second player is added only if removing the first succeeded; if the add fails,
			// the removal stays in effect.
			case AC_REPLACEINLINEUP:
				result = ComunioParser.RemoveFromLineup(p.id);
				if (result)
					result = ComunioParser.AddToLineup(p2.id);
				break;
			case AC_ADDNEWS:
				result  = ComunioParser.PostComNews(headline, content);
				break;
			case AC_PREDICTIONTEST:
				ComunioParser.GetPredictionGame(0,1);
				break;
			case AC_SETPREDICTION:
				result = ComunioParser.SetPrediction(tipevent, tiphome, tipguest, rstring);
				break;
			case AC_ADMIN_CANCELTRANSFER:
				result = ComunioParser.AdminCancelTransfer(intdata);
				break;
            case AC_ADMIN_PENALTY:
                result = ComunioParser.SetPenalty(touserid, amount, reason, rstring);
                break;
		}
			return null;
	}

	@Override
    protected void onPostExecute(Void param) {
		try
		{
			// Dismissing can throw if the activity's window is already gone; the error is ignored
			// so the result handling still runs.
			if (pd != null && pd.isShowing())
				pd.dismiss();
		}
		catch (Exception e) {	
		}
		pd = null;

        //disable exit on penalty transfer
        if (action == AC_ADMIN_PENALTY)
            finishActivity = false;

        // A critical message gets the connection-error dialog with its retry and logout buttons;
        // any other message gets a plain message dialog.
        if (result == false) {
			//Something went wrong
            try {
                if (rstring.critical) {    //show Dialog
                    DialogAlert.ConnectionErrorDialog(parent, rstring.m).show();
                } else {
                    DialogMessage.showDialog(parent, rstring.m);
                }
                Logging.Write(TAG, rstring.m);
            }
            catch (Exception e)
            {
                // If showing a dialog throws, the message is still logged.
                Logging.Write(TAG, rstring.m);
            }
		}
		else
		{
			//Update cached player data
			switch(action)
			{
				// Patches the cached Player so that screens can show the new state without
				// reloading it.
				case AC_MARKETADD: 
					p.onmarket = true;
				break;
				case AC_MARKETREMOVE:
					p.onmarket = false;
				break;
				case AC_OFFERDELETE:
					p.offer = 0;
				break;
				case AC_OFFERCHANGE:
					p.offer = 0;
				break;
				case AC_ADDSUBSTITUTE:
					p.substitute = true;
				break;
				case AC_REMOVESUBSTITUTE:
					p.substitute = false;
				break;
                case AC_ADMIN_PENALTY:
                    DialogMessage.showDialog(parent, parent.getResources().getString(R.string.TransferProcessed));
			}

			// The parent is notified and the success flag is written into its userData before
			// finish() or onResume() runs.
			updateAnalytics();
			((ActivityBase) parent).UpdateAfterUserTask(action);

			((ActivityBase) parent).userData.putBoolean("asyncActionSuccess", result);
			
			// onResume is called directly to refresh the parent in place; AC_ADMIN_PENALTY always
			// takes this path, because finishActivity was cleared above.
			if (finishActivity)
				parent.finish();
			else if (resumeParent)
                ((ActivityBase) parent).onResume();
		}
    }

	/**
	 * Market actions share one event name and news posts use another; all other codes log nothing,
	 * as does a null parent or a missing wrapper.
	 */
	private void updateAnalytics() {
		if(parent != null) {
			AnalyticsWrapper aw = AnalyticsWrapper.getInstance(parent);
			if (aw != null)
			{
				switch(action)
				{
	
					case AC_PLACEOFFER:
						aw.logGameEvent("aMarket"); 
					break;
					case AC_DIRECTOFFER:
						aw.logGameEvent("aMarket"); 
					break;
					case AC_MARKETADD:
						aw.logGameEvent("aMarket"); 
					break;
					case AC_MARKETREMOVE:
						aw.logGameEvent("aMarket"); 
					break;
					case AC_OFFERDELETE:
						aw.logGameEvent("aMarket"); 
					break;
					case AC_OFFERCHANGE:
						aw.logGameEvent("aMarket"); 
					break;
					case AC_ACCEPTOFFER:
						aw.logGameEvent("aMarket"); 
					break;
					case AC_DECLINEOFFER:
						aw.logGameEvent("aMarket"); 
					break;
					case AC_ADDNEWS:
						aw.logGameEvent("aPostNews"); 
					break;
				}
			}
		}
	}

}
