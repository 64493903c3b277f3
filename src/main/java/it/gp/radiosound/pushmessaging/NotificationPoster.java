/*
 * Posts notifications through a single lazily created instance, counting each call that has both a
 * context and a notification. While enabled it notifies through NotificationManagerCompat, and on
 * a SecurityException it retries with only default sound and lights.
 */
package it.gp.radiosound.pushmessaging;

import android.app.Notification;
import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

import java.util.concurrent.atomic.AtomicInteger;

class NotificationPoster {

    public static NotificationPoster getInstance() {
        return NotificationPoster.InstanceHolder.INSTANCE;
    }

    // Instance members:
    private final AtomicInteger postCount = new AtomicInteger(0);
    private volatile boolean enabled = true;
    /**
     * The holder class is loaded on the first getInstance call, so the instance is created lazily
     * and, by class initialization rules, only once.
     */
    public static class InstanceHolder {
        private static final NotificationPoster INSTANCE = new NotificationPoster();
    }

    public void post(Context context, Notification notification, int notificationId) {
        if (context == null || notification == null) {
            // no context or notification was provided
            return;
        }
        // Counted before the enabled check, so calls made while disabled are counted too.
        postCount.incrementAndGet();
        if (enabled) {
            NotificationManagerCompat manager
                    = NotificationManagerCompat.from(context.getApplicationContext());
            try {
                manager.notify(notificationId, notification);
            } catch (SecurityException e) {
                // retry without vibration, with only the default sound and lights
                notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS;
                // If this retry also throws, the exception reaches the caller.
                manager.notify(notificationId, notification);
            }
        }
    }
}
