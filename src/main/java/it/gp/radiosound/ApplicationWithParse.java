/*
 * Sets up the process once: it stores the Application in a static field, registers a lifecycle
 * listener, initializes the Parse SDK from string resources and saves the device installation in
 * the background, then creates three notification channels on Android 8.0 and up. The listener
 * reacts only to StartActivity and keeps its latest transition in a single state field. Other code
 * reads that state through getInstance().getLifecycleCallbacks().getState().
 */
package it.gp.radiosound;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;
import android.os.Bundle;

import com.parse.Parse;
import com.parse.ParseInstallation;

import it.gp.radiosound.ui.StartActivity;

/**
 * Initializes Parse and the notification channels, and follows StartActivity's lifecycle so that
 * PlayerService's exit command knows whether the main screen is shown, stopped or gone.
 */
public class ApplicationWithParse extends Application {

    public enum AppState { NOTSTARTED, STARTED, STOPPED, DESTROYED }

    /**
     * Set in onCreate, so getInstance returns null to any caller that runs before the Application
     * has been created.
     */
    private static ApplicationWithParse instance;

    private final LifecycleCallbacks lifecycleCallbacks = new LifecycleCallbacks();

    public static ApplicationWithParse getInstance() {
        return instance;
    }

    public LifecycleCallbacks getLifecycleCallbacks() {
        return lifecycleCallbacks;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Registered before any activity exists, so the first StartActivity start is seen and the
        // state leaves NOTSTARTED.
        registerActivityLifecycleCallbacks(lifecycleCallbacks);
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_application_id))
                .clientKey(getString(R.string.parse_client_key))
                .server(getString(R.string.parse_server_url))
                .build());
        // The save runs asynchronously; its result is neither awaited nor checked here.
        ParseInstallation.getCurrentInstallation().saveInBackground();
        // Channels exist only from API 26, so older versions skip this step. Creating an existing
        // channel id again on later launches does not reset the importance the user chose.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            // Notifications must name the ids "on_air", "sound_up" and "news" to be posted into
            // these channels.
            manager.createNotificationChannel(new NotificationChannel("on_air", "On Air", NotificationManager.IMPORTANCE_LOW));
            manager.createNotificationChannel(new NotificationChannel("sound_up", "Sound Up", NotificationManager.IMPORTANCE_HIGH));
            manager.createNotificationChannel(new NotificationChannel("news", "News", NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    /**
     * The state of the last StartActivity: STARTED while it is visible, STOPPED when hidden,
     * DESTROYED once it is gone, NOTSTARTED before the first one.
     */
    public static class LifecycleCallbacks implements ActivityLifecycleCallbacks {
        /**
         * Only StartActivity events change it. Opening another activity over StartActivity shows
         * as STOPPED once StartActivity receives onStop, and returning to it shows STARTED again.
         */
        private AppState state = AppState.NOTSTARTED;

        public AppState getState() {
            return state;
        }

        @Override
        public void onActivityStarted(Activity activity) {
            if (activity instanceof StartActivity) state = AppState.STARTED;
        }

        @Override
        public void onActivityStopped(Activity activity) {
            if (activity instanceof StartActivity) state = AppState.STOPPED;
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            if (activity instanceof StartActivity) state = AppState.DESTROYED;
        }

        /**
         * The remaining callbacks are required by the interface and change no state.
         */
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }
    }
}
