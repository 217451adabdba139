/*
 * Asks the survey host once in the background and acts on its JSON answer on the UI thread. A
 * participant identifier from the answer is kept so the next request carries it; a blocked answer
 * or a button press sets the do-not-ask time through lockFor. A failed connection stores the
 * request for LocalSavedRequestTask; an answer that cannot be read is only logged. The dialog
 * appears only when the context is a running Activity and the answer has a sample configuration
 * with a survey URL.
 */
package de.peltezo.lib.model.tasks;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import de.peltezo.lib.Constants;
import de.peltezo.lib.services.PeltezoServiceImpl;
import de.peltezo.lib.utils.DataStorage;
import de.peltezo.lib.utils.IRLogger;

import org.json.JSONObject;

import java.io.IOException;

/**
 * Asks the survey host whether this member is invited. The host's answer may block further
 * questions for a time (is_blocked, blockingTime in seconds); an invitation is shown as a dialog
 * whose buttons open the survey, opt out, or postpone.
 */
public class MemberInvitationTask extends AsyncTask<Void, Void, JSONObject> {
    private static final String TAG = MemberInvitationTask.class.getSimpleName();

    private final Context mContext;
    private final PeltezoServiceImpl mService;

    public MemberInvitationTask(Context ctx, PeltezoServiceImpl service) {
        mContext = ctx;
        mService = service;
    }

    @Override
    protected JSONObject doInBackground(Void... params) {
        // Declared outside the try so the IOException handler can store it; buildInvitationRequest
        // throws only JSONException, so when an IOException reaches that handler the request has
        // been built.
        String request = null;
        try {
            request = mService.buildInvitationRequest();
            return mService.send(request);
        } catch (IOException e) {
            // kept for the next session's LocalSavedRequestTask
            DataStorage.setValue(mContext, LocalSavedRequestTask.SAVED_REQUEST, request);
            IRLogger.LogErrorMessage(TAG, "invitation request failed: " + e.getMessage());
        } catch (Exception e) {
            // Covers a request that could not be built or an answer that is not valid JSON;
            // nothing is saved, so no later resend happens.
            IRLogger.LogErrorMessage(TAG, "invitation answer not readable: " + e.getMessage());
        }
        return null;
    }

    @Override
    protected void onPostExecute(JSONObject answer) {
        // null means doInBackground failed; the failure is already logged there.
        if (answer == null)
            return;
        JSONObject participant = answer.optJSONObject(Constants.PARTICIPANT);
        // Stored so buildInvitationRequest adds it to every later request.
        if (participant != null && participant.has(Constants.PARTICIPANT_IDENTIFIER))
            DataStorage.setValue(mContext, Constants.PARTICIPANT_IDENTIFIER, participant.optString(Constants.PARTICIPANT_IDENTIFIER));
        // A blocked answer only sets the lock and never shows the dialog, even when a
        // configuration is present.
        if (answer.optBoolean(Constants.IS_BLOCKED, false)) {
            lockFor(answer.optLong(Constants.BLOCKING_TIME, 0));
            return;
        }
        final JSONObject config = answer.optJSONObject(Constants.SAMPLE_CONFIGURATION);
        // The dialog needs a live Activity; with an application context or a finishing Activity
        // the answer is dropped after the identifier was stored.
        if (config == null || !config.has(Constants.SURVEY_URL) || !(mContext instanceof Activity)
                || ((Activity) mContext).isFinishing())
            return;
        final long blockingTime = answer.optLong(Constants.BLOCKING_TIME, 0);
        // Opting out may have its own lock length; without OPT_OUT_BLOCKING_TIME it uses the
        // general blocking time, and that falls back to 0.
        final long optOutTime = answer.optLong(Constants.OPT_OUT_BLOCKING_TIME, blockingTime);
        new AlertDialog.Builder(mContext)
                .setTitle(config.optString(Constants.INVITATION_TITLE))
                .setMessage(config.optString(Constants.INVITATION_TEXT))
                .setPositiveButton(config.optString(Constants.PARTICIPATE_BUTTON_TEXT), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The lock is set before the survey opens, so the member is not asked
                        // again after leaving it.
                        lockFor(blockingTime);
                        mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(config.optString(Constants.SURVEY_URL))));
                    }
                })
                .setNegativeButton(config.optString(Constants.OPT_OUT_BUTTON_TEXT), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        lockFor(optOutTime);
                    }
                })
                .setNeutralButton(config.optString(Constants.DO_NOT_PARTICIPATE_BUTTON_TEXT), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Postponing uses the same lock length as taking part.
                        lockFor(blockingTime);
                    }
                })
                .show();
    }

    private void lockFor(long seconds) {
        // Stores the end of the lock in milliseconds, which isUserCurrentlyLocked compares with
        // the clock; e.g. 3600 seconds locks until one hour from now, and 0 seconds ends the lock
        // at once.
        DataStorage.setValue(mContext, Constants.DO_NOT_ASK_UNTIL, Long.toString(System.currentTimeMillis() + seconds * 1000L));
    }
}
