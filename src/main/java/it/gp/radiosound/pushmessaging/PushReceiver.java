/*
 * Handles Parse push broadcasts. On receive, when the user has enabled notifications, it logs an
 * analytics event, rebroadcasts the extras if the payload has an "action", and passes the extras
 * to SendPushNotificationJobIntentService, which builds the notification. On open it logs another
 * event and starts a view intent for a post id or uri, or the default activity. On dismiss it
 * cancels the notification whose id the job service put into the delete intent.
 */
package it.gp.radiosound.pushmessaging;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.parse.ParsePushBroadcastReceiver;

import org.json.JSONException;
import org.json.JSONObject;

public class PushReceiver extends ParsePushBroadcastReceiver {

    private FirebaseAnalytics analytics;

    /**
     * Returns null when the payload is not valid JSON, so callers must check for null.
     */
    protected JSONObject getPushData(Intent intent) {
        JSONObject pushData = null;
        try {
            pushData = new JSONObject(intent.getStringExtra(KEY_PUSH_DATA));
        } catch (JSONException exception) {
            Log.e(" ", "Unexpected JSONException when receiving push data: ", exception);
        }
        return pushData;
    }

    @Override
    protected void onPushDismiss(Context context, Intent intent) {
        NotificationManagerCompat notificationManager =
                NotificationManagerCompat.from(context.getApplicationContext());
        // Falls back to id 0 when the intent carries no "notificationId" extra.
        int notificationId = intent.getIntExtra("notificationId", 0);
        notificationManager.cancel(notificationId);
    }

    @Override
    protected void onPushOpen(Context context, Intent intent) {
        analytics = FirebaseAnalytics.getInstance(context);

        // Send a broadcast to close the notification shade.
        context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        String postId = null;

        try {
            JSONObject pushData = new JSONObject(intent.getStringExtra(KEY_PUSH_DATA));
            // An empty value is treated like a missing key, here and for "uri" below.
            postId = pushData.optString("post", null);
            if (TextUtils.isEmpty(postId)) {
                postId = null;
            }
            Bundle bundle = new Bundle();
            String messageTitle = pushData.optString("alert","* no alert          ");
            // Keeps at most 50 characters, so an 80-character alert is logged as its first 50. The
            // placeholder used when "alert" is missing is shorter and passes unchanged.
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, messageTitle.length()>= 50 ? messageTitle.substring(0, 50) :  messageTitle);
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Message Opened");
            analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        } catch (JSONException exception) {
            Log.e(" ", "Unexpected JSONException when receiving push data: ", exception);
        }
        String uriString = null;
        try {
            // Parsed again on its own, so a malformed payload leaves both postId and uriString
            // null and falls through to the default activity.
            JSONObject pushData = new JSONObject(intent.getStringExtra(KEY_PUSH_DATA));
            uriString = pushData.optString("uri", null);
            if (TextUtils.isEmpty(uriString)) {
                uriString = null;
            }
        } catch (JSONException exception) {
            Log.e(" ", "Unexpected JSONException when receiving push data: ", exception);
        }


        Class<? extends Activity> cls = getActivity(context, intent);
        Intent activityIntent;
        // A post id takes priority over a uri, and a uri over the activity class from getActivity.
        if (postId != null) {
            activityIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/" + postId));
        } else if (uriString != null) {
            activityIntent =
                    new Intent(Intent.ACTION_VIEW,
                            Uri.parse(uriString));
            // Matches ".mp3" at the end or just before a query string, e.g. a path ending
            // "a.mp3?x=1" gets type audio/mp3.
            if (uriString.endsWith(".mp3") || uriString.contains(".mp3?")) {
                activityIntent.setDataAndType(Uri.parse(uriString), "audio/mp3");
            }

            // setDataAndType sets data and type together. A uri that matches neither check keeps
            // its data with no type, and the resolver matches on the scheme alone.
            if (uriString.endsWith(".mp4") || uriString.endsWith(".3gp")) {
                activityIntent.setDataAndType(Uri.parse(uriString), "video/*");
            }
        } else {
            activityIntent = new Intent(context, cls);
        }
        // The original push extras, payload included, go to whichever activity is started.
        activityIntent.putExtras(intent.getExtras());
        activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        try {
            context.startActivity(activityIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "Non presente sul dispositivo un lettore MP3 disponibile", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onPushReceive(Context context, Intent intent) {
        analytics = FirebaseAnalytics.getInstance(context);

        if (intent == null) {
            return;
        }

        SharedPreferences prefs =
                context.getSharedPreferences("notificationsPreferences", Context.MODE_PRIVATE);

        // Defaults to false, so pushes are ignored until this preference has been stored as true.
        if (prefs.getBoolean("acceptNotifications", false)) {
            JSONObject pushData = null;
            try {
                pushData = new JSONObject(intent.getStringExtra(KEY_PUSH_DATA));
                Bundle bundle = new Bundle();
                String messageTitle = pushData.optString("alert", "* no alert          ");
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, messageTitle.length() >= 50 ? messageTitle.substring(0, 50) : messageTitle);
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Message Received");
                analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
            } catch (JSONException e) {
                Log.e(" ", "Unexpected JSONException when receiving push data: ", e);
            }

            String action = null;
            if (pushData != null) {
                // optString with a null fallback gives null when the key is absent, so only
                // payloads with "action" trigger the broadcast.
                action = pushData.optString("action", null);
            }

            if (action != null) {
                // Forward the push extras as a broadcast with the requested action
                Bundle extras = intent.getExtras();
                Intent broadcastIntent = new Intent();
                broadcastIntent.putExtras(extras);
                broadcastIntent.setAction(action);
                // Setting the package limits delivery to receivers in this app.
                broadcastIntent.setPackage(context.getPackageName());
                context.sendBroadcast(broadcastIntent);
            }

            Intent pushIntent = new Intent();
            pushIntent.putExtras(intent.getExtras());
            // Building the notification runs in the job service, off the broadcast receiver,
            // because it downloads images with blocking calls.
            SendPushNotificationJobIntentService.enqueueWork(context, pushIntent);

        }
    }

}
