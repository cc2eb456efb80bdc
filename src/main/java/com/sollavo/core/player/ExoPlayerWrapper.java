/*
 * Plays audio streams and local files through ExoPlayer and maps its callbacks onto the
 * PlayerWrapper state machine (PREPARING, PREPARED, STARTED, PAUSED, STOPPED, PLAYBACK_COMPLETE,
 * ERROR, REDIRECT). prepareAsync builds a fresh player, load control, OkHttp client and media
 * source from _streamUrl, and it also starts a one-second watchdog on the main handler. The
 * watchdog restarts or shuts down playback that stays buffering or in error too long. The player's
 * listener callbacks feed its counters and flags until the player first reaches READY, which
 * cancels it. Buffer sizes live in static fields that the constructor may override from the client
 * feature settings, so they apply to every later prepareAsync.
 */
package com.sollavo.core.player;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.audiomonster.AudioMonster;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSource;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.rtsp.RtspMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.util.Util;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.SollavoApplication;
import com.sollavo.v2.utils.ServerLogHelper;
import com.bralevio.v2.rc.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.ConnectionSpec;
import okhttp3.EventListener;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.TlsVersion;

/**
 * Registers itself as the listener for player, media source, track selector and audio renderer
 * events, so the state changes that the rest of the app sees all come from the callbacks below.
 * Most callbacks only log, and the logic sits in onPlaybackStateChanged, onPlayerError,
 * onLoadError and onPlayWhenReadyChanged.
 */
public class ExoPlayerWrapper extends PlayerWrapper implements
        Player.Listener,TrackSelector.InvalidationListener, CacheDataSource.EventListener,
        MediaSourceEventListener, AudioRendererEventListener, AnalyticsListener {

    private static final String TAG = "ExoPlayerWrapper";

    /**
     * A single meter shared by all instances, handed on by buildDataSourceFactory(true) for the
     * chunk data source factory.
     */
    private static final DefaultBandwidthMeter BANDWIDTH_METER = new DefaultBandwidthMeter();
    /**
     * Serves two roles. It is the watchdog tick period in milliseconds, and in rewinds it converts
     * an offset in seconds to milliseconds.
     */
    private static final int TIME_INTERVAL = 1000;
    public static final String PLAYBACK_ACTION = "playbackAction";

    /**
     * Counts consecutive watchdog ticks with the player in STATE_BUFFERING while there is no error
     * and no lost connection. Any other state resets it.
     */
    private int bufferingSecsCount = 0;

    /**
     * Counts consecutive watchdog ticks spent in error with the connection present, for live shows
     * only.
     */
    private int errorBufferingSecCount = 0;

    /**
     * Set by onPlayerError and, for live shows, by onLoadError. Cleared on READY and, for non-live
     * shows, by onLoadError. While it is set, the watchdog counts error time instead of buffering
     * time.
     */
    private boolean isError = false;
    /**
     * Set from outside through setInternetLost. While it is true, the watchdog counts nothing and
     * just keeps ticking.
     */
    private boolean internetLost = false;
    /**
     * Counts how many times the watchdog has restarted the player. After one restart, a further 60
     * ticks of buffering on a live show stops playback instead.
     */
    private int reInitCount = 0;
    /**
     * Lets a tick that was already running when removeBufferingListener was called exit without
     * rescheduling. prepareAsync clears it before posting again.
     */
    private boolean isKillListener = false;
    /**
     * Watchdog that runs once per TIME_INTERVAL from prepareAsync until READY or release cancels
     * it. It reposts itself after each tick unless a branch sets isRepeat to false.
     */
    private final Runnable bufferingListener = new Runnable() {
        @Override
        public void run() {
            // removeCallbacks cannot stop a tick that is already executing, so this flag keeps
            // such a tick from queueing another.
            if (isKillListener) return;
            boolean isRepeat = true;
            if (!isError && !internetLost){
                errorBufferingSecCount = 0;
                if (_player != null && _player.getPlaybackState() == Player.STATE_BUFFERING){
                    bufferingSecsCount++;
                } else {
                    bufferingSecsCount = 0;
                    errorBufferingSecCount = 0;
                }
                // With a 1000 ms tick and a threshold of 60, this fires after about 60 seconds of
                // uninterrupted buffering.
                if (bufferingSecsCount >= MIN_BUFFERING_TIME){
                    // restartPlayer ends in prepareAsync, which resets reInitCount to 0 and posts
                    // a new watchdog tick. The increment therefore runs afterwards and leaves it
                    // at 1. isRepeat is false so this tick does not start a second, parallel
                    // chain.
                    if (reInitCount < 1){
                        Log.d(TAG, "Player in buffering already 10 seconds. Start re-init player.");
                        restartPlayer();
                        reInitCount++;
                        bufferingSecsCount = 0;
                        isRepeat = false;
                    } else if (!PlaybackDataStore.getInstance().isPlayedShowLive()){
                        Log.d(TAG, "Played show isn't live. Do not need to use auto stopper");
                    } else {
                        // A live show still buffering after one restart is stopped and released,
                        // and the user sees the connection error toast. stop must run before
                        // release because release nulls _player. release also sets isKillListener,
                        // so no further tick runs.
                        Log.d(TAG, "No need re-init player any more. Stop it and release");
                        stop();
                        PlaybackServiceHelper.setLastAction(PlaybackService.ACTION_STOP);
                        release();
                        reInitCount = 0;
                        bufferingSecsCount = 0;
                        final String msg = LocaleUtils.getInstance().getString(R.string.connection_error_message);
                        Toast.makeText(SollavoApplication.getAppContext(), msg, Toast.LENGTH_LONG).show();
                        isRepeat = false;
                    }
                }
            } else {
                // In error or with the connection lost, the buffering restart path is paused and
                // its counters are reset. A later clean buffering period starts counting from zero
                // and may restart once again.
                bufferingSecsCount = 0;
                reInitCount = 0;
                if (isError && !internetLost) {
                    if (!PlaybackDataStore.getInstance().isPlayedShowLive()){
                        Log.d(TAG, "Played show isn't live. Do not need to use auto stopper");
                    } else {
                        // Only a live show with an error and a connection present accumulates
                        // error time. With the connection lost, the watchdog waits without
                        // counting.
                        errorBufferingSecCount++;
                        // After 60 ticks of error on a live show, playback is stopped and released
                        // as in the buffering case, and the toast is guarded in case it cannot be
                        // shown.
                        if (errorBufferingSecCount >= MIN_BUFFERING_TIME) {
                            Log.d(TAG, "No need re-init player any more. Stop it and release");
                            stop();
                            PlaybackServiceHelper.setLastAction(PlaybackService.ACTION_STOP);
                            release();
                            errorBufferingSecCount = 0;
                            final String msg = LocaleUtils.getInstance().getString(R.string.connection_error_message);
                            try {
                                Toast.makeText(SollavoApplication.getAppContext(), msg, Toast.LENGTH_LONG).show();
                            } catch (Exception e){
                                e.printStackTrace();
                            }
                            isRepeat = false;
                        }
                    }
                }
            }
            // Schedules the next tick on the same handler that prepareAsync posted to.
            if (isRepeat) {
                handler.postDelayed(this, TIME_INTERVAL);
            }
        }
    };

    /**
     * Cancels the watchdog. Setting isKillListener first covers a tick that is currently running,
     * and removeCallbacks drops the one that is queued.
     */
    private void removeBufferingListener() {
        if (handler != null && bufferingListener != null) {
            isKillListener = true;
            try {
                handler.removeCallbacks(bufferingListener);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Threshold in watchdog ticks, used both for buffering time and for error time.
     */
    private static final int MIN_BUFFERING_TIME = 60;
    private ExoPlayer _player;

    private DefaultTrackSelector trackSelector;

    private DataSource.Factory mediaDataSourceFactory;

    /**
     * _currentVolume keeps the last value passed to setVolume. prepareAsync resets it to 1 when it
     * builds a new player.
     */
    private MediaCodecRenderer _audioTrackRenderer;
    private float _currentVolume;
    /**
     * Created on the constructing thread's Looper. The watchdog runs on it.
     */
    private final Handler handler = new Handler();
    /**
     * Recreated in each prepareAsync on the calling thread's Looper, and used to deliver media
     * source events.
     */
    private Handler mainHandler;
    private String userAgent;
    private OkHttpClient okHttpClient;

    /**
     * Each positive value from the client feature settings replaces the matching static buffer
     * field. Because the fields are static, the change lasts for every instance and every later
     * prepareAsync. For example, an ExoMinBufferMs of 0 keeps MIN_BUFFER_MS at 5000, while 8000
     * replaces it.
     */
    public ExoPlayerWrapper(Context context) {
        super(context);
        if (SollavoDataStore.getInstance().getClientFeatures() != null) {
            final ClientFeaturesModel.ExoplayerSettings exoplayerSettings =
                    SollavoDataStore.getInstance().getClientFeatures().getExoplayerSettings();
            if (exoplayerSettings != null) {
                if (exoplayerSettings.getExoMinBufferMs() > 0){
                    MIN_BUFFER_MS = exoplayerSettings.getExoMinBufferMs();
                }
                if (exoplayerSettings.getExoMaxBufferMs() > 0){
                    MAX_BUFFER_MS = exoplayerSettings.getExoMaxBufferMs();
                }
                if (exoplayerSettings.getExoBufferForPlaybackMs() > 0){
                    MIN_PLAYABLE_DURATION = exoplayerSettings.getExoBufferForPlaybackMs();
                }
                if (exoplayerSettings.getExoBufferForPlaybackAfterRebufferMs() > 0){
                    MIN_PLAYABLE_DURATION_AFTER_REBUFFER = exoplayerSettings.getExoBufferForPlaybackAfterRebufferMs();
                }
                if (exoplayerSettings.getExoIndividualAllocationSize() > 0){
                    BUFFER_SEGMENT_SIZE = exoplayerSettings.getExoIndividualAllocationSize();
                }
                if (exoplayerSettings.getExoInitialAllocationCount() > 0){
                    BUFFER_SEGMENT_COUNT = exoplayerSettings.getExoInitialAllocationCount();
                }
            }
        }
    }

    /**
     * stop runs before release because release nulls _player. prepareAsync then rebuilds
     * everything from the unchanged _streamUrl, which re-arms the watchdog.
     */
    private void restartPlayer(){
        Log.d(TAG, "1) Stop current playing");
        stop();
        Log.d(TAG, "2) Release current player");
        release();
        Log.d(TAG, "3) Re-init player");
        prepareAsync();
    }



    /**
     * Both variants wrap an OkHttp factory around the okHttpClient and userAgent fields, so
     * prepareAsync must have built the client before this is called.
     */
    private DataSource.Factory buildDataSourceFactory(boolean useBandwidthMeter) {
        DefaultBandwidthMeter bandwidthMeter = useBandwidthMeter ? BANDWIDTH_METER : null;
        return new DefaultDataSourceFactory(_context, buildOkHttpDataSourceFactory(bandwidthMeter));
    }

    /**
     * Builds a plain HTTP factory with the shared user agent that follows redirects between http
     * and https.
     */
    private DefaultHttpDataSource.Factory buildDefaultHttpDataSource() {
        DefaultHttpDataSource.Factory factory = new DefaultHttpDataSource.Factory();
        factory.setUserAgent(userAgent);
        factory.setAllowCrossProtocolRedirects(true);
        return factory;
    }

    /**
     * Picks the media source type from the file extension of the URI's last path segment. It
     * attaches this object as the event listener, and it wraps the result in a one-item
     * ConcatenatingMediaSource.
     */
    private MediaSource buildMediaSource(Uri uri) {

        // A URI with no last path segment is passed as an empty name and falls through to the
        // TYPE_OTHER progressive case.
        int type = Util.inferContentType(!TextUtils.isEmpty(uri.getLastPathSegment()) ? uri.getLastPathSegment() : "");
        final MediaItem mediaItem = createMediaItem(uri);
        final MediaSource mediaSource;
        // For example, a segment ending in .m3u8 selects HLS, .mpd selects DASH, and .mp3 selects
        // TYPE_OTHER.
        switch (type) {
            case C.TYPE_DASH:
                // Chunks load through mediaDataSourceFactory, which prepareAsync builds with the
                // bandwidth meter. The manifest loads through a factory built without it.
                mediaSource = new DashMediaSource.Factory(
                        new DefaultDashChunkSource.Factory(mediaDataSourceFactory),
                        buildDataSourceFactory(false)).createMediaSource(mediaItem);
                break;
            case C.TYPE_SS:
                mediaSource = new SsMediaSource.Factory(
                        new DefaultSsChunkSource.Factory(mediaDataSourceFactory),
                        buildDataSourceFactory(false)).createMediaSource(mediaItem);
                break;
            case C.TYPE_HLS:
                mediaSource = new HlsMediaSource.Factory(buildDataSourceFactory(false))
                        .createMediaSource(mediaItem);
                break;
            case C.TYPE_RTSP:
                // The RTSP source uses its own transport and does not use the OkHttp client.
                mediaSource = new RtspMediaSource.Factory().createMediaSource(mediaItem);
                break;
            case C.TYPE_OTHER:
                // Constant bitrate seeking lets progressive streams without a seek index, such as
                // many MP3 files, still be seeked by estimating byte offsets.
                DefaultExtractorsFactory factory = new DefaultExtractorsFactory().setConstantBitrateSeekingEnabled(true);
                mediaSource = new ProgressiveMediaSource.Factory(buildDataSourceFactory(false), factory).createMediaSource(mediaItem);
                break;
            default: {
                // Any other inferred type stops preparation with an exception.
                throw new IllegalStateException("Unsupported type: " + type);
            }
        }
        // Events are delivered on mainHandler, so prepareAsync must create it before it builds the
        // source.
        mediaSource.addEventListener(mainHandler, this);
        return new ConcatenatingMediaSource(mediaSource);
    }

    /**
     * The allocator uses this as the size of each buffer allocation in bytes, which is 65536 by
     * default. The millisecond fields below feed DefaultLoadControl in prepareAsync.
     */
    private static int BUFFER_SEGMENT_SIZE = 64 * 1024;
    private static int MIN_BUFFER_MS = 5000;
    private static int MAX_BUFFER_MS = 10000;
    private static int BUFFER_SEGMENT_COUNT = 256;
    private static int MIN_LOAD_RETRY_COUNT = 5;

    /**
     * These are how many milliseconds must be buffered before playback starts, and before it
     * resumes after a rebuffer.
     */
    private static int MIN_PLAYABLE_DURATION = 5000;
    private static int MIN_PLAYABLE_DURATION_AFTER_REBUFFER = 1500;
    
    /**
     * The shared OkHttp client carries the protocol restriction and redirect settings that
     * prepareAsync applied to it.
     */
    private OkHttpDataSource.Factory buildOkHttpDataSourceFactory(DefaultBandwidthMeter bandwidthMeter) {
        final OkHttpDataSource.Factory dataSourceFactory = new OkHttpDataSource.Factory(okHttpClient);
        dataSourceFactory.setUserAgent(userAgent);
        return dataSourceFactory;
    }

    /**
     * Marks the connection as gone and shows PREPARING to the UI. The state is left alone when it
     * is already PREPARING or ERROR, so an error is not hidden behind a loading state.
     */
    @Override
    public void bufferingOnLostConnection() {
        Logger.logD("ERROR: Exoplayer. Internet connection gone. Player state: " + getState());
        if (!EnumSet.of(State.PREPARING, State.ERROR).contains(getState())) {
            // While internetGone is set, onPlayerError ignores player errors. connectionBack
            // clears it.
            internetGone = true;
            setState(State.PREPARING);
        }
    }

    /**
     * Switches an existing player to a new URL and restarts from position 0 with autoplay. Without
     * a player, or with an empty URL, it falls back to prepareAsync, which only logs when the URL
     * is empty.
     */
    @Override
    public void changePlayedUrl(String streamUrl) {
        _streamUrl = streamUrl;
        latestShow = PlaybackDataStore.getInstance().getPlayedShow();

        if (_player == null || TextUtils.isEmpty(_streamUrl)) {
            prepareAsync();
        } else {
            // The source is built with the okHttpClient and factories from the last prepareAsync.
            MediaSource mediaSource = buildMediaSource(Uri.parse(_streamUrl));
            _player.stop();
            // The true argument resets the position, and seekTo(0) makes the restart point
            // explicit.
            _player.setMediaSource(mediaSource, true);
            _player.prepare();
            _player.setPlayWhenReady(true);
            _player.seekTo(0);
            Log.d(TAG, ". Changed ondemand show and as a result, changed played URL.");
            setState(State.PREPARING, "ExoPlayerWrapper. Changed ondemand show and as a result, changed played URL.");
            trackStreamUrl();
        }
    }

    @Override
    public void connectionBack() {
        internetGone = false;
    }

    @Override
    public void forcedStop() {
        if (_player != null) {
            _player.stop();
        }
        setState(State.STOPPED, "ExoPlayerWrapper. Forced stop player.");
    }

    @Override
    public int getBufferedPosition() {
        return (int) _player.getBufferedPosition();
    }

    /**
     * Requires a non-null player.
     */
    public PlaybackParameters getCurrentPlaybackParameters() {
        return _player.getPlaybackParameters();
    }

    @Override
    public String getDataSource() {
        return _streamUrl;
    }

    /**
     * Returns -1 when there is no player, the state is not one in which the duration is read, or
     * the duration is unknown, as for a live stream; callers treat negative values as unknown.
     */
    @Override
    public int getDuration() {
        if (_player != null && EnumSet.of(State.PREPARED, State.STARTED, State.STOPPED, State.PAUSED, State.PLAYBACK_COMPLETE, State.PREPARING).contains(_currentState)) {
            try {
                return _player.getDuration() == C.TIME_UNSET ? -1 : (int) _player.getDuration();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return -1;
    }

    /**
     * After playback completes, this reports the duration so the position sits at the end; a
     * 180000 ms show reports 180000. Otherwise it returns -1 under the same conditions as
     * getDuration, and also while PREPARING.
     */
    @Override
    public int getPosition() {
        if (_player != null && EnumSet.of(State.PREPARED, State.STARTED, State.STOPPED, State.PAUSED, State.PLAYBACK_COMPLETE).contains(_currentState)) {
            int duration = getDuration();
            if (_currentState == State.PLAYBACK_COMPLETE && duration >= 0) {
                return duration;
            } else {
                try {
                    return (int) _player.getCurrentPosition();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return -1;
    }

    @Override
    public float getVolume() {
        return _currentVolume;
    }

    @Override
    public boolean isPlaying() {
        // Playing means READY with playWhenReady set, and not in ERROR. A player that is buffering
        // or paused reports false.
        return _player != null && _currentState != State.ERROR && _player.getPlaybackState() == Player.STATE_READY && _player.getPlayWhenReady();
    }

    @Override
    public boolean isSeekEnabled() {
        // Reports false before prepareAsync and after release.
        return _player != null && _player.isCurrentWindowSeekable();
    }

    @Override
    public void onAudioDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs) {
        Log.d(TAG, "Exoplayer V2. onAudioDecoderInitialized");
    }

    @Override
    public void onAudioDisabled(DecoderCounters counters) {
        Log.d(TAG, "Exoplayer V2. onAudioDisabled");
    }

    @Override
    public void onAudioEnabled(DecoderCounters counters) {
        Log.d(TAG, "Exoplayer V2. onAudioEnabled");
    }

    @Override
    public void onCacheIgnored(int reason) {
        Logger.logD("ExoPlayerWrapper: Cache Ignored");
    }

    @Override
    public void onCachedBytesRead(long cacheSizeBytes, long cachedBytesRead) {
        Logger.logD("ExoPlayerWrapper: Cached data in Exoplayer");
    }

    @Override
    public void onDownstreamFormatChanged(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, MediaLoadData mediaLoadData) {
        Log.d(TAG, "ExoPlayerWrapper:  onDownstreamFormatChanged");
    }

    @Override
    public void onIsLoadingChanged(boolean isLoading) {
        Log.d(TAG, "onLoadingChanged(). Is loading = " + isLoading);
    }

    @Override
    public void onLoadCanceled(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
        Log.d(TAG, "ExoPlayerWrapper:  onLoadCanceled");
    }

    @Override
    public void onLoadCompleted(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
        Log.d(TAG, "ExoPlayerWrapper:  onLoadCompleted");
    }

    @Override
    public void onLoadError(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId,
                            LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData,
                            IOException error, boolean wasCanceled) {
        // Every load error is reported to the server before any state change.
        ServerLogHelper.getInstance(_context).sendExoplayerErrorLog(getState(), error);
        String errMessage = error != null ? error.getMessage(): "UNKNOWN";
        // The state moves to PREPARING only when playback has actually stalled. Errors on a stream
        // that is still playing leave the state alone.
        if (!isPlaying()) {
            setState(State.PREPARING, "ExoPlayerWrapper. Load Error: " + errMessage);
        }
        // Live shows set isError, which switches the watchdog to counting error time. Non-live
        // shows clear it, which also undoes an isError set earlier by onPlayerError.
        isError = PlaybackDataStore.getInstance().isPlayedShowLive();
        Logger.logE("ExoPlayerWrapper: ExtractorMediaSourcesEvents. onLoadError: " + errMessage);
    }

    @Override
    public void onLoadStarted(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
        Log.d(TAG, "ExoPlayerWrapper:  onLoadStarted");
    }

    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        // This follows the playWhenReady flag only and does not depend on the playback state. A
        // later BUFFERING or READY callback can override the resulting state.
        if (playWhenReady) {
            Logger.logD("ExoPlayerWrapper: playWhenReady changed to true. Set player state Started");
            setState(State.STARTED);
        } else {
            Logger.logD("ExoPlayerWrapper: playWhenReady changed to false. Set player state Paused");
            setState(State.PAUSED);
        }
    }

    @Override
    public void onPlaybackParametersChanged(@NonNull PlaybackParameters playbackParameters) {
        Log.d(TAG, "onPlaybackParametersChanged" + playbackParameters);
    }

    // Declared by both Player.Listener and AudioRendererEventListener; nothing to do here.
    @Override
    public void onSkipSilenceEnabledChanged(boolean skipSilenceEnabled) {}

    /**
     * Holds the last raw player state passed to onPlaybackStateChanged.
     */
    private int playbackState;


    /**
     * True only when client features are loaded and enable the audio SDK.
     */
    private boolean isAudioSDKAvailable() {
        final ClientFeaturesModel clientFeatures = SollavoDataStore.getInstance().getClientFeatures();
        return clientFeatures != null && clientFeatures.isAudioSDKAvailable();
    }

    /**
     * Initializes the audio SDK once, using a null singleton as the sign that it is not yet
     * initialized. It does nothing if the features are missing or the SDK is disabled.
     */
    private void initAudioSdkIfNeeded() {
        if (AudioMonster.getInstance() == null) {
            final ClientFeaturesModel clientFeatures = SollavoDataStore.getInstance().getClientFeatures();
            final boolean isSdkAvailable = clientFeatures != null && clientFeatures.isAudioSDKAvailable();
            if (isSdkAvailable) {
                AudioMonster.init(SollavoApplication.getAppContext(), clientFeatures.getAudioSdkKey());
                Logger.logD("PositionUpdater: Init Audio Monster SDK");
            }
        }
    }

    /**
     * Attaches the audio SDK to the current player for URLs containing .mp3. It runs from
     * prepareAsync, changePlayedUrl, start and every READY callback, so the SDK can receive the
     * same player and URL more than once. It relies on initAudioSdkIfNeeded having created the SDK
     * instance.
     */
    private void trackStreamUrl() {
        if (_streamUrl.contains(".mp3")) {
            if (isAudioSDKAvailable()) {
                initAudioSdkIfNeeded();
                AudioMonster.getInstance().initPlayer(_player);
                AudioMonster.getInstance().addData("TrackUrl", _streamUrl);
            }
        }
    }

    @Override
    public void onPlaybackStateChanged(int state) {
        playbackState = state;
        String stateString;
        switch (state) {
            case Player.STATE_IDLE:
                stateString = "ExoPlayer.STATE_IDLE";
                ServerLogHelper.getInstance(_context).sendExoplayerStateChangedLog(stateString);
                break;
            case Player.STATE_BUFFERING:
                // Both branches set PREPARING and differ only in the log text sent to the server.
                if (internetLost) {
                    Log.d(TAG, "onPlayerStateChanged() set state to PREPARING");
                    setState(State.PREPARING, "ExoPlayerWrapper is loading the data");
                    stateString = "ExoPlayer.STATE_BUFFERING. Internet gone";
                    ServerLogHelper.getInstance(_context).sendExoplayerStateChangedLog(stateString);
                } else {
                    Log.d(TAG, "onPlayerStateChanged(). playbackState is buffering: true");
                    setState(State.PREPARING, "ExoPlayerWrapper is loading the data");
                    stateString = "ExoPlayer.STATE_BUFFERING. Internet exists";
                    ServerLogHelper.getInstance(_context).sendExoplayerStateChangedLog(stateString);
                }
                break;
            case Player.STATE_READY:
                // Reaching READY ends the startup phase. The state becomes STARTED or PREPARED
                // depending on autoplay, and the watchdog is cancelled, so buffering later in
                // playback is not counted by it.
                trackStreamUrl();
                if (_player.getPlayWhenReady()) {
                    setState(State.STARTED);
                    Log.d(TAG, "onPlayerStateChanged() set state to STARTED. Remove buffering listener");
                } else {
                    setState(State.PREPARED);
                    Log.d(TAG, "onPlayerStateChanged() set state to PREPARED. Remove buffering listener");
                }
                // Resetting the counter and isError keeps a later prepareAsync from inheriting
                // stale watchdog state.
                bufferingSecsCount = 0;
                isError = false;
                removeBufferingListener();
                stateString = "ExoPlayer.STATE_READY";
                ServerLogHelper.getInstance(_context).sendExoplayerStateChangedLog(stateString);
                break;
            case Player.STATE_ENDED:
                // getPosition reads PLAYBACK_COMPLETE to report the full duration as the position.
                setState(State.PLAYBACK_COMPLETE, "ExoPlayerWrapper. Playing complete for " + _streamUrl);
                Log.d(TAG, "onPlayerStateChanged() set state to " + "STATE_ENDED(STATE_COMPLETE)");
                stateString = "ExoPlayer.STATE_ENDED";
                ServerLogHelper.getInstance(_context).sendExoplayerStateChangedLog(stateString);
                break;
        }
    }

    @Override
    public void onPlayerError(@NonNull ExoPlaybackException error) {
        ServerLogHelper.getInstance(_context).sendExoplayerErrorLog(getState(), error);
        // Errors while internetGone is set are ignored apart from the server log above, leaving
        // the PREPARING state from bufferingOnLostConnection in place.
        if (!internetGone) {
            PlaybackService service = PlaybackService.getInstance();
            if (service.getShouldStopFlag()) {
                PlaybackServiceHelper.stop(_context, PlaybackDataStore.getInstance().isPlayedShowLive());
            }
            String playingError = error.getMessage();
            // Any message containing the substring 429 moves to REDIRECT instead of ERROR.
            if (playingError != null && !TextUtils.isEmpty(playingError) && playingError.contains("429")) {
                setState(State.REDIRECT, "ExoPlayerWrapper. Should make redirect to WEB. ERROR:" + error.getMessage());
            } else {
                try {
                    String errorText = !TextUtils.isEmpty(playingError) ? playingError : "Player Unknown Error";
                    setState(State.ERROR, "ExoPlayerWrapper. Playing error: " + errorText);
                } catch (Exception e) {
                    setState(State.ERROR, "ExoPlayerWrapper. Playing error: " + error);
                }
            }
            Logger.logE("ERROR: Exoplayer got an error " + playingError);
            // Setting isError moves the watchdog onto its error branch, so a live show stuck in
            // error is shut down after MIN_BUFFERING_TIME ticks.
            isError = true;
        }
    }

    @Override
    public void onPositionDiscontinuity(@NonNull Player.PositionInfo oldPosition, @NonNull Player.PositionInfo newPosition, int reason) {
        Log.d(TAG, "ExoPlayerWrapper:  onPositionDiscontinuity");
        // Only seek-caused discontinuities get the extra log line.
        if (reason == Player.DISCONTINUITY_REASON_SEEK) {
            Log.d(TAG, "ExoPlayerWrapper:  onSeekProcessed");
        }
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
        Log.d(TAG, "ExoPlayerWrapper:  onRepeatModeChanged");
    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
        Log.d(TAG, "ExoPlayerWrapper:  onShuffleModeEnabledChanged");
    }

    @Override
    public void onTrackSelectionsInvalidated() {
        Log.d(TAG, "ExoPlayerWrapper:  onTrackSelectionsInvalidated()");
    }

    @Override
    public void onUpstreamDiscarded(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, MediaLoadData mediaLoadData) {
        Log.d(TAG, "ExoPlayerWrapper:  onUpstreamDiscarded");
    }

    @Override
    public void pause() {
        // Pausing has an effect only from STARTED or PAUSED. It also requires a non-null player.
        if (EnumSet.of(State.STARTED, State.PAUSED).contains(_currentState)) {
            _player.setPlayWhenReady(false);
            Log.d(TAG, "playing was paused manually");
            setState(State.PAUSED, TAG + "playing was paused manually");
        }
    }

    @Override
    public void prepareAsync() {
        // Prepares with autoplay enabled.
        prepareAsync(true);
    }

    @Override
    public void release() {
        if (_player != null) {
            // The listener is removed before release so the player being destroyed sends no more
            // callbacks into this object. The watchdog is cancelled only when a player existed.
            _player.removeListener(this);
            _player.release();
            Logger.logD("ERROR: ExoPlayer. 'release' Remove buffering position listener");
            _player = null;
            trackSelector = null;
            removeBufferingListener();
        }
        Logger.logD("release()");
    }

    @Override
    public void reset() {
        // reset releases the player and returns to IDLE, which setDataSource requires before it
        // accepts a new URL. It does nothing when the state is already IDLE.
        if (!_currentState.equals(State.IDLE)) {
            Log.d(TAG, "reset() the player");
            release();
            setState(State.IDLE, "reset the player");
        }
    }

    @Override
    public int rewinds(float offset) {
        final long oldPosition = _player.getCurrentPosition();
        // For example, a position of 30000 with an offset of -10 gives 20000. An offset of -40
        // gives -10000, which is not seeked but is still returned.
        long newPosition = (long) (oldPosition + offset * TIME_INTERVAL);
        if (newPosition >= 0) {
            _player.seekTo(newPosition);
            if (isAudioSDKAvailable()) {
                initAudioSdkIfNeeded();
                // The reported distance truncates toward zero. A 15.5 second offset is reported as
                // 15 seconds, and a -10 second offset is reported as -10.
                final long fastForwardDuration = TimeUnit.MILLISECONDS.toSeconds(newPosition - oldPosition);
                if (offset > 0) {
                    AudioMonster.getInstance().addData("PLAYER_FORWARD", fastForwardDuration + " seconds");
                } else {
                    AudioMonster.getInstance().addData("PLAYER_BACKWARD", fastForwardDuration + " seconds");
                }
            }
        }
        // The computed target is returned even when it was negative and no seek happened.
        return (int) newPosition;
    }

    /**
     * Unlike setPosition, this ignores seekability and accepts neither STOPPED nor PREPARING.
     */
    @Override
    public void seekTo(int msec) {
        if (EnumSet.of(State.PREPARED, State.STARTED, State.PAUSED, State.PLAYBACK_COMPLETE).contains(_currentState)) {
            _player.seekTo(msec);
        }
    }

    @Override
    public void setDataSource(String streamURL) {
        // A new URL is accepted only in IDLE. Otherwise it is logged and dropped, so callers must
        // reset first.
        if (_currentState == State.IDLE) {
            _streamUrl = streamURL;
            latestShow = PlaybackDataStore.getInstance().getPlayedShow();
        } else {
            Logger.logD("ExoPlayer: Can't set stream URL while player in state " + _currentState);
        }
    }

    @Override
    public void setInternetLost(boolean isItLost) {
        internetLost = isItLost;
    }

    @Override
    public void setPlayingSpeed(final float speed, final float pitch) {
        // The speed is reported to the audio SDK even when there is no player. Without a player
        // the parameters are dropped and are not reapplied by prepareAsync.
        PlaybackParameters playbackParameters = new PlaybackParameters(speed, pitch);
        if (isAudioSDKAvailable()) {
            initAudioSdkIfNeeded();
            AudioMonster.getInstance().addData("PLAYER_SPEED", "x" + speed);
        }
        if (_player != null) {
            try {
                _player.setPlaybackParameters(playbackParameters);
            } catch (NullPointerException e) {
                Log.e(TAG, "Cannot set the new parameters to the player instance", e);
            }
        }
    }

    @Override
    public void setPosition(int position) {
        Logger.logV("MPS setPosition position: " + position + " player=" + _player + " _currentState=" + _currentState);
        // Unlike seekTo, this also accepts STOPPED and PREPARING, and it seeks only when the
        // current window is seekable. Exceptions are logged and swallowed.
        if (_player != null && EnumSet.of(State.PREPARED, State.STARTED, State.STOPPED, State.PAUSED, State.PLAYBACK_COMPLETE, State.PREPARING).contains(_currentState)) {
            try {
                if (isSeekEnabled()) {
                    _player.seekTo(position);
                }
            } catch (Exception e) {
                Logger.logV("MPS seekTo exception: " + e);
            }
        }
    }

    @Override
    public void setVolume(float volume, boolean influenceSystemVolume) {
        Logger.logD("ExoPlayerWrapper setVolume volume=" + volume);
        // The value is remembered even without a player, but prepareAsync resets it to 1 and does
        // not apply it to the new player.
        if (_player != null) {
            _player.setVolume(volume);
        }
        _currentVolume = volume;
    }

    @Override
    public void start() {
        Logger.logD("ERROR: start() with State = " + _currentState);
        // Starting has an effect only from a prepared or paused state, or from PLAYBACK_COMPLETE,
        // and it requires a non-null player.
        if (EnumSet.of(State.PREPARED, State.STARTED, State.PAUSED, State.PLAYBACK_COMPLETE).contains(_currentState)) {
            _player.setPlayWhenReady(true);
            trackStreamUrl();
            setState(State.STARTED);
        }
    }

    @Override
    public void stop() {
        Logger.logD("ERROR: stop() with State = " + _currentState);
        if (EnumSet.of(State.PREPARED, State.STARTED, State.STOPPED, State.PAUSED, State.PLAYBACK_COMPLETE, State.PREPARING).contains(_currentState)) {
            if (_player != null) {
                // Seeking to 0 after stop makes the next start play from the beginning.
                _player.stop();
                _player.seekTo(0);

            }
            setState(State.STOPPED, TAG + ". Was stopped with state" + _currentState);
        }
    }

    @Override
    public void prepareAsync(boolean isAutoPlay) {
        // An empty URL leaves everything untouched, including any existing player.
        if (TextUtils.isEmpty(_streamUrl)) {
            Logger.logD("ExoPlayer: stream url cannot be null");
        } else {
            // The counters and kill flag are reset before the first watchdog tick is posted, so it
            // starts fresh.
            bufferingSecsCount = 0;
            reInitCount = 0;
            isKillListener = false;
            handler.postDelayed(bufferingListener, TIME_INTERVAL);
            // mainHandler must exist before buildMediaSource attaches the event listener below.
            mainHandler = new Handler();
            Context audioContext = _context != null ? _context : SollavoApplication.getAppContext();
            DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter.Builder(audioContext).build();
            AdaptiveTrackSelection.Factory adaptiveTrackSelectionFactory = new AdaptiveTrackSelection.Factory();
            trackSelector = new DefaultTrackSelector(_context, adaptiveTrackSelectionFactory);
            trackSelector.init(this, bandwidthMeter);

            // The true argument makes the allocator zero-initialize the memory it hands out.
            DefaultAllocator allocator = new DefaultAllocator(true, BUFFER_SEGMENT_SIZE);
            final DefaultLoadControl defaultLoadControl = new DefaultLoadControl.Builder()
                    .setAllocator(allocator)
                    .setBufferDurationsMs(MIN_BUFFER_MS,
                            MAX_BUFFER_MS,
                            MIN_PLAYABLE_DURATION,
                            MIN_PLAYABLE_DURATION_AFTER_REBUFFER)
                    .build();
            ServerLogHelper.getInstance(audioContext)
                    .sendExoplayerLog(MIN_BUFFER_MS, MAX_BUFFER_MS, MIN_PLAYABLE_DURATION, MIN_PLAYABLE_DURATION_AFTER_REBUFFER);
            final AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(C.CONTENT_TYPE_MUSIC)
                    .setUsage(C.USAGE_MEDIA)
                    .build();

            // The false argument to setAudioAttributes leaves audio focus unmanaged by the player.
            // With lazy preparation off, the source is prepared as soon as prepare is called.
            _player = new SimpleExoPlayer.Builder(audioContext)
                    .setLoadControl(defaultLoadControl)
                    .setTrackSelector(trackSelector)
                    .setAudioAttributes(audioAttributes, false)
                    .setUseLazyPreparation(false)
                    .build();
            _player.addListener(this);
            // With autoplay off, no state is set here, and the READY callback later sets PREPARED.
            _player.setPlayWhenReady(isAutoPlay);
            _currentVolume = 1;

            // The user agent and OkHttp client must be built before buildDataSourceFactory and
            // buildMediaSource, which both read these fields.
            userAgent = Util.getUserAgent(audioContext, "ExoPlayerWrapper");
            OkHttpClient.Builder builder = new OkHttpClient.Builder()
                    .retryOnConnectionFailure(true)
                    .followRedirects(true)
                    .followSslRedirects(true)
                    .eventListener(new EventListener() {
                        @Override
                        public void responseBodyEnd(@NonNull Call call, long byteCount) {
                            super.responseBodyEnd(call, byteCount);

                        }
                    });

            // When the client features ask to exclude HTTP/2, the client speaks HTTP/1.1 only.
            if (SollavoDataStore.getInstance().getClientFeatures() != null) {
                if (SollavoDataStore.getInstance().getClientFeatures().isExcludeHttp2()) {
                    builder.protocols(Collections.singletonList(Protocol.HTTP_1_1));
                }
            }
            okHttpClient = builder.build();
            mediaDataSourceFactory = buildDataSourceFactory(true);

            // Anything starting with http, which includes https, is parsed as a URI. Any other
            // string is treated as a local file path.
            MediaSource audioSource = buildMediaSource(_streamUrl.startsWith("http") ? Uri.parse(_streamUrl) : Uri.fromFile(new File(_streamUrl)));
            _player.setMediaSource(audioSource, true);
            _player.prepare();
            if (isAutoPlay) {
                setState(State.PREPARING, TAG + "prepareAsync");
            }
            trackStreamUrl();
        }
    }

    /**
     * Applies only on API level 23 and below, and only for URIs containing the fixed substring
     * checked here. It loads one CA certificate from the app assets into an empty keystore and
     * trusts it for this client and for HttpsURLConnection.
     */
    private void setupCertificate(OkHttpClient.Builder builder, String uri) {
        if ((!TextUtils.isEmpty(uri) && uri.contains("sollavo") && Build.VERSION.SDK_INT <= Build.VERSION_CODES.M)) {
            try {
                InputStream caInput = new BufferedInputStream(SollavoApplication.getAppContext().getAssets().open("sollavo.crt"));
                Certificate ca = CertificateFactory.getInstance("X.509").generateCertificate(caInput);
                Logger.logD("ca=" + ((X509Certificate) ca).getSubjectDN());
                caInput.close();
                String keyStoreType = KeyStore.getDefaultType();
                KeyStore keyStore = KeyStore.getInstance(keyStoreType);
                // Loading with null creates an empty keystore, so the bundled certificate is its
                // only entry.
                keyStore.load(null, null);
                keyStore.setCertificateEntry("ca", ca);
                String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(tmfAlgorithm);
                trustManagerFactory.init(keyStore);
                // This changes the process-wide default for every HttpsURLConnection, not just
                // this player.
                HttpsURLConnection.setDefaultSSLSocketFactory(getSslFactory(trustManagerFactory));
                builder.sslSocketFactory(getSslFactory(trustManagerFactory), (X509TrustManager) trustManagerFactory.getTrustManagers()[0]);
                // The connection specs list TLS 1.2 first, then the compatible TLS set, then
                // cleartext, so plain http URLs still connect.
                ConnectionSpec spec = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                        .tlsVersions(TlsVersion.TLS_1_2)
                        .build();
                List<ConnectionSpec> specs = new ArrayList<>();
                specs.add(spec);
                specs.add(ConnectionSpec.COMPATIBLE_TLS);
                specs.add(ConnectionSpec.CLEARTEXT);
                builder.connectionSpecs(specs);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each call creates a new TLS context. The null key managers mean no client certificate is
     * offered, and the null random source uses the default.
     */
    private SSLSocketFactory getSslFactory(TrustManagerFactory trustManagerFactory) throws Exception  {
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
        return sslContext.getSocketFactory();
    }

    private MediaItem createMediaItem(Uri uri) {
        // Builds a media item from the URI alone, with no MIME type or other metadata.
        return new MediaItem.Builder().setUri(uri).build();
    }
}
