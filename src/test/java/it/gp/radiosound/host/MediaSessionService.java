/*
 * Shadows that stand in for the system's media session service under Robolectric. Every
 * MediaSession constructed registers its Session shadow in a static list, and the session's
 * metadata, playback state and callback are stored on that shadow. Controller getters and
 * Transport commands use find to look the session up by the controller's token. A controller
 * therefore reads what the session last set, and commands reach the session's callback. A released
 * session leaves the list, and the Resetter clears it between tests.
 */
package it.gp.radiosound.host;

import android.content.Context;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Bundle;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's media session service, which Robolectric leaves out: what a session sets (metadata,
 * playback state) its controllers read, and what a controller's transport controls send reaches
 * the session's callback on its handler.
 */
public final class MediaSessionService {

    /**
     * Live sessions in the order they were constructed. find returns the first match, and a
     * released session is removed so its token no longer resolves.
     */
    private static final List<Session> sessions = new ArrayList<>();

    private MediaSessionService() {
    }

    static Session find(MediaSession.Token token) {
        for (Session session : sessions) {
            // Identity is checked before equals, so a controller holding either the very token or
            // an equal copy finds the session. A null result means no live session matches, and
            // callers then fall back to Robolectric's own behaviour.
            if (session.realSession.getSessionToken() == token || session.realSession.getSessionToken().equals(token)) {
                return session;
            }
        }
        return null;
    }

    /**
     * Represents one callback invocation, so Transport can describe each command as a lambda while
     * Session decides which thread it runs on.
     */
    interface Call {
        void on(MediaSession.Callback callback);
    }

    @Implements(MediaSession.class)
    public static class Session extends ShadowMediaSession {
        @RealObject MediaSession realSession;
        MediaMetadata metadata;
        PlaybackState state;
        private MediaSession.Callback callback;
        private Handler handler;

        @Implementation
        protected void __constructor__(Context context, String tag) {
            super.__constructor__(context, tag);
            sessions.add(this);
        }

        @Implementation
        protected void setMetadata(MediaMetadata metadata) {
            this.metadata = metadata;
        }

        @Implementation
        protected void setPlaybackState(PlaybackState state) {
            this.state = state;
        }

        @Implementation
        protected void setCallback(MediaSession.Callback callback, Handler handler) {
            this.callback = callback;
            this.handler = handler;
        }

        @Implementation
        protected void release() {
            sessions.remove(this);
        }

        /**
         * The callback is captured in target before posting, so a later setCallback does not
         * redirect a call already posted. With no callback the command is dropped. With a handler,
         * the command runs only once that handler's looper is idled, for example by
         * OnAirTest.waitFor.
         */
        void deliver(final Call call) {
            if (callback == null) {
                return;
            }
            final MediaSession.Callback target = callback;
            if (handler == null) {
                call.on(target);
            } else {
                handler.post(() -> call.on(target));
            }
        }

        /**
         * Robolectric calls this between tests, so a session left unreleased by one test cannot
         * answer another test's controllers.
         */
        @Resetter
        public static void forgetSessions() {
            sessions.clear();
        }
    }

    @Implements(MediaController.class)
    public static class Controller extends ShadowMediaController {
        @RealObject MediaController realController;

        @Override
        @Implementation
        protected MediaMetadata getMetadata() {
            // A controller whose token matches no live session keeps the parent shadow's answer.
            Session session = find(realController.getSessionToken());
            return session == null ? super.getMetadata() : session.metadata;
        }

        @Override
        @Implementation
        protected PlaybackState getPlaybackState() {
            Session session = find(realController.getSessionToken());
            return session == null ? super.getPlaybackState() : session.state;
        }
    }

    @Implements(MediaController.TransportControls.class)
    public static class Transport {
        @RealObject MediaController.TransportControls realControls;

        private void send(Call call) {
            // this$0 is the enclosing MediaController of the TransportControls instance. Its token
            // picks the session, and a command for a session that is not live is dropped.
            MediaController controller = ReflectionHelpers.getField(realControls, "this$0");
            Session session = find(controller.getSessionToken());
            if (session != null) {
                session.deliver(call);
            }
        }

        @Implementation
        protected void play() {
            send(MediaSession.Callback::onPlay);
        }

        @Implementation
        protected void pause() {
            send(MediaSession.Callback::onPause);
        }

        @Implementation
        protected void stop() {
            send(MediaSession.Callback::onStop);
        }

        @Implementation
        protected void playFromMediaId(String mediaId, Bundle extras) {
            send(callback -> callback.onPlayFromMediaId(mediaId, extras));
        }

        @Implementation
        protected void playFromSearch(String query, Bundle extras) {
            send(callback -> callback.onPlayFromSearch(query, extras));
        }

        @Implementation
        protected void sendCustomAction(String action, Bundle args) {
            // A null args becomes an empty Bundle, so the callback always receives extras; for
            // example, sendCustomAction("x", null) reaches onCustomAction("x", an empty Bundle).
            Bundle delivered = args == null ? new Bundle() : args;
            send(callback -> callback.onCustomAction(action, delivered));
        }
    }
}
