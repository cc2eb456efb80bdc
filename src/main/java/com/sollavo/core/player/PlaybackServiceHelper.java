package com.sollavo.core.player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.models.PrerollModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.SollavoApplication;
import com.sollavo.v2.utils.ServerLogHelper;
import com.sollavo.v2.utils.ServerLogHelper.PlayAction;

import java.util.EnumSet;

/**
 * Static facade over PlaybackService that keeps no instance state. Commands are sent as intents,
 * and queries read PlaybackService.getInstance(), returning a fixed default when no instance is
 * running.
 */
public class PlaybackServiceHelper {

	private static final String TAG = "ServiceHelper";

	/**
	 * Holds one of the action strings set below, or null before the first call. play, prepare and
	 * resume branch on it, so every method that sends an intent updates it.
	 */
	private static String lastAction;

	/**
	 * Stamped when a play, prepare, next or previous intent is built. Intents are posted to the
	 * main thread, so this time comes before the service receives the command. It is 0 until the
	 * first such call.
	 */
	private static long startPlayingTime;

	/**
	 * Logs the action and changes the played parameters of a running service
	 * instance
	 *
	 * @param context
	 *            application context
	 * @param action
	 *            action to log
	 * @param show
	 *            content to play
	 */
	public static void changePlayedShow(Context context, PlayAction action, ShowModel show) {
		Logger.logD(TAG + ": Change played show");
		// A failing log is swallowed so that the running service still gets the new parameters.
		// The log's live flag is true only when the show is both live and endless.
		try {
			ServerLogHelper.getInstance(context).sendPlayableLog(action, show.getStreamUrl(), show.getName(), (show.isLive() && show.isEndless()));
		} catch (Exception e) {
			e.printStackTrace();
		}
		PlaybackService service = PlaybackService.getInstance();
		if (service != null) {
			service.changePlayedParams(show.getStreamUrl(), show.getPrerollUrl(), false);
		}
	}

	/**
	 * Gets playful content duration
	 *
	 * Returns content duration if there is any running service instance,
	 * otherwise returns 0
	 *
	 * @return playful content duration
	 */
	public static int getDuration() {
		int result = 0;
		PlaybackService service = PlaybackService.getInstance();
		if (service != null) {
			result = service.getDuration();
		}
		return result;
	}

	/**
	 * Gets last user action
	 *
	 * @return last user action
	 */
	public static String getLastAction() {
		return lastAction;
	}

	/**
	 * Gets current playback state
	 *
	 * Returns current playback state or {@link PlaybackService.PlaybackState#INITIAL} if there is no running
	 * service instance
	 *
	 * @return current playback state
	 */
	public static PlaybackService.PlaybackState getPlaybackState() {
		PlaybackService.PlaybackState result = PlaybackService.PlaybackState.INITIAL;
		PlaybackService service = PlaybackService.getInstance();
		if (service != null) {
			result = service.getPlaybackState();
		}
		return result;
	}

	/**
	 * Gets current playful content playback position
	 *
	 * Returns current playful content playback position, or 0 if there is no
	 * running service instance
	 *
	 * @return current playful content playback position
	 */
	public static int getPosition() {
		int result = 0;
		PlaybackService service = PlaybackService.getInstance();
		if (service != null) {
			result = service.getPosition();
		}
		return result;
	}

	/**
	 * Gets last playback start time
	 *
	 * @return last playback start time
	 */
	public static long getStartPlayingTime() {
		return startPlayingTime;
	}

	/**
	 * Checks if service is in {@link PlaybackService.PlaybackState#LOADING} state
	 *
	 * @return is it {@link PlaybackService.PlaybackState#LOADING} state or not
	 */
	public static boolean isBuffering() {
		return getPlaybackState() == PlaybackService.PlaybackState.LOADING;
	}

	/**
	 * Checks if the playback state is
	 * {@link PlaybackService.PlaybackState#PAUSED}, {@link PlaybackService.PlaybackState#INITIAL} or
	 * {@link PlaybackService.PlaybackState#ERROR}
	 *
	 * @return is the playback state
	 *         {@link PlaybackService.PlaybackState#PAUSED}, {@link PlaybackService.PlaybackState#INITIAL} or
	 *         {@link PlaybackService.PlaybackState#ERROR} or not
	 */
	public static boolean isIdle() {
		// Each helper call reads the service state again, so the three checks may see different
		// states if the service changes in between.
		PlaybackService.PlaybackState state = getPlaybackState();
		return (EnumSet.of(PlaybackService.PlaybackState.PAUSED, PlaybackService.PlaybackState.INITIAL, PlaybackService.PlaybackState.ERROR).contains(state) && !isPlaying() && !isBuffering());
	}

	/**
	 * Checks if service is in {@link PlaybackService.PlaybackState#PLAYING} state
	 *
	 * @return is it {@link PlaybackService.PlaybackState#PLAYING} state or not
	 */
	public static boolean isPlaying() {
		return getPlaybackState() == PlaybackService.PlaybackState.PLAYING;
	}

	/**
	 * Checks if there is any running service instance with prerolls playing
	 *
	 * @return is there any running service instance with prerolls playing or not
	 */
	public static boolean isPlayingPreroll() {
		boolean result = false;
		PlaybackService service = PlaybackService.getInstance();
		if (service != null) {
			result = service.isPlayingPreroll();
		}
		return result;
	}

	/**
	 * Notifies service about next button was pressed, if there is no running
	 * service instance, will create it.
	 *
	 * Updates last user action and sends the next action to the service
	 *
	 * @param c
	 *            application context
	 */
	@SuppressLint("StringFormatInvalid")
	public static void nextButtonPressed(Context c) {
		Logger.logD(TAG + ": Next button pressed");
		// Recorded as PLAY rather than NEXT. A later resume is then ignored, and a later play
		// stops the player first.
		lastAction = PlaybackService.ACTION_PLAY;
		Context context = c != null ? c : SollavoApplication.getAppContext();
		Intent i = new Intent(context, PlaybackService.class);
		i.setAction(PlaybackService.ACTION_SKIP_TO_NEXT);
		// Tracks reached by next or previous are never flagged as continuous (live) in the
		// notification.
		i.putExtra(PlaybackService.NOTIFICATION_CONTINUOUS_KEY, false);
		startPlayingTime = System.currentTimeMillis();
		startService(context, i);
	}

	/**
	 * Notifies service about pause button was pressed
	 *
	 * Logs the pause, updates last user action and sends the pause action to
	 * the service
	 *
	 * @param c
	 *            application context
	 */
	public static void pause(Context c) {
		Logger.logD(TAG + ": Pause playback");
		Context context = c != null ? c : SollavoApplication.getAppContext();
		lastAction = PlaybackService.ACTION_PAUSE;
		try {
			// Logs only when a played show is stored. Any logging error is swallowed so the pause
			// intent is still sent.
			if(PlaybackDataStore.getInstance().getPlayedShow() != null) {
				ShowModel show = PlaybackDataStore.getInstance().getPlayedShow();
				ServerLogHelper.getInstance(context).sendPlayableLog(PlayAction.ACTION_PAUSE, show.getStreamUrl(), show.getName(), (show.isLive() && show.isEndless()));
			}
		} catch (Exception e){
			e.printStackTrace();
		}
		Intent i = new Intent(context, PlaybackService.class);
		i.setAction(PlaybackService.ACTION_PAUSE);
		startService(context, i);
	}

	/**
	 * Notifies service about play button was pressed
	 *
	 * Stops the player first if it is already playing, buffering or was last
	 * asked to play, then starts playful content playback and updates last
	 * user action
	 *
	 * @param c
	 *            application context
	 * @param stream
	 *            url of plyful content
	 * @param prerollAudioUrl
	 *            url of preroll audio
	 * @param isLive
	 *            is playful content live or not
	 * @param streamSource
	 *            playful content stream source type
	 */
	private static void play(Context c, final String stream, String prerollAudioUrl, boolean isLive, String streamSource) {
		// Evaluated before anything changes. The lastAction test covers a play that was posted but
		// has not yet put the service into PLAYING or LOADING.
		boolean shouldStop = TextUtils.equals(lastAction, PlaybackService.ACTION_PLAY) || isPlaying() || isBuffering();
		Logger.logD(TAG + ": Play for stream [" + stream + "] called");
		if (shouldStop) {
			Logger.logD(TAG + ": Should stop player before start");
			// Clears the stored played show (unless the client is on-demand-only) and asks the
			// service to keep its buffering state. When the show is cleared here, the play log
			// below is skipped.
			stop(c, true, true);
		}
		Context context = c;
		try {
			if(PlaybackDataStore.getInstance().getPlayedShow() != null) {
				ShowModel show = PlaybackDataStore.getInstance().getPlayedShow();
				ServerLogHelper.getInstance(context).sendPlayableLog(PlayAction.ACTION_PLAY, stream, show.getName(), isLive);
			}
		} catch (Exception e){
			e.printStackTrace();
		}
		// Set before the intent is delivered, so a second play arriving in that window still stops
		// the player first.
		lastAction = PlaybackService.ACTION_PLAY;
		context = c != null ? c : SollavoApplication.getAppContext();
		Intent startIntent = new Intent(context, PlaybackService.class);
		startIntent.setAction(PlaybackService.ACTION_PLAY);
		startIntent.putExtra(PlaybackService.STREAM_URL_KEY, stream);
		// Only null is skipped here; an empty source is still sent. prepare skips empty sources as
		// well.
		if (streamSource != null) {
			startIntent.putExtra(PlaybackService.SOURCE_KEY, streamSource);
		}
		if (prerollAudioUrl != null) {
			startIntent.putExtra(PlaybackService.PREROLL_URL_KEY, prerollAudioUrl);
		}
		// Live content is marked continuous for the notification.
		startIntent.putExtra(PlaybackService.NOTIFICATION_CONTINUOUS_KEY, isLive);
		startPlayingTime = System.currentTimeMillis();
		startService(context, startIntent);
	}

	/**
	 * Starts playback of the current live show and stores it as the played
	 * show
	 *
	 * @param c
	 *            application context
	 */
	@SuppressLint("StringFormatInvalid")
	public static void playLive(Context c) {
		Logger.logD(TAG + ": Play called for live stream");
		// With no current show nothing plays, but the stored played show is still overwritten with
		// null.
		ShowModel show = SollavoDataStore.getInstance().getCurrentShow();
		if (show != null) {
			play(c, show.getStreamUrl(), null, true, null);
		}
		// Stored after play(), so the play log inside play() uses the previously stored show's
		// name with the new stream URL.
		PlaybackDataStore.getInstance().setPlayedShow(show);
	}

	/**
	 * Prepares service for playing, stops the player first if the last user
	 * action was play
	 *
	 * Updates last user action and sends the prepare action to the service
	 *
	 * @param c
	 *            application context
	 * @param stream
	 *            url of playful content stream
	 * @param prerollAudioUrl
	 *            url of preroll audio
	 * @param isLive
	 *            is playful content live or not
	 * @param streamSource
	 *            playful content stream source type
	 */
	private static void prepare(Context c, final String stream, String prerollAudioUrl, boolean isLive, String streamSource){
		Logger.logD(TAG + ": Prepare player");
		// Stops only when the last action was PLAY, not when the service is merely playing or
		// buffering. stop(c) also clears the played show and does not keep buffering.
		boolean isPlay = PlaybackServiceHelper.getLastAction() != null && PlaybackServiceHelper.getLastAction().equals(PlaybackService.ACTION_PLAY);
		Context context = c;
		if (isPlay) {
			Logger.logD(TAG + ": Should stop player before preparing");
			stop(c);
		}
		try {
			if (PlaybackDataStore.getInstance().getPlayedShow() != null) {
				ShowModel show = PlaybackDataStore.getInstance().getPlayedShow();
				ServerLogHelper.getInstance(context).sendPlayableLog(PlayAction.ACTION_PLAY, stream, show.getName(), isLive);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		lastAction = PlaybackService.ACTION_PREPARE;
		context = c != null ? c : SollavoApplication.getAppContext();
		Intent appIntent = new Intent(context, PlaybackService.class);
		appIntent.setAction(PlaybackService.ACTION_PREPARE);
		appIntent.putExtra(PlaybackService.STREAM_URL_KEY, stream);
		// Unlike play, an empty source is not sent.
		if (!TextUtils.isEmpty(streamSource)) {
			appIntent.putExtra(PlaybackService.SOURCE_KEY, streamSource);
		}
		if (prerollAudioUrl != null) {
			appIntent.putExtra(PlaybackService.PREROLL_URL_KEY, prerollAudioUrl);
		}
		appIntent.putExtra(PlaybackService.NOTIFICATION_CONTINUOUS_KEY, isLive);
		startPlayingTime = System.currentTimeMillis();
		startService(context, appIntent);
	}

	/**
	 * Notifies service about previous button was pressed, if there is no
	 * running service instance, will create it.
	 *
	 * Updates last user action and sends the previous action to the service
	 *
	 * @param c
	 *            application context
	 */
	@SuppressLint("StringFormatInvalid")
	public static void previousButtonPressed(Context c) {
		Logger.logD(TAG + ": Previous button pressed");
		lastAction = PlaybackService.ACTION_PLAY;
		Context context = c != null ? c : SollavoApplication.getAppContext();
		Intent i = new Intent(context, PlaybackService.class);
		i.setAction(PlaybackService.ACTION_SKIP_TO_PREVIOUS);
		i.putExtra(PlaybackService.NOTIFICATION_CONTINUOUS_KEY, false);
		startPlayingTime = System.currentTimeMillis();
		startService(context, i);
	}

	/**
	 * Resumes service playback, unless the last user action was play
	 *
	 * Logs the resume and updates last user action; the resume action is sent
	 * only if the service is in {@link PlaybackService.PlaybackState#PAUSED} state
	 *
	 * @param c
	 *            application context
	 */
	public static void resume(Context c) {
		Logger.logD(TAG + ": Resume playback");
		Context context = c != null ? c : SollavoApplication.getAppContext();
		// Ignored after play, next or previous. In that case nothing is logged and lastAction
		// stays PLAY.
		if (lastAction != null && lastAction.equals(PlaybackService.ACTION_PLAY)) {
			return;
		}
		try {
			if (PlaybackDataStore.getInstance().getPlayedShow() != null) {
				ShowModel show = PlaybackDataStore.getInstance().getPlayedShow();
				ServerLogHelper.getInstance(context).sendPlayableLog(PlayAction.ACTION_RESUME, show.getStreamUrl(), show.getName(), (show.isLive() && show.isEndless()));
			}
		} catch (Exception e){
			e.printStackTrace();
		}
		// Set to RESUME even when no intent follows below.
		lastAction = PlaybackService.ACTION_RESUME;
		// With no running instance the state reads INITIAL, so resume never creates the service.
		// It only acts on a paused one.
		if(PlaybackServiceHelper.getPlaybackState() == PlaybackService.PlaybackState.PAUSED) {
			Intent i = new Intent(context, PlaybackService.class);
			i.setAction(PlaybackService.ACTION_RESUME);
			startService(context, i);
		}
	}

	/**
	 * Sets service last user action
	 *
	 * @param action
	 *            last user action
	 */
	public static void setLastAction(String action) {
		lastAction = action;
	}

	/**
	 * Starts service on the main thread, if current sdk is lower than 26 just
	 * starts service, if current sdk is 26 or higher starts foreground service
	 *
	 * @param c
	 *            application context
	 * @param intent
	 *            intent for service start
	 */
	private static void startService(Context c, Intent intent) {
		// Intents are posted to the main looper, so callers may be on any thread. Delivery happens
		// after this method returns, in call order, and a null context drops the intent silently.
		new Handler(Looper.getMainLooper()).post(() -> {
			if (c != null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					// From API 26, a service started this way must call startForeground shortly
					// after, or the system stops it.
					c.startForegroundService(intent);
					Logger.logD("PlaybackServiceHelper: Start foreground service");
				} else {
					c.startService(intent);
					Logger.logD("PlaybackServiceHelper: Start service");
				}
			}
		});
	}

	/**
	 * Starts service sleep timer, as a foreground service if current sdk is 26
	 * or higher
	 *
	 * @param context
	 *            application context
	 * @param time
	 *            sleep timer time in millis
	 */
	public static void startSleepTimer(Context context, long time) {
		// Unlike startService(Context, Intent), this runs on the calling thread and does not
		// null-check the context.
		Logger.logD(TAG + ": Start sleep timer");
		Intent intent = new Intent(context, PlaybackService.class);
		intent.setAction(PlaybackService.ACTION_SLEEPTIMER_START);
		// Duration in milliseconds under the "sleepTimerTime" extra.
		intent.putExtra("sleepTimerTime", time);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			context.startForegroundService(intent);
			Logger.logD("PlaybackServiceHelper: startSleepTimer(). Start foreground service");
		} else {
			context.startService(intent);
			Logger.logD("PlaybackServiceHelper: startSleepTimer(). Start service");
		}
	}

	/**
	 * Stops service, just redirects to {@link PlaybackServiceHelper#stop(Context, boolean)}
	 * with shouldClearLocalNowPlayingShow set to true
	 *
	 * @param c
	 *            application context
	 */
	public static void stop(Context c) {
		stop(c, true);
	}

	/**
	 * Stops service sleep timer, as a foreground service if current sdk is 26
	 * or higher
	 *
	 * @param context
	 *            application context
	 */
	public static void stopSleepTimer(Context context) {
		Logger.logD(TAG + ": Stop sleep timer");
		// Also started as a foreground service on API 26+, so the service receives this intent
		// through the same start path as the timer start.
		Intent intent = new Intent(context, PlaybackService.class);
		intent.setAction(PlaybackService.ACTION_SLEEPTIMER_STOP);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			context.startForegroundService(intent);
			Logger.logD("PlaybackServiceHelper: stopSleepTimer(). Start foreground service");
		} else {
			context.startService(intent);
			Logger.logD("PlaybackServiceHelper: stopSleepTimer(). Start service");
		}
	}

	/**
	 * Notifies service about stop button was pressed, just redirects to
	 * {@link PlaybackServiceHelper#stop(Context, boolean, boolean, boolean) stop method}
	 * with isStationSwitch set to false and keepBuffering set to false
	 *
	 * @param c
	 *            application context
	 * @param shouldClearLocalNowPlayingShow
	 *            flag to should we clear now playing show
	 */
	public static void stop(Context c, boolean shouldClearLocalNowPlayingShow) {
		stop(c, shouldClearLocalNowPlayingShow, false, false);
	}

	/**
	 * Same as
	 * {@link PlaybackServiceHelper#stop(Context, boolean, boolean, boolean)
	 * stop method}, with parameter isStationSwitch set to false
	 *
	 * @param context
	 *            application context
	 * @param clearNowPlayingShow
	 *            flag to should we clear now playing show
	 * @param keepBufferingState
	 *            flag to should we keep buffering state after PlaybackService
	 *            stop
	 */
	public static void stop(Context context, boolean clearNowPlayingShow, boolean keepBufferingState) {
		stop(context, clearNowPlayingShow, false, keepBufferingState);
	}

	/**
	 * Stops service playback, logs the stop, updates last user action and
	 * clears the now playing show unless the client is on demand only
	 *
	 * @param c
	 *            application context
	 * @param shouldClearLocalNowPlayingShow
	 *            flag to should we clear now playing show
	 * @param isStationSwitch
	 *            is station switch or not
	 * @param shouldKeepBufferingState
	 *            flag to should we keep buffering state after PlaybackService
	 *            stop
	 */
	public static void stop(Context c, boolean shouldClearLocalNowPlayingShow, boolean isStationSwitch, boolean shouldKeepBufferingState) {
		// The outer catch covers building and posting the stop intent. If that throws, a running
		// instance is stopped directly with stopSelf().
		Logger.logD(TAG + ": Stop playback. Clear now playing show: " + shouldClearLocalNowPlayingShow);
		try {
			Context context = c != null ? c : SollavoApplication.getAppContext();
			try {
				if (PlaybackDataStore.getInstance().getPlayedShow() != null) {
					ShowModel show = PlaybackDataStore.getInstance().getPlayedShow();
					ServerLogHelper.getInstance(context).sendPlayableLog(PlayAction.ACTION_STOP, show.getStreamUrl(), show.getName(), (show.isLive() && show.isEndless()));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Recorded as STOP before the intent is delivered. play and prepare then see a
			// non-PLAY action.
			lastAction = PlaybackService.ACTION_STOP;
			Intent stopIntent = new Intent(context, PlaybackService.class);
			stopIntent.setAction(PlaybackService.ACTION_STOP);
			stopIntent.putExtra("isStationSwitch", isStationSwitch);
			stopIntent.putExtra("keepBuffering", shouldKeepBufferingState);
			if (shouldClearLocalNowPlayingShow) {
				// Falls back to false when client features cannot be read, so the played show is
				// cleared in that case.
				boolean isOnDemandOnly = false;
				try {
					isOnDemandOnly = SollavoDataStore.getInstance().getClientFeatures().isOnDemandOnly();
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (!isOnDemandOnly) {
					Logger.logD(TAG + ": Clear now playing show");
					PlaybackDataStore.getInstance().setPlayedShow(null);
				}
			}
			// Only posting happens inside this try. An exception thrown later, when the posted
			// runnable starts the service, is not caught here.
			startService(context, stopIntent);
		} catch (Exception e) {
			e.printStackTrace();
			if (PlaybackService.getInstance() != null) {
				PlaybackService.getInstance().stopSelf();
			}
		}
	}

	/**
	 * Stores the current live show as the played show and starts its playback
	 * with the given preroll
	 *
	 * @param c application context
	 * @param preroll preroll data
	 */
	@SuppressLint("StringFormatInvalid")
	public static void playLive(Context c, PrerollModel preroll) {
		Logger.logD(TAG + ": Play live stream with preroll");
		ShowModel show = SollavoDataStore.getInstance().getCurrentShow();
		// Stored after play(), as in playLive(Context), since the stop that play() may send first
		// clears the played show. The preroll must be non-null whenever a current show exists.
		if (show != null) {
			play(c, show.getStreamUrl(), preroll.getAudioUrl(), true, null);
		}
		PlaybackDataStore.getInstance().setPlayedShow(show);

	}

	/**
	 * Notifies service about play button was pressed, with playful content
	 *
	 * @param c application context
	 * @param show content to play
	 */
	public static void play(Context c, final ShowModel show) {
		// Live here is show.isLive() alone. The preroll and streamSource overloads require the
		// show to be endless as well.
		play(c, show.getStreamUrl(), show.getPrerollUrl(), show.isLive(), null);
	}

	/**
	 * Prepares service for playing the given content
	 *
	 * @param c application context
	 * @param show content to play
	 */
	public static void prepare(Context c, final ShowModel show) {
		prepare(c, show.getStreamUrl(), show.getPrerollUrl(), show.isLive(), null);
	}

	/**
	 * Notifies service about play button was pressed, with playful content
	 * without preroll audio url and live is false
	 *
	 * @param c application context
	 * @param stream playful content stream url
	 */
	public static void play(Context c, final String stream) {
		play(c, stream, null, false, null);
	}

	/**
	 * Notifies service about play button was pressed, with playful content and
	 * preroll, live is false
	 *
	 * @param c application context
	 * @param stream playful content stream url
	 * @param preroll preroll to use
	 */
	public static void play(Context c, final String stream, PrerollModel preroll) {
		play(c, stream, preroll.getAudioUrl(), false, null);
	}

	/**
	 * Notifies service about play button was pressed, with playful content
	 * and preroll
	 *
	 * @param c application context
	 * @param show playful content to start playing
	 * @param preroll preroll to use
	 */
	public static void play(Context c, final ShowModel show, PrerollModel preroll) {
		// Treated as live only when the show is both endless and live.
		boolean isLive = show.isEndless() && show.isLive();
		play(c, show.getStreamUrl(), preroll.getAudioUrl(), isLive, null);
	}

	/**
	 * Notifies service about play button was pressed, with playful content,
	 * preroll and streamSource
	 *
	 * @param c application context
	 * @param show playful content to start playing
	 * @param preroll preroll to use
	 * @param streamSource stream source to use
	 */
	public static void play(Context c, final ShowModel show, PrerollModel preroll, String streamSource) {
		boolean isLive = show.isEndless() && show.isLive();
		play(c, show.getStreamUrl(), preroll.getAudioUrl(), isLive, streamSource);
	}

	/**
	 * Notifies service about play button was pressed, with playful content and
	 * streamSource
	 *
	 * @param c application context
	 * @param show playful content to start playing
	 * @param streamSource stream source to use
	 */
	public static void play(Context c, final ShowModel show, String streamSource) {
		boolean isLive = show.isEndless() && show.isLive();
		play(c, show.getStreamUrl(), show.getPrerollUrl(), isLive, streamSource);
	}

}
