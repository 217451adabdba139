/*
 * On click, opens the license purchase screen with the current season passed as the "season"
 * extra, using the context given at construction.
 */
package de.pelnevan.comunio2016;

import android.content.Context;
import android.content.Intent;
import android.view.View;

public class OnClickBuyLicense implements View.OnClickListener {

	Context ctx;
	
	public OnClickBuyLicense(Context ctx){
		this.ctx = ctx;
	}
	
	@Override
	public void onClick(View v) {
		Intent myIntent = new Intent(ctx, ActivityBuyLicense.class);
		myIntent.putExtra("season", State.currentSeason);
		ctx.startActivity(myIntent);
	}

}
