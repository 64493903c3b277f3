/*
 * Robolectric tests of push handling: the receive and open broadcasts carrying a com.parse.Data
 * JSON extra, the notifications they post, the broadcast they forward, the activity they open and
 * the analytics events they log. The class runs with the JobWork shadow; deliver sends the
 * broadcast to this package, idles the main looper so the receiver runs and enqueues its work,
 * then returns what JobWork.run() returns after running that work. Notifications are posted only
 * once the acceptNotifications preference has been set through accept(). NoVibration is a shadow
 * that rejects notifications asking for the default vibration, used by the last test.
 */
package it.gp.radiosound.pushmessaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import it.gp.radiosound.R;
import it.gp.radiosound.host.AppTest;
import it.gp.radiosound.host.JobWork;
import it.gp.radiosound.host.StationSites;
import it.gp.radiosound.ui.StartActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

@Config(shadows = JobWork.class)
public class PushTest extends AppTest {

    /**
     * Longer than 51 characters, so the 50-character cut of the analytics item id can be checked.
     */
    private static final String LONG_ALERT = "Stasera concerto in piazza con tutti gli artisti della Power 40, non mancate";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE));

    /** Sends the broadcast as the push service does, then runs the job work it enqueued. */
    private int deliver(String action, String data) throws Exception {
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()).putExtra("com.parse.Data", data));
        shadowOf(Looper.getMainLooper()).idle();
        return JobWork.run();
    }

    private void accept() {
        // commit() writes synchronously, so the preference is in place before the next delivery.
        app.getSharedPreferences("notificationsPreferences", 0).edit().putBoolean("acceptNotifications", true).commit();
    }

    private static String event(String type) {
        // Scans log messages tagged FirebaseAnalytics for the event type and returns an empty
        // string when none matches, so the assertion then fails and shows that empty message.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            if (item.msg.contains(type)) return item.msg;
        }
        return "";
    }

    /** The analytics item id of the long alert: its first 50 characters. */
    private static void assertCut(String event) {
        // Containing the first 50 characters but not the first 51 proves the cut is exactly 50.
        assertTrue(event, event.contains("item_id=" + LONG_ALERT.substring(0, 50)) && !event.contains(LONG_ALERT.substring(0, 51)));
    }

    @Test
    public void acceptedPushPostsPictureNotificationThatOpensAndDismisses() throws Exception {
        StationSites.start();
        StationSites.serve("http://ftp.station.example/push/concerto.png",
                Files.readAllBytes(Paths.get("../src/main/res/drawable/splash.png")));
        String data = "{\"title\":\"Concerto\",\"alert\":\"Stasera in piazza\","
                + "\"img\":\"http://ftp.station.example/push/concerto.png\",\"action\":\"it.gp.radiosound.NEWS\"}";
        // Before acceptance nothing is posted and 0 is returned.
        assertEquals(0, deliver("com.parse.push.intent.RECEIVE", data));
        assertEquals(0, notifications.size());

        accept();
        assertEquals(1, deliver("com.parse.push.intent.RECEIVE", data));
        Notification notification = notifications.getAllNotifications().get(0);
        assertEquals("Concerto", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Stasera in piazza", notification.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(notification.extras.getParcelable(Notification.EXTRA_PICTURE));
        // The delete action comes first and the open action second.
        assertEquals("Elimina", notification.actions[0].title);
        assertEquals("Apri", notification.actions[1].title);
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // The last broadcast is the forwarded copy: the push's own action, this package only, and
        // the unchanged data.
        Intent forwarded = broadcasts.get(broadcasts.size() - 1);
        assertEquals("it.gp.radiosound.NEWS", forwarded.getAction());
        assertEquals(app.getPackageName(), forwarded.getPackage());
        assertEquals(data, forwarded.getStringExtra("com.parse.Data"));

        // The content intent opens StartActivity and the delete intent removes the notification.
        notification.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(StartActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        notification.deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, notifications.size());
    }

    @Test
    public void pushWithoutPictureShowsBigTextAndBadDataPostsNothing() throws Exception {
        accept();
        deliver("com.parse.push.intent.RECEIVE", "{\"alert\":\"" + LONG_ALERT + "\"}");
        Notification notification = notifications.getAllNotifications().get(0);
        // With no img the title falls back to "Radio Sound News" and the full alert is shown as
        // big text.
        assertEquals("Radio Sound News", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(LONG_ALERT, notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertCut(event("Message Received"));

        // Malformed data still returns 1 but posts no second notification.
        assertEquals(1, deliver("com.parse.push.intent.RECEIVE", "{not json"));
        assertEquals(1, notifications.size());
    }

    private Intent open(String data) throws Exception {
        deliver("com.parse.push.intent.OPEN", data);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void openingRoutesToThePostThenTheUriThenTheApp() throws Exception {
        // A non-empty post wins over uri and opens an ACTION_VIEW on a page address built from the
        // post id.
        Intent post = open("{\"alert\":\"" + LONG_ALERT + "\",\"post\":\"123_456\",\"uri\":\"http://ftp.station.example/a.mp3\"}");
        assertEquals(Intent.ACTION_VIEW, post.getAction());
        assertEquals("https://www.facebook.com/123_456", post.getDataString());
        assertCut(event("Message Opened"));

        Intent mp3 = open("{\"post\":\"\",\"uri\":\"http://ftp.station.example/a.mp3?x=1\"}");
        assertEquals("http://ftp.station.example/a.mp3?x=1", mp3.getDataString());
        assertEquals("audio/mp3", mp3.getType());
        assertEquals("video/*", open("{\"uri\":\"http://ftp.station.example/v.3gp\"}").getType());

        // An empty uri or unreadable data opens the app's StartActivity.
        assertEquals(StartActivity.class.getName(), open("{\"uri\":\"\"}").getComponent().getClassName());
        assertEquals(StartActivity.class.getName(), open("{not json").getComponent().getClassName());
    }

    /** A device on which the app may not use the default vibration. */
    @Implements(NotificationManager.class)
    public static class NoVibration extends ShadowNotificationManager {
        @Implementation
        protected void notify(String tag, int id, Notification notification) {
            // Throws when the vibrate bit is set and otherwise posts as usual.
            if ((notification.defaults & Notification.DEFAULT_VIBRATE) != 0) throw new SecurityException("vibration");
            super.notify(tag, id, notification);
        }
    }

    @Test
    @Config(shadows = {JobWork.class, NoVibration.class})
    public void aNotificationRefusedForItsVibrationIsPostedWithoutIt() {
        Notification notification = new NotificationCompat.Builder(app, "news").setSmallIcon(R.drawable.ic_notification).build();
        // DEFAULT_ALL includes the vibrate bit, so the first post is refused; the notification
        // stored under id 7 must have that bit cleared.
        notification.defaults = Notification.DEFAULT_ALL;
        NotificationPoster.getInstance().post(app, notification, 7);
        assertEquals(0, notifications.getNotification(7).defaults & Notification.DEFAULT_VIBRATE);
    }
}
