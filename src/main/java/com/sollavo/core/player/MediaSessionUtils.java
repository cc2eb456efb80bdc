/*
 * Keeps the playback service's media session in step with the player: it turns player states into
 * session playback states, builds metadata with album art, and publishes the foreground media
 * notification. State changes enter through onStateChanged, which sets the playback state and,
 * unless playback stopped, calls handleNotification. That starts a background thread that fills
 * the session metadata in manageMetadata, then posts publishNotification to the main thread, which
 * reads the metadata back through the session controller. Transport commands from headsets, the
 * notification and car clients reach the inner MediaCallback and go to the playback helpers, the
 * station switcher or the podcast search. Data store updates arrive in onModelFetched, refresh the
 * cached show and song, and republish the notification.
 */
package com.sollavo.core.player;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.media.session.MediaButtonReceiver;

import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.BaseDataSubscriber;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.image.CloseableBitmap;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.sollavo.core.clients.AppConfigDataStore;
import com.sollavo.core.clients.DataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.PageFeatureModel;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.PlayingSongsModel;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.PostsModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.models.StationInfo;
import com.sollavo.core.push.GcmRegisterUtils;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.SollavoApplication;
import com.sollavo.v2.activities.ExpandedPlayerActivity;
import com.sollavo.v2.activities.TabsBaseActivity;
import com.sollavo.v2.auto.StationSwitcher;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.utils.ImageUtils;
import com.bralevio.v2.rc.R;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Created together with its playback service and registered as a data store listener and as the
 * station switcher's listener. onDestroy releases the session and removes the posts registration
 * that the constructor adds.
 */
public class MediaSessionUtils implements DataStore.ModelsListener, StationSwitcher.StationSwitchListener {

    /**
     * Key under which onPlayFromMediaId stores the requested media id in the extras bundle.
     */
    private static final String MEDIA_ITEM_ID = "mediaItemId";
    /**
     * Both the real and the placeholder notification are posted with this id through
     * startForeground, so each one replaces the other instead of adding a second notification.
     */
    static final int NOTIFICATION_ID = 18650;
    private static final String TAG = "MediaSessionUtils";

    /**
     * Extras from the last onPlayFromMediaId call. startPlay reads MEDIA_ITEM_SHOW from them and
     * treats a null bundle as a live request.
     */
    private Bundle mediaItemExtras;
    /**
     * Extras key holding the station id that onPlayFromMediaId asks the switcher to play.
     */
    static final String MEDIA_ITEM_RELATED_STATION = "mediaItemStationParent";
    /**
     * Extras key holding either a value starting with "LIVE" or a post index as text. startPlay
     * resolves the post index through handleSelectedShow.
     */
    static final String MEDIA_ITEM_SHOW = "mediaItemShow";
    private static final String CHANNEL_ID = "media_playback_channel";
    /**
     * Rebuilt from scratch by generateNotificationBuilder each time a notification is published,
     * so action buttons never carry over from an earlier build. onDestroy sets it to null.
     */
    private NotificationCompat.Builder builder = null;
    /**
     * MediaStyle bound to the session token, recreated by generateNewStyle before each publish.
     */
    private androidx.media.app.NotificationCompat.MediaStyle style = null;
    boolean managedMetadata = false;
    /**
     * Show last received from the data store, from onPlay or from setCurrentShow. manageMetadata
     * falls back to it when no show is recorded as played, and uses it for a live stream with the
     * same stream URL.
     */
    private ShowModel mCurrentShow;
    /**
     * Current song of the live playlist. manageMetadata shows its title, artist and art only while
     * the played show is live and mIsSongLive is true.
     */
    private SongModel mCurrentSong;
    /**
     * Set by onStop and cleared by onPlay and by any state change other than STOPPED.
     * publishNotification returns without posting anything while it is true.
     */
    private boolean mIsStopped;
    private boolean mIsSongLive;
    /**
     * Tracks whether startForeground last succeeded; it is reset whenever stopForeground is
     * called.
     */
    private boolean serviceStartedForeground = false;
    private PlaybackService mPlaybackService;
    private MediaSessionCompat mMediaSession;
    /**
     * Set from outside through setAndroidAutoPlay. When true and more than one station exists,
     * skip actions are advertised, and the callback's onPlay takes the station switcher path.
     */
    private boolean isAndroidAutoPlay;
    private StationSwitcher switcher;
    /**
     * Queue built by the last search; handleLiveStream replaces the session queue with null but
     * leaves this list.
     */
    private List<MediaSessionCompat.QueueItem> searchResult;
    /**
     * Set when a search arrives before podcast posts are cached; onModelFetched runs the pending
     * search with searchQuery when a PostsModel arrives, then clears the flag.
     */
    private boolean shouldHandleSearch;
    private String searchQuery;

    MediaSessionUtils(PlaybackService service) {

        mPlaybackService = service;
        final Context context = SollavoApplication.getAppContext();
        final ComponentName eventReceiver = new ComponentName(context, MediaButtonReceiver.class);

        // The media button receiver component is passed so that hardware button intents reach this
        // session's callback.
        mMediaSession = new MediaSessionCompat(context, TAG, eventReceiver, null);
        isAndroidAutoPlay = false;
        // Declares that this session takes media buttons, transport controls and queue commands.
        // Without these flags, controllers would not route those commands to MediaCallback.
        mMediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
                | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS
                | MediaSessionCompat.FLAG_HANDLES_QUEUE_COMMANDS);

        mMediaSession.setCallback(new MediaCallback());

        final Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.setClass(context, MediaButtonReceiver.class);

        // FLAG_IMMUTABLE exists only from API 23; older versions build the pending intent with no
        // flags.
        int flag = 0;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            flag = PendingIntent.FLAG_IMMUTABLE;
        }
        // Request code 0 with this fixed intent means repeated construction reuses the same
        // broadcast PendingIntent.
        final PendingIntent mbrIntent = PendingIntent.getBroadcast(context, 0, mediaButtonIntent, flag);

        mMediaSession.setMediaButtonReceiver(mbrIntent);

        // Publishes an initial PAUSED state with showNotification false, so controllers see a
        // defined state and the play actions right away without a notification being posted.
        onStateChanged(PlayerWrapper.State.PAUSED, false, "");


        // The switcher is fetched with this instance and then told to report successful switches
        // here, which leads to onStationSwitchedSuccess and startPlay.
        switcher = StationSwitcher.getInstance(this);
        switcher.setOnStationSwitchedListener(this);

        // Listens for podcast posts so a search deferred in onPlayFromSearch completes once the
        // posts are fetched. onDestroy removes the same key.
        SollavoDataStore.getInstance().registerListener(this, "PODCAST_POSTS_NOTIFICATIONnullnull");


    }

    /**
     * Turns a KeyEvent action into its name for logging; any other code comes back as its decimal
     * text, for example 5 gives "5".
     */
    public static String actionToString(final int code) {
        switch (code) {
            case KeyEvent.ACTION_DOWN:
                return "ACTION_DOWN";
            case KeyEvent.ACTION_UP:
                return "ACTION_UP";
            case KeyEvent.ACTION_MULTIPLE:
                return "ACTION_MULTIPLE";
            default:
                return Integer.toString(code);
        }
    }

    /**
     * Picks the largest power of two that keeps both halved dimensions at or above the request.
     * For a 400 by 300 image and 70 by 70: halves are 200 and 150; at 1 both fit, go to 2; 100 and
     * 75 fit, go to 4; 50 and 37 fail, so 4 is returned and pixels decode at about 100 by 75. An
     * image not larger than the request returns 1.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Counts how many of the words appear anywhere in the title, ignoring case; each word counts
     * once per occurrence in the array. For "Morning News" and the words "news", "morning" and
     * "sport" the result is 2. An empty word is contained in every title and counts as a match.
     */
    private int coincidencesCount(final String originTitle, String... elements) {
        int coincidence = 0;
        for (String element : elements) {
            if (originTitle.toLowerCase().contains(element.toLowerCase())) {
                coincidence += 1;
            }
        }
        return coincidence;
    }

    /**
     * Builds a media button broadcast for the given key code. The key code doubles as the request
     * code, so each key gets its own PendingIntent instead of replacing another. Returns null when
     * there is no service or when building fails.
     */
    private PendingIntent createActionIntent(final int action) {
        try {
            if (mPlaybackService == null) {
                return null;
            }
            final Context context = SollavoApplication.getAppContext();
            String packageName = context.getPackageName();
            Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            intent.setPackage(packageName);
            intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, action));

            int flag = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flag = PendingIntent.FLAG_IMMUTABLE;
            }
            return PendingIntent.getBroadcast(context, action, intent, flag);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * First pass only reads the resource's dimensions; the second pass decodes pixels at the
     * sample size derived from them, which keeps the placeholder art small in memory.
     */
    private static Bitmap decodeBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    /**
     * The first pass consumes the stream while reading bounds, so the URL is opened a second time
     * to decode pixels. That means two network requests per image; each stream is closed after its
     * pass. Any I/O failure propagates to the caller.
     */
    private static Bitmap decodeBitmapFromStream(URL url, int reqWidth, int reqHeight) throws Exception {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream in = new BufferedInputStream(url.openConnection().getInputStream())) {
            BitmapFactory.decodeStream(in, null, options);
        }

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        options.inJustDecodeBounds = false;
        try (InputStream in = new BufferedInputStream(url.openConnection().getInputStream())) {
            return BitmapFactory.decodeStream(in, null, options);
        }
    }

    /**
     * Scales to exactly the requested size without keeping the aspect ratio; filtering is off, so
     * pixels are picked without smoothing.
     */
    private static Bitmap scaleBitmap(Bitmap bmp, int reqWidth, int reqHeight) {

        return Bitmap.createScaledBitmap(bmp, reqWidth, reqHeight, false);
    }

    /**
     * Finds the first post whose index equals the queue id and starts its show only when its
     * stream URL differs from the one already played. A missing show on either side is compared as
     * "", so two missing streams count as equal and nothing restarts.
     */
    private void findPost(final List<PostModel> posts, final long queueId) {
        for (PostModel post : posts) {
            if (post.getIndex() != queueId) continue;

            ShowModel tempPlayingShow = PlaybackDataStore.getInstance().getPlayedShow();
            String playingUrl = tempPlayingShow != null ? tempPlayingShow.getStreamUrl() : "";
            String postUrl = post.getShow() != null ? post.getShow().getStreamUrl() : "";
            if (!TextUtils.equals(playingUrl, postUrl)) {
                startPlaySelectedShow(post.getShow());
            }
            break;
        }
    }

    /**
     * Each publish gets a new MediaStyle tied to this session's token, so the system media
     * controls attach to this session.
     */
    private void generateNewStyle(boolean isPlaying) {
        style = new androidx.media.app.NotificationCompat.MediaStyle()
                .setMediaSession(mMediaSession.getSessionToken());
    }

    /**
     * Prepares a fresh builder whose tap opens the expanded player when a full-player-home page is
     * configured, and the tabs activity otherwise, with CLEAR_TOP so an existing instance is
     * reused. Title, subtitle, subtext and large icon come from the session metadata description.
     */
    private void generateNotificationBuilder(MediaDescriptionCompat description) {
        Class clazz = TabsBaseActivity.class;
        if (isFullPlayerHome()) {
            clazz = ExpandedPlayerActivity.class;
        }
        Intent activityIntent = new Intent(SollavoApplication.getAppContext(), clazz);
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The opened-from-notification preference is set when the builder is made, not when the
        // user taps the notification.
        PreferenceSettings.getInstance().setOpenedFromNotification(true);
        // Request code 0 with FLAG_UPDATE_CURRENT updates the one shared content PendingIntent
        // each time instead of creating new ones.
        int flag = PendingIntent.FLAG_UPDATE_CURRENT;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            flag = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        }
        PendingIntent contentIntent = PendingIntent.getActivity(SollavoApplication.getAppContext(), 0,
                activityIntent, flag);

        // The service is preferred as the notification context when it exists; the application
        // context is used otherwise.
        final Context context = mPlaybackService != null ? mPlaybackService : SollavoApplication.getAppContext();
        // On API 26 and above the channel has to exist before a notification using CHANNEL_ID can
        // be shown.
        initChannels(context);
        builder = new NotificationCompat.Builder(context, CHANNEL_ID);
        builder
                .setContentIntent(contentIntent)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setSmallIcon(R.drawable.ic_notification)
                .setSilent(true);

        builder.setSound(null);
        builder.setColor(ContextCompat.getColor(context, R.color.accentDark));
        // A when of 0 gives the notification a fixed time, so updates do not move it by timestamp.
        builder.setWhen(0);
        Bitmap largeIcon = null;
        // Without metadata only the station name becomes the title, which is what the placeholder
        // notification shows.
        if (description != null) {
            builder.setContentTitle(description.getTitle())
                    .setContentText(description.getSubtitle())
                    .setSubText(description.getDescription());
            largeIcon = description.getIconBitmap();
        } else {
            builder.setContentTitle(SollavoDataStore.getInstance().getCurrentStationName());
        }

        // The icon is copied so the notification does not hold the metadata's own bitmap; a
        // recycled bitmap or a failed copy leaves the notification without a large icon.
        if (largeIcon != null && !largeIcon.isRecycled()) {
            try {
                Bitmap tempIcon = largeIcon.copy(largeIcon.getConfig(), false);
                builder.setLargeIcon(tempIcon);
            } catch (IllegalStateException | OutOfMemoryError | NullPointerException ex) {
                ex.printStackTrace();
            }
        }
    }

    private boolean getAndroidAutoPlay() {
        return isAndroidAutoPlay;
    }

    /**
     * Starts the live stream through the helper and clears the session queue, so results from an
     * earlier search are no longer offered.
     */
    private void handleLiveStream() {
        Logger.logD("MediaSessionUtils: Handle live stream. Set queue to null");
        PlaybackServiceHelper.playLive(mPlaybackService);
        mMediaSession.setQueue(null);
    }

    /**
     * Each call starts a new thread. manageMetadata is synchronized, so overlapping calls build
     * metadata one at a time, and each successful build posts its own publish.
     */
    private void handleNotification() {

        Log.d(TAG, "handleNotification() called");
        //creating new Thread cause creating Bitmap in the main thread is not performant for app
        new Thread(new Runnable() {
            public void run() {
                // Background priority keeps decoding and downloading the art from competing with
                // the UI thread.
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

                Log.d(TAG, "handleNotification() preparing the metadata");
                if (manageMetadata()) {
                    Log.d(TAG, "handleNotification() metadata prepared. Publish Notification in the main thread");
                    Handler handler = new Handler(Looper.getMainLooper());
                    // publishNotification runs on the main looper; it is synchronized too, so
                    // posts from several threads run in order.
                    handler.post(() -> publishNotification());
                } else {
                    Log.d(TAG, "handleNotification() No metadata prepared. Cannot show Notification");
                }

            }
        }).start();
    }

    /**
     * Play command from the session; shares onPlayPressed with the play media key.
     */
    private void handlePlay(Context context, boolean isPlaying, ShowModel playedModel, boolean isLive) {

        Log.d("Media_button_event", "onPlay command handling");
        onPlayPressed(context, isPlaying, playedModel, isLive);
    }

    /**
     * A single play/pause key: when not playing it behaves as play; when playing, a live stream is
     * stopped because it cannot resume, while an on-demand show is paused so it can resume later.
     */
    private void handlePlayPauseButton(Context context, boolean isPlaying, ShowModel playedModel, boolean isLive) {

        if (!isPlaying) {
            onPlayPressed(context, false, playedModel, isLive);
        } else {
            // if is playing the button must work as pause
            if (isLive) {
                // if playing live then just stop playing live.
                PlaybackServiceHelper.stop(context);
            } else {
                // if playing show just pause playing. Allow resume if necessary
                PlaybackServiceHelper.pause(context);
            }
        }
    }

    /**
     * A query of just "live" in any case, or an empty query, starts the live stream. Otherwise a
     * post matches when its title is at least as long as the whole query and contains any query
     * word. For "morning news" (12 characters) the title "News at Noon" (12 characters) matches
     * through "news". Matches become the session queue with the post index as queue id, and the
     * first match starts playing.
     */
    private void handlePostsSearch(String query, PostsModel posts) {
        if (!TextUtils.isEmpty(query)) {
            String[] searchQueryArray = query.split(" ");
            // The single word "live", in any case, starts the live stream.
            if (searchQueryArray.length == 1 && "live".equalsIgnoreCase(searchQueryArray[0])) {
                Logger.logD("MediaSessionUtils: handlePostsSearch(): Search for live stream. Start playback");
                handleLiveStream();
            } else {
                Logger.logD("MediaSessionUtils: handlePostsSearch(): Search query is: " + query);
                // Each search starts a new list, so the queue shows only the results of this
                // query.
                searchResult = new ArrayList<>();
                for (PostModel post : posts.getPosts()) {
                    if (post.getTitle().length() >= query.length() && coincidencesCount(
                            post.getTitle(), searchQueryArray) > 0) {
                        MediaDescriptionCompat descriptionCompat = new MediaDescriptionCompat.Builder()
                                .setDescription(post.getSummary())
                                .setTitle(post.getTitle())
                                .setMediaId(post.getShow().getStreamUrl())
                                .setIconUri(Uri.parse(post.getImageUrl()))
                                .build();
                        MediaSessionCompat.QueueItem item = new MediaSessionCompat.QueueItem(
                                descriptionCompat, post.getIndex());
                        searchResult.add(item);
                    }
                }
                // The query is consumed here; a later PostsModel does not repeat the search
                // because shouldHandleSearch is cleared by the caller.
                searchQuery = null;
                mMediaSession.setQueue(searchResult);
                if (searchResult.size() > 0) {
                    Logger.logD("MediaSessionUtils: handlePostsSearch(): One or more items found. Play first one");
                    // The first result's queue id, which is the post index, is used as the
                    // position in the posts list to pick the show.
                    startPlaySelectedShow(posts.getPosts()
                            .get((int) searchResult.get(0).getQueueId()).getShow());
                } else {
                    Logger.logD("MediaSessionUtils: handlePostsSearch(): no any item found");
                    // With nothing found, an ERROR state carrying this message goes to the session
                    // and a notification refresh is triggered.
                    onStateChanged(PlayerWrapper.State.ERROR, "No any item found");
                }
            }
        } else {
            Logger.logD("MediaSessionUtils: handlePostsSearch(): Search is empty. Play live stream");
            handleLiveStream();
        }
    }

    /**
     * Plays the post whose index matches a queue item picked by a controller, using the current
     * station's podcast posts. Without a station id nothing happens.
     */
    private void handleQueueItem(final long queueId) {
        final String stationId = SollavoDataStore.getInstance().getCurrentStationId();
        PostsModel posts;
        if (!TextUtils.isEmpty(stationId)) {
            posts = SollavoDataStore.getInstance().getPosts(PostsModel.Type.PODCASTS, "null", "null", stationId, false);
            if (posts == null) {
                // Posts not cached yet: a background thread polls every 500 ms. The counter breaks
                // after the seventh fetch (the check sees 6), so it waits about 3.5 seconds and
                // gives up silently if posts never arrive. findPost then runs on that thread.
                new Thread(() -> {
                    PostsModel tempPosts = null;
                    int iteration = 0;
                    while (tempPosts == null) {
                        try {
                            Thread.sleep(500);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        tempPosts = SollavoDataStore.getInstance().getPosts(PostsModel.Type.PODCASTS, "null", "null",
                                stationId, false);
                        if (iteration > 5) break;
                        iteration += 1;
                    }
                    if (tempPosts != null) {
                        findPost(tempPosts.getPosts(), queueId);
                    }
                }).start();
            } else {
                findPost(posts.getPosts(), queueId);
            }
        }

    }

    /**
     * Resolves a show requested by post index text, for example "12" for the post with index 12,
     * in the current station's podcast posts. It polls the same way as handleQueueItem when posts
     * are not cached yet.
     */
    private void handleSelectedShow(final String stream) {
        final String stationId = SollavoDataStore.getInstance().getCurrentStationId();
        PostsModel posts;
        if (!TextUtils.isEmpty(stationId)) {
            posts = SollavoDataStore.getInstance().getPosts(PostsModel.Type.PODCASTS, "null", "null", stationId, false);
            if (posts == null) {
                new Thread(() -> {
                    PostsModel tempPosts = null;
                    int iteration = 0;
                    while (tempPosts == null) {
                        try {
                            Thread.sleep(500);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        tempPosts = SollavoDataStore.getInstance().getPosts(PostsModel.Type.PODCASTS, "null", "null",
                                stationId, false);
                        if (iteration > 5) break;
                        iteration += 1;
                    }
                    if (tempPosts != null) {
                        handleSelectedShowWithStream(tempPosts.getPosts(), stream);
                    }
                }).start();
            } else {
                handleSelectedShowWithStream(posts.getPosts(), stream);
            }
        }
    }

    /**
     * Compares the index as text, so the stream value must be exactly the decimal index; only the
     * first match plays.
     */
    private void handleSelectedShowWithStream(List<PostModel> posts, String stream) {
        for (PostModel post : posts) {
            if (TextUtils.equals(String.valueOf(post.getIndex()), stream)) {
                startPlaySelectedShow(post.getShow());
                break;
            }
        }
    }

    /**
     * Replaces all session metadata with just a localized buffering subtitle, so title and art
     * disappear until manageMetadata sets full metadata again.
     */
    private void initBufferingMetadata() {
        String text = LocaleUtils.getInstance().getString(mPlaybackService, R.string.buffering);
        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder()
                .putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, text);
        mMediaSession.setMetadata(builder.build());
    }

    /**
     * Notification channels exist only from API 26; older versions return right away. Creating a
     * channel with the same id again does not create a second channel, so calling this on every
     * publish keeps one channel.
     */
    private void initChannels(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, "Playback notification", NotificationManager.IMPORTANCE_LOW);

        // Configure the notification channel.
        notificationChannel.setDescription("Notification displays, when play starts");
        notificationChannel.enableVibration(false);
        // Low importance with no sound or vibration keeps playback updates from alerting the user
        // each time the notification is rebuilt.
        notificationChannel.setImportance(NotificationManager.IMPORTANCE_LOW);
        notificationChannel.setSound(null, null);

        if (notificationManager != null) {
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    /**
     * True when either the client features or the page features list a page of the
     * full-player-home type. Each source is used only when its pages list is present.
     */
    private boolean isFullPlayerHome() {
        PageModel.Type type = PageModel.Type.FULLPLAYERHOME;
        final ClientFeaturesModel clientFeaturesModel = SollavoDataStore.getInstance().getClientFeatures();
        final PageFeatureModel pageFeatureModel = SollavoDataStore.getInstance().getPageFeatures();
        boolean hasFullPlayerType = false;
        boolean hasPageFeature = false;
        if (clientFeaturesModel != null) {
            if (clientFeaturesModel.getPagesModel() != null) {
                if (clientFeaturesModel.getPagesModel().getPages() != null) {
                    hasFullPlayerType = true;
                }
            }
        }
        if (pageFeatureModel != null) {
            if (pageFeatureModel.getPagesModel() != null) {
                if (pageFeatureModel.getPagesModel().getPages() != null) {
                    hasPageFeature = true;
                }
            }
        }
        // The null checks above guard the getter chains here; && short-circuits, so a missing
        // source is never read.
        return (hasFullPlayerType && searchForFullPlayerType(
                clientFeaturesModel.getPagesModel().getPages(), type))
                || (hasPageFeature && searchForFullPlayerType(
                pageFeatureModel.getPagesModel().getPages(), type));
    }

    public static String keyCodeToString(final int keyCode) {
        return KeyEvent.keyCodeToString(keyCode);
    }

    /**
     * Builds title, subtitle, description, artist, duration and 70 by 70 album art for the played
     * show and sets them on the session. It returns false when no show is known, so no
     * notification is posted. It always calls setMetadata at least once otherwise, so text reaches
     * the session even when no art could be loaded.
     */
    private synchronized boolean manageMetadata() {
        StationInfo stationInfo = SollavoDataStore.getInstance().getCurrentStationInfo();

        ShowModel tempPlayingShow = PlaybackDataStore.getInstance().getPlayedShow();
        Logger.logD("MediaSessionUtils: manageMetadata(). playingShow is " + tempPlayingShow);
        PlayingSongsModel playingSongs = SollavoDataStore.getInstance().getPlayingSongs();
        // A playlist song is only adopted when none is cached, so a song already set by
        // onModelFetched is not overwritten here.
        if (mCurrentSong == null && playingSongs != null && playingSongs.getCurrentSong() != null) {
            Logger.logD("MediaSessionUtils: manageMetadata(). Live stream is the playlist.");
            // a song is playing in live mode: keep track of the current song taken from the
            // live stream playlist information
            mCurrentSong = playingSongs.getCurrentSong();
            mIsSongLive = playingSongs.getIsLive();
        }
        // Three cases: a live played show with the same stream as the cached show uses the cached
        // show, so its song data applies; a played show missing uses the cached show; anything
        // else, a different live stream or an on-demand show, drops the cached song.
        if (mCurrentShow != null && tempPlayingShow != null && tempPlayingShow.isLive()) {
            // if mCurrentShow is not null and playing show is live then compare them.
            // If they are the same then use those as result
            if (TextUtils.equals(tempPlayingShow.getStreamUrl(), mCurrentShow.getStreamUrl())) {
                Logger.logD("MediaSessionUtils: manageMetadata(). Played show is the same as" +
                        " current show.");
                tempPlayingShow = mCurrentShow;
            } else {
                // if previous comparison was false then clear mCurrentSong and
                // mIsSongLive before the next comparison
                mCurrentSong = null;
                mIsSongLive = false;
            }
        } else if (mCurrentShow != null && tempPlayingShow == null) {
            Logger.logD("MediaSessionUtils: manageMetadata(). Assign the current show to now " +
                    "playing show");
            tempPlayingShow = mCurrentShow;
        } else {
            // otherwise clear mCurrentSong and mIsSongLive
            mCurrentSong = null;
            mIsSongLive = false;
        }

        // No show from either source means nothing to describe; handleNotification then skips
        // publishing.
        if (tempPlayingShow == null) {
            Logger.logE("MediaSessionUtils: manageMetadata(). playingShow is null. Return false" +
                    " - not to publish the notification");
            return false;
        }

        final String title = tempPlayingShow.getName(); // show's name
        final String subtitle;
        final String artist;
        // the status (buffering) or, for a live song, the song summary
        String description = mMediaSession.getController().getPlaybackState() != null
                && mMediaSession.getController().getPlaybackState().getState() == PlaybackStateCompat.STATE_BUFFERING ?
                mPlaybackService != null ? LocaleUtils.getInstance().getString(mPlaybackService, R.string.buffering) : "" :
                null;

        String imageUrl; // the album art url
        // Live playlist data wins over the show's own text: the song's title becomes the subtitle,
        // its artist is kept, and its image is the art.
        if (tempPlayingShow.isLive() && mCurrentSong != null && mIsSongLive) {
            subtitle = mCurrentSong != null ? mCurrentSong.getTitle() : "";
            artist = mCurrentSong != null ? mCurrentSong.getArtist() : "";
            if (TextUtils.isEmpty(description)) {
                description = mCurrentSong != null ? mCurrentSong.getSummary() : "";
            }
            try {
                imageUrl = mCurrentSong != null ? mCurrentSong.getImageUrl() : tempPlayingShow.getImageUrl();
            } catch (Exception ex) {
                ex.printStackTrace();
                imageUrl = tempPlayingShow.getImageUrl();
            }
        } else {
            // For on-demand or non-playlist playback the subtitle is the show description, or its
            // summary when the description is empty, and no artist is set.
            subtitle = TextUtils.isEmpty(tempPlayingShow.getDescription()) ? tempPlayingShow.getSummary() :
                    tempPlayingShow.getDescription();
            artist = null;
            imageUrl = tempPlayingShow.getImageUrl(); // the show's image url
        }

        MediaMetadataCompat.Builder metadataBuilder = new MediaMetadataCompat.Builder()
                .putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, title)
                .putText(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                .putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, subtitle);

        // Only one value goes into the description key: the buffering text or song summary first,
        // the artist second.
        if (!TextUtils.isEmpty(description)) {
            metadataBuilder.putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, description);
        } else if (!TextUtils.isEmpty(artist)) {
            metadataBuilder.putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, artist);
        }

        // set other metadata that some clients may use
        if (!TextUtils.isEmpty(artist))
            metadataBuilder.putText(MediaMetadataCompat.METADATA_KEY_ARTIST, artist);

        // Duration is only set for non-live shows; it reads 0 when there is no service.
        if (!tempPlayingShow.isLive()) {
            metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION,
                    mPlaybackService != null ? mPlaybackService.getDuration() : 0);
        }

        final Context context = mPlaybackService != null ? mPlaybackService
                : SollavoApplication.getAppContext();

        boolean isAlbumArtLoaded = false;
        boolean isSetMetadata = false;
        // An empty image URL falls back to the launcher icon's local URI, so the pipeline always
        // gets a source.
        String url = TextUtils.isEmpty(imageUrl) ? ImageUtils.generateLocalUri(R.drawable.ic_launcher).toString() : imageUrl;
        ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url))
                .setResizeOptions(new ResizeOptions(70, 70))
                .build();
        DataSource<CloseableReference<CloseableImage>> dataSource = Fresco.getImagePipeline().fetchDecodedImage(imageRequest, mPlaybackService);
        // getResult returns only what the pipeline already holds for this request; if decoding is
        // still running it is null and the code goes on to the direct download below.
        CloseableReference<CloseableImage> reference = dataSource.getResult();
        try {
            if (reference == null) {
                isAlbumArtLoaded = false;
            } else {
                CloseableImage image = reference.get();
                if (image != null && image instanceof CloseableBitmap) {
                    Bitmap bitmap = ((CloseableBitmap) image).getUnderlyingBitmap();
                    if (bitmap != null) {
                        bitmap = scaleBitmap(bitmap, 70, 70);
                    } else {
                        isAlbumArtLoaded = false;
                        // A bitmap-backed image without a bitmap is sent to the outer catch, which
                        // marks the art as not loaded.
                        throw new Exception();
                    }
                    try {
                        // Separate copies go into the album art and art keys, since the pipeline's
                        // bitmap is released in finally.
                        metadataBuilder
                                .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART,
                                        bitmap.copy(bitmap.getConfig(), false));
                        metadataBuilder
                                .putBitmap(MediaMetadataCompat.METADATA_KEY_ART,
                                        bitmap.copy(bitmap.getConfig(), false));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        mMediaSession.setMetadata(metadataBuilder.build());
                        isAlbumArtLoaded = true;
                        isSetMetadata = true;
                    } catch (Exception e) {
                        // A failing setMetadata still counts as loaded art, which skips the
                        // download; isSetMetadata stays false, so metadata is set once more at the
                        // end.
                        isAlbumArtLoaded = true;
                        e.printStackTrace();
                    }
                } else {
                    isAlbumArtLoaded = false;
                }
            }

        } catch (Exception ex) {
            isAlbumArtLoaded = false;
            ex.printStackTrace();
        } finally {
            // The bitmaps above are copies, so the image is released here. The data source is
            // closed once its fetch ends, so an unfinished fetch still fills Fresco's cache.
            CloseableReference.closeSafely(reference);
            dataSource.subscribe(new BaseDataSubscriber<CloseableReference<CloseableImage>>() {
                @Override
                protected void onNewResultImpl(DataSource<CloseableReference<CloseableImage>> source) {
                }

                @Override
                protected void onFailureImpl(DataSource<CloseableReference<CloseableImage>> source) {
                }
            }, CallerThreadExecutor.getInstance());
        }

        // Fallback when the pipeline had no art: download the image URL directly at 70 by 70. A
        // null or recycled result, or any exception from an unusable URL or the network, switches
        // to the bundled placeholder cover.
        if (!isAlbumArtLoaded) {
            try {
                Bitmap bitmap = decodeBitmapFromStream(new URL(imageUrl), 70, 70);
                if (bitmap != null && !bitmap.isRecycled()) {
                    metadataBuilder
                            .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART,
                                    bitmap.copy(bitmap.getConfig(), false));
                    metadataBuilder
                            .putBitmap(MediaMetadataCompat.METADATA_KEY_ART,
                                    bitmap.copy(bitmap.getConfig(), false));
                    mMediaSession.setMetadata(metadataBuilder.build());
                    isSetMetadata = true;
                } else {
                    bitmap = decodeBitmapFromResource(context.getResources(), R.drawable.album_cover_placeholder, 70, 70);
                    if (bitmap != null) {
                        try {
                            metadataBuilder
                                    .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART,
                                            bitmap.copy(bitmap.getConfig(), false));
                            metadataBuilder
                                    .putBitmap(MediaMetadataCompat.METADATA_KEY_ART,
                                            bitmap.copy(bitmap.getConfig(), false));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        mMediaSession.setMetadata(metadataBuilder.build());
                        isSetMetadata = true;
                    }
                }

            } catch (Exception ex) {
                ex.printStackTrace();
                Bitmap bitmap = decodeBitmapFromResource(context.getResources(), R.drawable.album_cover_placeholder, 70, 70);
                if (bitmap != null) {
                    try {
                        metadataBuilder
                                .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART,
                                        bitmap.copy(bitmap.getConfig(), false));
                        metadataBuilder
                                .putBitmap(MediaMetadataCompat.METADATA_KEY_ART,
                                        bitmap.copy(bitmap.getConfig(), false));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    mMediaSession.setMetadata(metadataBuilder.build());
                    isSetMetadata = true;
                }
            } catch (OutOfMemoryError ex) {
                ex.printStackTrace();
            }
        }
        // Ensures metadata is set even when every art path failed or none called setMetadata.
        if (!isSetMetadata) {
            mMediaSession.setMetadata(metadataBuilder.build());
        }
        return true;
    }

    /**
     * Resumes a paused on-demand show, restarts an on-demand show that was stopped, and starts the
     * live stream when there is no show or the show is live. When already playing or buffering it
     * does nothing.
     */
    private void onPlayPressed(Context context, boolean isPlaying, ShowModel playedModel, boolean isLive) {

        if (!isPlaying) {
            if (playedModel != null && !isLive) {
                if (PlaybackService.getInstance() != null && PlaybackService.getInstance().getIsPaused()) {
                    // player was paused. Just resume playing
                    PlaybackServiceHelper.resume(context);
                    Log.d("Media_button_event", "Resume playing on demand show");
                } else {
                    // player was stopped so we start new playing session
                    PlaybackServiceHelper.play(context, playedModel);
                    Log.d("Media_button_event", "Started play on demand show");
                }
            } else {
                // by default if no show available - start playing live stream
                this.handleLiveStream();
                Log.d("Media_button_event", "Started play live stream");
            }
        } else {
            Log.d("Media_button", "app already playing or preparing to play. No need to call play again");
        }
    }

    /**
     * Reads the metadata and playback state back from the session and posts them as the foreground
     * notification. It is posted to the main thread by handleNotification.
     */
    @SuppressLint("RestrictedApi")
    private synchronized void publishNotification() {

        Log.d(TAG, "publishNotification()");


        Logger.logD("ERROR: Publish notification. Is player stopped - " + mIsStopped);
        // After onStop nothing is published until onPlay or a non-stopped state change clears the
        // flag.
        if (mIsStopped) {
            Log.e(TAG, "Notification will not be shown. Playing was stopped");
            return;
        }
        // A replacement session gets only the button and transport flags and the callback; it has
        // no media button receiver intent and no queue flag.
        if (mMediaSession == null) {
            if (mPlaybackService != null) {
                mMediaSession = new MediaSessionCompat(mPlaybackService, TAG);
            } else {
                mMediaSession = new MediaSessionCompat(SollavoApplication.getAppContext(), TAG);
            }
            mMediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
            mMediaSession.setCallback(new MediaCallback());
        }

        MediaControllerCompat controller = mMediaSession.getController();
        MediaMetadataCompat mediaMetadata = controller.getMetadata();
        // Without metadata there is nothing to show; manageMetadata sets metadata before this
        // method is posted.
        if (mediaMetadata == null) {
            return;
        }

        MediaDescriptionCompat description = mediaMetadata.getDescription();

        generateNotificationBuilder(description);

        boolean isPlaying = false;
        if (mPlaybackService != null) {
            try {
                // Waits 500 ms on the calling thread before sampling the player; buffering counts
                // as playing, so the pause button shows while a stream loads.
                Thread.sleep(500);
                isPlaying = mPlaybackService.isPlaying() ||
                        PlaybackServiceHelper.isBuffering() || PlaybackServiceHelper.isPlaying();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            Logger.logD("MediaSessionUtils: mPlaybackService!= null and isPlaying = " + isPlaying);
        }
        PlaybackStateCompat playbackState = controller.getPlaybackState();
        // Without a playback state the service leaves the foreground; the notification is removed
        // only when playback was stopped.
        if (playbackState == null) {
            try {
                Log.d(TAG, "playback service stopForeground. Playback state is null. Remove Notification = " + mIsStopped);
                mPlaybackService.stopForeground(mIsStopped);
                serviceStartedForeground = false;
            } catch (Exception ex) {
                Log.e(TAG, "stopForeground caused Exception" + ex);
            }
            return;
        }
        int state = playbackState.getState();
        generateNewStyle(isPlaying);

        ShowModel show = PlaybackDataStore.getInstance().getPlayedShow();
        // Only used in the log lines below.
        boolean isLive = show != null && show.isLive() && show.isEndless();

        // Full notifications are the default when no client features are loaded.
        boolean isFull = true;
        if (SollavoDataStore.getInstance().getClientFeatures() != null) {
            isFull = SollavoDataStore.getInstance().getClientFeatures().isNotificationFull();
        }
        Log.d(TAG, "Is notification full = " + isFull);

        // Buttons are added only when the state is neither buffering nor none, the full layout is
        // enabled and this is not the placeholder notification. Otherwise the fresh builder has no
        // actions.
        if (state != PlaybackStateCompat.STATE_BUFFERING && state != PlaybackStateCompat.STATE_NONE && isFull
                && !isFakeNotification) {
            try {
                // clear all actions for notification
                builder.mActions.clear();
                // Two buttons result: pause when playing or play when not, always followed by
                // stop. Each sends its media button PendingIntent to the receiver and from there
                // to MediaCallback.
                if (isPlaying) {
                    //Add Pause and Stop button
                    PendingIntent playIntent = MediaButtonReceiver.buildMediaButtonPendingIntent(SollavoApplication.getAppContext(),
                            PlaybackStateCompat.ACTION_PAUSE);
                    NotificationCompat.Action playAction = new NotificationCompat.Action.Builder(R.drawable.ic_player_pause, "pause",
                            playIntent).build();
                    builder.addAction(playAction);
                    Log.d(TAG, "Now playing and is live = " + isLive + ". Adding Pause and Stop buttons");
                } else {
                    // Add Play and stop button
                    PendingIntent playIntent = MediaButtonReceiver.buildMediaButtonPendingIntent(SollavoApplication.getAppContext(),
                            PlaybackStateCompat.ACTION_PLAY);
                    NotificationCompat.Action playAction = new NotificationCompat.Action.Builder(R.drawable.ic_player_play, "play",
                            playIntent).build();
                    builder.addAction(playAction);
                    Log.d(TAG, "Not playing and is live = " + isLive + ". Adding Play and Stop buttons");
                }

                // Add stop button
                PendingIntent playIntent = MediaButtonReceiver.buildMediaButtonPendingIntent(SollavoApplication.getAppContext(),
                        PlaybackStateCompat.ACTION_STOP);
                NotificationCompat.Action playAction = new NotificationCompat.Action.Builder(R.drawable.ic_player_stop, "stop",
                        playIntent).build();
                builder.addAction(playAction);

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        try {
            Log.d(TAG, "set style for notification");
            // A failure applying the style is swallowed; the notification is then posted without
            // MediaStyle.
            builder.setStyle(style);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Falls back to the service singleton when this instance has none; without any service,
        // nothing can go to the foreground.
        if (mPlaybackService == null) {
            mPlaybackService = PlaybackService.getInstance();

            if (mPlaybackService == null) {
                Log.e(TAG, "mPlaybackService is null!!");
                return;
            }
        }

        // If posting with the style throws, the style is removed and posting is tried once more; a
        // second failure is only logged.
        try {
            mPlaybackService.startForeground(NOTIFICATION_ID, builder.build());
            serviceStartedForeground = true;
            Log.d(TAG, "Service started foreground with state " + parseState(state));

        } catch (Exception ex) {
            Log.e(TAG, "Exception on displaying notification" + ex.getMessage());
            try {
                if (builder != null) {
                    builder.setStyle(null);
                }
            } catch (Exception ex2) {
                ex2.printStackTrace();
            }
            try {
                mPlaybackService.startForeground(NOTIFICATION_ID, builder.build());
                serviceStartedForeground = true;
                Log.d(TAG, "Service started foreground with state " + parseState(state));
            } catch (Exception ex2) {
                ex2.printStackTrace();
            }
        }

        Log.d(TAG, "Current state is " + stateToString(state));
        // Stopped, none and error states leave the foreground right after posting. mIsStopped is
        // false at this point, so the notification stays visible but is no longer tied to a
        // foreground service.
        switch (state) {
            case PlaybackStateCompat.STATE_STOPPED:
            case PlaybackStateCompat.STATE_NONE:
            case PlaybackStateCompat.STATE_ERROR:
                try {
                    Log.d(TAG, "playback service stopForeground. Remove Notification = " + mIsStopped);
                    mPlaybackService.stopForeground(mIsStopped);
                    serviceStartedForeground = false;
                } catch (Exception ex) {
                    Logger.logE("MediaSessionUtils: stopForeground caused Exception");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns true when any page has the given type; a null or empty list returns false.
     */
    private boolean searchForFullPlayerType(List<PageModel> pages, PageModel.Type type) {
        if (pages == null || pages.isEmpty()) return false;
        for (PageModel page : pages) {
            if (page.getType() == type) return true;
        }
        return false;
    }

    /**
     * With the app in the foreground, next and previous are broadcast to the UI to handle; in the
     * background they go straight to the playback helper, and other key codes are ignored. Without
     * a service nothing happens.
     */
    private void sendMediaButtonBroadcast(int keyCode) {
        if (mPlaybackService != null) {
            if (GcmRegisterUtils.checkAppInForeground(mPlaybackService)) {
                Intent nextTrackIntent = new Intent();
                nextTrackIntent.setAction(PlaybackService.MESSAGE_MEDIA_BUTTON_PRESSED);
                nextTrackIntent.putExtra(PlaybackService.KEYCODE_MEDIA, keyCode);
                mPlaybackService.sendBroadcast(nextTrackIntent);
            } else {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                        PlaybackServiceHelper.nextButtonPressed(mPlaybackService);
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        PlaybackServiceHelper.previousButtonPressed(mPlaybackService);
                        break;
                    default:
                        break;
                }
            }
        }

    }

    /**
     * Tells the UI about a station switch, only while the app is in the foreground.
     */
    private void sendStationSwitchBroadcast() {
        if (mPlaybackService != null) {
            if (GcmRegisterUtils.checkAppInForeground(mPlaybackService)) {
                Intent stationSwitchIntent = new Intent();
                stationSwitchIntent.setAction(PlaybackService.MESSAGE_PLAYBACK_STATION_SWITCHED);
                mPlaybackService.sendBroadcast(stationSwitchIntent);
            }
        }
    }

    /**
     * Stops any running playback first, then plays the current live show when the extras are null
     * or name exactly "LIVE", and otherwise looks the value up as a post index. It is reached from
     * onPlayFromMediaId directly or, after a station switch, from onStationSwitchedSuccess.
     */
    private void startPlay() {
        if (PlaybackService.getInstance().isPlaying()) {
            PlaybackServiceHelper.stop(mPlaybackService);
        }

        try {
            String show = mediaItemExtras != null ? mediaItemExtras.getString(MEDIA_ITEM_SHOW) : "LIVE";
            if (TextUtils.equals("LIVE", show)) {
                startPlaySelectedShow(SollavoDataStore.getInstance().getCurrentShow());
            } else {
                handleSelectedShow(show);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Failures to start the selected show are logged and otherwise ignored.
            Logger.logE("MediaSessionUtils: onPlayFromSearch() cannot play selected show");
        }
    }

    /**
     * The played show is recorded after play is requested, so metadata and button handling use
     * this show from now on.
     */
    private void startPlaySelectedShow(ShowModel model) {
        PlaybackServiceHelper.play(mPlaybackService, model);
        PlaybackDataStore.getInstance().setPlayedShow(model);
    }

    /**
     * Republishes the state without triggering a notification refresh.
     */
    private void toggleMediaPlaybackState(PlayerWrapper.State state) {
        onStateChanged(state, false, "");
    }

    /**
     * Sets display title, subtitle and icon URI for the current station without album art bitmaps.
     * For a live show with a live playlist song: the song title, its artist, and its image.
     * Otherwise: the show name, the station name, and the show image. It replaces any metadata set
     * before.
     */
    void callManageMetadata() {

        StationInfo stationInfo = SollavoDataStore.getInstance().getCurrentStationInfo();
        ShowModel currentShow = SollavoDataStore.getInstance().getCurrentShow();
        // Counts as live only when the current show is live and the playing songs report live too.
        boolean isLive = currentShow != null && currentShow.isLive();

        SongModel song = null;
        if (SollavoDataStore.getInstance().getPlayingSongs() != null) {
            song = SollavoDataStore.getInstance().getPlayingSongs().getCurrentSong();
            isLive &= SollavoDataStore.getInstance().getPlayingSongs().getIsLive();
        }
        //should be visible title
        String visibleTitle = "";
        // Precedence runs from station name through song title; a non-live show or a missing title
        // then falls back to the show name.
        visibleTitle = stationInfo != null ? stationInfo.getName() : visibleTitle;
        visibleTitle = song != null ? song.getTitle() : visibleTitle;
        //then checking for what must be on the title. Notification or Content in the App
        if (!isLive || visibleTitle == null) {
            visibleTitle = currentShow != null ? currentShow.getName() : visibleTitle;
        }

        //should be dynamic subTitle
        String dynamicSubtitle = null;

        dynamicSubtitle = song != null ? song.getArtist() : dynamicSubtitle;

        //should be visible subTitle
        String visibleSubtitle = dynamicSubtitle;
        //then checking for what must be on the subTitle. Notification or Content in the App
        if (!isLive || dynamicSubtitle == null) {
            visibleSubtitle = SollavoDataStore.getInstance().getCurrentStationName();
        }


        Uri logoUri = null;
        // The station logo, or the placeholder cover without station info, is overridden by the
        // song image when a song exists.
        logoUri = stationInfo != null ? ImageUtils.generateLocalUri(stationInfo.getLogoUri()) : ImageUtils.generateLocalUri(R.drawable.album_cover_placeholder);
        logoUri = song != null ? Uri.parse(song.getImageUrl()) : logoUri;

        Uri iconUri = null;
        // A non-live show with a current show uses the show's image instead of the logo or song
        // image.
        iconUri = (!isLive || logoUri == null) && currentShow != null ? Uri.parse(currentShow.getImageUrl()) : logoUri;

        MediaMetadataCompat.Builder metaDataBuilder = new MediaMetadataCompat.Builder()
                .putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, visibleTitle)
                .putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, visibleSubtitle)
                .putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, iconUri.toString());
        mMediaSession.setMetadata(metaDataBuilder.build());
    }

    MediaSessionCompat.Token getMediaSessionToken() {
        return mMediaSession.getSessionToken();
    }

    List<MediaSessionCompat.QueueItem> getSearchResult() {
        return searchResult;
    }

    MediaSessionCompat getMediaSession() {
        return mMediaSession;
    }

    boolean isServiceStartedForeground() {
        return serviceStartedForeground;
    }

    /**
     * Releases the session and drops references to the service and cached models. The session
     * field is not cleared, so methods called afterwards still reach the released session.
     */
    public void onDestroy() {

        Log.d(TAG, "onDestroy");
        try {
            mMediaSession.release();
            builder = null;
        } catch (IllegalStateException | IllegalArgumentException ex) {
            ex.printStackTrace();
        }
        mPlaybackService = null;
        mCurrentSong = null;
        mCurrentShow = null;
        // Uses the same key as the constructor's registration.
        SollavoDataStore.getInstance().unregisterListener(this, "PODCAST_POSTS_NOTIFICATIONnullnull");
    }

    /**
     * Every non-null model, whatever its type, triggers a metadata and notification refresh after
     * the cache update, even when handling it threw. Shows replace mCurrentShow, playing-songs
     * replace mCurrentSong and mIsSongLive, and posts run a deferred search.
     */
    @Override
    public void onModelFetched(String notificationName, Object model) {

        if (model == null) return;

        try {
            if (model instanceof ShowModel) {
                if (mCurrentShow != null) {
                    mCurrentShow.equals(model);
                }
                mCurrentShow = (ShowModel) model;
                // Seeds the played show only when none is recorded, so a show already playing is
                // not replaced by a schedule update.
                if (PlaybackDataStore.getInstance().getPlayedShow() == null) {
                    PlaybackDataStore.getInstance().setPlayedShow(mCurrentShow);
                }
            } else if (model instanceof PlayingSongsModel) {
                SongModel song = ((PlayingSongsModel) model).getCurrentSong();
                boolean isSongChanged = song == null;
                if (!(mCurrentSong == null & isSongChanged) && mCurrentSong != null) {
                    mCurrentSong.equals(song);
                }
                // A null current song is stored too, which hides song data in manageMetadata until
                // the next song arrives.
                mCurrentSong = song;
                mIsSongLive = ((PlayingSongsModel) model).getIsLive();
            } else {
                if (model instanceof PostsModel) {
                    // Runs a search that onPlayFromSearch deferred because posts were not cached
                    // at that time.
                    if (shouldHandleSearch) {
                        handlePostsSearch(searchQuery, (PostsModel) model);
                        shouldHandleSearch = false;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        Log.d(TAG, "onModelFetched called with notification: " + notificationName);
        handleNotification();
    }

    /**
     * Fetch failures are ignored; a deferred search stays pending until posts arrive.
     */
    @Override
    public void onModelFetchFailed(String notificationName, Throwable error) {
    }

    /**
     * Deactivates the session and stops show and song updates; the posts registration stays until
     * onDestroy.
     */
    public void onPause() {

        Log.d(TAG, "onPause");
        try {
            mMediaSession.setActive(false);
            SollavoDataStore.getInstance()
                    .unregisterListeners(this, "CURRENT_SHOW_NOTIFICATION", "PLAYING_SONGS_NOTIFICATION");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Clears the stopped and placeholder flags so publishNotification shows full controls again.
     * For a live show it subscribes to show and song updates and seeds the cached show; for an
     * on-demand show it clears the song-live flag, so song data is not shown.
     */
    void onPlay() {

        Log.d(TAG, "onPlay");

        Log.e(TAG, "mIsStopped = false");
        mIsStopped = false;
        isFakeNotification = false;
        try {
            mMediaSession.setActive(true);
            ShowModel show = PlaybackDataStore.getInstance().getPlayedShow();
            if (show != null && show.isLive()) {
                SollavoDataStore.getInstance().registerListeners(this, "CURRENT_SHOW_NOTIFICATION",
                        "PLAYING_SONGS_NOTIFICATION");

                mCurrentShow = SollavoDataStore.getInstance().getCurrentShow();
            } else {
                mIsSongLive = false;
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * The generic error message is only used when the state maps to ERROR; every other state
     * clears it.
     */
    void onStateChanged(PlayerWrapper.State state) {
        onStateChanged(state, true, "Internal error occurred");
    }

    /**
     * Shows buffering metadata right away, then plays whatever startPlay selects from the stored
     * media item extras.
     */
    @Override
    public void onStationSwitchedSuccess() {
        initBufferingMetadata();
        startPlay();
    }

    /**
     * Sets both the stopped and placeholder flags, removes the notification with the foreground,
     * deactivates the session and stops show and song updates. Calls from onStateChanged pass
     * false, which keeps the cached show and song.
     */
    public void onStop(boolean clearCurrentShow) {

        Log.d(TAG, "onStop");
        Log.e(TAG, "mIsStopped = true");
        mIsStopped = true;
        isFakeNotification = true;
        try {
            if (clearCurrentShow) {
                mCurrentShow = null;
                mCurrentSong = null;
            }
            mPlaybackService.stopForeground(true);
            serviceStartedForeground = false;
            mMediaSession.setActive(false);
            SollavoDataStore.getInstance().unregisterListeners(this, "CURRENT_SHOW_NOTIFICATION",
                    "PLAYING_SONGS_NOTIFICATION");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * True while the placeholder notification is up and after onStop; it keeps action buttons off
     * in publishNotification until onPlay clears it.
     */
    private boolean isFakeNotification = false;

    /**
     * Puts the service into the foreground right away with a notification built from whatever
     * metadata the session already holds, or just the station name, with no action buttons. It
     * also subscribes to show and song updates and caches the current show, so the next real
     * publish has data.
     */
    public synchronized void publishFakeNotification() {
        isFakeNotification = true;
        Logger.logD("publishFaceNotification:Is player stopped - " + mIsStopped);
        SollavoDataStore.getInstance().registerListeners(this, "CURRENT_SHOW_NOTIFICATION", "PLAYING_SONGS_NOTIFICATION");

        mCurrentShow = SollavoDataStore.getInstance().getCurrentShow();
        if (mMediaSession == null) {
            if (mPlaybackService != null) {
                mMediaSession = new MediaSessionCompat(mPlaybackService, TAG);
            } else {
                mMediaSession = new MediaSessionCompat(SollavoApplication.getAppContext(), TAG);
            }
            mMediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
            mMediaSession.setCallback(new MediaCallback());
        }
        MediaControllerCompat controller = mMediaSession.getController();
        MediaMetadataCompat mediaMetadata = controller.getMetadata();
        if (mediaMetadata != null && mediaMetadata.getDescription() != null) {
            MediaDescriptionCompat description = mediaMetadata.getDescription();
            generateNotificationBuilder(description);
        } else {
            generateNotificationBuilder(null);
        }

        generateNewStyle(false);
        try {
            Log.d(TAG, "set style for notification");
            builder.setStyle(style);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (mPlaybackService == null) {
            mPlaybackService = PlaybackService.getInstance();

            if (mPlaybackService == null) {
                Log.e(TAG, "mPlaybackService is null!!");
                return;
            }
        }
        try {
            mPlaybackService.startForeground(NOTIFICATION_ID, builder.build());
            serviceStartedForeground = true;
            Log.d(TAG, "Service started foreground with fake notification");
        } catch (Exception ex) {
            Log.e(TAG, "Exception on displaying notification" + ex.getMessage());
            try {
                if (builder != null) {
                    builder.setStyle(null);
                }
            } catch (Exception ex2) {
                ex2.printStackTrace();
            }
            try {
                mPlaybackService.startForeground(NOTIFICATION_ID, builder.build());
                serviceStartedForeground = true;
                Log.d(TAG, "Service started foreground with fake notification");
            } catch (Exception ex2) {
                ex2.printStackTrace();
            }
        }
    }

    /**
     * Directly sets whether the session receives commands and appears to controllers.
     */
    public void setActive(Boolean b) {
        mMediaSession.setActive(b);
    }

    void setAndroidAutoPlay(boolean autoPlay) {

        isAndroidAutoPlay = autoPlay;
    }

    public void setCurrentShow(ShowModel show) {
        mCurrentShow = show;
    }

    /**
     * Session extras are visible to connected controllers.
     */
    public void setParams(Bundle params) {
        mMediaSession.setExtras(params);
    }

    /**
     * Activity controllers can launch to open the app's player UI.
     */
    void setPendingIntent(PendingIntent pi) {
        mMediaSession.setSessionActivity(pi);

    }

    /**
     * Publishes a state with a caller's error message and a notification refresh.
     */
    void onStateChanged(PlayerWrapper.State state, String errorMessage) {
        onStateChanged(state, true, errorMessage);
    }

    /**
     * Maps a player state to a session playback state with position, speed and allowed actions,
     * then either stops or refreshes the notification. A null state is treated as STOPPED. For
     * example, STARTED for an on-demand show gives PLAYING at speed 1 with stop, seek, pause and
     * skip added to the base actions, while a live stream gets stop only.
     */
    @SuppressWarnings("deprecation")
    private void onStateChanged(PlayerWrapper.State state, boolean showNotification, String errorMessage) {

        Log.d(TAG, "onStateChanged: " + state);
        if (state == null) {
            state = PlayerWrapper.State.STOPPED;
        }

        // Position is read from the service and is 0 without one.
        boolean isLive = PlaybackDataStore.getInstance().isPlayedShowLive();
        boolean isOnDemand = !isLive && PlaybackDataStore.getInstance().getPlayedShow() != null;
        long currentPosition = 0;
        if (mPlaybackService != null) {
            currentPosition = mPlaybackService.getPosition();
        }

        // Play-from-id, play-from-search and the prepare actions are always advertised, whatever
        // the state.
        long playbackActions = PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID | PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH
                | PlaybackStateCompat.ACTION_PREPARE | PlaybackStateCompat.ACTION_PREPARE_FROM_MEDIA_ID
                | PlaybackStateCompat.ACTION_PREPARE_FROM_SEARCH;

        // Skipping is advertised for on-demand shows, and for a car session only when more than
        // one station exists.
        if ((getAndroidAutoPlay() && SollavoDataStore.getInstance().getStationsInfo().length > 1) || isOnDemand) {
            playbackActions |= PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
        }

        int stateCompat;
        float playbackSpeed = 1;

        // only the error state keeps the error message
        switch (state) {
            // PREPARED is shown as PAUSED at speed 0, so controllers offer play.
            case PREPARED:
            case PAUSED:
                stateCompat = PlaybackStateCompat.STATE_PAUSED;
                playbackSpeed = 0;
                playbackActions |= PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_PLAY;
                errorMessage = "";
                break;
            case STOPPED:
                stateCompat = PlaybackStateCompat.STATE_STOPPED;
                playbackActions |= PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_PLAY;
                errorMessage = "";
                break;
            case PREPARING:
                stateCompat = PlaybackStateCompat.STATE_BUFFERING;
                errorMessage = "";
                break;
            case STARTED:
                stateCompat = PlaybackStateCompat.STATE_PLAYING;
                playbackActions |= PlaybackStateCompat.ACTION_STOP;
                // The conditional binds looser than |, so live adds nothing and on-demand adds
                // both seek and pause.
                playbackActions |= isLive ? 0 :
                        PlaybackStateCompat.ACTION_SEEK_TO | PlaybackStateCompat.ACTION_PAUSE;
                errorMessage = "";
                break;
            case ERROR:
                stateCompat = PlaybackStateCompat.STATE_ERROR;
                playbackActions |= PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_PLAY;
                break;
            default:
                stateCompat = PlaybackStateCompat.STATE_NONE;
                playbackActions |= PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_PLAY;
                errorMessage = "";
                break;
        }
        PlaybackStateCompat.Builder playbackStateBuilder = new PlaybackStateCompat.Builder()
                .setState(stateCompat, currentPosition, playbackSpeed)
                .setActions(playbackActions);


        // Only ERROR reaches here with a non-empty message, because every other case clears it.
        if (!TextUtils.isEmpty(errorMessage)) {
            playbackStateBuilder.setErrorMessage(PlaybackStateCompat.ERROR_CODE_UNKNOWN_ERROR,
                    errorMessage);
        }

        mMediaSession.setPlaybackState(playbackStateBuilder.build());

        // STOPPED leaves the foreground through onStop(false) and posts no notification; any other
        // state clears the stopped flag first, so the following publish is not suppressed.
        if (stateCompat == PlaybackStateCompat.STATE_STOPPED) {
            onStop(false);
        } else {
            if (mIsStopped) {
                mIsStopped = false;
            }
            if (showNotification) {
                handleNotification();
            }
        }
    }

    /**
     * Name used when logging a successful foreground start; unknown values also give "STATE_NONE".
     */
    private String parseState(int state) {

        switch (state) {
            case PlaybackStateCompat.STATE_NONE:
                return "STATE_NONE";
            case PlaybackStateCompat.STATE_STOPPED:
                return "STATE_STOPPED";
            case PlaybackStateCompat.STATE_PAUSED:
                return "STATE_PAUSED";
            case PlaybackStateCompat.STATE_PLAYING:
                return "STATE_PLAYING";
            case PlaybackStateCompat.STATE_FAST_FORWARDING:
                return "STATE_FAST_FORWARDING";
            case PlaybackStateCompat.STATE_REWINDING:
                return "STATE_REWINDING";
            case PlaybackStateCompat.STATE_BUFFERING:
                return "STATE_BUFFERING";
            case PlaybackStateCompat.STATE_ERROR:
                return "STATE_ERROR";
            case PlaybackStateCompat.STATE_CONNECTING:
                return "STATE_CONNECTING";
            case PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS:
                return "STATE_SKIPPING_TO_PREVIOUS";
            case PlaybackStateCompat.STATE_SKIPPING_TO_NEXT:
                return "STATE_SKIPPING_TO_NEXT";
            case PlaybackStateCompat.STATE_SKIPPING_TO_QUEUE_ITEM:
                return "STATE_SKIPPING_TO_QUEUE_ITEM";
            default:
                return "STATE_NONE";
        }
    }

    /**
     * Name used for the state log before the stop check; unlike parseState it has no fast-forward
     * or connecting cases, and unknown values give "State unknown".
     */
    private String stateToString(int state) {
        switch (state) {
            case PlaybackStateCompat.STATE_NONE:
                return "STATE_NONE";
            case PlaybackStateCompat.STATE_BUFFERING:
                return "STATE_BUFFERING";
            case PlaybackStateCompat.STATE_STOPPED:
                return "STATE_STOPPED";
            case PlaybackStateCompat.STATE_ERROR:
                return "STATE_ERROR";
            case PlaybackStateCompat.STATE_PAUSED:
                return "STATE_PAUSED";
            case PlaybackStateCompat.STATE_PLAYING:
                return "STATE_PLAYING";
            case PlaybackStateCompat.STATE_SKIPPING_TO_NEXT:
                return "STATE_SKIPPING_TO_NEXT";
            case PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS:
                return "STATE_SKIPPING_TO_PREVIOUS";
            case PlaybackStateCompat.STATE_SKIPPING_TO_QUEUE_ITEM:
                return "STATE_SKIPPING_TO_QUEUE_ITEM";
            case PlaybackStateCompat.STATE_REWINDING:
                return "STATE_REWINDING";
            default:
                return "State unknown";
        }
    }

    /**
     * Receives commands from the session. Each handler reads the played show and the playing state
     * fresh from the singletons instead of caching them.
     */
    private class MediaCallback extends MediaSessionCompat.Callback {

        private static final String PRIVATE_TAG = "MediaCallback";

        MediaCallback() {
        }

        private Context getContext() {
            return mPlaybackService != null ? mPlaybackService : SollavoApplication.getAppContext();
        }

        private ShowModel getPlayedModel() {
            return PlaybackDataStore.getInstance().getPlayedShow();
        }

        /**
         * A show counts as live only if it is both live and endless; live shows that are not
         * endless are handled like on-demand shows here.
         */
        private boolean isLive() {
            return getPlayedModel() != null && getPlayedModel().isLive() && getPlayedModel().isEndless();
        }

        /**
         * Evaluates as service playing, or buffering, or helper playing, so a stream still loading
         * counts as playing.
         */
        private boolean isPlaying() {
            return PlaybackService.getInstance() != null && PlaybackService.getInstance().isPlaying()
                    || PlaybackServiceHelper.isBuffering() || PlaybackServiceHelper.isPlaying();
        }

        @Override
        public void onAddQueueItem(MediaDescriptionCompat description, int index) {
            super.onAddQueueItem(description, index);
            Logger.logD("MediaCallback: Add Queue Item");
        }

        /**
         * Handles key releases only and always returns true, so the base class never turns the key
         * into onPlay or onPause as well. Key presses are consumed with no effect.
         */
        @Override
        public boolean onMediaButtonEvent(final Intent mediaButtonEvent) {

            KeyEvent ke = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

            final Context context = mPlaybackService != null ? mPlaybackService
                    : SollavoApplication.getAppContext();

            if (ke.getAction() == KeyEvent.ACTION_UP) {
                Logger.logD("MediaCallback: On media button event. Action UP");
                final int keyCode = ke.getKeyCode();
                ShowModel playedModel = PlaybackDataStore.getInstance().getPlayedShow();
                // With nothing played yet, the data store's current show stands in, so play can
                // still start the live stream.
                if (playedModel == null) playedModel = SollavoDataStore.getInstance().getCurrentShow();
                switch (keyCode) {
                    case KeyEvent.KEYCODE_HEADSETHOOK:
                        handlePlayPauseButton(context, isPlaying(), playedModel, isLive());
                        Logger.logD("MediaSessionUtils: Media_button_event. Head Set Hook pressed");
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        handlePlayPauseButton(context, isPlaying(), playedModel, isLive());
                        Logger.logD("MediaSessionUtils: Media_button_event. KEYCODE_MEDIA_PLAY_PAUSE");
                        break;
                    case KeyEvent.KEYCODE_MEDIA_STOP:
                        if (isPlaying()) {
                            Logger.logD("MediaSessionUtils: Media_button_event. Now playing. Call stop");
                            PlaybackServiceHelper.stop(context);
                        }
                        break;
                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                        Logger.logD("MediaSessionUtils: Media_button_event. Next Pressed");
                        // Next and previous only apply to an on-demand show; for live they are
                        // ignored here, unlike onSkipToNext.
                        if (!isLive() && playedModel != null) sendMediaButtonBroadcast(KeyEvent.KEYCODE_MEDIA_NEXT);
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        Logger.logD("MediaSessionUtils: Media_button_event. Previous pressed");
                        if (!isLive() && playedModel != null)
                            sendMediaButtonBroadcast(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
                        break;
                    // Pause on live stops the stream, since a live stream cannot resume from the
                    // same point.
                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                        Logger.logD("MediaSessionUtils: Media_button_event. Pause pressed");
                        if (isPlaying()) {
                            if (isLive()) {
                                Logger.logD("MediaSessionUtils: Media_button_event. Playing live show. Cannot pause. Call stop()");
                                PlaybackServiceHelper.stop(context);
                            } else {
                                PlaybackServiceHelper.pause(context);
                                Logger.logD("MediaSessionUtils: Media_button_event. Playing on demand show. Pause it.");
                            }
                        }

                        break;
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                        Logger.logD("MediaCallback" + "Play pressed from headset");
                        onPlayPressed(context, isPlaying(), playedModel, isLive());
                        break;
                    default:
                        break;
                }
            }
            return true;
        }

        /**
         * Live stops and on-demand pauses; with Android Auto enabled, a stopped live stream also
         * publishes STOPPED, which runs onStop and removes the notification.
         */
        @Override
        public void onPause() {
            super.onPause();
            Logger.logD("MediaCallback: Pause pressed");
            if (isPlaying()) {
                if (isLive()) {
                    PlaybackServiceHelper.stop(getContext());
                    if (AppConfigDataStore.getInstance().isAndroidAutoEnabled()) {
                        toggleMediaPlaybackState(PlayerWrapper.State.STOPPED);
                    }
                } else {
                    PlaybackServiceHelper.pause(getContext());
                }
            }
        }

        /**
         * On Android Auto with car play set: buffering metadata and PREPARING are shown first,
         * then the switcher is asked to play the current station. Only if it does not take over,
         * and the app is in the foreground and not playing, the show is resumed, restarted, or the
         * live stream is started with STARTED and a notification refresh. Every other case goes
         * through handlePlay.
         */
        @Override
        public void onPlay() {
            super.onPlay();

            if (AppConfigDataStore.getInstance().isAndroidAutoEnabled()) {
                if (isAndroidAutoPlay) {
                    Logger.logD("MediaCallback: Android Auto Enabled. Handle play");
                    // set buffering metadata here for android auto
                    initBufferingMetadata();

                    toggleMediaPlaybackState(PlayerWrapper.State.PREPARING);
                    String stationId = SollavoDataStore.getInstance().getCurrentStationId();
                    if (!switcher.playSelectedStation(stationId)) {
                        if (GcmRegisterUtils.checkAppInForeground(getContext()) && !isPlaying()) {
                            if (getPlayedModel() != null && !isLive()) {
                                if (PlaybackService.getInstance() != null && PlaybackService.getInstance().getIsPaused()) {
                                    // player was paused. Just resume playing
                                    PlaybackServiceHelper.resume(getContext());
                                    Logger.logD("MediaCallback: Resume playing on demand show");
                                } else {
                                    // player was stopped so we start new playing session
                                    PlaybackServiceHelper.play(getContext(), getPlayedModel());
                                    Logger.logD("MediaCallback: Started play on demand show");
                                }
                            } else {
                                // by default if no show available - start playing live stream
                                handleLiveStream();
                                toggleMediaPlaybackState(PlayerWrapper.State.STARTED);
                                handleNotification();
                            }
                        }
                    }
                } else {
                    Logger.logD("MediaCallback: not is Android Auto. Single handling the play event.");
                    handlePlay(getContext(), isPlaying(), getPlayedModel(), isLive());
                }
            } else {
                Logger.logD("MediaCallback: Android Auto not available. Single handling the play event.");
                handlePlay(getContext(), isPlaying(), getPlayedModel(), isLive());
            }
        }

        /**
         * Stores the extras with the media id before anything else, because startPlay reads them,
         * either right away or after a station switch. A show value starting with "LIVE" is kept;
         * otherwise the media id replaces it. For media id "42" and no show key, the show becomes
         * "42", which plays the post with index 42.
         */
        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            super.onPlayFromMediaId(mediaId, extras);
            Logger.logD("MediaCallback: Play from media ID");
            mediaItemExtras = extras;
            mediaItemExtras.putString(MEDIA_ITEM_ID, mediaId);
            if (!mediaItemExtras.getString(MEDIA_ITEM_SHOW, "").startsWith("LIVE")) {
                mediaItemExtras.putString(MEDIA_ITEM_SHOW, mediaId);
            }

            // Only acts when Android Auto is enabled; if the switcher does not play the station,
            // startPlay handles the request directly.
            if (AppConfigDataStore.getInstance().isAndroidAutoEnabled()) {
                String station = mediaItemExtras.getString(MEDIA_ITEM_RELATED_STATION);
                if (!switcher.playSelectedStation(station)) {
                    startPlay();
                }
            }
        }

        /**
         * Empty queries start the live stream. With posts cached the search runs now; otherwise
         * the query is kept and shouldHandleSearch waits for the posts to arrive through
         * onModelFetched.
         */
        @Override
        public void onPlayFromSearch(String query, Bundle extras) {
            searchQuery = query;
            Logger.logD("MediaCallback: Play from search");

            if (!TextUtils.isEmpty(query)) {
                Logger.logD("MediaCallback: get posts and try to find show by query.");
                PostsModel posts = SollavoDataStore.getInstance().getPosts(
                        PostsModel.Type.PODCASTS,
                        "null",
                        "null",
                        SollavoDataStore.getInstance().getCurrentStationId(),
                        true);
                if (posts != null) {
                    shouldHandleSearch = false;
                    handlePostsSearch(query, posts);
                } else {
                    shouldHandleSearch = true;
                }
            } else {
                Logger.logD("MediaCallback: Query is empty. Play live stream");
                handleLiveStream();
            }
            Log.e(TAG, "App caught onPlayFromSearch. Query = " + query + " bundle = " + extras);
        }

        @Override
        public void onPrepare() {
            super.onPrepare();
            Logger.logD("MediaCallback: Prepare");
        }

        @Override
        public void onPrepareFromSearch(String query, Bundle extras) {
            super.onPrepareFromSearch(query, extras);
            Logger.logD("MediaCallback: Prepare from search");
        }

        /**
         * On-demand moves to the next item, marking the current one complete; live on Android Auto
         * switches one station forward and notifies the UI. Otherwise nothing happens.
         */
        @Override
        public void onSkipToNext() {
            Logger.logD("MediaCallback" + "On NEXT Button pressed");
            super.onSkipToNext();
            if (!isLive() && getPlayedModel() != null) {
                mPlaybackService.skipTo(PlaybackService.ACTION_SKIP_TO_NEXT, PlayerWrapper.State.PLAYBACK_COMPLETE);
            } else {
                Log.d(TAG, "Current Playing is Live. Try to switch to next station");
                if (AppConfigDataStore.getInstance().isAndroidAutoEnabled()) {
                    switcher.switchToStation(1);
                    sendStationSwitchBroadcast();
                }
            }
        }

        /**
         * On-demand goes to the previous item with PAUSED as the state passed; live on Android
         * Auto switches one station back.
         */
        @Override
        public void onSkipToPrevious() {
            Logger.logD("MediaCallback" + "On PREVIOUS Button pressed");
            super.onSkipToPrevious();
            if (!isLive() && getPlayedModel() != null) {
                mPlaybackService.skipTo(PlaybackService.ACTION_SKIP_TO_PREVIOUS, PlayerWrapper.State.PAUSED);
            } else {
                Log.d(TAG, "Current Playing is Live. Try to switch to previous station.");
                if (AppConfigDataStore.getInstance().isAndroidAutoEnabled()) {
                    switcher.switchToStation(-1);
                    sendStationSwitchBroadcast();
                }
            }
        }

        /**
         * Plays the post whose index equals the selected queue id, typically one of the search
         * results.
         */
        @Override
        public void onSkipToQueueItem(long id) {
            super.onSkipToQueueItem(id);
            Logger.logD("MediaCallback: Skip to Queue item");
            handleQueueItem(id);
        }

        /**
         * Stop from a controller is passed to the helper with true, using the service context when
         * present.
         */
        @Override
        public void onStop() {
            super.onStop();
            Logger.logD("MediaCallback: On Stop Pressed");
            PlaybackServiceHelper.stop(mPlaybackService != null ? mPlaybackService : SollavoApplication.getAppContext(), true);
        }
    }
}
