/*
 * Holds one transfer's data (ids, user names, date, player and status) and turns it into a list
 * row. The fields are public and are filled by other code before GetAsLayout is called. GetTagMap
 * lazily builds a shared lookup from tag strings to enum values. GetAsLayout inflates the
 * transferitem layout and fills each view it finds. It then attaches a click listener to the
 * cancel button that opens the cancel dialog for this transfer.
 */
package de.pelnevan.comunio2016;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.HashMap;

public class Transfer {

    /**
     * Every constant except none has a same-named key in the tag map, so a lookup can never yield
     * none; unmapped names give null from HashMap.get.
     */
    public enum tagNames {
        none,
        transferId,
        fromUserId,
        fromUsername,
        toUserId,
        toUsername,
        date,
        playerId,
        playerName,
        status,
        error
    }

    /**
     * Static, so all instances share it; GetTagMap builds it only while it is still null.
     */
    public static HashMap<String, tagNames> tagMap = null;

    public int transferId = 0;
    public int fromUserId = 0;
    public String fromUsername = "";
    public int toUserId = 0;
    public String toUsername = "";
    public String date = "";
    public int playerId = 0;
    public String playerName = "";
    public Player.tra status = Player.tra.none;


    /**
     * The first call fills the map and later calls return that same instance, so "status" always
     * maps to tagNames.status.
     */
    static HashMap<String, tagNames> GetTagMap() {
        if (tagMap == null) {
            tagMap = new HashMap<String, tagNames>();
            tagMap.put("transferId", tagNames.transferId);
            tagMap.put("fromUserId", tagNames.fromUserId);
            tagMap.put("fromUsername", tagNames.fromUsername);
            tagMap.put("toUserId", tagNames.toUserId);
            tagMap.put("toUsername", tagNames.toUsername);
            tagMap.put("date", tagNames.date);
            tagMap.put("playerId", tagNames.playerId);
            tagMap.put("playerName", tagNames.playerName);
            tagMap.put("status", tagNames.status);
            tagMap.put("error", tagNames.error);
        }
        return tagMap;
    }

    /**
     * Each view lookup is null-checked, so a layout that lacks a view just skips it. The result is
     * null when status is not one of the five handled values, so callers must handle null.
     */
    public View GetAsLayout(Context ctx) {
        View ll = View.inflate(ctx, R.layout.transferitem, null);

        TextView tv;

        tv = (TextView) ll.findViewById(R.id.Date);
        if (tv != null) {
            // Keeps the text before the first space; a value with no space is kept whole, and an
            // empty string stays empty.
            String onlyday = date.split(" ")[0];
            tv.setText(onlyday);
        }

        tv = (TextView) ll.findViewById(R.id.PlayerName);
        if (tv != null) {
            tv.setText(playerName);
        }

        tv = (TextView) ll.findViewById(R.id.TransferStatus);
        if (tv != null) {
            String statusText = "";
            switch (status) {
                case pending:
                    // Each status label starts with a newline, so the status text begins on its
                    // own line inside the view.
                    statusText = "\n" + ctx.getResources().getString(R.string.TransferPending);
                    break;
                case canceled:
                    statusText = "\n" + ctx.getResources().getString(R.string.TransferCanceled);
                    break;
                case accepted:
                    statusText = "\n" + ctx.getResources().getString(R.string.TransferAccepted);
                    break;
                case declined:
                    statusText = "\n" + ctx.getResources().getString(R.string.TransferDeclined);
                    break;
                case processed:
                    statusText = "\n" + ctx.getResources().getString(R.string.TransferProcessed);
                    break;
                // Returning here drops the row even though the date and player name were already
                // filled in.
                default:
                    return null;
            }
            tv.setText(statusText);
        }

        tv = (TextView) ll.findViewById(R.id.TransferFrom);
        if (tv != null) {
            tv.setText(toUsername);
        }

        tv = (TextView) ll.findViewById(R.id.TransferTo);
        if (tv != null) {
            tv.setText(fromUsername);
        }

        ImageButton bt = (ImageButton) ll.findViewById(R.id.ButtonCancelTransfer);
        // A local listener class holds copies of the id and dialog text made when the row is
        // built, so each row's button cancels its own transfer.
        class OnClickTransferCancel implements View.OnClickListener {
            private int transferid;
            private String transfertext;
            private Context ctx;

            public OnClickTransferCancel(Context ctx, int transferid, String transfertext) {
                this.transferid = transferid;
                this.transfertext = transfertext;
                this.ctx = ctx;
            }

            public void onClick(View v) {
                // The cast requires the context passed to GetAsLayout to be a FragmentActivity;
                // any other Context throws ClassCastException when the button is clicked.
                DialogAlert.showDialogCancelTransfer((FragmentActivity) ctx, transfertext, transferid);
            }
        }
        // The dialog text is the player name, then the two user names joined by an arrow, in the
        // same order the TransferFrom and TransferTo views show them.
        bt.setOnClickListener(new OnClickTransferCancel(ctx, transferId, playerName + ": " + toUsername + " -> " + fromUsername));

        return ll;
    }
}
