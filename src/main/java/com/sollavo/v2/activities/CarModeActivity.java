/*
 * Runs a full-screen car-mode player screen that shows the playing show or song in a hero view,
 * with a title, a subtitle, a play/stop control and a voice button. The show comes from the
 * launching intent, else from the playback store's played show, else from the last played show
 * (on-demand builds) or the current station show. On first creation, onCreate may start playback
 * through invokePlay, which picks direct play, a link check, an external link or live playback by
 * the show's tense and client features. Between onStart and onStop the screen listens for
 * played-show changes, and it redraws through refreshPage and onPlaybackStateChanged. When it
 * pauses while finishing and nothing is playing or buffering, it stops the playback service.
 */
package com.sollavo.v2.activities;

import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.clients.RemindersManager;
import com.sollavo.core.clients.ShowsDownloadManager;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.PodcastOnlyModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.core.player.PlayerWrapper;
import com.sollavo.core.utils.DateHelper;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.analytics.AnalyticsHelper;
import com.sollavo.v2.asynctasks.ShowSwitcherAsync;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.utils.LinkChecker;
import com.sollavo.v2.utils.SpeechToTextUtil;
import com.sollavo.v2.view.HeroViewV2;
import com.sollavo.v2.view.LikeView;
import com.bralevio.v2.rc.R;

import java.util.EnumSet;

/**
 * Acts as the click listener for the play/stop and voice controls, and as the reminders listener,
 * whose callbacks only detach it again.
 */
public class CarModeActivity extends DrawerBaseActivity implements RemindersManager.Listener, View.OnClickListener {

    private final static String TAG = "ExpandedPlayerActivity";
    protected static final String URL_KEY = "com.sollavo.kiss.WebActivity.WEB_URL_KEY";

    protected static final String TITLE_KEY = "com.sollavo.kiss.WebActivity.WEB_TITLE_KEY";

    protected static final String SUMMARY_KEY = "com.sollavo.kiss.WebActivity.WEB_SUMMARY_KEY";

    protected static final String SHOW_MENU_BUTTON_KEY = "com.sollavo.kiss.WebActivity.SHOW_MENU_BUTTON_KEY";

    protected static final String ALLOW_LANDSCAPE_KEY = "com.sollavo.kiss.WebActivity.ALLOW_LANDSCAPE_KEY";

    /**
     * Extra holding a parcelable ShowModel; onCreate reads it as the first source for mShow.
     */
    public static final String SHOW_MODEL_KEY = "com.sollavo.kiss.showdetails.SHOW_MODEL_KEY";

    /**
     * Boolean extra; when true, invokePlay takes the same direct-play branch as a past show,
     * whatever the show's tense.
     */
    public static final String ENDLESS_KEY = "com.sollavo.kiss.showdetails.ENDLESS";

    /**
     * Int extra, default 0, mapped through SwitchType.fromKey and stored in preferences in
     * onCreate.
     */
    public static final String BY_SHOWS_KEY = "com.sollavo.kiss.showdetails.BYSHOWS";

    /**
     * String extra; the value "hero" turns off autoplay through shouldStartPlay.
     */
    public static final String SHAREDNAME_KEY = "com.sollavo.kiss.showdetails.SHAREDNAME";

    /**
     * Boolean extra, default false; autoplay happens only when it is true.
     */
    public static final String AUTOPLAY = "com.sollavo.kiss.showdetails.AUTOPLAY";

    /**
     * Show this screen is bound to; it may stay null when no source yields one, so the lifecycle
     * methods that use it check for null first.
     */
    private ShowModel mShow;

    private HeroViewV2 mHeroView;

    ImageView closeCarMode;
    TextView seekTitle;
    TextView seekSubTitle;


    View playStopHolder;
    ImageView playStopButton;
    ImageView voiceButton;
    TextView exitTitle;

    ProgressBar mProgressBar;
    /**
     * False only when the launch came with shared name "hero"; it gates autoplay in onCreate.
     */
    boolean shouldStartPlay;

    /**
     * Applies a MULTIPLY tint to the given drawable in place and returns the same instance, so any
     * drawable sharing its state is also tinted unless it was mutated first.
     */
    public Drawable getDrawableInColor(Drawable mDrawable, int color) {
        mDrawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));
        return mDrawable;
    }

    /**
     * True when ExoPlayer is not enabled and the show is not both endless and live; for example,
     * an endless show that is not live still needs the check.
     */
    private boolean shouldCheckLink() {
       return  (!SollavoDataStore.getInstance().getClientFeatures().getShouldUseExoPlayer() &&
               (!mShow.isEndless() || !mShow.isLive()));
    }


    /**
     * Strips the hero view's decoration (corners, blur, info, like view, ad) for the car layout,
     * then invalidates it so it redraws with these settings.
     */
    private void configureHeroView(HeroViewV2 heroView) {
        heroView.removeCornerRadius();
        heroView.setBlurBackground(false);
        heroView.setShowInfoVisibility(false);
        heroView.setLikeViewVisibility(false);
        heroView.setAdAvailable(false);
        heroView.configureHeroImage();
        heroView.invalidate();
    }


    /**
     * Returns the station name when the show is live and the song has an artist, or when there is
     * no show; otherwise it returns the show summary. For example, a live show with a known artist
     * gives the station name, and a non-live show gives its summary.
     */
    private String getSubtitle(SongModel song, ShowModel show, boolean isLive) {
        String songArtist = song != null ? song.getArtist() : null;
        return (isLive && songArtist != null) || show == null ?
                SollavoDataStore.getInstance().getCurrentStationName() : show.getSummary();
    }

    /**
     * Uses the show name unless the show is live and the song has a title, in which case the song
     * title wins. An empty or null result falls back to the station name; for example, live with
     * no song and no show gives null, and so the station name.
     */
    private String getTitle(ShowModel show, SongModel song, boolean isLive) {

        String songTitle = song != null ? song.getTitle() : null;
        String title = (!isLive || songTitle == null) && show != null ?
                show.getName() : songTitle;
        if (TextUtils.isEmpty(title)) {
            return SollavoDataStore.getInstance().getCurrentStationName();
        }
        return title;
    }

    /**
     * Fills mShow only if the intent gave none, trying the played show first, then the last played
     * or current show depending on the on-demand mode.
     */
    private void setupExpandedPlayer() {
        if (mShow == null) {
            mShow = PlaybackDataStore.getInstance().getPlayedShow();
            if (mShow == null) {
                if(isOnDemandOnly) mShow = getLatestPlayedShow();
                else mShow = SollavoDataStore.getInstance().getCurrentShow();
            }
        }
        // When every source is empty, this only logs, and mShow stays null for the null checks
        // further on.
        if (mShow == null) {
            Log.e(TAG, "onCreate. Show is null. Closing activity.");
            return;
        }
    }

    private void setupHeroView() {
        mHeroView.setShow(mShow, LikeView.LikeViewState.CAR);
    }


    /**
     * Returns true without inflating anything; together with shouldInflateMenu returning false,
     * this leaves the toolbar menu empty.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Back press and the toolbar home button both leave through closeExpandedPlayer.
     */
    @Override
    public void onBackPressed() {
        closeExpandedPlayer();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            closeExpandedPlayer();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The CAR page type also selects the page model that isFloatingPage reads.
     */
    @Override
    protected PageModel.Type getDrawerItemType() {
        return PageModel.Type.CAR;
    }

    @Override
    protected boolean shouldInflateMenu() {
        return false;
    }

    @Override
    protected RecyclerView getScrollView() {
        return null;
    }

    @Override
    protected void retryMainModelRequest() {

    }





    /**
     * Only failures of the played-show notification are logged; others are ignored here.
     */
    @Override
    protected void notifiedModelFetchFailed(String notification, Throwable error) {
        if (notification.equals(PlaybackDataStore.PLAYED_SHOW_CHANGED_NOTIFICATION)) {
            Logger.logE("Failed to get current show from data store");
        }
    }

    @Override
    protected String getToolbarTitle() {
        return "";
    }

    @Override
    protected void hideErrorContainer() {

    }

    @Override
    protected void showErrorMessage(String message) {

    }

    /**
     * Compares by reference, so the hero view is rebound only when the store delivers a different
     * show object; the payload of this notification is cast to ShowModel.
     */
    @Override
    protected void notifiedModelFetched(String notification, Object object) {
        super.notifiedModelFetched(notification, object);
        if (notification.equals(PlaybackDataStore.PLAYED_SHOW_CHANGED_NOTIFICATION)) {
            if (object != null && mShow != object) {
                mShow = (ShowModel) object;
                setupHeroView();
            }
        }
    }

    @Override
    protected void onContentViewSet() {
        super.onContentViewSet();

    }

    /**
     * Only live, stop and close-page voice commands are accepted; getTip joins the tips for these
     * same three commands in that order.
     */
    @Override
    public boolean isCommandAvailable(SpeechToTextUtil.Command command) {
        return EnumSet.of(
                SpeechToTextUtil.Command.LIVE,
                SpeechToTextUtil.Command.STOP,
                SpeechToTextUtil.Command.CLOSE_PAGE).contains(command);
    }

    @Override
    protected String getTip() {
        return LocaleUtils.getInstance().getString(R.string.voice_dialog_tip_live)
                + LocaleUtils.getInstance().getString(R.string.voice_dialog_tip_stop)
                + LocaleUtils.getInstance().getString(R.string.voice_dialog_tip_close_page);
    }

    /**
     * Falls back to false when client features or the CAR page model are not loaded yet.
     */
    @Override
    protected boolean isFloatingPage() {
        boolean isFloating = false;
        ClientFeaturesModel clientFeaturesModel = SollavoDataStore.getInstance().getClientFeatures();
        if (clientFeaturesModel != null) {
            PageModel expandedPlayerPage = SollavoDataStore.getInstance().getClientFeatures().getPageModel(getDrawerItemType());
            isFloating = expandedPlayerPage != null && expandedPlayerPage.isFloatingAd();
        }
        return isFloating;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Window flags and pixel format are set before super.onCreate and setContentView, so the
        // window is already full screen when the content is attached.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getAttributes().format = PixelFormat.RGBA_8888;

        super.onCreate(savedInstanceState);

        setContentView(R.layout.car_mode_activity);
        mHeroView = findViewById(R.id.showDetailsHeroView);

        // The hero view is configured before mShow is resolved; setupHeroView binds the show
        // later, in onResume or on a change notification.
        configureHeroView(mHeroView);


        mShow = getIntent().getParcelableExtra(SHOW_MODEL_KEY);
        setupExpandedPlayer();

        ShowSwitcherAsync.SwitchType type = ShowSwitcherAsync.SwitchType.fromKey(getIntent().getIntExtra(BY_SHOWS_KEY, 0));
        PreferenceSettings.getInstance().setSwitchType(type);

       closeCarMode = findViewById(R.id.close_car_mode);
        lockDrawer();
        seekTitle = findViewById(R.id.radio_show_name);
        seekSubTitle = findViewById(R.id.radio_song_name);
        mProgressBar = findViewById(R.id.bufferingAudio);
        // mutate() gives this progress bar its own drawable state, so the white tint does not
        // spread to other users of the same drawable.
        Drawable mDrawable = mProgressBar.getIndeterminateDrawable().mutate();
        mDrawable.setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_ATOP);

        mProgressBar.setIndeterminateDrawable(mDrawable);
        // Closing also records a PLAYBACK_COMPLETE car-mode analytics event.
        closeCarMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeExpandedPlayer();
                AnalyticsHelper.carModeEvent(PlayerWrapper.State.PLAYBACK_COMPLETE);
            }
        });

        playStopButton = findViewById(R.id.car_play_stop_icon);

         // The icon and its holder share one case in onClick, so a tap on either toggles playback.
         playStopButton.setOnClickListener(this);
        playStopHolder = findViewById(R.id.car_play_stop_button);
        playStopHolder.setOnClickListener(this);
        voiceButton = findViewById(R.id.voice_recognition_button);
        voiceButton.setOnClickListener(this);
        // The voice button is hidden only when features are loaded and voice is disabled; with no
        // features loaded it stays visible.
        if (SollavoDataStore.getInstance().getClientFeatures() != null) {
            if (!SollavoDataStore.getInstance().getClientFeatures().isVoiceEnabled()) {
                voiceButton.setVisibility(View.GONE);
            }
        }
        exitTitle = findViewById(R.id.exit_car_mode_title);
        // The layout's exit title text is used as the lookup key for its localized replacement.
        getLocaleStrings();

        boolean shouldStart = getIntent().getBooleanExtra(AUTOPLAY,false);
        String sharedName = getIntent().getStringExtra(SHAREDNAME_KEY);
        shouldStartPlay = !(sharedName != null && sharedName.equals("hero"));


       // Playback runs only on first creation, not when the activity is rebuilt from saved state,
       // for example after rotation.
       if (savedInstanceState == null) {
            // Autoplay needs the AUTOPLAY extra, a launch not from "hero" and a resolved show.
            // Otherwise, a saved position above zero clears the service's reload flag.
            if (shouldStart & shouldStartPlay && mShow != null) {
               PlaybackService.setShouldReload(true);
                invokePlay();

            } else if (getStoredPosition() > 0) {
                PlaybackService.setShouldReload(false);
            }
        }
    }

    private void getLocaleStrings() {
        exitTitle.setText(LocaleUtils.getInstance().getString(exitTitle.getText()));
    }

    /**
     * On-demand mode returns the last played podcast's position. Otherwise it returns the played
     * show's saved position, keyed by stream URL, unless that show is both live and endless; every
     * other case returns 0.
     */
    public int getStoredPosition() {
        ShowModel curr;
        if(isOnDemandOnly) {
            PodcastOnlyModel lastPlayed = PreferenceSettings.getInstance().getLastPlayedShow();
            if(lastPlayed != null) return lastPlayed.getPlayedPosition();
        } else {
            curr =  PlaybackDataStore.getInstance().getPlayedShow();
            if(curr != null) {
                if(!(curr.isLive() && curr.isEndless()))
                    return  PreferenceSettings.getInstance().getShowPosition(curr.getStreamUrl());
            }
        }

        return 0;
    }

    /**
     * If the same show (by equals) is already playing, this only sets the reload flag. Past or
     * endless-flagged shows go through the direct-play branches, and ongoing shows start live
     * playback; any other tense starts nothing.
     */
    private void invokePlay() {
        if (mShow.equals(PlaybackDataStore.getInstance().getPlayedShow()) && PlaybackServiceHelper.isPlaying()) {
            PlaybackService.setShouldReload(true);
            return;
        }
        if (mShow.getTense() == DateHelper.Tense.PAST ||
                getIntent().getBooleanExtra(ENDLESS_KEY, false)) {
            // Without SC in a web view, the stream may be checked first. With it, a past show that
            // has a law stream URL is recorded as played and opened as a link instead of being
            // played.
            final boolean isScWebView = SollavoDataStore.getInstance().getClientFeatures().isSCInWebView();
            boolean shouldCheckLink = shouldCheckLink();
            if (!isScWebView) {
                if (shouldCheckLink) {
                    // The checker reports asynchronously, and both callbacks read the mShow field
                    // at that moment: valid plays it, and invalid opens its law stream URL.
                    new LinkChecker(mShow.getStreamUrl(), new LinkChecker.ResponseListener() {
                        @Override
                        public void valid() {
                            play(mShow);
                        }

                        @Override
                        public void invalid() {
                            openSCLink(mShow.getLawStreamUrl());
                        }
                    }).execute();
                } else {
                    play(mShow);
                }
            } else {
                if (mShow.getTense() == DateHelper.Tense.PAST && !TextUtils.isEmpty(mShow.getLawStreamUrl())) {
                    PlaybackDataStore.getInstance().setPlayedShow(mShow);
                    openSCLink(mShow.getLawStreamUrl());
                } else {
                    play(mShow);
                }
            }
        } else if (mShow.getTense() == DateHelper.Tense.ONGOING) {
            PlaybackServiceHelper.playLive(this);
        }
    }

    /**
     * Starts the service with this page's source value, records the show as played so later
     * equality checks and stored positions use it, refreshes the mini player and logs STARTED.
     */
    private void play(ShowModel show) {
        PlaybackServiceHelper.play(this, show, getPageSourceValue());
        PlaybackDataStore.getInstance().setPlayedShow(show);
        refreshMiniPlayer();
        AnalyticsHelper.carModeEvent(PlayerWrapper.State.STARTED);
    }

    /**
     * mShow is replaced even by null, but the hero view is rebound only for a non-null show.
     */
    @Override
    protected void onNewCurrentShow(ShowModel currentShow) {
        super.onNewCurrentShow(currentShow);
        mShow = currentShow;
        if (mShow != null) {
            Log.d(TAG, "onNewCurrentShow. Show is null. Closing activity.");
            setupHeroView();
        }
    }

    /**
     * The hero view is rebound on every resume. Download state is refreshed only for past shows
     * and only when downloads are enabled.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (mShow == null) {
            Log.e(TAG, "onResume. Show is null. Closing activity.");
            return;
        }
        Logger.logE("ERROR: in OnCreate heroview success found " + (mHeroView != null));

        setupHeroView();

        if (SollavoDataStore.getInstance().getClientFeatures().isDownloadsEnabled(false)) {
            if (mShow.getTense() == DateHelper.Tense.PAST) {
                refreshDownloadState();
            }
        }
    }

    /**
     * Registration here pairs with removal in onStop, so played-show notifications arrive only
     * while the screen is started.
     */
    @Override
    protected void onStart() {
        super.onStart();
        PlaybackDataStore.getInstance().registerListener(this, PlaybackDataStore.PLAYED_SHOW_CHANGED_NOTIFICATION);
    }

    @Override
    protected void onStop() {
        super.onStop();
        PlaybackDataStore.getInstance().unregisterListener(this, PlaybackDataStore.PLAYED_SHOW_CHANGED_NOTIFICATION);
    }

    /**
     * Progress is asked for only while the show is downloading; every other status passes 0 and a
     * null file size.
     */
    private void refreshDownloadState() {
        if (!SollavoDataStore.getInstance().getClientFeatures().isDownloadsEnabled(false)) {
            return;
        }
        ShowsDownloadManager downloadManager = ShowsDownloadManager.getInstance(this, isDownloadEnabled(false));
        int status = downloadManager.getStatus(mShow);
        // status 1 means the download is in progress
        float progress = (status == ShowsDownloadManager.STATUS_DOWNLOADING)
                ? downloadManager.getProgress(mShow) : 0f;
        String fileSize = null;
        setDownloadState(status, progress, fileSize);
    }

    private void setDownloadState(int downloadStatus, float progressValue, String fileSize) {
        if (!SollavoDataStore.getInstance().getClientFeatures().isDownloadsEnabled(false)) {
            return;
        }

    }

    /**
     * Off air, the hero view shows mShow; on air it prefers the current song, then the current
     * show. The title and subtitle are always built from the current show and song, not from
     * mShow; for example, on air with a song titled "Y" the title is "Y" and the subtitle is the
     * station name if the song has an artist.
     */
    @Override
    protected void refreshPage(ShowModel currentShow, SongModel currentSong, boolean isOnAir) {
        if (mShow == null) {
            return;
        }
        if (!isOnAir) {
            mHeroView.setShow(mShow, LikeView.LikeViewState.CAR);
        } else {
            if (currentSong != null) {
                mHeroView.setSong(currentSong, LikeView.LikeViewState.CAR);
            } else if (currentShow != null) {
                mHeroView.setShow(currentShow, LikeView.LikeViewState.CAR);
            }
        }

        if (seekTitle != null) {
            seekTitle.setText(getTitle(currentShow, currentSong, isOnAir));
        }
        if (seekSubTitle != null) {

            String subTitle = getSubtitle(currentSong, currentShow, isOnAir);
            seekSubTitle.setText(subTitle);

        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Detaches this screen as the schedule listener, so reminder callbacks do not reach a
        // paused screen.
        RemindersManager.getInstance().setOnScheduleReadyListener(null);
        // The service is stopped only when the activity is finishing and neither playing nor
        // buffering. Outside on-demand mode, the stop argument depends on whether the screen was
        // opened from a notification, and that flag is cleared after use.
        if (isFinishing() && !PlaybackServiceHelper.isPlaying() & !PlaybackServiceHelper.isBuffering()) {
            Logger.logE("ERROR: CarModeActivity will stop service");
            if(!isOnDemandOnly) {
                if(PreferenceSettings.getInstance().getOpenedFromNotification()) {
                    PlaybackServiceHelper.stop(this, false);
                    PreferenceSettings.getInstance().setOpenedFromNotification(false);
                }
                else
                {
                    PlaybackServiceHelper.stop(this, true);
                }

            }
            else PlaybackServiceHelper.stop(this, false);

        }

    }

    /**
     * The playing state is read from the live service instance; with no instance it counts as not
     * playing, so the tap goes to onPlayTapped.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.voice_recognition_button:
                onVoiceButtonPressed();
                break;
            case R.id.car_play_stop_icon:
            case R.id.car_play_stop_button:
                PlaybackService playbackService = PlaybackService.getInstance();
                boolean isPlaying = playbackService != null && playbackService.isPlaying();
                if (isPlaying) {
                    onPauseTapped();
                    AnalyticsHelper.carModeEvent(PlayerWrapper.State.STOPPED);
                } else {
                    onPlayTapped();
                }
                break;
            default:break;
        }

    }

    @Override
    protected void onPlaybackStateChanged(PlaybackService.PlaybackState state) {

        // The spinner and the play/stop button are never visible together. Pause, error and
        // initial states show the play icon, playing shows the pause icon, and any state not
        // listed leaves the views as they are.
        switch (state) {
            case INITIAL:
            case ERROR:
            case PAUSED:
                playStopButton.setVisibility(View.VISIBLE);
                playStopButton.setImageResource(R.drawable.ic_record_play);
                mProgressBar.setVisibility(View.GONE);
                break;
            case PLAYING:
                playStopButton.setImageResource(R.drawable.ic_record_pause);
                playStopButton.setVisibility(View.VISIBLE);
                mProgressBar.setVisibility(View.GONE);
                break;
            case LOADING:
                mProgressBar.setVisibility(View.VISIBLE);
                playStopButton.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Both schedule callbacks detach the listener, so each request notifies this screen at most
     * once; a failure also shows a long connection-error toast.
     */
    @Override
    public void onScheduleLoaded() {
        RemindersManager.getInstance().setOnScheduleReadyListener(null);
    }

    @Override
    public void onScheduleLoadFailed() {
        RemindersManager.getInstance().setOnScheduleReadyListener(null);
        Toast.makeText(CarModeActivity.this, LocaleUtils.getInstance().getString(R.string.connection_error_message), Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
