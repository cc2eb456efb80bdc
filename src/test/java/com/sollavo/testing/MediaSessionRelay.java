/*
 * Shadows for MediaSession, its controllers and their transport controls share two static maps
 * keyed by session token. A session's setMetadata and setCallback write to these maps. A
 * controller's getMetadata reads the published metadata, and its transport controls look up the
 * callback and post each request to the main looper. Because the maps are static, an entry lasts
 * beyond any single object until the session sets null.
 */
package com.sollavo.testing;

import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * The system's relay between a media session and its controllers, as the host gives it: what a
 * session publishes as its metadata, its controllers read, and what a controller asks of its
 * transport controls reaches the session's callback (Robolectric relays neither). Registered in
 * robolectric.properties.
 */
public class MediaSessionRelay {

    /**
     * Both maps are concurrent because sessions and controllers may touch them from different
     * threads; the key is the session token that controllers are built from.
     */
    private static final Map<MediaSession.Token, MediaMetadata> published = new ConcurrentHashMap<>();
    private static final Map<MediaSession.Token, MediaSession.Callback> callbacks = new ConcurrentHashMap<>();

    @Implements(MediaSession.class)
    public static class Session extends ShadowMediaSession {
        @RealObject
        private MediaSession session;

        @Implementation
        protected void setMetadata(MediaMetadata metadata) {
            if (metadata != null) {
                published.put(session.getSessionToken(), metadata);
            } else {
                published.remove(session.getSessionToken());
            }
        }

        @Implementation
        protected void setCallback(MediaSession.Callback callback, Handler handler) {
            // Calls the real MediaSession.setCallback first so the session keeps its own handling,
            // then records the callback for the transport controls.
            Shadow.directlyOn(session, MediaSession.class, "setCallback",
                    ReflectionHelpers.ClassParameter.from(MediaSession.Callback.class, callback),
                    ReflectionHelpers.ClassParameter.from(Handler.class, handler));
            if (callback != null) {
                callbacks.put(session.getSessionToken(), callback);
            } else {
                callbacks.remove(session.getSessionToken());
            }
        }
    }

    @Implements(MediaController.TransportControls.class)
    public static class Controls {
        @RealObject
        private MediaController.TransportControls controls;

        /** Runs the request on the session's callback, on the main thread as the system does. */
        private void relay(Consumer<MediaSession.Callback> request) {
            // "this$0" is the synthetic outer-instance field of the inner TransportControls class,
            // which gives the controller these controls belong to.
            MediaController controller = ReflectionHelpers.getField(controls, "this$0");
            MediaSession.Callback callback = callbacks.get(controller.getSessionToken());
            // With no callback registered for the token, the request is dropped without error.
            if (callback != null) {
                // Posting means the callback runs only when the main looper is idled, as the await
                // helpers do, not during the call itself.
                new Handler(Looper.getMainLooper()).post(() -> request.accept(callback));
            }
        }

        @Implementation
        protected void playFromMediaId(String mediaId, Bundle extras) {
            relay(callback -> callback.onPlayFromMediaId(mediaId, extras));
        }

        @Implementation
        protected void playFromSearch(String query, Bundle extras) {
            relay(callback -> callback.onPlayFromSearch(query, extras));
        }
    }

    @Implements(MediaController.class)
    public static class Controller extends ShadowMediaController {
        @RealObject
        private MediaController controller;

        @Override
        @Implementation
        protected MediaMetadata getMetadata() {
            // The shadow's own metadata wins; the published map is read only when the shadow holds
            // none.
            MediaMetadata set = super.getMetadata();
            return set != null ? set : published.get(controller.getSessionToken());
        }
    }
}
