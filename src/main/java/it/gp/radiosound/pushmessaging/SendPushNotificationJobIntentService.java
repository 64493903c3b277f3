/*
 * Builds and posts a notification from a Parse push payload on the JobIntentService worker thread.
 * It parses the JSON from the extras and downloads the optional "icon" and "img" bitmaps with
 * blocking Picasso calls. If the payload has "alert" or "title", it builds the notification with
 * open and delete broadcasts that carry a notificationId. PushReceiver uses that id to launch
 * content or cancel the notification. Posting goes through NotificationPoster.
 */
package it.gp.radiosound.pushmessaging;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;

import com.squareup.picasso.Picasso;

import it.gp.radiosound.PicassoHolder;
import it.gp.radiosound.R;

import java.util.Locale;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An {@link JobIntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class SendPushNotificationJobIntentService extends JobIntentService {


    /**
     * These fields persist on the service instance. sendPush resets iconBitmap at its start and
     * overwrites imageUrl when the payload has "img".
     */
    Bitmap iconBitmap;
    String imageUrl;
    int imageLimit = 30;
    Context context = this;


    static void enqueueWork(Context context, Intent work) {
       // JobIntentService requires the same job id for every enqueue of this class.
       enqueueWork(context, SendPushNotificationJobIntentService.class, 990001, work);
    }


    private JSONObject parsePushData(Intent intent) {
        JSONObject pushData = null;
        try {
            pushData = new JSONObject(intent.getStringExtra("com.parse.Data"));
        } catch (JSONException exception) {
            Log.e(" ", "Unexpected JSONException when receiving push data: ", exception);
        }
        return pushData;
    }


    @Override
    protected void onHandleWork(Intent intent) {
        sendPush(intent);
    }

    private void sendPush(Intent pushIntent) {
        // Called before any Picasso.get() load below.
        PicassoHolder.initPicasso(context, "");

        Bundle extras = pushIntent.getExtras();

        JSONObject pushData = parsePushData(pushIntent);

        Resources resources = context.getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        Bitmap largeIcon = null;

        iconBitmap = null;
        if (pushData != null && pushData.has("icon")) {
            String icon = pushData.optString("icon", null);
            if (TextUtils.isEmpty(icon)) {
                icon = null;
            }
            if (icon != null) {
                try {
                    // Picasso's get() blocks, which is allowed here because onHandleWork runs off
                    // the main thread. OutOfMemoryError is caught too, so a large or failed image
                    // only drops the icon.
                    iconBitmap = Picasso.get().load(icon).get();
                } catch (OutOfMemoryError | Exception e) {
                    Log.w(icon, e);
                    iconBitmap = null;
                }
            }
        }

        Bitmap imageBitmap = null;
        if (pushData != null && pushData.has("img")) {
            imageUrl = pushData.optString("img", null);
            if (TextUtils.isEmpty(imageUrl)) {
                imageUrl = null;
            }
            if (imageUrl != null) {
                try {
                    imageBitmap = Picasso.get().load(imageUrl).get();
                } catch (OutOfMemoryError | Exception e) {
                    Log.w(imageUrl, e);
                    imageBitmap = null;
                }
            }
        }

        // A payload with neither "alert" nor "title" posts nothing.
        if (pushData != null && (pushData.has("alert") || pushData.has("title"))) {

            // Uses "Radio Sound News" when the payload has no title.
            String notificationTitle = pushData.optString("title", "Radio Sound News");
            // The format "%s" leaves the text unchanged, so the ticker equals the title.
            String notificationTitleFormat = String.format(Locale.getDefault(), "%s", notificationTitle);

            String notificationText = pushData.optString("alert", " ");

            // url della immagine della notifica allegata al messaggio
            imageUrl = pushData.optString("img", null);
            if (TextUtils.isEmpty(imageUrl)) {
                imageUrl = null;
            }

            TextUtils.isEmpty(pushData.optString("uri", null));

            Random rand = new Random();

            // Separate random request codes keep each PendingIntent distinct. FLAG_UPDATE_CURRENT
            // would otherwise replace the extras of a matching earlier notification's intent.
            int requestCode1 = rand.nextInt();
            int requestCode2 = rand.nextInt();



            String packageName = context.getPackageName();
            // The cast keeps the low 32 bits of the millisecond clock. The same id goes into both
            // intents so PushReceiver can cancel this notification.
            int notificationId = (int) System.currentTimeMillis();

            Intent openIntent = new Intent("com.parse.push.intent.OPEN");
            openIntent.putExtra("notificationId", notificationId);
            // The payload extras are copied after the id, so the receiver can read both.
            openIntent.putExtras(extras);
            openIntent.setPackage(packageName);

            Intent deleteIntent = new Intent("com.parse.push.intent.DELETE");
            deleteIntent.putExtra("notificationId", notificationId);
            deleteIntent.putExtras(extras);
            deleteIntent.setPackage(packageName);

            PendingIntent openPendingIntent =
                    PendingIntent.getBroadcast(
                            context, requestCode1, openIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            PendingIntent deletePendingIntent =
                    PendingIntent.getBroadcast(
                            context, requestCode2, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT);



            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(context)
                            .setChannelId("news")
                            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                            .setCategory("promo")
                            .setContentTitle(notificationTitle)
                            .setContentText(notificationText)
                            .setTicker(notificationTitleFormat)
                            .setSmallIcon(R.drawable.ic_notification)
                            .setContentIntent(openPendingIntent)
                            .setDeleteIntent(deletePendingIntent)
                            .setDefaults(NotificationCompat.DEFAULT_SOUND)
                            .addAction(
                                    R.drawable.ic_action_discard, "Elimina",
                                    deletePendingIntent)
                            .addAction(
                                    R.drawable.ic_action_accept, "Apri", openPendingIntent);


            // The app logo is the default large icon. A downloaded icon below replaces it.
            largeIcon = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.splash2_logo);
            if (largeIcon != null) {
                builder.setLargeIcon(largeIcon);
            }

            if (iconBitmap != null) {
                builder.setLargeIcon(iconBitmap);
            }
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle()
                    .bigText(notificationText);
            // Big text is the default style, and it is replaced by the big picture style only when
            // the image downloaded.
            builder.setStyle(bigTextStyle).setCategory("promo");

            if (imageUrl != null && imageBitmap != null) {
                NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle()
                        .bigPicture(imageBitmap).setSummaryText(notificationText);
                builder.setStyle(bigPictureStyle).setCategory("promo");
            }

            // NotificationPoster drops null input and retries once without vibration on a
            // SecurityException.
            NotificationPoster.getInstance().post(context, builder.build(), notificationId);
        }
    }
}
