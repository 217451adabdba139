/*
 * Background task that reads one request stored under SAVED_REQUEST and sends it again through the
 * service. The stored value is removed only when sending returns without an exception; any failure
 * leaves it for a later run. The first Context argument must be given, and nothing is done when no
 * request is stored.
 */
package de.peltezo.lib.model.tasks;

import android.content.Context;
import android.os.AsyncTask;

import de.peltezo.lib.services.PeltezoServiceImpl;
import de.peltezo.lib.utils.DataStorage;
import de.peltezo.lib.utils.IRLogger;

/**
 * Sends the request that could not be sent in an earlier session, and forgets it once it went out.
 */
public class LocalSavedRequestTask extends AsyncTask<Context, Void, Void> {
    private static final String TAG = LocalSavedRequestTask.class.getSimpleName();
    public static final String SAVED_REQUEST = "savedRequest";

    @Override
    protected Void doInBackground(Context... params) {
        Context ctx = params[0];
        // MemberInvitationTask stores the request here when its own send failed with an
        // IOException.
        String saved = DataStorage.getValue(ctx, SAVED_REQUEST);
        if (saved == null)
            return null;
        try {
            new PeltezoServiceImpl(ctx).send(saved);
            // Reached only after send succeeded, so a failed send keeps the request stored.
            DataStorage.setValue(ctx, SAVED_REQUEST, null);
        } catch (Exception e) {
            IRLogger.LogErrorMessage(TAG, "saved request not sent: " + e.getMessage());
        }
        return null;
    }
}
