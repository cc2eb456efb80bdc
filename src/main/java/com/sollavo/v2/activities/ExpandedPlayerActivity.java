package com.sollavo.v2.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.bralevio.v2.rc.R;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.core.utils.DateHelper;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.v2.asynctasks.ShowSwitcherAsync;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.view.HeroViewV2;
import com.sollavo.v2.view.LikeView;
import com.sollavo.v2.view.RewindImageView;

/**
 * The full player of one show: its hero (image, title, like), its times, the live mark, seeking,
 * rewind and forward, speed, next and previous, and play/pause. It opens on the show of the
 * intent, else the one being played, else the one on air; AUTOPLAY starts it.
 */
public class ExpandedPlayerActivity extends DrawerBaseActivity implements View.OnClickListener {

    private static final String KEY_PREFIX = "com.sollavo.activities.expanded.";
    public static final String AUTOPLAY = KEY_PREFIX + "AUTOPLAY";
    public static final String FROMDEEPLINK = KEY_PREFIX + "FROMDEEPLINK";
    public static final String SHOW_MODEL_KEY = KEY_PREFIX + "SHOW_MODEL_KEY";
    public static final String ADD_DATE_KEY = KEY_PREFIX + "ADD DATE";
    public static final String USER_LOGGEDIN_KEY = KEY_PREFIX + "USER_LOGGEDIN_KEY";
    public static final String USER_SUBSCRIBED_KEY = KEY_PREFIX + "USER_SUBSCRIBED_KEY";
    public static final String BY_SHOWS_KEY = KEY_PREFIX + "BYSHOWS";
    public static final String CONTINUOUS_PLAY_KEY = "continuousPlay";

    /** The speeds the speed button steps through; PreferenceSettings keeps the place, 3 = normal. */
    private static final float[] SPEEDS = {0.5f, 0.75f, 0.9f, 1f, 1.25f, 1.5f, 2f};
    /** Seconds that rewind and forward jump. */
    private static final int JUMP_SECONDS = 15;
    private static final long PROGRESS_INTERVAL_MS = 1000;

    /** The YouTube app's package, which plays a video post's link. */
    private static final String YOUTUBE_PACKAGE = "com.google.android.youtube";

    private ShowModel mShow;
    private HeroViewV2 mHeroView;
    private TextView liveLabel;
    private TextView showTimes;
    private View seekContainer;
    private SeekBar seekBar;
    private TextView positionText;
    private TextView durationText;
    private ImageView playPauseButton;
    private ProgressBar bufferingBar;
    private View rewindButton;
    private View forwardButton;
    private TextView speedButton;

    private final Handler progressHandler = new Handler(Looper.getMainLooper());
    private final Runnable progressTick = new Runnable() {
        @Override
        public void run() {
            refreshProgress();
            progressHandler.postDelayed(this, PROGRESS_INTERVAL_MS);
        }
    };

    /**
     * The intent that plays a video post's link in the YouTube app, with its title and summary.
     *
     * @param fullScreen the video opens full screen
     * @param autoPlay   the video starts at once
     * @param lightbox   the video opens over the page that started it
     */
    public static Intent getVideoIntent(Context context, String url, String title, String summary,
                                        boolean fullScreen, boolean autoPlay, boolean lightbox) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                .setPackage(YOUTUBE_PACKAGE)
                .putExtra(Intent.EXTRA_TITLE, title)
                .putExtra(Intent.EXTRA_TEXT, summary)
                .putExtra("force_fullscreen", fullScreen)
                .putExtra("finish_on_ended", autoPlay)
                .putExtra("lightbox_mode", lightbox);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_expanded_player);
        lockDrawer();
        mHeroView = findViewById(R.id.showDetailsHeroView);
        mHeroView.removeCornerRadius();
        mHeroView.setAdAvailable(false);
        liveLabel = findViewById(R.id.expanded_live_label);
        showTimes = findViewById(R.id.expanded_show_times);
        seekContainer = findViewById(R.id.expanded_seek_container);
        seekBar = findViewById(R.id.expanded_seek_bar);
        positionText = findViewById(R.id.expanded_position);
        durationText = findViewById(R.id.expanded_duration);
        playPauseButton = findViewById(R.id.expanded_play_pause);
        bufferingBar = findViewById(R.id.expanded_buffering);
        rewindButton = findViewById(R.id.expanded_rewind);
        forwardButton = findViewById(R.id.expanded_forward);
        speedButton = findViewById(R.id.expanded_speed);
        for (int id : new int[]{R.id.expanded_close, R.id.expanded_play_pause, R.id.expanded_next,
                R.id.expanded_previous, R.id.expanded_speed, R.id.voice_recognition_button}) {
            findViewById(id).setOnClickListener(this);
        }
        RewindImageView.EventListenerHandler jump = (view, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP && PlaybackService.getInstance() != null) {
                PlaybackService.getInstance().rewindsPlayback(view == rewindButton ? -JUMP_SECONDS : JUMP_SECONDS);
                refreshProgress();
            }
        };
        ((RewindImageView) rewindButton).setOnEventListener(jump);
        ((RewindImageView) forwardButton).setOnEventListener(jump);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (fromUser && PlaybackService.getInstance() != null) {
                    // Stored before seeking, as onPositionSet does, so the old place doesn't win.
                    PlaybackService.getInstance().saveLatestPlayedStation(progress);
                    PlaybackService.getInstance().setPosition(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        if (SollavoDataStore.getInstance().getClientFeatures() != null
                && !SollavoDataStore.getInstance().getClientFeatures().isVoiceEnabled()) {
            findViewById(R.id.voice_recognition_button).setVisibility(View.GONE);
        }

        // The intent's show comes first, then the played show, then the latest played one
        // (on-demand-only apps) or the one on air.
        mShow = getIntent().getParcelableExtra(SHOW_MODEL_KEY);
        if (mShow == null) {
            mShow = PlaybackDataStore.getInstance().getPlayedShow();
        }
        if (mShow == null) {
            mShow = isOnDemandOnly ? getLatestPlayedShow() : SollavoDataStore.getInstance().getCurrentShow();
        }
        // Next and previous move through the list the player was opened from: the given switch
        // type, else the posts of its source for a continuous post, else the schedule's shows.
        boolean continuous = getIntent().getBooleanExtra(CONTINUOUS_PLAY_KEY, false);
        PreferenceSettings.getInstance().setSwitchType(ShowSwitcherAsync.SwitchType.fromKey(getIntent().getIntExtra(BY_SHOWS_KEY,
                (continuous ? ShowSwitcherAsync.SwitchType.PODCASTS : ShowSwitcherAsync.SwitchType.SHOWS).getKey())));
        showSpeed();
        if (mShow != null) {
            setupShow();
            if (savedInstanceState == null && getIntent().getBooleanExtra(AUTOPLAY, false)) {
                invokePlay();
            }
        }
        onPlaybackStateChanged(PlaybackServiceHelper.getPlaybackState());
    }

    private boolean isLive(ShowModel show) {
        return show.isLive() && show.getTense() == DateHelper.Tense.ONGOING;
    }

    /** The hero, the times and the controls that fit the show: a live show has no seeking. */
    private void setupShow() {
        mHeroView.setShow(mShow, LikeView.LikeViewState.HOME);
        boolean live = isLive(mShow);
        liveLabel.setVisibility(live ? View.VISIBLE : View.INVISIBLE);
        int onDemand = live ? View.GONE : View.VISIBLE;
        seekContainer.setVisibility(onDemand);
        rewindButton.setVisibility(onDemand);
        forwardButton.setVisibility(onDemand);
        speedButton.setVisibility(onDemand);
        String addDate = getIntent().getStringExtra(ADD_DATE_KEY);
        showTimes.setText(!TextUtils.isEmpty(addDate) ? addDate : getShowTimes(mShow));
    }

    /** "10:00 - 12:00" from the show's start and end, or "" without a start. */
    private String getShowTimes(ShowModel show) {
        try {
            String start = show.getStartTime(), end = show.getEndTime();
            if (start == null) {
                return "";
            }
            String times = DateUtils.formatDateTime(this, DateHelper.calendar(start).getTimeInMillis(), DateUtils.FORMAT_SHOW_TIME);
            return end == null ? times
                    : times + " - " + DateUtils.formatDateTime(this, DateHelper.calendar(end).getTimeInMillis(), DateUtils.FORMAT_SHOW_TIME);
        } catch (java.text.ParseException e) {
            return "";
        }
    }

    /**
     * Plays the show, unless it is already the one playing: live on the station's stream, else
     * on demand from this page's source. A premium show plays only for a registered subscriber.
     */
    private void invokePlay() {
        if (mShow.equals(PlaybackDataStore.getInstance().getPlayedShow()) && PlaybackServiceHelper.isPlaying()) {
            PlaybackService.setShouldReload(true);
            return;
        }
        if (mShow.isPremium() && !(getIntent().getBooleanExtra(USER_LOGGEDIN_KEY, false)
                && getIntent().getBooleanExtra(USER_SUBSCRIBED_KEY, false))) {
            Toast.makeText(this, LocaleUtils.getInstance().getString(R.string.expanded_premium_only), Toast.LENGTH_LONG).show();
            return;
        }
        if (isLive(mShow)) {
            PlaybackServiceHelper.playLive(this);
        } else {
            PlaybackService.setShouldReload(true);
            PlaybackServiceHelper.play(this, mShow, getPageSourceValue());
            PlaybackDataStore.getInstance().setPlayedShow(mShow);
        }
        refreshMiniPlayer();
    }

    private void showSpeed() {
        float speed = SPEEDS[PreferenceSettings.getInstance().getSpeedPosition()];
        speedButton.setText(getString(R.string.expanded_speed, speed == (int) speed ? String.valueOf((int) speed) : String.valueOf(speed)));
    }

    /** The next speed of the list, after the last the first. */
    private void changeSpeed() {
        int position = (PreferenceSettings.getInstance().getSpeedPosition() + 1) % SPEEDS.length;
        PreferenceSettings.getInstance().setSpeedPosition(position);
        if (PlaybackService.getInstance() != null) {
            PlaybackService.getInstance().setPlayerSpeed(SPEEDS[position], 1f);
        }
        showSpeed();
    }

    private void refreshProgress() {
        if (mShow == null || isLive(mShow)) {
            return;
        }
        int duration = Math.max(0, PlaybackServiceHelper.getDuration());
        int position = Math.max(0, PlaybackServiceHelper.getPosition());
        seekBar.setMax(duration);
        seekBar.setProgress(position);
        positionText.setText(DateUtils.formatElapsedTime(position / 1000));
        durationText.setText(DateUtils.formatElapsedTime(duration / 1000));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.expanded_close) {
            closeExpandedPlayer();
        } else if (id == R.id.expanded_play_pause) {
            if (PlaybackServiceHelper.isPlaying() || PlaybackServiceHelper.isBuffering()) {
                onPauseTapped();
            } else if (mShow != null && !mShow.equals(PlaybackDataStore.getInstance().getPlayedShow())) {
                invokePlay();
            } else {
                onPlayTapped();
            }
        } else if (id == R.id.expanded_next) {
            playNext();
        } else if (id == R.id.expanded_previous) {
            playPrevious();
        } else if (id == R.id.expanded_speed) {
            changeSpeed();
        } else if (id == R.id.voice_recognition_button) {
            onVoiceButtonPressed();
        }
    }

    @Override
    public void onBackPressed() {
        closeExpandedPlayer();
    }

    /** Leaves the player; opened from a deep link, the main screen opens under it. */
    @Override
    protected void closeExpandedPlayer() {
        if (getIntent().getBooleanExtra(FROMDEEPLINK, false)) {
            startActivity(new Intent(this, TabsBaseActivity.class));
        }
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        PlaybackDataStore.getInstance().registerListener(this, PlaybackDataStore.PLAYED_SHOW_CHANGED_NOTIFICATION);
        progressHandler.post(progressTick);
    }

    @Override
    protected void onStop() {
        progressHandler.removeCallbacks(progressTick);
        PlaybackDataStore.getInstance().unregisterListener(this, PlaybackDataStore.PLAYED_SHOW_CHANGED_NOTIFICATION);
        super.onStop();
    }

    /**
     * Leaving for good with nothing playing or buffering stops the service; what plays keeps
     * playing. The now-playing show is kept when the player was opened from the notification.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (isFinishing() && !PlaybackServiceHelper.isPlaying() && !PlaybackServiceHelper.isBuffering()) {
            boolean fromNotification = PreferenceSettings.getInstance().getOpenedFromNotification();
            PreferenceSettings.getInstance().setOpenedFromNotification(false);
            PlaybackServiceHelper.stop(this, !isOnDemandOnly && !fromNotification);
        }
    }

    @Override
    protected void notifiedModelFetched(String notification, Object object) {
        super.notifiedModelFetched(notification, object);
        if (PlaybackDataStore.PLAYED_SHOW_CHANGED_NOTIFICATION.equals(notification) && object != null && mShow != object) {
            mShow = (ShowModel) object;
            setupShow();
        }
    }

    /** The played show keeps the page; only a player without a show takes the one on air. */
    @Override
    protected void onNewCurrentShow(ShowModel currentShow) {
        super.onNewCurrentShow(currentShow);
        if (mShow == null && currentShow != null) {
            mShow = currentShow;
            setupShow();
        }
    }

    /** While the live show plays, the song on air shows in the hero. */
    @Override
    protected void refreshPage(ShowModel show, SongModel song, boolean isOnAir) {
        if (mShow != null && isLive(mShow) && isOnAir && song != null) {
            mHeroView.setSong(song, LikeView.LikeViewState.HOME);
        }
    }

    @Override
    protected void onPlaybackStateChanged(PlaybackService.PlaybackState state) {
        boolean loading = state == PlaybackService.PlaybackState.LOADING;
        bufferingBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        playPauseButton.setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
        playPauseButton.setImageResource(state == PlaybackService.PlaybackState.PLAYING
                ? R.drawable.ic_player_pause : R.drawable.ic_player_play);
        refreshProgress();
    }

    @Override
    protected String getTip() {
        return LocaleUtils.getInstance().getString(R.string.voice_dialog_tip_live)
                + LocaleUtils.getInstance().getString(R.string.voice_dialog_tip_stop)
                + LocaleUtils.getInstance().getString(R.string.voice_dialog_tip_close_page);
    }

    @Override
    protected PageModel.Type getDrawerItemType() {
        return PageModel.Type.FULLPLAYERHOME;
    }

    @Override
    protected RecyclerView getScrollView() {
        return null;
    }
}
