package de.pelnevan.comunio2016;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

/**
 * A plain message with an OK button. The market's three refusal keys are shown as their local
 * texts, any other text as it is.
 */
public class DialogMessage extends DialogFragment {

	static void showDialog(FragmentActivity parent, String message) {
		DialogMessage frag = new DialogMessage();
		Bundle args = new Bundle();
		args.putString("msg", message);
		frag.setArguments(args);
		// Replaces a dialog that is still showing, as DialogAlert does.
		FragmentTransaction ft = parent.getSupportFragmentManager().beginTransaction();
		Fragment prev = parent.getSupportFragmentManager().findFragmentByTag("dialog");
		if (prev != null) {
			ft.remove(prev);
		}
		ft.add(frag, "dialog").commitAllowingStateLoss();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		String msg = getArguments().getString("msg");
		if (msg.compareTo("TRADABLE_BANNED_FROM_MARKET_HINT") == 0)
			msg = getString(R.string.tradable_banned_from_market_hint);
		else if (msg.compareTo("TRADABLE_HAS_ACCEPTED_OFFER_HINT") == 0)
			msg = getString(R.string.tradable_has_accepted_offer_hint);
		else if (msg.compareTo("TRADABLE_NOT_PUT_ON_MARKET_FURTHER_ALLOWED_HINT") == 0)
			msg = getString(R.string.tradable_not_put_on_market_further_allowed_hint);
		return new AlertDialog.Builder(getActivity()).setMessage(msg).setPositiveButton(R.string.Ok, null).create();
	}
}
