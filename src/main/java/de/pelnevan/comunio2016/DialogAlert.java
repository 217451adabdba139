/*
 * Builds alert dialogs from the fragment's argument bundle. The "dialog" key holds a string or
 * attr resource id that selects the dialog type, and "msg" holds either an int message id or a
 * server text. The static show helpers first remove any fragment tagged "dialog", so only one such
 * dialog is open at a time. Confirm buttons cast getActivity() to a specific activity, so each
 * type must be shown from its matching activity. The static defaultDialog and
 * ConnectionErrorDialog build plain AlertDialogs without a fragment.
 */
package de.pelnevan.comunio2016;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

public class DialogAlert extends DialogFragment {
	
	/**
	 * Stores msg as 0, which sends onCreateDialog to the switch on the dialog type.
	 */
	public static DialogAlert newInstance(int dialog) {
		DialogAlert frag = new DialogAlert();
		Bundle args = new Bundle();
		args.putInt("dialog", dialog);
		args.putInt("msg", 0);
		frag.setArguments(args);
		return frag;
	}
	
	public static DialogAlert newInstance(int dialog, int messageid) {
		DialogAlert frag = new DialogAlert();
		Bundle args = new Bundle();
		args.putInt("dialog", dialog);
		args.putInt("msg", messageid);
		frag.setArguments(args);
		return frag;
	}

	/**
	 * Stores the text under the same "msg" key; a non-null text makes onCreateDialog ignore the
	 * type and show a "Server Message" dialog.
	 */
	public static DialogAlert newInstance(int dialog, String serverMessage) {
		DialogAlert frag = new DialogAlert();
		Bundle args = new Bundle();
		args.putInt("dialog", dialog);
		args.putString("msg", serverMessage);
		frag.setArguments(args);
		return frag;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		int messageid = 0;
		Dialog dialog = null;
		int dialogType = getArguments().getInt("dialog");
		String m = null;
		// When "msg" was stored as an int, Bundle.getString returns null instead of the number,
		// which routes to the int branch below.
		try {
			m = getArguments().getString("msg");
		}
		catch (ClassCastException e) {
		}
		
		if (m != null) {//received a server message
			dialog = defaultDialog(getActivity(), "Server Message", m, false);
		}
		else {
			messageid = getArguments().getInt("msg");
			//Load message and if we want allow the parent activity to finish
			if (messageid != 0) {
				dialog = defaultDialog(getActivity(), dialogType, messageid, false);
			} else {
				final String transferText;
				final int transferId;
				switch(dialogType) {
				// These string ids build a dialog titled by that string with an empty message; its
				// Ok button also finishes the activity.
				case R.string.OnlyNumbers:
				case R.string.OfferTooLow:
				case R.string.PlayerNotLongerOnMarket:
				case R.string.ServerError:
					dialog = defaultDialog(getActivity(), dialogType, true);
					break;
				// The attr ids serve only as distinct type codes here.
				case R.attr.dialogWrongUsername:
					dialog = new AlertDialog.Builder(getActivity())
				    .setTitle("wrong username/password")
				    .setPositiveButton(R.string.Ok,
				        new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int whichButton) {
				            //nothing
				            }
				        }
				    )
				    .create();
					break;
				case R.attr.dialogLoginDisabled:
					dialog = new AlertDialog.Builder(getActivity())
				    .setTitle("Login temporarily disabled. Please try again later.")
				    .setPositiveButton(R.string.Ok,
				        new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int whichButton) {
				            //nothing
				            }
				        }
				    )
				    .create();
					break;
				case R.attr.dialogHttpTimeout:
					dialog = new AlertDialog.Builder(getActivity())
				    .setTitle("Connection timeout. Please try again later.")
				    .setPositiveButton(R.string.Ok,
				        new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int whichButton) {
				            //nothing
				            }
				        }
				    )
				    .create();
					break;
				// Reads the static State.accountInfo when built; Ok requires the host to be an
				// ActivityAccount.
				case R.attr.dialogDeleteAccount:
					dialog = new AlertDialog.Builder(getActivity())
					.setTitle("delete " + State.accountInfo.username +" on "+State.accountInfo.domain+ "?") 
					.setPositiveButton(R.string.Ok, 
							new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								((ActivityAccount) getActivity()).doDeleteAccount();
								}
							}
							)
							.setNegativeButton(R.string.Cancel, 
									new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {

										}
									}
									)
									.create();
					break;
				// Both buttons act: Ok saves the lineup and Cancel reverts the team. The host must
				// be an ActivityLineup.
				case R.attr.dialogLineupNotSaved:
					dialog = new AlertDialog.Builder(getActivity())
					.setTitle("Do you want to save your lineup?") 
					.setPositiveButton(R.string.Ok, 
							new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								((ActivityLineup) getActivity()).SaveCompleteLineup();
								}
							}
							)
					.setNegativeButton(R.string.Cancel, 
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
									((ActivityLineup) getActivity()).RevertTeam();
								}
							}
							)
							.create();
					break;
                    // transferText and transferId are only in the bundle when
                    // showDialogCancelTransfer built it; Ok passes the id to ActivityAdmin.
                    case R.attr.dialogAdminTransferCancel:
                            transferText = getArguments().getString("transferText");
                            transferId = getArguments().getInt("transferId");
                            dialog = new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.confirm_transfer_cancel)
                            .setMessage(transferText)
                            .setPositiveButton(R.string.Ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            ((ActivityAdmin) getActivity()).doCancelTransfer(transferId);
                                        }
                                    }
                            )
                            .setNegativeButton(R.string.Cancel,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                        //nothing
                                        }
                                    }
                            )
                            .create();
                            break;
				}
			}
		}
		return dialog;
	}

	static void showDialog(FragmentActivity parent, int titleid) {
		// DialogFragment.show() will take care of adding the fragment
		// in a transaction.  We also want to remove any currently showing
		// dialog, so make our own transaction and take care of that here.
		FragmentTransaction ft = parent.getSupportFragmentManager().beginTransaction();
	    Fragment prev = parent.getSupportFragmentManager().findFragmentByTag("dialog");
	    if (prev != null) {
	        ft.remove(prev);
	    }
	    // With the transaction on the back stack, Back pops the dialog.
	    ft.addToBackStack(null);

	    // Create and show the dialog.
	    DialogFragment newFragment = DialogAlert.newInstance(titleid);
	    newFragment.show(ft, "dialog");
	}
	
	static void showDialog(FragmentActivity parent, int titleid, int messageid) {
		// DialogFragment.show() will take care of adding the fragment
		// in a transaction.  We also want to remove any currently showing
		// dialog, so make our own transaction and take care of that here.
		FragmentTransaction ft = parent.getSupportFragmentManager().beginTransaction();
	    Fragment prev = parent.getSupportFragmentManager().findFragmentByTag("dialog");
	    if (prev != null) {
	        ft.remove(prev);
	    }
	    ft.addToBackStack(null);

	    // Create and show the dialog.
	    DialogFragment newFragment = DialogAlert.newInstance(titleid, messageid);
	    newFragment.show(ft, "dialog");	
	}
	
	/**
	 * Builds the bundle itself, because this type needs the extra transferText and transferId keys
	 * that no newInstance sets.
	 */
	static void showDialogCancelTransfer(FragmentActivity parent, String message, int transferId) {
		// DialogFragment.show() will take care of adding the fragment
		// in a transaction.  We also want to remove any currently showing
		// dialog, so make our own transaction and take care of that here.
		FragmentTransaction ft = parent.getSupportFragmentManager().beginTransaction();
	    Fragment prev = parent.getSupportFragmentManager().findFragmentByTag("dialog");
	    if (prev != null) {
	        ft.remove(prev);
	    }
	    ft.addToBackStack(null);
	    
	    // Create and show the dialog.
	    DialogAlert frag = new DialogAlert();
		Bundle args = new Bundle();
		args.putInt("dialog", R.attr.dialogAdminTransferCancel);
		args.putInt("transferId", transferId);
		args.putString("transferText", message);
		frag.setArguments(args);
	    frag.show(ft, "dialog");
	}
	
	/**
	 * Unlike the other helpers, this one commits with commitAllowingStateLoss, so it does not
	 * throw after the activity has saved its state; the dialog may then be missing after a
	 * restore.
	 */
	static void showDialogServerMessage(FragmentActivity parent, String message) {
		// Remove any currently showing dialog and add the new one
		// in our own transaction.
		FragmentTransaction ft = parent.getSupportFragmentManager().beginTransaction();
	    Fragment prev = parent.getSupportFragmentManager().findFragmentByTag("dialog");
	    if (prev != null) {
	        ft.remove(prev);
	    }
	    DialogFragment newFragment = newInstance(R.attr.dialogServerMessage, message);
	    ft.addToBackStack(null);
	    ft.add(newFragment, "dialog").commitAllowingStateLoss();
	}
	
	/**
	 * Resolves the title from a resource id and leaves the message empty.
	 */
	public static Dialog defaultDialog(final FragmentActivity parent, int id, boolean finish) {
		return defaultDialog(parent, parent.getResources().getString(id), "", finish);
	}

	private Dialog defaultDialog(FragmentActivity parent, int titleid, int messageid, boolean finish) {
		return null;
	}
	
	/**
	 * With finish true, Ok also closes the parent activity; parent and finish are final so the
	 * listener can capture them.
	 */
	public static Dialog defaultDialog(final FragmentActivity parent, String title, String message, final boolean finish) {
		return new AlertDialog.Builder(parent)
	    .setTitle(title)
	    .setMessage(message)
	    .setPositiveButton(R.string.Ok,
	        new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	            	if (finish)
		            	parent.finish();
	            }
	        }
	    )
	    .create();
	}

	/**
	 * msg must not be null, because its length is read. An empty text becomes the generic
	 * connection error, three server hint codes map to localized strings, and any other text is
	 * shown as is. The buttons hand off to State for retry or logout.
	 */
	public static Dialog ConnectionErrorDialog(final FragmentActivity parent, String msg) {
		if (msg.length() == 0)
			msg = parent.getResources().getString(R.string.connection_error_msg);
		else if (msg.compareTo("TRADABLE_BANNED_FROM_MARKET_HINT") == 0)
			msg = parent.getResources().getString(R.string.tradable_banned_from_market_hint);
		else if (msg.compareTo("TRADABLE_HAS_ACCEPTED_OFFER_HINT") == 0)
			msg = parent.getResources().getString(R.string.tradable_has_accepted_offer_hint);
		else if (msg.compareTo("TRADABLE_NOT_PUT_ON_MARKET_FURTHER_ALLOWED_HINT") == 0)
			msg = parent.getResources().getString(R.string.tradable_not_put_on_market_further_allowed_hint);
			
		return new AlertDialog.Builder(parent)
	    .setTitle(R.string.connection_error)
	    .setMessage(msg)
	    .setPositiveButton(R.string.connection_error_retry,
	        new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
                    State.OnConnErrorRetry(parent);
                }
	        }
	    )
	    .setNegativeButton(R.string.connection_error_logout,
	        new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	                State.OnConnErrorLogout(parent);
	            }
	        }
	    )
	    .create();
	}
}
