package de.peltezo.lib;

import android.app.Activity;
import android.content.Context;

import de.peltezo.lib.model.tasks.LocalSavedRequestTask;
import de.peltezo.lib.model.tasks.MemberInvitationTask;
import de.peltezo.lib.services.PeltezoServiceImpl;
import de.peltezo.lib.utils.DataStorage;
import de.peltezo.lib.utils.DataValidator;
import de.peltezo.lib.utils.IRLogger;

public class IRLSession {

    private static final String TAG = IRLSession.class.getCanonicalName();


    /**
     * IRL Session is the main access point to integrate the IRL Library into
     * any application.
     */
    protected static Context mContext;

    private IRLSession() {
        /* non-instantiable */
    }


    public static void initIRLSession(final Activity activity, final String applicationIdentifier) {
        initIRLSession(activity, applicationIdentifier, false);
    }

    /**
     * BEFORE you can start a session you need to configure the session; this is done by setting the application specific data.
     * A session that was already initialized is cleared and replaced by the one for the given activity.
     *
     * @param activity
     * @param applicationIdentifier
     * @param debug
     */
    public static void initIRLSession(final Activity activity,
                                      final String applicationIdentifier, final boolean debug) {

        IRLogger.mode = (debug ? DebugMode.ON : DebugMode.OFF);
        IRLogger.LogDebugMessage(TAG, "IRLSession Version Number: "+ Constants.VERSION_NUMBER);
        IRLogger.LogDebugMessage(TAG, "run initIRLSession");

        // The previous session's stored data is cleared before the new identifier is written.
        // Swapping the order would erase the identifier just saved.
        if (mContext != null) {
            clearSession();
        }
        // The Activity itself is held in a static field until clearSession drops it.
        mContext = activity;
        //make sure the data is stored and the app is known.
        IRLogger.LogDebugMessage(TAG, "save app identifier: " + applicationIdentifier);
        DataStorage.setValue(mContext, Constants.APP_IDENTIFIER, applicationIdentifier);
    }

    /**
     * begins a new IRLSession: sends the locally saved requests and, unless the user is
     * currently locked, starts the member invitation task.
     *
     * @return false if no context is known or the user is currently locked, true otherwise
     */
    public static boolean startSession() {

        IRLogger.LogDebugMessage(TAG, "start Session");

        try {
            if (mContext == null) {
                IRLogger.LogDebugMessage(TAG, "Missing ApplicationContext.");
                return false;
            } else {

                final LocalSavedRequestTask saveLocalRequest = new LocalSavedRequestTask();
                // Saved requests are sent even when the user is locked below.
                saveLocalRequest.execute(mContext);


                //the member invitation only runs when the user is not inside his blocking time
                if (DataValidator.isUserCurrentlyLocked(mContext)) {
                    // The saved-request task has already started by this point, so false here does
                    // not mean nothing ran.
                    return false;
                }

                final MemberInvitationTask task = new MemberInvitationTask(mContext, new PeltezoServiceImpl(mContext));
                task.execute();

            }
        } catch (final Exception e) {

            IRLogger.LogErrorMessage(TAG, e.getMessage());
        }

        return true;
    }

    /**
     * this method clears the session's local saved resources and forgets the session context.
     *
     * @return always true
     */
    public static boolean terminateSession() {

        IRLogger.LogDebugMessage(TAG, "terminate Session");
        // Clears the session's data and forgets the context, so startSession returns false until
        // initIRLSession runs again.
        clearSession();

        IRLogger.LogDebugMessage(TAG, "Session terminated");
        return true;
    }

    /**
     * helper method to clear the session parameters
     */
    private static void clearSession() {
        DataStorage.clearData(mContext);
        mContext = null;

    }


}
