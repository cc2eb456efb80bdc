package com.sollavo.core.player;

import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;

/**
 * Audio focus for the playback service: media playback that gains focus, may get it later
 * (delayed) and pauses itself instead of being ducked. The service hears the focus changes.
 */
class CompatFroyo {

    private static AudioFocusRequest focusRequest;

    /** Builds the focus request; the service must already be running. */
    static void createAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build())
                    .setAcceptsDelayedFocusGain(true)
                    .setOnAudioFocusChangeListener(PlaybackService.getInstance())
                    .build();
        }
    }

    /** AUDIOFOCUS_REQUEST_GRANTED, _FAILED or _DELAYED. */
    static int requestAudioFocus(AudioManager audioManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return audioManager.requestAudioFocus(focusRequest);
        }
        return audioManager.requestAudioFocus(PlaybackService.getInstance(), AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
    }

    static void abandonAudioFocus(AudioManager audioManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioManager.abandonAudioFocusRequest(focusRequest);
        } else {
            audioManager.abandonAudioFocus(PlaybackService.getInstance());
        }
    }
}
