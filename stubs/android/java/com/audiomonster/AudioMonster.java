/*
 * STAND-IN for the AudioMonster SDK, which can't be had: no registry serves it and its source is not
 * public. This class only records what the app gives it — the context and api key of init, the player
 * of initPlayer and every addData(key, value) in order — and sends nothing anywhere. Tests read the
 * records through the getters below. Its resources (com.audiomonster.R) come from the library folder
 * stubs/android/audiomonster, which tools/aapt-package.sh merges like an unpacked AAR.
 */
package com.audiomonster;

import android.content.Context;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.ExoPlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class AudioMonster {

    /** Track fields with keys of their own. */
    public enum AudioTrackField {
        PARENT_ID("PARENT_ID"),
        URL("URL");

        public final String key;

        AudioTrackField(String key) {
            this.key = key;
        }
    }

    @Nullable private static volatile AudioMonster instance;

    private final Context context;
    private final String apiKey;
    @Nullable private volatile ExoPlayer player;
    private final List<String[]> data = new ArrayList<>();

    private AudioMonster(Context context, String apiKey) {
        this.context = context;
        this.apiKey = apiKey;
    }

    /** The instance of the last init; null before init. */
    @Nullable
    public static AudioMonster getInstance() {
        return instance;
    }

    /** Makes a new instance, which replaces an earlier one (with what that one recorded). */
    public static void init(Context context, String apiKey) {
        instance = new AudioMonster(context, apiKey);
    }

    /** Stand-in only: forgets the instance, as before init. */
    public static void reset() {
        instance = null;
    }

    public void initPlayer(ExoPlayer player) {
        this.player = player;
    }

    public void addData(String key, String value) {
        synchronized (data) {
            data.add(new String[] {key, value});
        }
    }

    public Context getContext() {
        return context;
    }

    public String getApiKey() {
        return apiKey;
    }

    @Nullable
    public ExoPlayer getPlayer() {
        return player;
    }

    /** Every (key, value) given to addData, in order. */
    public List<String[]> getData() {
        synchronized (data) {
            List<String[]> copy = new ArrayList<>();
            for (String[] pair : data) copy.add(pair.clone());
            return Collections.unmodifiableList(copy);
        }
    }

    /** The last value given for each key, keys in the order they first came. */
    public Map<String, String> getLatestData() {
        Map<String, String> latest = new LinkedHashMap<>();
        for (String[] pair : getData()) latest.put(pair[0], pair[1]);
        return latest;
    }
}
