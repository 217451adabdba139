/*
 * Keeps a GCM registration token for the app and reports it, with the stored accounts, to the
 * backend. On service creation the token saved in default shared preferences is reused unless none
 * is stored or it was saved under another app versionCode. Otherwise onTokenRefresh fetches a new
 * token in the background, subscribes it to the global topic, saves it with the current
 * versionCode and then uploads the accounts. State.gcmToken holds the token, but
 * updateAccountsAtBackend rereads it from preferences, so it must run after the token is stored.
 */
package de.pelnevan.comunio2016.notification;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.iid.InstanceID;
import com.google.android.gms.iid.InstanceIDListenerService;

import de.pelnevan.comunio2016.AccountInfo;
import de.pelnevan.comunio2016.ComunioParser;
import de.pelnevan.comunio2016.DomainInfo;
import de.pelnevan.comunio2016.Logging;
import de.pelnevan.comunio2016.State;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GCMRegistration extends InstanceIDListenerService {

    /**
     * When true, getRegistrationId always reports no token, so every start fetches a new one.
     */
    private static final boolean forceNewToken = false;

    public static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * Tag used on log messages.
     */
    static final String TAG = "GCMRegister";

    @Override
    public void onCreate()
    {
        super.onCreate();
        Logging.Write(TAG, "play available");

        // An empty string means no usable stored token; the background task in onTokenRefresh then
        // fills State.gcmToken.
        State.gcmToken = getRegistrationId(this, forceNewToken);
        Logging.Write(TAG, "regId " + (State.gcmToken.isEmpty() ? "empty" : "present"));

        if (State.gcmToken.isEmpty()) {
            Logging.Write(TAG, "registering");
            onTokenRefresh();
        }
    }

    @Override
    public void onTokenRefresh() {
        new AsyncTask<Void,Void,Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                InstanceID instanceID = InstanceID.getInstance(GCMRegistration.this);
                try{
                    // A network call, so it runs in doInBackground; if it throws IOException,
                    // State.gcmToken keeps its previous value, and onPostExecute stores that
                    // value.
                    State.gcmToken = instanceID.getToken(SENDER_ID, "GCM", null);

                    // Subscribe to topic channels
                    GcmPubSub pubSub = GcmPubSub.getInstance(GCMRegistration.this);
                    pubSub.subscribe(State.gcmToken, "/topics/global", null);

                }catch(IOException e){
                    Logging.Write(TAG, "io exception when getting a new gcm token");
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void arg) {
                // Runs on the main thread after the fetch; storing comes first because
                // updateAccountsAtBackend reads the token back from preferences, not from State.
                storeRegistrationId(State.gcmToken);
                updateAccountsAtBackend(GCMRegistration.this);
            }
        }.execute(null, null, null);

    }

    private static String getRegistrationId(Context ctx, boolean forceNewToken) {

        final SharedPreferences prefs = getGCMPreferences(ctx);
        // Returns "" in three cases: nothing stored, stored under another versionCode, or
        // forceNewToken set; callers treat "" as the signal to register again.
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");

        if (registrationId.isEmpty()) {
            Logging.Write(TAG, "Registration not found.");
            return "";
        }

        // Check if app was updated; if so, the registration id has to be renewed
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(ctx);
        if (registeredVersion != currentVersion) {
            Logging.Write(TAG, "App version changed.");
            return "";
        }

        if(forceNewToken){
            Logging.Write(TAG, "forcing new token.");
            return "";
        }

        return registrationId;
    }
    private static SharedPreferences getGCMPreferences(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx);
    }
    private static int getAppVersion(Context ctx) {
        try {
            // Reads the versionCode of the app's own package; a NameNotFoundException is rethrown
            // as a RuntimeException rather than giving a fallback value.
            PackageInfo packageInfo = ctx.getPackageManager()
                    .getPackageInfo(ctx.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Sends the stored token together with all known accounts to the backend server.
     */
    public static void updateAccountsAtBackend(final Context ctx){

        new AsyncTask<Void,Void,Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Uploads nothing while no valid token is stored, so a call before registration
                // finishes does nothing.
                State.gcmToken = getRegistrationId(ctx, forceNewToken);

                if(State.gcmToken == null || State.gcmToken.length() == 0){
                    return null;
                }

                // A null list means no accounts and ends the task without contacting the server.
                ArrayList<AccountInfo> infos = ComunioParser.GetAllAccountInfos(ctx);
                if(infos == null) {
                    Logging.Write("debug", "no accounts found.");
                    return null;
                }

                JSONArray json = new JSONArray();
                DomainInfo di = new DomainInfo();
                for(AccountInfo ai : infos){
                    // Accounts with comid 0 are left out; each kept account becomes one object
                    // whose "userid" holds comid and "comid" holds communityid, with the domain
                    // mapped through DomainInfo.imageLocation.
                    if(ai.comid != 0) {
                        JSONObject obj = new JSONObject();
                        try{
                            obj.put("userid", ai.comid);
                            obj.put("comid", ai.communityid);
                            obj.put("domain", di.imageLocation(ai.domain));
                            obj.put("name", ai.username);
                            obj.put("type", ai.playerType);
                            json.put(obj);
                        }catch(JSONException e){
                            // A JSONException drops only this account; the others are still sent.
                            Logging.Write("debug", "DefaultListItem.toString JSONException: " + e.getMessage());
                        }
                    }
                }
                Logging.Write("debug", "json: " + json.toString());
                // The whole array is sent as one string in a single call, still on the background
                // thread.
                ServerUtilities.updateAccounts(ctx, State.gcmToken, json.toString());
                return null;
            }

            @Override
            protected void onPostExecute(Void arg) {
            }
        }.execute(null, null, null);
    }

    private void storeRegistrationId(String regId) {
        final SharedPreferences prefs = getGCMPreferences(this);
        int appVersion = getAppVersion(this);
        Logging.Write(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        // commit writes synchronously before returning, so the token and version are saved before
        // updateAccountsAtBackend reads them back.
        editor.commit();
    }

}
