package com.sollavo.testing;

import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The system's relay between a media session and its controllers, as the host gives it: what a
 * session publishes as its metadata, its controllers read (Robolectric's controllers see none).
 * Registered in robolectric.properties.
 */
public class MediaSessionRelay {

    private static final Map<MediaSession.Token, MediaMetadata> published = new ConcurrentHashMap<>();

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
    }

    @Implements(MediaController.class)
    public static class Controller extends ShadowMediaController {
        @RealObject
        private MediaController controller;

        @Override
        @Implementation
        protected MediaMetadata getMetadata() {
            MediaMetadata set = super.getMetadata();
            return set != null ? set : published.get(controller.getSessionToken());
        }
    }
}
