package com.sollavo.v2.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;


import com.bralevio.v2.rc.R;
import com.sollavo.core.clients.DataStore;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.PlayingSongsModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.v2.view.MiniPlayerView;

/**
 * A page with the player: it hears the data store and the playback service, refreshes the page
 * on what is on air and owns the mini player.
 */
public abstract class PlayerBaseActivity extends TrackableActivity implements DataStore.ModelsListener {

    private MiniPlayerView miniPlayer;

    private final BroadcastReceiver playbackStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Object state = intent.getSerializableExtra(PlaybackService.PLAYBACK_STATE_KEY);
            if (state instanceof PlaybackService.PlaybackState) {
                onPlaybackStateChanged((PlaybackService.PlaybackState) state);
                refreshMiniPlayer();
            }
        }
    };

    protected abstract void notifiedModelFetched(String notificationName, Object model);

    protected abstract void notifiedModelFetchFailed(String notificationName, Throwable error);

    protected abstract void refreshPage(ShowModel show, SongModel song, boolean isOnAir);

    protected abstract void onPlaybackStateChanged(PlaybackService.PlaybackState state);

    protected abstract int getNavigationResId();

    /** The source of the page's content, as the intent that opened it names it. */
    protected String getPageSourceValue() {
        return getIntent().getStringExtra("source");
    }

    @Override
    protected void onContentViewSet() {
        super.onContentViewSet();
        miniPlayer = findViewById(R.id.mini_player);
        if (miniPlayer != null) {
            miniPlayer.setOnPlayPauseListener(v -> togglePlayback());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter(PlaybackService.MESSAGE_PLAYBACK_STATE_CHANGED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(playbackStateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(playbackStateReceiver, filter);
        }
        SollavoDataStore dataStore = SollavoDataStore.getInstance();
        dataStore.registerListeners(this, SollavoDataStore.CURRENT_SHOW_NOTIFICATION, SollavoDataStore.PLAYING_SONGS_NOTIFICATION);
        // what is already loaded shows now; the fetches refresh the page as they arrive
        ShowModel show = dataStore.getCurrentShow();
        PlayingSongsModel songs = dataStore.getPlayingSongs();
        if (show != null || songs != null) {
            refreshPageOnAir();
        }
        refreshMiniPlayer();
    }

    @Override
    protected void onStop() {
        unregisterReceiver(playbackStateReceiver);
        SollavoDataStore.getInstance().unregisterListeners(this, SollavoDataStore.CURRENT_SHOW_NOTIFICATION,
                SollavoDataStore.PLAYING_SONGS_NOTIFICATION);
        super.onStop();
    }

    @Override
    public void onModelFetched(String notificationName, Object model) {
        notifiedModelFetched(notificationName, model);
        if (SollavoDataStore.CURRENT_SHOW_NOTIFICATION.equals(notificationName)
                || SollavoDataStore.PLAYING_SONGS_NOTIFICATION.equals(notificationName)) {
            refreshPageOnAir();
            refreshMiniPlayer();
        }
    }

    /** Refreshes the page on the show on air and the song, as the data store has them. */
    private void refreshPageOnAir() {
        PlayingSongsModel songs = SollavoDataStore.getInstance().getPlayingSongs();
        refreshPage(SollavoDataStore.getInstance().getCurrentShow(), songs != null ? songs.getCurrentSong() : null,
                songs != null && songs.getIsLive());
    }

    @Override
    public void onModelFetchFailed(String notificationName, Throwable error) {
        notifiedModelFetchFailed(notificationName, error);
    }

    /** Shows the played show (else the one on air) and the playback state in the mini player. */
    protected void refreshMiniPlayer() {
        if (miniPlayer == null) {
            return;
        }
        ShowModel show = PlaybackDataStore.getInstance().getPlayedShow();
        if (show == null) {
            show = SollavoDataStore.getInstance().getCurrentShow();
        }
        PlayingSongsModel songs = SollavoDataStore.getInstance().getPlayingSongs();
        SongModel song = songs != null ? songs.getCurrentSong() : null;
        String title = show != null ? show.getName() : SollavoDataStore.getInstance().getCurrentStationName();
        String subtitle = song != null ? song.getTitle() + " - " + song.getArtist() : SollavoDataStore.getInstance().getCurrentStationName();
        miniPlayer.bind(title, subtitle, PlaybackServiceHelper.getPlaybackState());
    }

    /** Pauses what plays; otherwise resumes a paused show or plays the station live. */
    protected void togglePlayback() {
        if (PlaybackServiceHelper.isPlaying() || PlaybackServiceHelper.isBuffering()) {
            PlaybackServiceHelper.pause(this);
        } else if (PlaybackServiceHelper.getPlaybackState() == PlaybackService.PlaybackState.PAUSED) {
            PlaybackServiceHelper.resume(this);
        } else {
            PlaybackServiceHelper.playLive(this);
        }
        refreshMiniPlayer();
    }

    /**
     * Starts the activity from this page.
     *
     * @param animate    the new page slides up over this one
     * @param finishPage this page closes behind it
     * @param clearTop   pages above an earlier copy of it close
     */
    public void startActivity(Intent intent, Bundle options, boolean animate, boolean finishPage, boolean clearTop) {
        if (clearTop) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        startActivity(intent, options);
        if (animate) {
            overridePendingTransition(R.anim.push_up, R.anim.hold);
        }
        if (finishPage) {
            finish();
        }
    }
}
