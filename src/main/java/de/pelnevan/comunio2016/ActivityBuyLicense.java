/*
 * Sells four licenses through a PurchaseManager and restores earlier purchases. onCreate wires the
 * four product layouts and the restore button to onClick, then creates the manager with this
 * activity as its listener. The manager reports back through the setup, inventory and purchase
 * callbacks, and each success calls checkButtonStatus, which marks owned licenses from the State
 * flags as bought. onActivityResult must pass results on to the manager, and onDestroy closes it.
 */
package de.pelnevan.comunio2016;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.pelnevan.comunio2016.billing.IabHelper;
import de.pelnevan.comunio2016.billing.IabResult;
import de.pelnevan.comunio2016.billing.Inventory;
import de.pelnevan.comunio2016.billing.PurchaseManager;
import de.pelnevan.comunio2016.billing.PurchaseManagerListener;

import java.util.Locale;

/**
 * Shows the purchasable licenses, lets the user buy them and restore earlier purchases.
 */
public class ActivityBuyLicense extends Activity implements View.OnClickListener, PurchaseManagerListener {

    private static final String TAG = "ActivityCheckLicense";
    
    /**
     * Dialog ids handled by onCreateDialog, which builds a warning dialog for each.
     */
    private static final int DIALOG_CANNOT_CONNECT_ID = 1;
    private static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;
    
    private Button mRestoreButton;
    private ProgressBar mProgressBar;
    
    private PurchaseManager pmanager;
    
    /**
     * Index i is used as PurchaseManager.CATALOG[i] in onClick, so the layouts' order must match
     * the catalog's first four entries. Index 3 is the all-licenses bundle.
     */
    private ViewGroup[] mBuyButton;

	
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
		}
	};
	
	/**
	 * Only disables: for each owned license it swaps in the bought image, hides price and VAT, and
	 * makes the layout unclickable. It never re-enables anything, so callers that make layouts
	 * clickable must do so before calling it.
	 */
	void checkButtonStatus() {
		if (State.licenseAll()) { 
			((ImageView) findViewById(R.id.imageButton4)).setImageResource(R.drawable.buy_all_bought);
				((TextView) findViewById(R.id.ProductPrice4)).setVisibility(View.GONE);
				((TextView) findViewById(R.id.ProductVAT4)).setVisibility(View.GONE);
				mBuyButton[3].setClickable(false);
				// The bundle warning shows only when licenseAll holds and the user owns single
				// items instead of the bundle.
				if (State.licenseUserHasSingleItemInsteadOFBundle) {
					((TextView) findViewById(R.id.BundleWarning)).setVisibility(View.VISIBLE);
				}
		}
		if (State.licensePlayerStatus == true) {
			((ImageView) findViewById(R.id.imageButton1)).setImageResource(R.drawable.buy_playerstatus_bought);
			((TextView) findViewById(R.id.ProductPrice1)).setVisibility(View.GONE);
			((TextView) findViewById(R.id.ProductVAT1)).setVisibility(View.GONE);
			mBuyButton[0].setClickable(false);
		}
		if (State.licensePlayerStatistics == true) {
			((ImageView) findViewById(R.id.imageButton2)).setImageResource(R.drawable.buy_playerstats_bought);
			((TextView) findViewById(R.id.ProductPrice2)).setVisibility(View.GONE);
			((TextView) findViewById(R.id.ProductVAT2)).setVisibility(View.GONE);
			mBuyButton[1].setClickable(false);
		}
		if (State.licensePlayerLastPoints == true) {
			((ImageView) findViewById(R.id.imageButton3)).setImageResource(R.drawable.buy_lastpoints_bought);
			((TextView) findViewById(R.id.ProductPrice3)).setVisibility(View.GONE);
			((TextView) findViewById(R.id.ProductVAT3)).setVisibility(View.GONE);
			mBuyButton[2].setClickable(false);
		}
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.billingmain);
        
        setupWidgets();
        
        pmanager = new PurchaseManager(this, this);
        
        // Hidden at start. A restore press shows it, and the inventory callback hides it again.
        mProgressBar.setVisibility(View.GONE);
	    
	    AnalyticsWrapper.ActivityStart(this);
    }

    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logging.Write(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // A true return means the manager consumed this result as part of its purchase flow.
        if (!pmanager.onActivityResult(requestCode, resultCode, data)) {
            // not handled by the purchase manager, so handle it ourselves
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            Logging.Write(TAG, "onActivityResult handled by IABUtil.");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
    
    @Override
    protected void onStop() {
        AnalyticsWrapper.ActivityStop(this);
        super.onStop();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        pmanager.Close();
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case DIALOG_CANNOT_CONNECT_ID:
            dialog = createDialog(R.string.cannot_connect_title, R.string.cannot_connect_message);
            break;
        case DIALOG_BILLING_NOT_SUPPORTED_ID:
            dialog = createDialog(R.string.billing_not_supported_title, R.string.billing_not_supported_message);
            break;
        }
        return dialog;
    }

    private Dialog createDialog(int titleId, int messageId) {
        // The help text may contain %lang% and %region% placeholders, which are filled in before
        // the URL is parsed for the learn-more button.
        String helpUrl = replaceLanguageAndRegion(getString(R.string.help_url));
        final Uri helpUri = Uri.parse(helpUrl);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(titleId)
            .setIcon(android.R.drawable.stat_sys_warning)
            .setMessage(messageId)
            .setCancelable(false)
            .setPositiveButton(android.R.string.ok, null)
            .setNegativeButton(R.string.learn_more, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, helpUri);
                    startActivity(intent);
                }
            });
        return builder.create();
    }
    
    private String replaceLanguageAndRegion(String str) {
        // Substitute language and or region if present in string
        if (str.contains("%lang%") || str.contains("%region%")) {
            Locale locale = Locale.getDefault();
            // Both parts are lowercased, so "help_%lang%_%region%" under a German-Germany locale
            // becomes "help_de_de".
            str = str.replace("%lang%", locale.getLanguage().toLowerCase(locale));
            str = str.replace("%region%", locale.getCountry().toLowerCase(locale));
        }
        return str;
    }

    
    private void setupWidgets() {
        mBuyButton = new ViewGroup[4];
        mBuyButton[0] = (ViewGroup) findViewById(R.id.ProductLayout1);
        mBuyButton[1] = (ViewGroup) findViewById(R.id.ProductLayout2);
        mBuyButton[2] = (ViewGroup) findViewById(R.id.ProductLayout3);
        mBuyButton[3] = (ViewGroup) findViewById(R.id.ProductLayout4);
        for (int i=0; i<4; i++) {
        	mBuyButton[i].setEnabled(true);
        	mBuyButton[i].setOnClickListener(this);
        }
        
        mRestoreButton = (Button) findViewById(R.id.restore_button);
        mRestoreButton.setEnabled(true);
        mRestoreButton.setOnClickListener(this);

        mProgressBar = (ProgressBar) findViewById(R.id.progressBar1);
        
        // The debug container is hidden whenever the debug button exists in the inflated layout.
        if (findViewById(R.id.buy_button_debug) != null) {
        	findViewById(R.id.debugButtons).setVisibility(View.GONE);
        }
    }
    
    @Override
    public void onClick(View v) {
 	   int sku = -1;
 	   // Maps the clicked view to its catalog index. Tapping ProductLayout3 gives sku 2 and
 	   // launches CATALOG[2].sku, while -1 means no product layout was tapped.
 	   for (int i=0; i<mBuyButton.length; i++) {
 		   if (v == mBuyButton[i]) {
 			   sku = i;
 		   }
 	   }
 	   if (sku >=0) {
 			pmanager.LaunchPurchaseFlow(this, PurchaseManager.CATALOG[sku].sku);
 	   }
 	   else if (v == mRestoreButton) {
 		   mProgressBar.setVisibility(View.VISIBLE);
 		   // The result arrives in PurchaseManagerQueryInventoryFinished, which hides the progress
 		   // bar whether or not the query succeeded.
 		   pmanager.QueryInventory();
 	   }
 	   		  
 	   else if (v.getId() == R.id.buy_button_debug) {
 		   // The debug buttons use catalog entries 4 and 6, beyond the four visible products.
 		   pmanager.LaunchPurchaseFlow(this, PurchaseManager.CATALOG[4].sku);
 		  } else if (v.getId() == R.id.buy_button_debug2) {
	 		   pmanager.LaunchPurchaseFlow(this, PurchaseManager.CATALOG[6].sku);
	 		  }
 	   else {
 		   // Any other clicked view closes the activity.
 		   finish();
 	   }
    }

    /**
     * Logs the message and also shows it to the user with an "Error: " prefix.
     */
    void complain(String message) {
        Logging.Write(TAG, "**** comdroid Error: " + message);
        alert("Error: " + message);
    }

    void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Logging.Write(TAG, "Showing alert dialog: " + message);
        bld.create().show();
    }


	@Override
	public void PurchaseManagerSetupFinished(boolean success, String message) {
		Logging.Write(TAG, "BLA");
        if (success) {
        	for (int i=0; i<mBuyButton.length; i++) {
         	   // Everything is made clickable before checkButtonStatus runs, so owned licenses end
         	   // up disabled again. In the reverse order, owned items would stay clickable.
         	   mBuyButton[i].setClickable(true);
         	}
        	mRestoreButton.setClickable(true);
            pmanager.QueryInventory();
            checkButtonStatus();
        }
        else {
            complain("Problem setting up in-app billing: " + message);
            // Owned licenses are still marked as bought even though billing is unavailable, and
            // then every product and the restore button are disabled.
            checkButtonStatus();
            for (int i=0; i<mBuyButton.length; i++) {
        	   mBuyButton[i].setClickable(false);
        	}
        	mRestoreButton.setClickable(false);
        }
	}


	@Override
	public void PurchaseManagerQueryInventoryFinished(boolean success, String message) {
		mProgressBar.setVisibility(View.GONE);
		
		// Is it a failure?
        if (!success) {
        	complain("Failed to query inventory: " + message);
        } 
        else {
			// Runs after the manager has had a chance to update the State license flags from the
			// queried inventory.
			checkButtonStatus();
            Logging.Write(TAG, "Initial inventory query finished; enabling main UI.");
        }		
	}


	@Override
	public void PurchaseFinished(boolean success, String message) {
		if (!success) {
            complain("Error purchasing: " + message);
        } else {
            checkButtonStatus();
        }
	}
}
