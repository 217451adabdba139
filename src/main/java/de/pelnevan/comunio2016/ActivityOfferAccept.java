/*
 * Asks the user to confirm accepting or declining one incoming offer, chosen by the "index" extra
 * into State.comOffersToUser, with the "accept" extra picking the wording. Below it, other pending
 * offers for the same player id are listed, or a notice when there are none. Either button
 * finishes with RESULT_OK and returns index, accept and "exec", leaving the caller to carry out
 * the action.
 */
package de.pelnevan.comunio2016;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public class ActivityOfferAccept extends Activity implements View.OnClickListener
{
	private final String TAG = "ActivityOfferAccept";
	boolean accept = false;
	int index = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		index = getIntent().getExtras().getInt("index");
		// With no offer list or an out-of-range index, only a log entry is written and no layout
		// or listeners are set.
		if (State.comOffersToUser == null)
			Logging.Write(TAG, "this shouldnt happen");
		else if (index >= State.comOffersToUser.size())
			Logging.Write(TAG, "this shouldnt happen 2");
		else
		{
			Player p = State.comOffersToUser.get(index);
			accept = getIntent().getExtras().getBoolean("accept");
			setContentView(p.fillLinearLayout(this, R.layout.offeracceptdialog));
			findViewById(R.id.ButtonAcceptOffer).setOnClickListener(this);
			findViewById(R.id.ButtonCancel).setOnClickListener(this);

			Button b = (Button) this.findViewById(R.id.ButtonAcceptOffer);
			TextView tv = (TextView) this.findViewById(R.id.AcceptOfferText);
			if (accept)
			{
				b.setText(R.string.AcceptOffer);
				tv.setText(R.string.AcceptOfferQuestion);
			}
			else
			{
				b.setText(R.string.DeclineOffer);
				tv.setText(R.string.DeclineOfferQuestion);
			}
			
			Player o;
			boolean foundother = false;
			// Scans every offer except the one shown. With offers [A for player 5, B for player 5
			// pending, C for player 7] and index 0, only B is appended.
			for (int i = 0; i < State.comOffersToUser.size(); i++)
			{
				if (i != index)
				{
					o = State.comOffersToUser.get(i);
					if (o.id == p.id)
					{
						if (o.offerStatus == Player.tra.pending)
						{
							foundother = true;
							ViewGroup v = (ViewGroup) o.fillLinearLayout(this, R.layout.offeracceptdialogother);
							((ViewGroup)this.findViewById(R.id.OfferAcceptLayout)).addView(v);
						}
					}
				}
			}
			if (!foundother)
			{
				TextView tv1 = new TextView(this);
				tv1.setText(getString(R.string.NoOtherOfferFound));
				((ViewGroup)this.findViewById(R.id.OfferAcceptLayout)).addView(tv1);
			}
		}
	}

	
	@Override
	public void onClick(View v)
	{
		Intent res = new Intent();
		res.putExtra("index", index);
		res.putExtra("accept", accept);
		// The same button carries the accept or the decline label, so "exec" true means "perform
		// the chosen action" and false means cancelled.
		if (v.getId() == R.id.ButtonAcceptOffer)
		{				
			res.putExtra("exec", true);
		}
		else
			res.putExtra("exec", false);
		setResult(Activity.RESULT_OK, res);
		finish();
	}

}
