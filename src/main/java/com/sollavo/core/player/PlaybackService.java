/*
 * Runs audio playback as a media browser service. Start intents from PlaybackServiceHelper and
 * from media buttons reach onStartCommand, which parses them and drives a PlayerWrapper. The
 * wrapper is chosen on each access: a Cast wrapper while a Cast session is connected, otherwise
 * ExoPlayerWrapper. The wrapper reports back through onStateChanged, which handles auto-reconnect,
 * the hand-over from preroll to content, restoring and saving positions, the Wi-Fi lock,
 * broadcasts to the foreground app and media session updates. Audio focus callbacks pause, stop,
 * duck or resume, and one scheduled executor holds the reconnect and paused-stop timers, while the
 * browser callbacks list stations and posts for car clients.
 */
package com.sollavo.core.player;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserCompat.MediaItem;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.media.MediaBrowserServiceCompat;
import androidx.media.session.MediaButtonReceiver;
import androidx.mediarouter.media.MediaRouter;

import com.audiomonster.AudioMonster;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManager;
import com.sollavo.core.clients.AppConfigDataStore;
import com.sollavo.core.clients.DataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.clients.RegistrationManager;
import com.sollavo.core.clients.ShowsDownloadManager;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PlayingSongsModel;
import com.sollavo.core.models.PodcastOnlyModel;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.PostsModel;
import com.sollavo.core.models.PrerollModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.models.StationInfo;
import com.sollavo.core.push.GcmRegisterUtils;
import com.sollavo.core.requests.ModelRequest;
import com.sollavo.core.requests.OnEndRequest;
import com.sollavo.core.requests.OnPlayRequest;
import com.sollavo.core.requests.RecordEventRequest;
import com.sollavo.core.ui.ads.AdsManager;
import com.sollavo.core.utils.ConnectionListener;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.SollavoApplication;
import com.sollavo.core.utils.Utils;
import com.sollavo.v2.activities.SplashActivity;
import com.sollavo.v2.activities.TabsBaseActivity;
import com.sollavo.v2.asynctasks.ShowSwitcherAsync;
import com.sollavo.v2.auto.PackageValidator;
import com.sollavo.v2.auto.utils.CarHelper;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.triton.TritonRequestHelper;
import com.sollavo.v2.utils.AlarmWakeUpManager;
import com.sollavo.v2.utils.ImageUtils;
import com.sollavo.v2.utils.ServerLogHelper;
import com.sollavo.v2.utils.SleepTimerManager;
import com.sollavo.v2.utils.SpeechToTextUtil;
import com.bralevio.v2.rc.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

/**
 * The ModelsListener callbacks are empty here, so the player state listener and the audio focus
 * listener carry all callback behavior. Much state is shared with singletons: PlaybackDataStore
 * holds the played show, SollavoDataStore holds stations and client features, and
 * PreferenceSettings holds saved positions.
 */
public class PlaybackService extends MediaBrowserServiceCompat implements PlayerWrapper.StateListener, AudioManager.OnAudioFocusChangeListener, DataStore.ModelsListener {
    private static final String LOG_TAG = "PlaybackService: ";
    /**
     * Each start intent carries one of these as its action, and onStartCommand switches on it;
     * parseMediaIntent turns hardware media keys into the same strings. The last two drive the
     * alarm rather than the player.
     */
    public static final String
            ACTION_STOP = "com.sollavo.core.player.action.STOP",
            ACTION_PAUSE = "com.sollavo.core.player.action.PAUSE",
            ACTION_RESUME = "com.sollavo.core.player.action.RESUME",
            ACTION_PLAY = "com.sollavo.core.player.action.PLAY",
            ACTION_PREPARE = "com.sollavo.core.player.action.PREPARE",
            ACTION_VOLUME_SET = "com.sollavo.core.player.action.VOLUME_SET",
            ACTION_MUTE = "com.sollavo.core.player.action.MUTE",
            ACTION_UNMUTE = "com.sollavo.core.player.action.UNMUTE",
            ACTION_SKIP_TO_NEXT = "com.sollavo.core.player.action.NEXT",
            ACTION_SKIP_TO_PREVIOUS = "com.sollavo.core.player.action.PREVIOUS",
            ACTION_SLEEPTIMER_START = "com.sollavo.core.player.action.SLEEPTIMER_START",
            ACTION_SLEEPTIMER_STOP = "com.sollavo.core.player.action.SLEEPTIMER_STOP",
            ACTION_DISMISS = "com.sollavo.core.alarm.ACTION_DISMISS",
            ACTION_SNOOZE = "com.sollavo.core.alarm.ACTION_SNOOZE";

    public static final String KEYCODE_MEDIA = "MEDIA_KEYCODE";

    /**
     * State broadcasts use MESSAGE_PLAYBACK_STATE_CHANGED. PLAYBACK_STATE_KEY holds a
     * PlaybackState value, PLAYBACK_ERROR_KEY flags error or redirect broadcasts, and
     * PLAYBACK_STATE_EXTRA_KEY carries the wrapper's message string.
     */
    public static final String
            MESSAGE_PLAYBACK_STATE_CHANGED = "com.sollavo.playback.STATE_CHANGED",
            MESSAGE_PLAYBACK_STATE_REDIRECT = "com.sollavo.playback.STATE_REDIRECT",
            PLAYBACK_STATE_KEY = "PLAYBACK_STATE_KEY",
            PLAYBACK_STATE_EXTRA_KEY = "PLAYBACK_STATE_EXTRA_KEY",
            PLAYBACK_ERROR_KEY = "PLAYBACK_ERROR_KEY",
            MESSAGE_PLAYBACK_STATION_SWITCHED = "com.sollavo.playback.STATION_SWITCHED",
            MESSAGE_MEDIA_BUTTON_PRESSED = "com.sollavo.playback.MEDIA_BUTTON_PRESSED";

    /**
     * parseIntent reads this into isContinuous, which marks live playback. Continuous playback is
     * never position-saved, may be routed through a Triton stream URL, and is stopped 30 seconds
     * after it pauses.
     */
    public static final String NOTIFICATION_CONTINUOUS_KEY = "NOTIFICATION_CONTINUOUS_KEY";
    public static final String SOURCE_KEY = "SOURCE_KEY";
    public static final String STREAM_URL_KEY = "STREAM_URL_KEY";
    public static final String PREROLL_URL_KEY = "PREROLL_URL_KEY";
    public static final String PREROLL_CLICK_URL_KEY = "PREROLL_CLICK_URL_KEY";
    public static final String PREROLL_IMAGE_URL_KEY = "PREROLL_IMAGE_URL_KEY";
    /**
     * Set to true on the state broadcast sent when a preroll reaches PREPARED or STARTED; that
     * broadcast carries no PLAYBACK_STATE_KEY.
     */
    public static final String IS_PREROLL_KEY = "IS_PREROLL_KEY";
    public static final String PREROLL_TYPE_KEY = "PREROLL_TYPE_KEY";
    public static final String PREROLL_DURATION_KEY = "PREROLL_DURATION_KEY";

    public static final String EXTRA_CONNECTED_CAST = "com.example.android.uamp.CAST_NAME";
    public static final String STREAM_TYPE_KEY = "STREAM_TYPE_KEY";

    /**
     * Packages rejected by PackageValidator get MEDIA_ID_EMPTY_ROOT, whose children are always an
     * empty list; MEDIA_ID_ROOT lists the stations. The two extras are the platform browse hints
     * for search support and for group titles.
     */
    private static final String
            MEDIA_ID_ROOT = "sollavo.media.root",
            MEDIA_ID_EMPTY_ROOT = "sollavo.media.root.empty",
            EXTRA_MEDIA_SEARCH_SUPPORTED = "android.media.browse.SEARCH_SUPPORTED",
            EXTRA_CONTENT_STYLE_GROUP_TITLE_HINT = "android.media.browse.CONTENT_STYLE_GROUP_TITLE_HINT";

    private static final String TAG = PlaybackService.class.getSimpleName();
    /**
     * Gates the on-demand-only save in saveLatestPlayedStation. onStateChanged sets it true on
     * PREPARED or STARTED, and setShouldReload lets callers clear it.
     */
    static boolean shouldReload = true;

    /**
     * attemptReconnect waits count * 3 seconds after incrementing the count, and
     * shouldAutoReconnect refuses once the count reaches 2, so the retries run after 3 s and 6 s.
     * A PREPARED or STARTED state resets the count. MAXIMUM_RECONNECT_TIMER counts one-second
     * ticks of the internet monitor.
     */
    private static final long MIN_RECONNECT_DELAY_INTERVAL = 3;
    private static final int MAXIMUM_RECONNECT_ATTEMPTS = 2;
    private static final int MAXIMUM_RECONNECT_TIMER = 30;

    public static final String VOLUME_KEY = "VOLUME_KEY";

    /**
     * Set in onCreate and returned by getInstance; getPlaybackState reports INITIAL while it is
     * null.
     */
    private static PlaybackService instance;
    public static final String MESSAGE_PLAYBACK_VOLUME_CHANGED = "com.sollavo.playback.VOLUME_CHANGED";
    /**
     * primaryVolumeUpdater reposts itself at this period for as long as sampleVolume stays true.
     */
    private static final int VOLUME_MONITOR_RATE_MS = 1000;


    /**
     * Both handlers bind to the looper of the thread that constructs the service, so the volume
     * and internet monitor loops run on the main thread.
     */
    private final Handler volumeHandler = new Handler();
    private final Handler internetHandler = new Handler();

    /**
     * isPlayingPreroll compares prerollUrl with currentStreamUrl, so currentStreamUrl must change
     * whenever playback switches between the preroll and the content.
     */
    private String contentStreamUrl; // url of the content (stream with show to play)
    private String prerollUrl;
    private String currentStreamUrl; // url of the preroll or content (if there is no preroll)
    /**
     * Set only through mute(true, ...); while it is true, onAudioFocusChange ignores every focus
     * change until unmute clears it.
     */
    private boolean isMuteSticky ;
    /**
     * Last seen STREAM_MUSIC level. primaryVolumeUpdater reports the difference as a volume event:
     * a move from 5 to 7 records +2 and stores 7.
     */
    private int currentAudioStreamVolume;
    /**
     * Player volume saved by mute; unmute restores it, and so does a focus gain that follows
     * ducking.
     */
    private float previousAudioVolume;
    private boolean audioDidDuck;
    private boolean sampleVolume;
    private float monitoredVolume;
    /**
     * True for live playback. onCreate starts it true, and parseIntent and changePlayedParams
     * overwrite it.
     */
    private boolean isContinuous;
    /**
     * One-shot flag from a STOP intent: the next STOPPED state is reported as PREPARING, and then
     * the flag clears.
     */
    private boolean keepBuffering;
    /**
     * Used only by startInternetMonitoring: doReconnect marks a pending replay once the connection
     * returns, and stopReconnectTimer counts the offline seconds.
     */
    private boolean doReconnect = false;
    private int stopReconnectTimer = 0;
    private boolean isPaused;
    private String source;
    /**
     * Reset by parseIntent on every play or prepare intent and by onStateChanged once a stream
     * reaches PREPARED or STARTED.
     */
    private int autoReconnectAttemptCount;
    /**
     * While true, play() returns at once, saveLatestPlayedStation stores nothing, and stop() calls
     * forcedStop on the wrapper. PLAY, PREPARE and RESUME intents clear it.
     */
    private boolean isForcedStop;
    /**
     * Read from STOP intents and passed to the media session's onStop.
     */
    private boolean isStationSwitching;
    /**
     * Becomes true only once the content stream, not a preroll, has reached PREPARED or STARTED;
     * shouldAutoReconnect requires it, so a stream that never played is not retried.
     */
    private boolean hadAnySuccess;
    /**
     * True after a transient focus loss paused playback. A later focus gain then resumes, and
     * stop() keeps the focus and the wrapper while it is set.
     */
    private boolean isAudioFocusLost;
    /**
     * The NOT_CONNECTED and NO_DEVICES_AVAILABLE handling acts only after a connection has been
     * seen; a manual disconnect while online clears it again.
     */
    private boolean wasConnectedToCast = false;
    /**
     * Limits the error broadcast sent during auto-reconnect to one per play intent; ACTION_PLAY
     * and ACTION_PREPARE reset it.
     */
    private boolean lostConnectionHasBeenShowed = false;
    /**
     * Several monitor and reconnect branches test this flag: shouldAutoReconnect requires it for
     * non-live retries, and startInternetMonitoring runs its doReconnect path only when it is
     * false.
     */
    private boolean shouldUseExoPlayer = true;
    private WifiManager.WifiLock wifiLock;
    private AudioManager audioManager;
    private MediaSessionUtils mMediaSessionUtils;
    PackageValidator mPackageValidator;
    private Bundle mSessionExtras;
    /**
     * True only when a media-button press maps to STOP; stop() then clears the played show unless
     * that show is live and endless.
     */
    private boolean isFromMediaButton = false;

    private PlayerWrapper playerWrapper;
    /**
     * Single-thread scheduler for reconnect and paused-stop tasks, so they run one after another
     * off the main thread; onDestroy shuts it down.
     */
    private ScheduledExecutorService executor;
    private ScheduledFuture<?> scheduledReconnect;
    private SessionManager sessionManager = null;
    private CastStateListener castStateListener;
    /**
     * Set when a Cast connection interrupts playback or when playback was wanted while offline;
     * CONNECTED and startInternetMonitoring use it to continue on the Cast device.
     */
    private boolean needContinueToPlay = false;
    private ScheduledFuture scheduledStop;
    /**
     * Gates the chain of five-second position-saving timers. play() sets it true only for
     * non-continuous playback; pause, stop and stopping states clear it.
     */
    private boolean shouldListen = true;
    /**
     * Both timers are replaced with new instances each time they are scheduled; the fields hold
     * only the latest one.
     */
    private Timer timer = new Timer();
    private Timer appVisibilityTimer = new Timer();
    private NotificationManager nManager;
    /**
     * The internet monitor loop keeps rescheduling itself while this is true. PLAY and RESUME set
     * it; PAUSE and stop() clear it.
     */
    private boolean shouldMonitoring;
    /**
     * Last preroll model returned by the waiting OnPlay request; its audio URL becomes prerollUrl.
     */
    PrerollModel preroll;
    /**
     * Time of the last OnPlay request that waited for a preroll. sendOnPlayRequest(true) waits
     * again only once AdsManager.getAdTimeInterval has passed since then; starting at 0 lets the
     * first such call wait.
     */
    private long mLastPrerollRequestTime;

    /**
     * Names the four focus values handled in onAudioFocusChange, for logging; any other value
     * throws RuntimeException.
     */
    public static String audioFocusChangeToString(int state) {
        switch (state) {
            case AudioManager.AUDIOFOCUS_GAIN:
                return "AUDIOFOCUS_GAIN";
            case AudioManager.AUDIOFOCUS_LOSS:
                return "AUDIOFOCUS_LOSS";
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                return "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK";
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                return "AUDIOFOCUS_LOSS_TRANSIENT";
            default:
                throw new RuntimeException();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Logger.logD(LOG_TAG + "onCreate");

        // When the app is not in the foreground, publishFakeNotification runs before the session
        // is configured.
        mMediaSessionUtils = new MediaSessionUtils(this);
        if (!GcmRegisterUtils.checkAppInForeground(this)) {
            mMediaSessionUtils.publishFakeNotification();
        }

        // The session's pending intent opens TabsBaseActivity. FLAG_IMMUTABLE exists only from API
        // 23, so older devices use FLAG_UPDATE_CURRENT alone.
        Intent mediaButtonIntent = new Intent(this, TabsBaseActivity.class);
        int flags = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        } else {
            flags = PendingIntent.FLAG_UPDATE_CURRENT;
        }
        PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 99, mediaButtonIntent, flags);

        mMediaSessionUtils.setPendingIntent(pi);
        mSessionExtras = new Bundle();
        // The slot flags go into the extras before the session receives them. setSessionToken must
        // follow, so that browser clients attach to this session.
        CarHelper.setSlotReservationFlags(mSessionExtras, true,
                true, true);
        mMediaSessionUtils.setParams(mSessionExtras);
        setSessionToken(mMediaSessionUtils.getMediaSessionToken());

        // Baseline for the deltas that primaryVolumeUpdater reports as volume events.
        currentAudioStreamVolume = getAudioManager().getStreamVolume(AudioManager.STREAM_MUSIC);
        instance = this;
        wasConnectedToCast = false;
        CompatFroyo.createAudioFocus();

        // One thread, so a pending reconnect and a pending paused-stop never run at the same time.
        executor = Executors.newScheduledThreadPool(1);
        mPackageValidator = new PackageValidator(this);
        isContinuous = true;
        autoReconnectAttemptCount = 0;
        hadAnySuccess = false;
        isForcedStop = false;
        needContinueToPlay = false;

        // chromecastSetup acts only when SollavoDataStore enables Chromecast; otherwise
        // sessionManager stays null and getWrapperClass always picks ExoPlayerWrapper.
        chromecastSetup();
    }

    /**
     * Starts the background check that ends idle Cast sessions and registers the Cast state
     * listener that hands playback over on connect and disconnect. Any exception leaves
     * sessionManager null, so playback falls back to ExoPlayerWrapper.
     */
    private void chromecastSetup() {
        if (SollavoDataStore.getInstance().isChromecastEnabled()) {
            try {
                startAppVisibilityTimer();
                sessionManager = CastContext.getSharedInstance(this).getSessionManager();
                if (sessionManager != null) {
                    CastContext.getSharedInstance(this).addCastStateListener(castStateListener = new CastStateListener() {
                        @Override
                        public void onCastStateChanged(int newState) {
                            switch (newState) {
                                // Local playback is stopped and reported to the UI as PREPARING,
                                // with needContinueToPlay set, so that CONNECTED can restart the
                                // show on the Cast device.
                                case CastState.CONNECTING:
                                    Logger.logD(TAG + ": CastContext.CastStateListener() - CONNECTING");
                                    final boolean isPlayerPlaying = isPlaying() || PlaybackServiceHelper.isBuffering() || PlaybackServiceHelper.isPlaying();
                                    if (isPlayerPlaying) {
                                        stop();
                                        PlaybackServiceHelper.setLastAction(ACTION_STOP);
                                        needContinueToPlay = true;
                                        onStateChanged(getPlayerWrapper(), PlayerWrapper.State.PREPARING, null);
                                        Logger.logD(TAG + ": CastContext.CastStateListener() - App is playing. Stop playing and set player to buffering state");
                                    } else if (!checkInternetConnection() && TextUtils.equals(PlaybackServiceHelper.getLastAction(), ACTION_PLAY)) {
                                        Logger.logD(TAG + ": CastContext.CastStateListener() - App is not playing, but the last action - ACTION_PLAY and no Internet. Continue preparing");
                                        needContinueToPlay = true;
                                        onStateChanged(getPlayerWrapper(), PlayerWrapper.State.PREPARING, null);
                                        PlaybackServiceHelper.setLastAction(ACTION_STOP);
                                        MediaRouter.getInstance(PlaybackService.this).unselect(MediaRouter.UNSELECT_REASON_STOPPED);
                                    }
                                    break;
                                // Resumes on the Cast device only if a played show exists and the
                                // app is in the foreground. With autoplay off the UI is told
                                // STOPPED instead. needContinueToPlay clears either way.
                                case CastState.CONNECTED:
                                    Logger.logD(TAG + ": CastContext.CastStateListener() - CONNECTED");
                                    if (needContinueToPlay) {
                                        final ShowModel playedShow = PlaybackDataStore.getInstance().getPlayedShow();
                                        if (playedShow != null && GcmRegisterUtils.checkAppInForeground(PlaybackService.this)) {
                                            if (PlaybackDataStore.getInstance().shouldAutoPlay()) {
                                                Logger.logD(TAG + ": CastContext.CastStateListener() - Autoplay is ON. Start playing show:" + playedShow.getName());
                                                PlaybackServiceHelper.play(PlaybackService.this, playedShow);
                                            } else {
                                                stop();
                                                PlaybackServiceHelper.setLastAction(ACTION_STOP);
                                                onStateChanged(getPlayerWrapper(), PlayerWrapper.State.STOPPED, null);
                                            }
                                        }
                                        needContinueToPlay = false;
                                    }
                                    wasConnectedToCast = true;
                                    break;
                                // After a connection has been seen: offline with PLAY last means
                                // continue later; online with a pending continue selects the route
                                // at index 1 when more than one route exists. Both cases then
                                // report STOPPED. Before any connection, the continue flag is
                                // simply dropped.
                                case CastState.NOT_CONNECTED:
                                case CastState.NO_DEVICES_AVAILABLE:
                                    if (wasConnectedToCast) {
                                        Logger.logD(TAG + ": CastContext.CastStateListener() - NO_DEVICES_AVAILABLE || NOT_CONNECTED");
                                        if (!checkInternetConnection() && TextUtils.equals(PlaybackServiceHelper.getLastAction(), ACTION_PLAY)) {
                                            needContinueToPlay = true;
                                        } else if (needContinueToPlay && checkInternetConnection()) {
                                            // Index 1 is used because the route list holds more
                                            // than one entry only once another route is available
                                            // besides the first.
                                            if (MediaRouter.getInstance(PlaybackService.this).getRoutes().size() > 1)
                                                MediaRouter.getInstance(PlaybackService.this).selectRoute(MediaRouter.getInstance(PlaybackService.this).getRoutes().get(1));
                                        }
                                        if (newState == CastState.NOT_CONNECTED && checkInternetConnection()) {
                                            Log.d(TAG, "Disconnected from Chromecast manually");
                                            wasConnectedToCast = false;
                                        }
                                        onStateChanged(getPlayerWrapper(), PlayerWrapper.State.STOPPED, null);
                                        PlaybackServiceHelper.setLastAction(ACTION_STOP);
                                    } else {
                                        needContinueToPlay = false;
                                    }
                                    break;
                            }
                        }

                    });
                }

            } catch (Exception e) {
                e.printStackTrace();
                sessionManager = null;
            }
        }

    }

    /**
     * Polls every 5 s, starting after 5 s. Once the app is in the background the timer cancels
     * itself, and if nothing is playing or buffering, a connected Cast session is ended. Each
     * timer performs this background check only once.
     */
    void startAppVisibilityTimer() {
        appVisibilityTimer = new Timer();
        appVisibilityTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (SollavoApplication.isAppBackground()) {
                    appVisibilityTimer.purge();
                    appVisibilityTimer.cancel();
                    Logger.logD(TAG + ": AppVisibilityTimer AppEnteredBackground");
                    final boolean isPlayerPlaying = isPlaying() || PlaybackServiceHelper.isBuffering() || PlaybackServiceHelper.isPlaying();
                    if (!isPlayerPlaying && sessionManager != null && !GcmRegisterUtils.checkAppInForeground(PlaybackService.this)) {
                        // The TimerTask runs on the Timer's own thread, so the Cast session calls
                        // are posted to the main looper.
                        new Handler(Looper.getMainLooper()).post(() -> {
                            if (sessionManager != null && sessionManager.getCurrentCastSession() != null && sessionManager.getCurrentCastSession().isConnected()) {
                                sessionManager.endCurrentSession(true);
                                Logger.logD(TAG + ": CastContext.AppVisibilityListener(). App not playing and sessionManager is not null and connected to Chromecast. End current session");
                            }
                        });
                    }
                }
            }
        }, 5000, 5000);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger.logD("PlaybackService onUnbind");
        return super.onUnbind(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "Playback service onBind has been called");
        mMediaSessionUtils.setAndroidAutoPlay(false);
        if ("android.media.browse.MediaBrowserService".equals(intent.getAction())) {
            // These results are discarded; only the calls into SollavoDataStore matter before
            // super.onBind.
            if (SollavoDataStore.getInstance().getClientFeatures() == null) {
                SollavoDataStore.getInstance().getClientFeatures(true);
            }
            SollavoDataStore.getInstance().getCurrentShow();
            SollavoDataStore.getInstance().getPlayingSongs();
            return super.onBind(intent);
        }
        return null;
    }

    @Override
    public String getPackageName() {
        return super.getPackageName();
    }

    @Override
    public int onStartCommand(Intent startIntent, int flags, int startId) {
        Log.d(TAG, "onStartCommand has been called");
        MediaButtonReceiver.handleIntent(mMediaSessionUtils.getMediaSession(), startIntent);
        AlarmWakeUpManager.getInstance().setContext(this);
        boolean fromMediaButton = false;
        String action;

        try {
            action = startIntent.getAction();
            isFromMediaButton = false;
            if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
                fromMediaButton = true;
                action = parseMediaIntent(startIntent);
                // The translated action is stored as the helper's last action, including "" for
                // key releases and unmapped keys.
                PlaybackServiceHelper.setLastAction(action);
                // Only a STOP from a media button marks the stop as coming from a button, which
                // lets stop() clear a non-live played show.
                isFromMediaButton = TextUtils.equals(action, ACTION_STOP);
            }
            Log.d(TAG, "onStartCommand action: " + action);

            // From Android O, startForeground is called for an empty action, for any media button,
            // or while the service is not yet in the foreground, so a foreground start is backed
            // by a notification.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && (TextUtils.isEmpty(action) || fromMediaButton || !mMediaSessionUtils.isServiceStartedForeground())) {
                startForeground(MediaSessionUtils.NOTIFICATION_ID, getNotification(SollavoDataStore.getInstance().getCurrentStationName()));
            }

            // A null action throws NullPointerException here and ends in the catch; "" matches no
            // case and does nothing.
            switch (action) {
                case ACTION_PREPARE:
                case ACTION_PLAY:
                    // parseIntent must run first: it reads the URLs and continuity and resets the
                    // reconnect counters used below.
                    parseIntent(startIntent);
                    Logger.logV("PlaybackService PLAY action");
                    Logger.logV("PlaybackService playedShow" + PlaybackDataStore.getInstance().getPlayedShow());
                    isForcedStop = false;
                    lostConnectionHasBeenShowed = false;
                    // With a preroll URL, the preroll plays first, and onStateChanged switches to
                    // contentStreamUrl when it completes or fails. Without one, PREPARE loads the
                    // content without starting it, and PLAY starts it.
                    if (prerollUrl != null) {
                        Log.d("Preroll", "Started playing preroll stream: " + prerollUrl);
                        play(prerollUrl);
                    } else {
                        Log.d("Preroll", "Preroll not found");
                        if (ACTION_PREPARE.equals(action)) {
                            play(contentStreamUrl, false);
                        } else {
                            play(contentStreamUrl);
                        }
                    }
                    stopReconnectTimer = 0;
                    //send OnPlay Request
                    sendOnPlayRequest();
                    Logger.logD("onStartCommand with ACTION_PLAY doReconnect = " + doReconnect);
                    doReconnect = false;
                    shouldMonitoring = true;
                    startInternetMonitoring();

                    // The server log of a manual click is written only for physical button
                    // presses.
                    if (fromMediaButton) {
                        ServerLogHelper.getInstance(this).setManualClick(true);
                        ServerLogHelper.getInstance(this).sendPlayableLog(ServerLogHelper.PlayAction.ACTION_PLAY, currentStreamUrl, "", isContinuous);
                    }

                    break;

                case ACTION_PAUSE:
                    // pause() does nothing unless the player is playing.
                    pause();
                    Logger.logD("onStartCommand with ACTION_PAUSE");
                    shouldMonitoring = false;

                    if (fromMediaButton) {
                        ServerLogHelper.getInstance(this).setManualClick(true);
                        ServerLogHelper.getInstance(this).sendPlayableLog(ServerLogHelper.PlayAction.ACTION_PAUSE, currentStreamUrl, "", isContinuous);
                    }
                    break;

                case ACTION_RESUME:
                    isForcedStop = false;
                    // A paused preroll resumes by replaying its own URL; otherwise
                    // sendOnPlayRequest(false) plays contentStreamUrl at once and sends OnPlay
                    // without waiting.
                    if (isPlayingPreroll()) {
                        play(prerollUrl);
                    } else {
                        sendOnPlayRequest(false);
                    }
                    Logger.logD("Start playing in onStartCommand with ACTION_RESUME");
                    doReconnect = false;
                    shouldMonitoring = true;
                    startInternetMonitoring();

                    if (fromMediaButton) {
                        ServerLogHelper.getInstance(this).setManualClick(true);
                        ServerLogHelper.getInstance(this).sendPlayableLog(ServerLogHelper.PlayAction.ACTION_RESUME, currentStreamUrl, "", isContinuous);
                    }
                    break;

                case ACTION_STOP:
                    // Both extras must be read before stop(): stop passes isStationSwitching to
                    // the session, and onStateChanged consumes keepBuffering when STOPPED arrives.
                    isStationSwitching = startIntent.getBooleanExtra("isStationSwitch", false);
                    keepBuffering = startIntent.getBooleanExtra("keepBuffering", false);
                    Logger.logD("Came action = ACTION_STOP");
                    stop();

                    if (fromMediaButton) {
                        ServerLogHelper.getInstance(this).setManualClick(true);
                        ServerLogHelper.getInstance(this).sendPlayableLog(ServerLogHelper.PlayAction.ACTION_STOP, currentStreamUrl, "", isContinuous);
                    }

                    break;

                case ACTION_VOLUME_SET:
                    // The -1 default together with the > 0 test ignores a missing extra and a
                    // volume of 0.
                    float localVolume = startIntent.getFloatExtra(VOLUME_KEY, -1);

                    if (localVolume > 0) {
                        setVolume(localVolume, true);
                    }

                    break;

                case ACTION_MUTE:
                    // A sticky mute, so focus changes are ignored until ACTION_UNMUTE.
                    mute(true, 0.001f);
                    break;

                case ACTION_UNMUTE:
                    unmute();
                    break;

                case ACTION_SKIP_TO_NEXT:
                    // PLAYBACK_COMPLETE is passed as the state to ShowSwitcherAsync, the same
                    // state used when a show ends on its own.
                    skipTo(ACTION_SKIP_TO_NEXT, PlayerWrapper.State.PLAYBACK_COMPLETE);
                    break;

                case ACTION_SKIP_TO_PREVIOUS:
                    skipTo(ACTION_SKIP_TO_PREVIOUS, PlayerWrapper.State.PLAYBACK_COMPLETE);
                    break;

                case ACTION_SLEEPTIMER_START:
                    // A missing extra starts the sleep timer with 0.
                    SleepTimerManager.getInstance().start(startIntent.getLongExtra("sleepTimerTime", 0));
                    break;

                case ACTION_SLEEPTIMER_STOP:
                    SleepTimerManager.getInstance().stop();
                    break;

                case ACTION_DISMISS:
                    AlarmWakeUpManager.getInstance().stopAlarm();
                    // DISMISS stops the alarm and opens SplashActivity as a new task, since it is
                    // started from a service; the full app variant also asks it to load the alarm
                    // station.
                    final Intent intent = new Intent(this, SplashActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if (AppConfigDataStore.getInstance().isFullSollavoRadioApp()) {
                        intent.putExtra("station_to_load", "alarm_station");
                    }
                    startActivity(intent);
                    break;
                case ACTION_SNOOZE:
                    AlarmWakeUpManager.getInstance().stopAlarm();
                    AlarmWakeUpManager.getInstance().snoozeAlarm(false);
                    break;
            }
        } catch (NullPointerException e) {
            Logger.logE("PlaybackService: onStartCommand - null pointer exception");
            e.printStackTrace();
            stopSelf(startId);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                if(mMediaSessionUtils != null){
                    mMediaSessionUtils.onStop(true);
                }
            }
        }

        return START_STICKY;
    }

    /**
     * Maps a key-down event to an action string; key releases, a missing event and unknown keys
     * give "". Example: KEYCODE_MEDIA_PLAY while isPaused is true gives ACTION_RESUME, so the
     * paused stream continues. HEADSETHOOK starts playback only when paused and is otherwise
     * ignored.
     */
    private String parseMediaIntent(final Intent startIntent) {

        KeyEvent keyEvent = startIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        final int action = (keyEvent != null) ? keyEvent.getAction() : -1;
        Log.d(TAG, "Key event action: " + MediaSessionUtils.actionToString(action));

        // A null event gives -1 here, so the method returns before keyEvent is dereferenced.
        if (action != KeyEvent.ACTION_DOWN) {
            return "";
        }

        final int keyCode = keyEvent.getKeyCode();

        Log.d(TAG, "Key event code: " + MediaSessionUtils.keyCodeToString(keyCode));

        String actionResult = "";

        switch (keyCode) {
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                actionResult = (isPaused) ? ACTION_RESUME : ACTION_PLAY;
                break;

            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                actionResult = ACTION_PAUSE;
                break;

            case KeyEvent.KEYCODE_MEDIA_STOP:
                actionResult = ACTION_STOP;
                break;

            case KeyEvent.KEYCODE_MEDIA_NEXT:
                actionResult = ACTION_SKIP_TO_NEXT;
                break;

            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                actionResult = ACTION_SKIP_TO_PREVIOUS;
                break;

            case KeyEvent.KEYCODE_HEADSETHOOK:
                if (isPaused) {
                    actionResult = ACTION_PLAY;
                }
                break;
        }

        return actionResult;
    }

    @Override
    public void onDestroy() {
        Logger.logD("Playback service onDestroy. Call stop()");
        stopVolumeMonitoring();
        // Clearing the flag first makes stop() take the branch that abandons focus and releases
        // the wrapper.
        isAudioFocusLost = false;
        stop();
        // Drops a pending reconnect, stop timer or app visibility check and ends their threads.
        executor.shutdownNow();
        appVisibilityTimer.cancel();
        // The listener is non-null only if chromecastSetup registered it.
        if (castStateListener != null) {
            CastContext.getSharedInstance(this).removeCastStateListener(castStateListener);
        }
        if(mMediaSessionUtils != null){
            mMediaSessionUtils.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Logger.logD(TAG + ": onTaskRemoved");
        super.onTaskRemoved(rootIntent);
        // Removing the app's task stops playback through the helper.
        PlaybackServiceHelper.stop(this, true);
    }

    /**
     * The show image takes precedence, the song image is the fallback, and the result is null when
     * neither exists.
     */
    private String getImageURL(ShowModel currentShow, SongModel currentSong) {
        String imageURL = null;

        if (currentShow != null) {
            imageURL = currentShow.getImageUrl();
        }
        if (imageURL == null && currentSong != null) {
            imageURL = currentSong.getImageUrl();
        }
        return imageURL;
    }

    /**
     * Live playback shows the song title; non-live playback with a show uses the show name. An
     * empty result falls back to the station name. Example: live with song "Intro" gives "Intro",
     * and non-live with show "News" gives "News".
     */
    private String getTitle(ShowModel currentShow, SongModel currentSong, boolean isLive) {
        String title = null;

        if (currentSong != null) {
            title = currentSong.getTitle();
        }
        if (!isLive && currentShow != null) {
            title = currentShow.getName();
        }

        if (TextUtils.isEmpty(title)) {
            title = SollavoDataStore.getInstance().getCurrentStationName();
        }

        return title;
    }

    /**
     * Starts from "artist - title" of the song. For non-live playback, or when there is no song,
     * the show summary replaces it, then the description. The station name is the last fallback.
     */
    private String getSubtitle(ShowModel currentShow, SongModel currentSong, boolean isLive) {
        String title = null;

        if (currentSong != null) {
            title = currentSong.getArtist() + " - " + currentSong.getTitle();
        }
        if ((!isLive || TextUtils.isEmpty(title)) && currentShow != null) {
            title = currentShow.getSummary();
            if (TextUtils.isEmpty(title)) {
                title = currentShow.getDescription();
            }
        }

        if (TextUtils.isEmpty(title)) {
            title = SollavoDataStore.getInstance().getCurrentStationName();
        }

        return title;
    }

    /**
     * Calls getPlayerWrapper(true), which never creates a wrapper but may still drop one of the
     * wrong class. ERROR with a pending reconnect is reported as LOADING, so the UI shows
     * buffering between retries.
     */
    public PlaybackState getPlaybackState() {
        PlaybackState result = PlaybackState.INITIAL;
        if (instance == null) {
            return result;
        }
        PlayerWrapper playerWrapper = getPlayerWrapper(true);

        if (playerWrapper != null) {
            result = PlaybackState.convert(playerWrapper.getState());
        }

        if (result == PlaybackState.ERROR) {
            if (scheduledReconnect != null) {
                if (!scheduledReconnect.isDone()) {
                    result = PlaybackState.LOADING;
                }
            }
        }

        return result;
    }

    /**
     * False when there is no wrapper or when the wrapper throws.
     */
    public boolean isPlaying() {
        boolean result = false;

        try {
            if (playerWrapper != null)
                result = playerWrapper.isPlaying();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public boolean canSeek() {
        return (playerWrapper != null) && playerWrapper.isSeekEnabled();
    }

    /**
     * -1 means there is no player or the position could not be read.
     */
    public int getPosition() {
        int result = -1;

        if (playerWrapper != null) {
            try {
                result = playerWrapper.getPosition();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    public int getDuration() {
        int result = -1;

        if (playerWrapper != null) {
            try {
                result = playerWrapper.getDuration();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    public int getBufferedPosition() {
        int result = -1;

        if (playerWrapper != null) {
            try {
                result = playerWrapper.getBufferedPosition();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    public boolean getIsPaused() {
        return isPaused;
    }

    /**
     * The inverse of shouldAutoReconnect, so callers learn whether an error will end playback.
     */
    public boolean getShouldStopFlag() {
        return !shouldAutoReconnect();
    }

    /**
     * Full volume, 1.0, is assumed when no wrapper exists.
     */
    public float getVolume() {
        return (playerWrapper != null) ? playerWrapper.getVolume() : 1.0f;
    }

    /**
     * Position to restore after PREPARED or STARTED, defaulting to 0. On-demand-only apps use the
     * last show saved in PreferenceSettings, but only if its URL matches currentStreamUrl or no
     * stream is set. Otherwise the played show is looked up by stream URL, or by local URI when
     * ShowsDownloadManager reports status 2; live endless shows stay at 0.
     */
    public int getStoredPosition() {
        int result = 0;

        if (isOnDemandOnly()) {
            PodcastOnlyModel podcastOnlyModel = PreferenceSettings.getInstance().getLastPlayedShow();
            if (podcastOnlyModel != null && podcastOnlyModel.getPlayedShow() != null) {
                if (TextUtils.equals(podcastOnlyModel.getPlayedShow().getStreamUrl(), currentStreamUrl) || TextUtils.isEmpty(currentStreamUrl)) {
                    result = podcastOnlyModel.getPlayedPosition();
                } else {
                    result = 0;
                }
            }
        } else {
            ShowModel showToPlay = PlaybackDataStore.getInstance().getPlayedShow();
            if (showToPlay != null) {
                final boolean isLiveAndEndless = showToPlay.isLive() && showToPlay.isEndless();
                final boolean playedShowIsDownload = ShowsDownloadManager.getInstance(this).getStatus(showToPlay) == 2;
                if (!isLiveAndEndless) {
                    if (!playedShowIsDownload) {
                        result = PreferenceSettings.getInstance().getShowPosition(showToPlay.getStreamUrl());
                    } else {
                        result = PreferenceSettings.getInstance().getShowPosition(
                                ShowsDownloadManager.getInstance(this).getLocalURI(showToPlay));
                    }
                }
            }
        }

        return result;
    }

    public boolean isPlayerInitialized() {
        return playerWrapper != null;
    }

    /**
     * True when prerollUrl equals currentStreamUrl; two nulls give false, and a single null never
     * matches. play() sets currentStreamUrl before loading, so this turns false once the content
     * URL is passed to play().
     */
    public boolean isPlayingPreroll() {
        return (prerollUrl == null && currentStreamUrl == null) ? false
                : TextUtils.equals(prerollUrl, currentStreamUrl);
    }

    /**
     * Returns the wrapper class that the current Cast state calls for, which may differ from the
     * live wrapper until the next getPlayerWrapper call.
     */
    public Class getPlaerClass() {
        return getWrapperClass();
    }

    public boolean checkInternetConnection() {
        return ConnectionListener.getInstance().checkConnection();
    }

    public static void setShouldReload(boolean shouldReload) {
        PlaybackService.shouldReload = shouldReload;
    }

    /**
     * Cancels any earlier pending retry, bumps the count, and schedules play(currentStreamUrl) on
     * the main looper after count * 3 seconds: 3 s for the first failure, 6 s for the second. The
     * retry replays whatever was current, which may be the preroll.
     */
    private void attemptReconnect() {
        cancelPendingReconnections();

        autoReconnectAttemptCount++;

        Runnable reconnectRunnable = new Runnable() {
            @Override
            public void run() {
                Logger.logD("attemptReconnect: Attempting to reconnect, attempt number ["
                        + autoReconnectAttemptCount + "]");
                new Handler(getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Logger.logD("Will start play from attemptReconnect()");
                        play(currentStreamUrl);
                    }
                });
            }
        };

        scheduledReconnect = executor.schedule(reconnectRunnable,
                autoReconnectAttemptCount * MIN_RECONNECT_DELAY_INTERVAL, TimeUnit.SECONDS);
    }

    private void cancelPendingReconnections() {
        if (scheduledReconnect != null) {
            Logger.logW("cancelPendingReconnections: Canceling pending reconnect");
            // cancel(false) lets a retry that has already started finish.
            scheduledReconnect.cancel(false);
            scheduledReconnect = null;
        }
    }

    /**
     * Checked on every getPlayerWrapper call, so a Cast session connecting or ending swaps the
     * wrapper on the next access. Exceptions from the session manager count as having no session.
     */
    private Class getWrapperClass() {
        Session session = null;
        try {
            if (sessionManager != null) {
                session = sessionManager.getCurrentCastSession();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (session != null && session.isConnected()) {
            Log.d(TAG, "getWrapperClass(). Current player is  Cast player for chromecast");
            return CastPlayerWrapper.class;
        } else {
            Log.d(TAG, "getWrapperClass(). Current player is Exoplayer");
            return ExoPlayerWrapper.class;
        }
    }

    private AudioManager getAudioManager() {
        if (audioManager == null) {
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        }
        return audioManager;
    }

    /**
     * Initialises AudioMonster once, with the key from the client features, and returns whether
     * the audio SDK feature is on; every AudioMonster call in this class is gated by it.
     */
    private boolean checkAMSDKAndInitIfNeeded() {
        final ClientFeaturesModel clientFeatures = SollavoDataStore.getInstance().getClientFeatures();
        final boolean isAudioSDKAvailable = (clientFeatures != null && clientFeatures.isAudioSDKAvailable());
        if (isAudioSDKAvailable && AudioMonster.getInstance() == null) {
            AudioMonster.init(getApplicationContext(), clientFeatures.getAudioSdkKey());
            Logger.logD(TAG + ": Init Audio Monster SDK");
        }
        return isAudioSDKAvailable;
    }

    /**
     * Reports track metadata to AudioMonster only for shows that are not live and endless and
     * whose URL equals the wrapper's current _streamUrl, so a preroll or a stale wrapper URL is
     * not reported. Duration is sent in whole seconds: 125000 ms becomes "125".
     */
    private void handlePlayedShow() {
        if (checkAMSDKAndInitIfNeeded()) {
            final ShowModel playedShow = (getPlayerWrapper() != null) ? getPlayerWrapper().getPlayedShow() : null;
            final PlayingSongsModel playingSongs = SollavoDataStore.getInstance().getPlayingSongs();
            final SongModel currentSong = (playingSongs != null) ? playingSongs.getCurrentSong() : null;
            if (playedShow != null) {
                final boolean isLiveAndEndless = playedShow.isLive() && playedShow.isEndless();
                final boolean isCorrectStreamUrl = !TextUtils.isEmpty(getPlayerWrapper()._streamUrl) &&
                        !TextUtils.isEmpty(playedShow.getStreamUrl()) && TextUtils.equals(getPlayerWrapper()._streamUrl, playedShow.getStreamUrl());
                if (!isLiveAndEndless) {
                    if (isCorrectStreamUrl) {
                        Logger.logD("handlePlayedShow(): AMonster: Handle playing show ");
                        AudioMonster.getInstance().addData(AudioMonster.AudioTrackField.PARENT_ID.key, playedShow.getParentTag());
                        AudioMonster.getInstance().addData(AudioMonster.AudioTrackField.URL.key, getPlayerWrapper()._streamUrl);
                        AudioMonster.getInstance().addData("TrackName", getTitle(playedShow, currentSong, false));
                        AudioMonster.getInstance().addData("TrackDesc", getSubtitle(playedShow, currentSong, false));
                        AudioMonster.getInstance().addData("TrackArtwork", getImageURL(playedShow, currentSong));
                        AudioMonster.getInstance().addData("AppVersion", Utils.getVersionName());
                        if (playerWrapper != null) {
                            AudioMonster.getInstance().addData("streamDuration", "" + playerWrapper.getDuration() / 1000);
                            AudioMonster.getInstance().addData("playerInstance", "" + playerWrapper);
                        }
                    } else {
                        Logger.logD("handlePlayedShow(): AMonster: Stream is not valid. Session is bad");
                    }
                } else {
                    Logger.logD("handlePlayedShow(): AMonster: Playing Show is live. Skip updating the data ");
                }
            }
        }
    }

    private void logPlayerState(PlayerWrapper.State state) {
        if (checkAMSDKAndInitIfNeeded()) {
            AudioMonster.getInstance().addData("LastPlayerState", state.name());
        }
    }

    /**
     * Called each time a new wrapper is created; the loop runs until stopVolumeMonitoring clears
     * sampleVolume.
     */
    private void startVolumeMonitoring() {
        sampleVolume = true;
        primaryVolumeUpdater();
    }

    private void stopVolumeMonitoring() {
        sampleVolume = false;
    }

    /**
     * Each tick records a volume event for the played show when the system music volume has
     * changed, and broadcasts the player volume when it differs from the last sample. An exception
     * is logged and the loop keeps going.
     */
    private void primaryVolumeUpdater() {
        int currentAudioVolume;
        if (sampleVolume && getAudioManager() != null) {
            try {

                float newVolume = getVolume();
                currentAudioVolume = getAudioManager().getStreamVolume(AudioManager.STREAM_MUSIC);

                if (currentAudioVolume - currentAudioStreamVolume != 0) {
                    if (PlaybackDataStore.getInstance().getPlayedShow() != null) {
                        RecordEventRequest.newVolumeChangedRequest(PlaybackDataStore.getInstance().getPlayedShow(), currentAudioVolume - currentAudioStreamVolume).send();
                    }
                    currentAudioStreamVolume = currentAudioVolume;
                }

                Logger.logI("Current volume: " + currentAudioVolume);

                if (newVolume != monitoredVolume) {
                    notifyVolume(newVolume);
                }

                monitoredVolume = newVolume;
            } catch (Exception ex) {
                Logger.logE(TAG + "Error working with volume", ex);
            }

            volumeHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    primaryVolumeUpdater();
                }
            }, VOLUME_MONITOR_RATE_MS);
        }
    }

    /**
     * Live playback retries while under 2 attempts after an earlier success, and only on Wi-Fi or
     * when cellular reconnect is allowed. Other playback additionally needs shouldUseExoPlayer and
     * no connection. Example: live, one attempt made, on cellular with cellular reconnect off,
     * gives false.
     */
    private boolean shouldAutoReconnect() {
        boolean reconnectedMaxedOut = (autoReconnectAttemptCount >= MAXIMUM_RECONNECT_ATTEMPTS);
        return (isContinuous && !reconnectedMaxedOut && hadAnySuccess)
                ? (Utils.areWeWifi() || PlaybackDataStore.getInstance().shouldAutoReconnectOverCellular())
                : (!reconnectedMaxedOut && hadAnySuccess && shouldUseExoPlayer && !checkInternetConnection());
    }

    /**
     * A chain of one-shot five-second timers: each run saves the position and schedules the next.
     * The check happens at reschedule time, so clearing shouldListen lets at most one pending save
     * run before the chain ends.
     */
    private void playedPositionListener() {
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                saveLatestPlayedStation();
                playedPositionListener();
            }
        };

        if (shouldListen) {
            timer = new Timer();
            timer.schedule(timerTask, 5000);
        } else {
            timer.cancel();
        }
    }

    private void sendOnPlayRequest() {
        OnPlayRequest request = new OnPlayRequest();
        request.send();
    }

    @Override
    public void onModelFetched(String notificationName, Object model) {
    }

    @Override
    public void onModelFetchFailed(String notificationName, Throwable error) {
    }

    /**
     * Waits for a server preroll only when isWaiting is true, playback is not paused, and more
     * than the ad interval has passed since the last waited request. Otherwise the content plays
     * immediately. Example: interval 600000 ms and last wait 120000 ms ago means content plays
     * without waiting.
     */
    private void sendOnPlayRequest(boolean isWaiting) {
        final long time = System.currentTimeMillis();
        long lastTime = mLastPrerollRequestTime;
        long delta = time - lastTime;
        long adIntervalMls = AdsManager.getAdTimeInterval();
        boolean isPrerollTimeout = delta > adIntervalMls;
        final OnPlayRequest request = new OnPlayRequest();

        if (isWaiting && isPrerollTimeout && !isPaused) {
            request.setHandler(mOnPlayHandler);
            mLastPrerollRequestTime = time;
            Log.d(TAG, "Send on play request. Waiting for server response");
        } else {
            play(contentStreamUrl);
            Log.d(TAG, "Send on play request without waiting for response");
        }
        request.send();
    }

    /**
     * Publishes metadata and a PAUSED state to the media session without starting playback.
     * managedMetadata limits this to the first onLoadChildren.
     */
    private void playLastLoadedStation() {
        mMediaSessionUtils.callManageMetadata();
        mMediaSessionUtils.onStateChanged(PlayerWrapper.State.PAUSED);
        mMediaSessionUtils.managedMetadata = true;
    }

    /**
     * Both a failure and an empty preroll URL fall back to the content stream. A found preroll is
     * stored in prerollUrl before play, so that isPlayingPreroll recognises it and hands over to
     * content when it ends.
     */
    private ModelRequest.ResponseHandler mOnPlayHandler = new ModelRequest.ResponseHandler() {
        @Override
        public void onFailure(ModelRequest modelRequest, Throwable throwable, String s) {
            Log.d(TAG, "Server response failure. Start playing the original stream");
            play(contentStreamUrl);
        }

        @Override
        public void onSuccess(ModelRequest modelRequest, Model model) {
            preroll = (PrerollModel) model;
            prerollUrl = (preroll != null) ? preroll.getAudioUrl() : null;

            if (!TextUtils.isEmpty(prerollUrl)) {
                play(prerollUrl);
                return;
            }
            Log.d(TAG, "Server response success, but preroll not found. Start playing the original stream");
            play(contentStreamUrl);
        }
    };


    @Override
    public void onStateChanged(final PlayerWrapper wrapper, PlayerWrapper.State state, String
            message) {
        Logger.logD("onStateChanged: PlaybackService.onStateChanged() Came state is: " + state);
        logPlayerState(state);
        // An ERROR that may be retried is never broadcast as ERROR: an error flag is sent once per
        // play, then PREPARING is reported and a retry is scheduled.
        if (state == PlayerWrapper.State.ERROR && shouldAutoReconnect()) {
            if (!lostConnectionHasBeenShowed && shouldSendBroadcast()) {
                sendErrorMessageBroadcast(state);
                lostConnectionHasBeenShowed = true;
            }
            // This nested call takes the normal path below: it locks Wi-Fi, broadcasts LOADING and
            // updates the session.
            onStateChanged(wrapper, PlayerWrapper.State.PREPARING, null);
            ClientFeaturesModel clientFeaturesModel = SollavoDataStore.getInstance().getClientFeatures();
            // The Triton path first drops the failed Triton URL, so the retry asks for a new one;
            // both paths count toward the two-attempt limit.
            if (clientFeaturesModel != null && clientFeaturesModel.isTritonSupported()) {
                TritonRequestHelper.getInstance().notifyStreamFailed();
                attemptReconnect();
            } else {
                attemptReconnect();
            }

            return;
        } else if (state == PlayerWrapper.State.REDIRECT) {
            handlePlayedShow();
            final PlaybackState playbackState = PlaybackState.convert(state);
            Intent intent = new Intent();
            intent.setAction(MESSAGE_PLAYBACK_STATE_CHANGED);
            intent.putExtra(PLAYBACK_ERROR_KEY, true);
            intent.putExtra(PLAYBACK_STATE_KEY, playbackState);

            if (shouldSendBroadcast()) {
                sendBroadcast(intent);
            }
            int pos = getPosition();
            setLatestPlayedShow(pos, PlaybackDataStore.getInstance().getPlayedShow(), System.currentTimeMillis(), true);
            new OnEndRequest(message, false).send();
            return;
        }

        if (EnumSet.of(PlayerWrapper.State.ERROR, PlayerWrapper.State.IDLE,
                PlayerWrapper.State.PLAYBACK_COMPLETE, PlayerWrapper.State.STOPPED,
                PlayerWrapper.State.PAUSED).contains(state)) {
            // A preroll that completes or fails reports PREPARING and posts
            // play(contentStreamUrl), so the content starts after this callback returns. Pausing
            // or stopping a preroll keeps the Wi-Fi lock.
            if (isPlayingPreroll()) {
                if (state == PlayerWrapper.State.PLAYBACK_COMPLETE || state == PlayerWrapper.State.ERROR) {
                    onStateChanged(wrapper, PlayerWrapper.State.PREPARING, null);
                    new Handler(getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Logger.logD("PlaybackService: onStateChanged. Handler body = play(contentStreamUrl); ");
                            play(contentStreamUrl);
                        }
                    });
                }
            } else {
                Logger.logD("PlaybackService: onStateChanged. Not playing PREROLL ");
                unlockWifi();
                // ERROR, STOPPED and PAUSED end the position listener and send OnEndRequest,
                // flagged as an error only for ERROR; IDLE and PLAYBACK_COMPLETE skip the end
                // request.
                if (EnumSet.of(PlayerWrapper.State.ERROR, PlayerWrapper.State.STOPPED,
                        PlayerWrapper.State.PAUSED).contains(state)) {
                    shouldListen = false;
                    new OnEndRequest(message, (state == PlayerWrapper.State.ERROR)).send();
                }
            }
        } else {
            // All other states, such as PREPARING, PREPARED and STARTED, keep Wi-Fi awake.
            lockWifi();
        }

        if (EnumSet.of(PlayerWrapper.State.PREPARED, PlayerWrapper.State.STARTED).contains(state)) {
            handlePlayedShow();
            // reset attempts if stream was successfully played
            autoReconnectAttemptCount = 0;
            // Always called on success; it schedules saves only if play() set shouldListen for
            // non-continuous playback.
            playedPositionListener();

            // restore the stored position unless a preroll is playing
            final boolean isPlayingPreroll = isPlayingPreroll();
            // The player only seeks forward to the saved position, and never for a preroll or on
            // Cast. Example: saved 90000 ms with the player at 2000 ms seeks to 90000 ms.
            if (!isPlayingPreroll && !getPlaerClass().equals(CastPlayerWrapper.class)) {
                final int savedPos = getStoredPosition();
                if (getPosition() < savedPos) {
                    if (savedPos > 0)
                        setPosition(savedPos);
                }
            }
            cancelPendingReconnections();

            // Only the content URL counts as a success that makes later errors eligible for
            // auto-reconnect.
            if (currentStreamUrl != null && currentStreamUrl.equals(contentStreamUrl)) {
                hadAnySuccess = true;
            }

            if (isPlayingPreroll) {
                sendPrerollBroadcast();
            }

            PlaybackService.setShouldReload(true);
        }

        updateStopTimer(state);

        // Consumes the flag set by a STOP intent, so that one STOPPED is shown as buffering.
        if (keepBuffering) {
            if (state == PlayerWrapper.State.STOPPED) {
                Logger.logD("PlaybackService: State STOPPED came, but keep buffering");
                state = PlayerWrapper.State.PREPARING;
                keepBuffering = false;
            }
        }

        final PlaybackState playbackState = PlaybackState.convert(state);
        Intent intent = new Intent();
        intent.setAction(MESSAGE_PLAYBACK_STATE_CHANGED);
        intent.putExtra(PLAYBACK_STATE_KEY, playbackState);
        intent.putExtra(PLAYBACK_ERROR_KEY, false);
        intent.putExtra(PLAYBACK_STATE_EXTRA_KEY, message);
        //send info about playback state to app, but check if app is still foreground to receive this broadcast
        Logger.logD("PlaybackService: onStateChanged() Will send broadcast with state: " + state);
        if (shouldSendBroadcast()) {
            sendBroadcast(intent);
        }

        // A finished content stream of a show that is not live and endless advances to the next
        // show. A live endless or unknown show is restarted: a show URL that differs from
        // contentStreamUrl goes through changePlayedParams as continuous, otherwise the wrapper
        // reloads contentStreamUrl. This branch does not pass the state to the session.
        if (state == PlayerWrapper.State.PLAYBACK_COMPLETE && !isPlayingPreroll()) {
            ShowModel playedShow = PlaybackDataStore.getInstance().getPlayedShow();
            if (playedShow == null) {
                Logger.logD("PlaybackService: onStateChanged() PLAYBACK_COMPLETE. Played show is null. Try to get played show from player");
                playedShow = (getPlayerWrapper() != null) ? getPlayerWrapper().getPlayedShow() : null;
            }
            final boolean isPlayingLiveAndEndless = (playedShow != null && playedShow.isEndless() && playedShow.isLive());
            if (playedShow != null && !isPlayingLiveAndEndless) {
                skipTo(ACTION_SKIP_TO_NEXT, state);
            } else {
                Log.d(TAG, "onPlayerStateChanged(). The stream is live(not preroll), but it was finished. Something wrong with LIVE. Restart player");
                if (playedShow != null && !TextUtils.equals(playedShow.getStreamUrl(), contentStreamUrl)) {
                    changePlayedParams(playedShow.getStreamUrl(), playedShow.getPrerollUrl(), true);
                } else {
                    getPlayerWrapper().setState(PlayerWrapper.State.PREPARING);
                    getPlayerWrapper().changePlayedUrl(contentStreamUrl);
                }
            }
        } else {
            mMediaSessionUtils.onStateChanged(state);
        }
    }

    /**
     * Broadcasts go out only while the app is in the foreground.
     */
    private boolean shouldSendBroadcast() {
        return GcmRegisterUtils.checkAppInForeground(this);
    }

    /**
     * The wrapper returns the position it moved to, which is saved at once.
     */
    public void rewindsPlayback(float playbackSpeed) {
        if (playerWrapper != null) {
            int resultPos = playerWrapper.rewinds(playbackSpeed);
            saveLatestPlayedStation(resultPos); // tO store position, when episode ends
        }
    }

    public void play(String contentUrl) {
        play(contentUrl, true);
    }

    /**
     * Order matters. A forced stop exits before focus is requested, a refused request aborts, and
     * a delayed grant prepares without starting. isPlayingPreroll is sampled before
     * currentStreamUrl changes, so it describes the stream being replaced. Any exception is
     * reported as ERROR, which may schedule a reconnect.
     */
    public void play(String contentUrl, boolean startPlaying) {
        try {
            if (isForcedStop) {
                Logger.logD("Exit from play, because still forced stop - " + isForcedStop);
                return;
            }

            int result = requestAudioFocus();

            if (result == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
                Logger.logD("PlaybackService.play() - Audio focus not granted. Cannot start playing.");
                return;
            } else if (result == AudioManager.AUDIOFOCUS_REQUEST_DELAYED) {
                Logger.logD("PlaybackService.play() - Audio focus temporary busy. Should prepare player but not start playing");
                startPlaying = false;
            }

            isAudioFocusLost = false; // Reset

            // A null URL returns after focus has already been requested.
            if (contentUrl == null) {
                return;
            }

            boolean isPlayingPreroll = isPlayingPreroll();

            // currentStreamUrl keeps the URL passed in, even when a Triton URL replaces contentUrl
            // below.
            currentStreamUrl = contentUrl;

            PlayerWrapper wrapper = getPlayerWrapper();

            if (wrapper == null) {
                return;
            }

            // resume the paused stream if it is unchanged, otherwise restart the player
            if (
                    ((!isContinuous || isPlayingPreroll) &&
                            contentUrl.equals(wrapper.getDataSource()))
                            && wrapper.getState() == PlayerWrapper.State.PAUSED
            ) {
                Logger.logD("player will be start.");
                wrapper.start();
            } else {
                // For live playback, a non-empty Triton stream URL replaces the requested one; an
                // empty one triggers repeatRequest, and the requested URL plays this time.
                if (isContinuous) {
                    String url = "";

                    ClientFeaturesModel clientFeaturesModel = SollavoDataStore.getInstance().getClientFeatures();
                    if (clientFeaturesModel != null && clientFeaturesModel.isTritonSupported()) {
                        url = TritonRequestHelper.getInstance().getStream();
                        Logger.logD("Triton stream is: " + url);
                        if (!TextUtils.isEmpty(url)) {
                            contentUrl = url;
                        } else {
                            TritonRequestHelper.getInstance().repeatRequest();
                        }
                    } else {
                        Logger.logD(TAG + "Triton is not supported. Skip it.");
                    }
                }

                Logger.logD("player will be restarted in PlaybackService.play(). Is it forced = " + isForcedStop);
                wrapper.reset();
                wrapper.setDataSource(contentUrl);

                if (startPlaying) {
                    wrapper.prepareAsync(true);
                } else {
                    wrapper.prepareAsync(false);
                }
            }

            // This only arms the listener; it starts when PREPARED or STARTED arrives.
            if (!isContinuous) {
                // Start playing position listener
                shouldListen = true;
                Log.d(TAG, "Start position listener");
            } else {
                shouldListen = false;
            }

            Log.d(TAG, "Play called for [" + wrapper + "]");
            Log.d(TAG, "Original connection is " + ConnectionListener.getInstance().getNetworkType(getApplicationContext()));

            isPaused = false;
            mMediaSessionUtils.onPlay();

        } catch (Exception e) {
            e.printStackTrace();
            onStateChanged(playerWrapper, PlayerWrapper.State.ERROR, null);
        }
    }

    private PlayerWrapper getPlayerWrapper() {
        return getPlayerWrapper(false);
    }

    /**
     * A wrapper of the wrong class is stopped and released even when avoidCreation is set, so such
     * callers may then get null. A new wrapper is a Cast wrapper bound to sessionManager or an
     * ExoPlayerWrapper, and creating one starts volume monitoring. The listener is reattached on
     * every call.
     */
    private PlayerWrapper getPlayerWrapper(boolean avoidCreation) {

        // Recreate the player when the required wrapper type has changed.

        if (playerWrapper != null) {
            if (playerWrapper.getClass() != getWrapperClass()) {
                Log.d(TAG, "Player should be changed. Old player is " + playerWrapper.getClass());
                try {
                    playerWrapper.stop();
                    playerWrapper.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                playerWrapper = null;
            }
        }

        if (playerWrapper == null && !avoidCreation) {
            if (getWrapperClass() == CastPlayerWrapper.class) {
                if (!(playerWrapper instanceof CastPlayerWrapper) && isPlaying()) {
                    stop();
                    PlaybackServiceHelper.setLastAction(ACTION_STOP);
                }
                playerWrapper = new CastPlayerWrapper(this, sessionManager);
                Log.d(TAG, "Will be used Cast player.");

            } else {
                Log.d(TAG, "Create new instance of Exoplayer");
                playerWrapper = new ExoPlayerWrapper(this);
            }

            startVolumeMonitoring();
        }

        if (playerWrapper != null) {
            playerWrapper.setStateListener(this);
        }

        return playerWrapper;
    }

    /**
     * With no wrapper the speed is not applied; speed position 3 is stored instead.
     */
    public void setPlayerSpeed(float newSpeed, float newPitch) {
        if (playerWrapper != null) {
            playerWrapper.setPlayingSpeed(newSpeed, newPitch);
        } else {
            Log.d(TAG, "Cannot handle fastforwarding because player in ull");
            PreferenceSettings.getInstance().setSpeedPosition(3);
        }
    }

    /**
     * Off the main thread, the seek is posted to the main looper, so wrapper calls stay on one
     * thread.
     */
    public void setPosition(final int position) {
        if (playerWrapper != null) {
            if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
                new Handler(Looper.getMainLooper()).post(() -> playerWrapper.setPosition(position));
            } else {
                playerWrapper.setPosition(position);
            }
        }
    }

    public void setVolume(float volume, boolean notify) {
        if (playerWrapper != null)
            playerWrapper.setVolume(volume, notify);
    }

    /**
     * When live playback pauses, a stop through the helper is scheduled in 30 s; any other state,
     * or non-live playback, cancels it. A timer that is still pending is not replaced, so a second
     * PAUSED at 10 s still stops at 30 s.
     */
    private void updateStopTimer(PlayerWrapper.State state) {
        if (state == PlayerWrapper.State.PAUSED && isContinuous) {
            if (scheduledStop == null || scheduledStop.isCancelled() || scheduledStop.isDone()) {
                Runnable stopRunnable = new Runnable() {
                    @Override
                    public void run() {
                        Logger.logD("Stop timer fired");
                        PlaybackServiceHelper.stop(PlaybackService.this, false);
                        scheduledStop = null;
                    }
                };

                Logger.logD("Scheduling stop timer");
                scheduledStop = executor.schedule(stopRunnable, 30, TimeUnit.SECONDS);
            }
        } else {
            if (scheduledStop != null) {
                Logger.logD("Canceling stop timer");
                try {
                    scheduledStop.cancel(false);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                scheduledStop = null;
            }
        }
    }

    private void abandonAudioFocus() {
        Logger.logI(LOG_TAG + "BJ Audio Focus abandoned");
        CompatFroyo.abandonAudioFocus(getAudioManager());
    }

//Audio focus issues handling

    private int requestAudioFocus() {
        Logger.logI(LOG_TAG + "BJ Audio Focus requested");
        audioDidDuck = false;
        return CompatFroyo.requestAudioFocus(getAudioManager());
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        Logger.logI(LOG_TAG + "BJ Audio Focus changed to [" + audioFocusChangeToString(focusChange) + "]");

        if (playerWrapper == null) {
            abandonAudioFocus();
            Logger.logD(LOG_TAG + "BJ No point in observing audio focus change when there is no player wrapper");
            return;
        }

        if (isMuteSticky) {
            Logger.logD(LOG_TAG + "BJ Ignoring focus change, because AdMarvel audio is playing");
            return;
        }

        boolean isPlaying = playerWrapper.isPlaying() || PlaybackServiceHelper.isBuffering() || PlaybackServiceHelper.isPlaying(); // buffering or a pending play request also counts as playing
        Logger.logD("onAudioFocusChange: CAME FOCUS = " + focusChange);
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS:
                if (isPlaying && !isMuteSticky) {
                    // Cleared before stopping, so that stop() abandons focus and releases the
                    // wrapper.
                    isAudioFocusLost = false;
                    PlaybackServiceHelper.stop(this, false);
                    Logger.logD("onAudioFocusChange: We lost the audio focus for an unbounded amount of time");
                } else {
                    Logger.logD("onAudioFocusChange: Player not playing or it's muted. No need to stop playing.");
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                if (isPlaying) {
                    isAudioFocusLost = true;
                    pause();
                    Logger.logD("onAudioFocusChange: Lost focus for a short time");
                } else {
                    isAudioFocusLost = false;
                    Logger.logD("onAudioFocusChange: Player not playing. Nothing to pause. No need to resume");
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (isPlaying) {
                    mute(false, 0.001f);
                    audioDidDuck = true;
                    Logger.logD("onAudioFocusChange(): We lost the TRANSIENT audio can duck");
                }
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                // Resume happens only after a transient loss paused playback, and not if speech
                // input issued a stop command; the command flag is cleared on every gain.
                if (isAudioFocusLost && !isPlaying) {
                    // Start playing again if we temporarily lost audio focus
                    if (!SpeechToTextUtil.getInstance().isStopCommandCalled()) {
                        play(currentStreamUrl);
                    }
                    isAudioFocusLost = false;
                }
                SpeechToTextUtil.getInstance().clearStopCommand();
                if (audioDidDuck) {
                    setVolume(this.previousAudioVolume, true);
                    audioDidDuck = false;
                }
                break;
        }
    }

    /**
     * Saves the current volume and applies muteVolume without notification; fromAdMarvel decides
     * whether the mute is sticky for focus handling.
     */
    public void mute(boolean fromAdMarvel, float muteVolume) {
        previousAudioVolume = getVolume(); // Store this in case we get audio focus back, we can set the volume back

        Logger.logD(LOG_TAG + "mute: prev=" + previousAudioVolume + " new=" + muteVolume);

        setVolume(muteVolume, false);
        isMuteSticky = fromAdMarvel;

        Logger.logD(LOG_TAG + "mute: " + (isMuteSticky ? "Sticky" : "Non-Sticky"));
    }

    public void unmute() {
        Logger.logD(LOG_TAG + "unmute: prev=" + previousAudioVolume);
        setVolume(previousAudioVolume, false);
        isMuteSticky = false;
    }

    /**
     * Lets callers make the next stop() keep the focus and the wrapper.
     */
    public void setAudioFocusLost(boolean audioFocusLost) {
        this.isAudioFocusLost = audioFocusLost;
    }

    /**
     * The position is saved before isPaused is set, and the position listener stops, so the timer
     * chain ends.
     */
    public void pause() {
        Log.d(TAG, "pause called");

        if (!isPlaying())
            return;

        unlockWifi();

        getPlayerWrapper().pause();
        shouldListen = false;

        saveLatestPlayedStation();

        isPaused = true;

        mMediaSessionUtils.onPause();
    }

    /**
     * Saves the position before the wrapper is reset, then stops or force-stops it.
     * getPlayerWrapper() creates a wrapper if none exists, so there is always one to stop. Unless
     * focus is transiently lost, focus is abandoned and the wrapper released, and the next play
     * creates a fresh one. The session's onStop runs even after an exception.
     */
    public void stop() {
        Log.d(TAG, "stop called");

        try {
            PreferenceSettings.getInstance().clearSpeedPosition();
            // Stop playing position listener:
            shouldListen = false;

            saveLatestPlayedStation();
            isPaused = false;

            unlockWifi();

            Logger.logD("player will be stopped");
            shouldMonitoring = false;
            if (!isForcedStop) {
                getPlayerWrapper().stop();
                Logger.logD("Simple regular stop.");
            } else {
                getPlayerWrapper().forcedStop();
                Logger.logD("Forced stop.");
            }

            if (!isAudioFocusLost) {
                Logger.logD("Abandon audio focus...");
                abandonAudioFocus();
                releasePlayerWrapper();
            } else {
                Logger.logD("Audio Session was not cleared");
            }

            if (PlaybackDataStore.getInstance().getPlayedShow() != null){
                final ShowModel playedShow = PlaybackDataStore.getInstance().getPlayedShow();
                final boolean isLiveAndEndless = playedShow.isLive() && playedShow.isEndless();
                if (!isLiveAndEndless && isFromMediaButton) {
                    PlaybackDataStore.getInstance().setPlayedShow(null);
                }
            }

            // With the app in the background, a connected Cast session is ended together with
            // playback.
            if (!GcmRegisterUtils.checkAppInForeground(this)) {
                if (sessionManager != null && sessionManager.getCurrentCastSession() != null && sessionManager.getCurrentCastSession().isConnected()) {
                    sessionManager.endCurrentSession(true);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e(TAG, "Error occurred in PlaybackService.onStop.", ex);
        }

        mMediaSessionUtils.onStop(isStationSwitching);
    }

    public void setForcedStop(boolean forcedStop) {
        this.isForcedStop = forcedStop;
    }

    /**
     * The listener is detached before reset, so the reset's state changes do not reach
     * onStateChanged.
     */
    private void releasePlayerWrapper() {
        if (playerWrapper != null) {
            playerWrapper.setStateListener(null);
            Logger.logD("player will be reset in releasePlayerWrapper()");
            playerWrapper.reset();
            stopVolumeMonitoring();
            playerWrapper = null;
        }
    }

    //WiFi locks handling

    private void lockWifi() throws NullPointerException {
        if (wifiLock == null) {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "PlayerServiceLock");
            wifiLock.setReferenceCounted(false);
        }

        wifiLock.acquire();
    }

    private void unlockWifi() {
        if (wifiLock != null) {
            wifiLock.release();
        }
    }

//Position storing

    public void saveLatestPlayedStation() {
        saveLatestPlayedStation(getPosition());
    }

    /**
     * Nothing is stored for live playback, a forced stop, a negative position or an unknown
     * duration. Within 1 s of the end counts as finished: 599500 of 600000 ms is finished.
     * On-demand-only apps save the whole show record. Other apps save unfinished positions under
     * every URL that getStoredPosition may look up, and for finished shows clear the position and
     * set the finished flag.
     */
    public void saveLatestPlayedStation(int position) {
        if (isForcedStop || isContinuous) {
            Logger.logD(TAG + ": Cannot store position. Force closed: " + isForcedStop + " or is Live: "
                    + isContinuous);
            return;
        }

        int duration = getDuration();
        boolean canStore = position >= 0 && duration > 0;
        if (!canStore) {
            Logger.logD(TAG + ": Cannot store position. Nothing was played");
            return;
        }

        boolean isFinished = duration - position < 1000;

        if (isOnDemandOnly()) {
            if (shouldReload) {
                setLatestPlayedShow(position, PlaybackDataStore.getInstance().getPlayedShow(),
                        System.currentTimeMillis(), isFinished);
            }
        } else {
            if (!TextUtils.isEmpty(currentStreamUrl)){
                if (!isFinished) {
                    Logger.logD(TAG + ": Show is not finished. Store the last played position. ");
                    PlaybackDataStore.getInstance().getPlayedShow();
                    final ShowModel playingShow = getPlayerWrapper().getPlayedShow();
                    if (playingShow != null) {
                        // For a downloaded show, the position goes under both the local URI and
                        // the remote URL, so either way of playing it later finds it.
                        final String localURI = ShowsDownloadManager.getInstance(this).getLocalURI(playingShow);
                        if (!TextUtils.isEmpty(localURI)) {
                            if (!TextUtils.equals(localURI, currentStreamUrl)) {
                                PreferenceSettings.getInstance().saveShowPosition(currentStreamUrl, position, duration);
                                PreferenceSettings.getInstance().saveShowPosition(localURI, position, duration);
                            } else if (!TextUtils.equals(currentStreamUrl, playingShow.getStreamUrl())) {
                                PreferenceSettings.getInstance().saveShowPosition(currentStreamUrl, position, duration);
                                PreferenceSettings.getInstance().saveShowPosition(playingShow.getStreamUrl(), position, duration);
                            }
                        } else {
                            // Without a local copy, a non-http stream is saved under the show's
                            // remote URL and a web stream under its own URL.
                            if (isLocalFileStream(currentStreamUrl)) {
                                PreferenceSettings.getInstance().saveShowPosition(playingShow.getStreamUrl(), position, duration);
                            } else {
                                PreferenceSettings.getInstance().saveShowPosition(currentStreamUrl, position, duration);
                            }
                        }
                    } else {
                        PreferenceSettings.getInstance().saveShowPosition(currentStreamUrl, position, duration);
                    }
                } else {
                    PreferenceSettings.getInstance().removeShowPosition(currentStreamUrl);
                    Log.d(TAG, "Remove show position because show is finished. Set show finished flag");
                    PreferenceSettings.getInstance().setShowFinished(currentStreamUrl, true);
                }
            }
        }
    }

    /**
     * Any scheme other than http or https counts as local, for example file or content.
     */
    private boolean isLocalFileStream(String stream) {
        final String scheme = Uri.parse(stream).getScheme();
        return !((scheme.equals("http") || scheme.equals("https")));
    }

    /**
     * The position is kept only when the stored last show has the same stream URL; a different
     * show is saved at 0. Example: stored show A while saving show B at 45000 ms stores B at 0.
     * JSON errors are swallowed.
     */
    public void setLatestPlayedShow(int position, ShowModel show, long time, boolean isFinished) {
        if (show == null) {
            return;
        }

        try {
            PodcastOnlyModel model = new PodcastOnlyModel(0, show, time, isFinished);
            PodcastOnlyModel podcastOnlyModel = PreferenceSettings.getInstance().getLastPlayedShow();

            if (podcastOnlyModel != null && podcastOnlyModel.getPlayedShow() != null) {
                if (TextUtils.equals(podcastOnlyModel.getPlayedShow().getStreamUrl(), show.getStreamUrl())) {
                    model = new PodcastOnlyModel(position, show, time, isFinished);
                }
            }

            PreferenceSettings.getInstance().saveShow(model);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * In on-demand-only apps, overwrites the last show record with position 0, unfinished, when
     * skipTo selects a new show.
     */
    public void refreshOnDemandOnlyShow(ShowModel show) {
        if (isOnDemandOnly()){
            try {
                PodcastOnlyModel model = new PodcastOnlyModel(0, show, System.currentTimeMillis(), false);
                PreferenceSettings.getInstance().saveShow(model);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Any exception from the data store, or missing client features, counts as not on-demand-only.
     */
    private boolean isOnDemandOnly() {
        ClientFeaturesModel clientFeaturesModel;
        try {
            clientFeaturesModel = SollavoDataStore.getInstance().getClientFeatures();
        } catch (Exception e) {
            return false;
        }
        return (clientFeaturesModel != null && clientFeaturesModel.isOnDemandOnly());
    }

    //Next and Prev track change handling

    public void skipTo(final String direction, final PlayerWrapper.State state) {
        //WeakReference for services
        final WeakReference<Context> contextWeakReference = new WeakReference<Context>(this);
        ShowSwitcherAsync task = new ShowSwitcherAsync(RegistrationManager.getInstance(this),
                direction, state, new ShowSwitcherAsync.OnShowChangedListener() {
            @Override
            public void onShowChanged(ShowModel show) {
                //Check on null for stop playing after last episode
                if (show != null) {
                    saveLatestPlayedStation();
                    PlaybackDataStore.getInstance().setPlayedShow(show);
                    refreshOnDemandOnlyShow(show);
                    changePlayedParams(show.getStreamUrl(), show.getPrerollUrl(), false);
                } else {
                    Context context = contextWeakReference.get();
                    PlaybackServiceHelper.stop(context, false);
                }
            }

            @Override
            public int onGetPosition() {
                return getPosition();
            }

            @Override
            public void onMediaSessionStateChanges(PlayerWrapper.State state) {
                mMediaSessionUtils.onStateChanged(state);
            }

            // The position is saved before the seek, so a restart finds it.
            @Override
            public void onPositionSet(int mSetPosition) {
                saveLatestPlayedStation(mSetPosition);
                setPosition(mSetPosition);
            }

            @Override
            public String onGetSources() {
                return source;
            }

        });

        task.execute();
    }

    //Preroll handling

    public void changePlayedParams(String urlForChange, String newPrerollUrl, boolean isContinuous) {
        if (urlForChange != null && urlForChange.length() > 0) {
            contentStreamUrl = urlForChange;
            currentStreamUrl = urlForChange;
        }
        this.isContinuous = isContinuous;
        this.prerollUrl = newPrerollUrl;
        this.getPlayerWrapper().setState(PlayerWrapper.State.PREPARING);
        sendOnPlayRequest();
        this.getPlayerWrapper().changePlayedUrl(urlForChange);
    }

    private void sendPrerollBroadcast() {
        if (GcmRegisterUtils.checkAppInForeground(this)) {

            Intent prerollBroadcastIntent = new Intent(MESSAGE_PLAYBACK_STATE_CHANGED);
            prerollBroadcastIntent.putExtra(IS_PREROLL_KEY, true);
            Log.d("Preroll", "Notify Activity, that now playing preroll via sending broadcast");
            sendBroadcast(prerollBroadcastIntent);

        }
    }

    //Parsing Intents

    private void parseIntent(Intent i) {
        source = i.getStringExtra(SOURCE_KEY);

        String streamUrl = i.getStringExtra(STREAM_URL_KEY);

        if (streamUrl != null && streamUrl.length() > 0) {
            contentStreamUrl = streamUrl;
        }

        isContinuous = i.getBooleanExtra(NOTIFICATION_CONTINUOUS_KEY, isContinuous);

        autoReconnectAttemptCount = 0;
        hadAnySuccess = false;

        prerollUrl = i.getStringExtra(PREROLL_URL_KEY);

        // Good to cancel pending reconnections when we hit play (or "start over")
        cancelPendingReconnections();
    }

    /**
     * UI-level playback state. convert maps STARTED to PLAYING, PREPARING to LOADING, STOPPED to
     * INITIAL, and ERROR and REDIRECT to themselves; every other state, such as PREPARED, PAUSED,
     * IDLE and PLAYBACK_COMPLETE, becomes PAUSED, so a PREPARE intent ends up shown as paused.
     */
    public enum PlaybackState {
        INITIAL,
        LOADING,
        PLAYING,
        PAUSED,
        ERROR,
        REDIRECT;

        public static PlaybackState convert(PlayerWrapper.State state) {
            switch (state) {
                case STARTED:
                    return PLAYING;

                case PREPARING:
                    return LOADING;

                case STOPPED:
                    return INITIAL;

                case ERROR:
                    return ERROR;

                case REDIRECT:
                    return REDIRECT;

                default:
                    return PAUSED;
            }
        }
    }

    /**
     * Null until the first onCreate.
     */
    public static PlaybackService getInstance() {
        return instance;
    }

    public static void showConnectionLostMessage(Context context) {
        final String message = LocaleUtils.getInstance().getString(R.string.connection_lost);
        // A null context falls back to the application context.
        Context inContext = (context == null) ? SollavoApplication.getAppContext() : context;
        try {
            Toast.makeText(inContext, message, Toast.LENGTH_LONG).show();
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Self-rescheduling one-second loop that runs while shouldMonitoring is set. Online, it clears
     * the wrapper's internet-lost flag and, on Cast, reselects route 1 when playback should
     * continue. Offline, it sets the flag. When shouldUseExoPlayer is false, the first offline
     * tick shows the lost-connection toast, the return of the connection replays the content, and
     * 30 offline ticks stop playback.
     */
    private void startInternetMonitoring() {
        if (!shouldMonitoring) {
            Logger.logD("Stop Internet Monitoring because used Exoplayer - " + shouldUseExoPlayer + " or monitoring stopped - " + !shouldMonitoring);
            return;
        }

        if (!shouldUseExoPlayer && stopReconnectTimer >= MAXIMUM_RECONNECT_TIMER && doReconnect) {
            PlaybackServiceHelper.stop(getApplicationContext(), PlaybackDataStore.getInstance().isPlayedShowLive());
            Logger.logD("Stopped playing from InternetMonitoring");
            doReconnect = false;
            shouldMonitoring = false;
            LocaleUtils.getInstance().getString(R.string.connection_error_message);
        }

        if (checkInternetConnection()) {
            if (!shouldUseExoPlayer && doReconnect) {
                if (contentStreamUrl != null) {
                    play(contentStreamUrl);
                    Logger.logD("Returned playing in InternetMonitoring. Internet turned on");
                    stopReconnectTimer = 0;
                } else {
                    Toast.makeText(this, LocaleUtils.getInstance().getString(R.string.player_error_general), Toast.LENGTH_LONG).show();
                }
                doReconnect = false;

            }
            if (playerWrapper != null) {
                playerWrapper.setInternetLost(false);
            }

            if (getWrapperClass().equals(CastPlayerWrapper.class)) {
                if (needContinueToPlay && MediaRouter.getInstance(this).getRoutes().size() > 1) {
                    MediaRouter.getInstance(this).selectRoute(MediaRouter.getInstance(this).getRoutes().get(1));
                }
            }

        } else {
            if (!shouldUseExoPlayer) {
                if (stopReconnectTimer < MAXIMUM_RECONNECT_TIMER & !doReconnect) {
                    doReconnect = true;
                    showConnectionLostMessage(this);
                }
                stopReconnectTimer++;
            }

            if (playerWrapper != null) {
                playerWrapper.setInternetLost(true);
            }
        }
        internetHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startInternetMonitoring();
            }
        }, 1000);
    }

    /**
     * Sends the error-flagged state broadcast only while the app is in the foreground.
     */
    private void sendErrorMessageBroadcast(PlayerWrapper.State state) {
        if (GcmRegisterUtils.checkAppInForeground(this)) {
            final PlaybackState playbackState = PlaybackState.convert(state);
            Intent intent = new Intent();
            intent.setAction(MESSAGE_PLAYBACK_STATE_CHANGED);
            intent.putExtra(PLAYBACK_ERROR_KEY, true);
            intent.putExtra(PLAYBACK_STATE_KEY, playbackState);
            sendBroadcast(intent);
        }

    }

    /**
     * Volume broadcasts also go out only while the app is in the foreground.
     */
    private void notifyVolume(float volume) {
        if (GcmRegisterUtils.checkAppInForeground(this)) {
            Intent intent = new Intent();
            intent.setAction(MESSAGE_PLAYBACK_VOLUME_CHANGED);
            intent.putExtra(VOLUME_KEY, volume);
            sendBroadcast(intent);
        }
    }

    @Override
    @Nullable
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, @Nullable Bundle rootHints) {

        Log.d(TAG, "OnGetRoot: clientPackageName=" + clientPackageName + "; clientUid="
                + clientUid + " ; rootHints=" + rootHints);
        // To ensure you are not allowing any arbitrary app to browse your app's contents, you
        // need to check the origin:
        if (!mPackageValidator.isCallerAllowed(this, clientPackageName, clientUid)) {
            // If the request comes from an untrusted package, return an empty browser root.
            // If you return null, then the media browser will not be able to connect and
            // no further calls will be made to other media browsing methods.
            Log.w(TAG, "OnGetRoot: IGNORING request from untrusted package "
                    + clientPackageName);
            return new MediaBrowserServiceCompat.BrowserRoot(MEDIA_ID_EMPTY_ROOT, null);
        }
        // Callers that pass the package check get the real root with search marked as supported.
        Bundle extras = new Bundle();
        extras.putBoolean(EXTRA_MEDIA_SEARCH_SUPPORTED, true);
        return new BrowserRoot(MEDIA_ID_ROOT, extras);

    }

    @Override
    public void onLoadChildren(@NonNull String parentMediaId,
                               @NonNull Result<List<MediaItem>> result) {
        Log.d(TAG, "OnLoadChildren: parentMediaId=" + parentMediaId);

        if (MEDIA_ID_EMPTY_ROOT.equals(parentMediaId)) {
            result.sendResult(new ArrayList<>());
        } else {
            fillMediaBrowserResult(result, parentMediaId);
            if (!mMediaSessionUtils.managedMetadata) {
                playLastLoadedStation();
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    @Override
    public void onSearch(@NonNull final String query, final Bundle extras, @NonNull final Result<List<MediaItem>> result) {
        result.detach();
        final List<MediaSessionCompat.QueueItem> search = mMediaSessionUtils.getSearchResult();

        if (search != null && search.size() > 0) {
            new AsyncTask<Void, Void, Boolean>() {
                final List<MediaItem> mediaItems = new ArrayList<>();

                @Override
                protected void onPostExecute(Boolean aBoolean) {
                    if (aBoolean) {
                        result.sendResult(mediaItems);
                    } else {
                        result.sendResult(null);
                    }
                    super.onPostExecute(aBoolean);
                }

                @Override
                protected Boolean doInBackground(Void... voids) {
                    final String idStation = SollavoDataStore.getInstance().getCurrentStationId();
                    PostsModel postsModel = SollavoDataStore.getInstance().getPosts(PostsModel.Type.PODCASTS, "null", "null", idStation, false);
                    if (postsModel == null) {
                        return false;
                    }

                    for (MediaSessionCompat.QueueItem item : search) {
                        // The queue id is used as an index into the station's posts, so ids must
                        // be positions in that list.
                        PostModel postModel = postsModel.getPosts().get((int) item.getQueueId());
                        Bundle bundle = new Bundle();
                        bundle.putString(MediaSessionUtils.MEDIA_ITEM_SHOW,
                                postModel.getShow().getStreamUrl());
                        bundle.putString(MediaSessionUtils.MEDIA_ITEM_RELATED_STATION, idStation);
                        bundle.putString(EXTRA_CONTENT_STYLE_GROUP_TITLE_HINT, "Search Results");
                        MediaItem showItem = generateMediaItem(item.getDescription().getTitle().toString(), item.getDescription().getIconUri().toString(), item.getDescription().getMediaId(), true, bundle);
                        mediaItems.add(showItem);
                    }

                    return mediaItems.size() > 0;
                }
            }.execute();
        } else {
            mMediaSessionUtils.onStateChanged(PlayerWrapper.State.ERROR);
            result.sendResult(null);
        }
    }

    /**
     * Three levels: the root lists one browsable item per station, keyed by station id. A station
     * id gives a playable LIVE item and a browsable "<id>On_Demand" item. That id gives the
     * station's posts, with each post index as its media id. The result is sent at once, even when
     * posts are still loading.
     */
    private void fillMediaBrowserResult(Result<List<MediaItem>> result, final String mediaBrowserGroup) {

        final List<MediaItem> mediaList = new ArrayList<>();

        Bundle extra = new Bundle();

        // Load data from SollavoDataStore
        if (MEDIA_ID_ROOT.equalsIgnoreCase(mediaBrowserGroup)) {
            // One extras Bundle is shared by all station items.
            for (StationInfo station : SollavoDataStore.getInstance().getStationsInfo()) {
                if (station != null) {
                    String stationName = station.getName();
                    String logoResourcePath = station.getLogoUri();
                    String id = station.getId();

                    if (TextUtils.isEmpty(logoResourcePath)) {
                        logoResourcePath = ImageUtils.generateLocalPath(R.drawable.logo_station);
                    }
                    extra.putString(EXTRA_CONTENT_STYLE_GROUP_TITLE_HINT, "Stations");
                    MediaItem mediaItem = generateMediaItem(stationName, logoResourcePath, id, false, extra);
                    mediaList.add(mediaItem);
                }
            }
        } else {
            if (!mediaBrowserGroup.contains("On_Demand")) {
                Logger.logD("Add Live Item");
                // Depending on the group that browser want, fill the media list with a song from the selected genre
                StationInfo station = SollavoDataStore.getInstance().getStationsInfo()[SollavoDataStore.getInstance().getStationIndex(mediaBrowserGroup)];
                String artworkURI = station.getLogoUri();

                if (TextUtils.isEmpty(artworkURI)) {
                    artworkURI = ImageUtils.generateLocalPath(R.drawable.logo_station);
                }

                String idStation = station.getId();

                extra.putString(MediaSessionUtils.MEDIA_ITEM_SHOW, "LIVE");
                extra.putString(MediaSessionUtils.MEDIA_ITEM_RELATED_STATION, mediaBrowserGroup);
                MediaItem showItem = generateMediaItem("LIVE", artworkURI, idStation, true, extra);
                Logger.logD("CAR: ROOT REQUEST POSTS FOR STATION: " + mediaBrowserGroup);
                // Posts are requested ahead of time, so that the On Demand level usually finds
                // them loaded.
                SollavoDataStore.getInstance().getPosts(PostsModel.Type.PODCASTS, "null", "null", mediaBrowserGroup, true);
                SollavoDataStore.getInstance().registerListener(this, "PODCAST_POSTS_NOTIFICATIONnullnull");
                mediaList.add(showItem);

                Logger.logD("Add On demand Item");
                MediaItem onDemandItem = generateMediaItem("On Demand", (TextUtils.isEmpty(station.getLogoUri()) ? ImageUtils.generateLocalPath(R.drawable.logo_station) : station.getLogoUri()), station.getId() + "On_Demand", false, new Bundle());
                mediaList.add(onDemandItem);

            } else {
                // Strips the suffix appended at the station level to get back the station id.
                final String stationId = mediaBrowserGroup.replace("On_Demand", "").trim();
                PostsModel posts = SollavoDataStore.getInstance().getPosts(PostsModel.Type.PODCASTS, "null", "null", stationId, false);

                if (posts != null) {
                    Logger.logD(TAG + ": Posts are not empty. Fill the list");
                    int count = 0;
                    // The count is checked after each add, so at most 501 items are returned: the
                    // 501st makes count 501 and ends the loop.
                    final int LIST_SIZE_THRESHOLD = 500;

                    for (PostModel post : posts.getPosts()) {
                        extra.putString(MediaSessionUtils.MEDIA_ITEM_RELATED_STATION, stationId);
                        extra.putString(EXTRA_CONTENT_STYLE_GROUP_TITLE_HINT, "On Demand");
                        MediaItem showItem = generateMediaItem(post.getTitle(), post.getImageUrl(), String.valueOf(post.getIndex()), true, extra);
                        mediaList.add(showItem);

                        count++;
                        if (count > LIST_SIZE_THRESHOLD) {
                            Logger.logD(TAG + ": Too large list. Limit it with: " + count);
                            break;
                        }
                    }
                } else {
                    // Posts for the station are not loaded yet: poll for them and notify the browser when they arrive
                    new Thread(() -> {

                        int repeatCount = 0;

                        while (true) {
                            try {
                                Thread.sleep(1000);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            Logger.logD(TAG + ": ON DEMAND: GET POSTS FOR STATION: " + stationId);
                            PostsModel postsModel = SollavoDataStore.getInstance().getPosts(PostsModel.Type.PODCASTS, "null", "null", stationId, false);
                            if (postsModel == null) {
                                if (repeatCount > 5) {
                                    break;
                                }
                                repeatCount++;
                            } else {
                                Logger.logD(TAG + ": POSTS FOR STATION: " + stationId + " EXISTS. END LOOP");
                                new Handler(Looper.getMainLooper()).post(() -> {
                                    Logger.logD(TAG + ": NOTIFY CHILDREN CHANGED FOR ID: " + mediaBrowserGroup);
                                    notifyChildrenChanged(mediaBrowserGroup);
                                });
                                return;
                            }
                        }

                        Logger.logD(TAG + ": CANNOT GET POSTS FOR STATION: " + stationId + " END LOOP");
                    }).start();

                }
            }

        }

        result.sendResult(mediaList);
    }

//Creating MediaItemPlayableList from station(pictures, strings)
//============================================= Creating MediaItemPlayableList ====================================================================================

    private MediaItem generateMediaItem(String mediaItemTitle, String mediaItemImageUri, String mediaId, boolean isPlayable, Bundle extra) {

        Uri localUri = ImageUtils.generateLocalUri(mediaItemImageUri);
        MediaDescriptionCompat descriptionCompat = new MediaDescriptionCompat.Builder()
                .setMediaId(mediaId)
                .setExtras(extra)
                .setTitle(mediaItemTitle)
                .setIconUri(localUri)
                .build();
        return new MediaItem(descriptionCompat, isPlayable ? MediaItem.FLAG_PLAYABLE : MediaItem.FLAG_BROWSABLE);
    }

    /**
     * Notification for the foreground start in onStartCommand. On Android O and later, a silent
     * low-importance channel is created on each call; creating an existing channel again does not
     * reset the user's settings for it.
     */
    private Notification getNotification(String stationTitle) {
        //Create notification channel id for new API >= 26
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("sollavo_hack_notification", getResources().getString(com.audiomonster.R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            channel.setImportance(NotificationManager.IMPORTANCE_LOW);
            channel.setSound(null, null);
            if (getNotificationManager() != null) {
                getNotificationManager().createNotificationChannel(channel);
            }
        }

        // The cast requires logo_station to be a bitmap drawable.
        Bitmap largeIcon = ((BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.logo_station)).getBitmap();

        return new NotificationCompat.Builder(this, "sollavo_hack_notification")
                .setContentTitle(stationTitle)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(largeIcon)
                .setSound(null)
                .setNotificationSilent()
                .setColor(ContextCompat.getColor(this, R.color.accentDark))
                .setWhen(0)
                .build();
    }

    /**
     * Fetched once and cached for later notification calls.
     */
    private NotificationManager getNotificationManager() {
        if (nManager == null) {
            nManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return nManager;
    }
}
