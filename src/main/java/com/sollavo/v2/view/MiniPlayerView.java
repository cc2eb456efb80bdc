package com.sollavo.v2.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bralevio.v2.rc.R;
import com.sollavo.core.player.PlaybackService;

/**
 * The mini player at the bottom of a page: what plays (or what is on air) and a play/pause
 * button that follows the playback state.
 */
public class MiniPlayerView extends LinearLayout {

    /** Which player a page's list feeds: the live stream or on-demand episodes. */
    public enum PlayerType {
        LIVEPLAYER, ONDEMANDPLAYER
    }

    private final TextView title;
    private final TextView subtitle;
    private final ImageButton playPause;

    public MiniPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.mini_player, this, true);
        title = findViewById(R.id.mini_player_title);
        subtitle = findViewById(R.id.mini_player_subtitle);
        playPause = findViewById(R.id.mini_player_play_pause);
    }

    public void setOnPlayPauseListener(OnClickListener listener) {
        playPause.setOnClickListener(listener);
    }

    public void bind(String titleText, String subtitleText, PlaybackService.PlaybackState state) {
        title.setText(titleText);
        subtitle.setText(subtitleText);
        boolean playing = state == PlaybackService.PlaybackState.PLAYING || state == PlaybackService.PlaybackState.LOADING;
        playPause.setImageResource(playing ? R.drawable.ic_player_pause : R.drawable.ic_player_play);
        playPause.setContentDescription(getContext().getString(playing ? R.string.mini_player_pause : R.string.mini_player_play));
        playPause.setActivated(playing);
    }
}
