/*
 * Turns each incoming GCM message into one system notification. onMessageReceived passes the
 * bundle to sendNotification, which parses the JSON in its "msg" entry and reads the numeric
 * "nId". It builds the text through GetFullText and posts a notification whose tap opens
 * SplashScreen with that nId. The logger runs for the handling, and is started and ended here only
 * when it was not already running.
 */
package de.pelnevan.comunio2016.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GcmListenerService;

import de.pelnevan.comunio2016.Logging;
import de.pelnevan.comunio2016.R;
import de.pelnevan.comunio2016.SplashScreen;
import de.pelnevan.comunio2016.data.NotificationSettings;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMListenerService extends GcmListenerService {
    /**
     * Every notification is posted under this one id, so a newer message replaces the one still
     * shown instead of adding a second entry.
     */
    public static final int NOTIFICATION_ID = 1;
    public static final String TAG = "GCMIntentService";

    @Override
    public void onMessageReceived(String from, Bundle data)
    {
        sendNotification(data);
    }

    private void sendNotification(Bundle msg) {
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        boolean startedLogger = false;
        // Remembers whether this call started the logger, so the end of the method stops only a
        // logger it owns and leaves one started elsewhere running.
        if(!Logging.isRunning()){
            startedLogger = true;
            Logging.Start(Logging.LevelVerbose, this);
        }
        try{
            if(msg == null){
                Logging.Write(TAG, "got NULL notification??");
            }
            else if(msg.getString("msg") == null){
                Logging.Write(TAG, "notification has no msg " + msg.toString());
            }
            else {
                JSONObject json = new JSONObject(msg.getString("msg"));
                // nId arrives as a string inside the JSON, for example "3", which parses to 3; the
                // same value goes on the intent and into GetFullText.
                int nId = Integer.parseInt(json.getString("nId"));
                Logging.Write(TAG, "NID: " + nId);
                // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and replaces
                // its extras, so tapping delivers the nId of the most recent message.
                PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, SplashScreen.class).putExtra("notificationId", nId), PendingIntent.FLAG_UPDATE_CURRENT);

                // The message's collapse_key value is passed as the username argument and becomes
                // the first format argument of every text.
                String fullText = GetFullText(json, msg.getString("collapse_key"));

                Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_stat_gcm);
                // The same text fills both the collapsed line and the expanded BigTextStyle view;
                // auto-cancel removes the notification once tapped, and the light blinks 2000 ms
                // on and 2000 ms off.
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_stat_gcm_small)
                        .setLargeIcon(icon)
                        .setContentTitle("comunio")
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(fullText))
                        .setContentText(fullText)
                        .setAutoCancel(true)
                        .setLights(0xff00aa00, 2000, 2000); // ARGB

                mBuilder.setContentIntent(contentIntent);
                mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
            }
        }catch (JSONException e1){
            // A "msg" that is not valid JSON or lacks "nId" lands here; no notification is posted,
            // and the logger is still closed below.
            e1.printStackTrace();
            Logging.Write(TAG, "notification json exception " + e1.getMessage());
        }catch (NullPointerException e){
            // A NullPointerException is logged as an invalid notification, and no notification is
            // posted.
            Logging.Write(TAG, "notification null pointer exception " + e.getMessage());
            Logging.Write(TAG, "notification is invalid");
            e.printStackTrace();
        }

        if(startedLogger){
            Logging.End();
        }
    }

    /**
     * Subtracts one from the 1-based nId to index NotificationSettings.NotificationTexts, then
     * formats that resource with username plus the fields its type needs. Example: nId "3" gives
     * index 2, formatted with username and "tradableName". An index outside 0 to numSettings - 1
     * returns "comunio".
     */
    private String GetFullText(JSONObject msg, String username){
        String ret = "comunio";
        try{
            int nId = Integer.parseInt(msg.getString("nId")) - 1;
            if(nId >= 0 && nId < NotificationSettings.numSettings){
                // Once the template is read, a JSONException from a missing field leaves ret as
                // the unformatted template rather than the default.
                ret = getResources().getString(NotificationSettings.NotificationTexts[nId]);
                switch (nId){
                    case 0:
                        ret = String.format(ret, username, msg.getString("fromName"), msg.getString("headline"));
                        break;
                    case 1:
                        ret = String.format(ret, username, msg.getString("fromName"));
                        break;
                    case 2:
                        ret = String.format(ret, username, msg.getString("tradableName"));
                        break;
                    case 3:
                        ret = String.format(ret, username, msg.getString("tradableName"));
                        break;
                    case 4:
                        ret = String.format(ret, username);
                        break;
                    case 5:
                        ret = String.format(ret, username, msg.getString("budget"), msg.getString("forecastedSalaries"));
                        break;
                    case 6:
                        ret = String.format(ret, username, msg.getString("tradableName"), msg.getString("fromName"), msg.getString("price"));
                        break;
                    case 7:
                        ret = String.format(ret, username, msg.getString("kickoff"), msg.getString("notActiveTradables"));
                        break;
                    case 8:
                        ret = String.format(ret, username, msg.getString("daysInactive"));
                        break;
                    case 9:
                        ret = String.format(ret, username, msg.getString("newTradables"));
                        break;
                    case 76:
                        ret = "demo notification";
                        break;
                    default:
                        break;
                }
            }
        }catch(JSONException e){
            e.printStackTrace();
        }

        return ret;
    }
}
