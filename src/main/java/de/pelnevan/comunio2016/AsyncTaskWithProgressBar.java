/*
 * Base task that shows a modal indeterminate loading dialog before its background work and
 * dismisses it afterwards; doInBackground does nothing here, so subclasses supply the work.
 */
package de.pelnevan.comunio2016;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

public class AsyncTaskWithProgressBar extends AsyncTask<Void, Void, Void>{
	ProgressDialog 	pd		= null;
	Context			pCtx 	= null;
	AsyncTaskWithProgressBar(Context ctx) {
		pCtx	= ctx;
	}
	@Override
	public void onPreExecute() {
        pd	= ProgressDialog.show(pCtx, "", pCtx.getResources().getString(R.string.LoadingDialog), true);
	}
	protected Void doInBackground(final Void ... args) {
		return null;
	}
	@Override
	public void onPostExecute(final Void param) {
		// Any exception from dismissing is discarded, so onPostExecute never throws.
		try {
			if (pd != null) {
				if (pd.isShowing())
					pd.dismiss();
				pd		= null;
			}
		} catch (Exception e) { 
		}	
	}
}
