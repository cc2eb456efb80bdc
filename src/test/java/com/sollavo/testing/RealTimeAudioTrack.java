package com.sollavo.testing;

import android.media.AudioTrack;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * The device's audio output, as the host gives it: a track plays what it was written at its
 * sample rate, as the device's clock runs, and not faster (Robolectric's own track plays all it
 * gets at once). Registered in robolectric.properties.
 */
@Implements(AudioTrack.class)
public class RealTimeAudioTrack extends ShadowAudioTrack {

    @RealObject
    private AudioTrack track;

    private long playedMs;
    private long playingSinceMs = -1;

    private long playedFrames() {
        long ms = playedMs + (playingSinceMs >= 0 ? SystemClock.elapsedRealtime() - playingSinceMs : 0);
        return ms * track.getSampleRate() / 1000;
    }

    @Override
    @Implementation
    protected int getPlaybackHeadPosition() {
        return (int) Math.min(super.getPlaybackHeadPosition(), playedFrames());
    }

    @Override
    @Implementation
    protected void play() {
        super.play();
        if (playingSinceMs < 0) {
            playingSinceMs = SystemClock.elapsedRealtime();
        }
    }

    @Implementation
    protected void native_pause() {
        if (playingSinceMs >= 0) {
            playedMs += SystemClock.elapsedRealtime() - playingSinceMs;
            playingSinceMs = -1;
        }
    }

    @Implementation
    protected void native_stop() {
        native_pause();
    }

    @Override
    @Implementation
    protected void flush() {
        super.flush();
        playedMs = 0;
        if (playingSinceMs >= 0) {
            playingSinceMs = SystemClock.elapsedRealtime();
        }
    }
}
