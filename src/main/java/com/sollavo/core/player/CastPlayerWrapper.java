/*
 * Drives playback on a Cast receiver through the same PlayerWrapper interface a local player uses,
 * mapping player commands onto the RemoteMediaClient of the current cast session. The constructor
 * registers for session events and for receiver status updates, and the status callback turns
 * receiver player states into the wrapper's State. prepareAsync and changePlayedUrl choose a start
 * position for the played show and pass it to startRemotePlaying, which builds MediaInfo with
 * createMediaInfo, issues the load and sets the final state in the load's result callback. The
 * internalLoading flag is shared by the load path and the status callback so IDLE reports during a
 * pending load read as PREPARING. Session ending, suspension and failed starts or resumes all end
 * in forcedStop.
 */
package com.sollavo.core.player;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.cast.MediaError;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadOptions;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallbacks;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.images.WebImage;
import com.sollavo.core.clients.AppConfigDataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.models.ShowModel;
import com.sollavo.v2.common.PreferenceSettings;

import java.util.EnumSet;

public class CastPlayerWrapper extends PlayerWrapper implements SessionManagerListener<Session> {
	
	private static final String TAG = "CastPlayerWrapper";
	private final SessionManager sessionManager;
	/**
	 * True from a load being issued, or a BUFFERING report, until the load result arrives, pause
	 * reaches a media session, or stop runs; while true, an IDLE report from the receiver is read
	 * as PREPARING.
	 */
	private boolean internalLoading;
	/**
	 * Last volume given to setVolume, reset to 1.0 by each prepareAsync that passes the session
	 * checks; getVolume returns this cached value without asking the receiver.
	 */
	private float _currentVolume;
	/**
	 * Taken from the cast session that is current at construction and kept for the life of the
	 * wrapper.
	 */
	private final RemoteMediaClient _remoteMediaClient;
	
	@NonNull private final RemoteMediaClient.Callback callback = new RemoteMediaClient.Callback() {
		@Override
		public void onStatusUpdated() {
			super.onStatusUpdated();
			// Receiver player states map onto wrapper states: UNKNOWN to IDLE, PLAYING to STARTED,
			// PAUSED to PAUSED, BUFFERING to PREPARING, and IDLE depending on the checks below.
			int playerState = _remoteMediaClient.getPlayerState();
			switch (playerState) {
				case MediaStatus.PLAYER_STATE_UNKNOWN:
					setState(State.IDLE);
					Log.d(TAG, "Current State is UNKNOWN");
					break;
				case MediaStatus.PLAYER_STATE_IDLE:
					// An IDLE report while already PREPARING changes nothing; otherwise the state
					// becomes IDLE only when the playback service reports neither buffering nor
					// playing and this wrapper has no load pending.
					if (getState() != State.PREPARING) {
						if ( (!PlaybackServiceHelper.isBuffering()) && (!PlaybackServiceHelper.isPlaying()) && !internalLoading ) {
							setState(State.IDLE);
							Log.d(TAG, "Current State is IDLE");
						} else {
							setState(State.PREPARING);
							Log.d(TAG, "Current State is PREPARING");
						}
					}
					break;
				case MediaStatus.PLAYER_STATE_PLAYING:
					setState(State.STARTED);
					Log.d(TAG, "Current State is PLAYING");
					break;
				case MediaStatus.PLAYER_STATE_PAUSED:
					Log.d(TAG, "Current Cast state is PAUSED");
					setState(State.PAUSED);
					// Recorded as the last action whichever side caused the pause, because the
					// callback only sees the receiver's state.
					PlaybackServiceHelper.setLastAction(PlaybackService.ACTION_PAUSE);
					Log.d(TAG, "Current player state is PAUSED");
					break;
				case MediaStatus.PLAYER_STATE_BUFFERING:
					setState(State.PREPARING);
					// Marks a load in progress so a later IDLE report keeps PREPARING instead of
					// dropping to IDLE.
					internalLoading = true;
					Log.d(TAG, "Current State is PREPARING");
					break;
				default:
					break;
			}
		}

		@Override
		public void onMetadataUpdated() {
			super.onMetadataUpdated();
			Log.e(TAG,"onMetadataUpdated = " + _remoteMediaClient.getMediaInfo());
		}

		@Override
		public void onQueueStatusUpdated() {
			super.onQueueStatusUpdated();
		}

		@Override
		public void onPreloadStatusUpdated() {
			super.onPreloadStatusUpdated();
		}

		@Override
		public void onSendingRemoteMediaRequest() {
			super.onSendingRemoteMediaRequest();
		}

		@Override
		public void onAdBreakStatusUpdated() {
			super.onAdBreakStatusUpdated();
		}

		@Override
		public void onMediaError(@NonNull MediaError error) {
			super.onMediaError(error);
		}
	};

	/**
	 * Needs a current cast session at construction, since its RemoteMediaClient is read and the
	 * status callback registered on it right away.
	 */
	public CastPlayerWrapper(final Context context, SessionManager manager) {
		super(context);
		sessionManager = manager;
		if (sessionManager != null) {
			sessionManager.addSessionManagerListener(this);
		}
		_remoteMediaClient = manager.getCurrentCastSession().getRemoteMediaClient();
		_remoteMediaClient.registerCallback(callback);
		internalLoading = false;
	}

	@Override
	public void bufferingOnLostConnection() {
		// Only sets the inherited flag; the receiver is not contacted.
		internetGone = true;
	}

	@Override
	public void changePlayedUrl(String streamUrl) {
		Log.d(TAG,"Change stream url");
		_streamUrl = streamUrl;
		ShowModel showModel = PlaybackDataStore.getInstance().getPlayedShow();
		boolean isLiveShow = false;
		if (showModel.isEndless() && showModel.isLive()) {
			isLiveShow = true;
		}
		int position = 0;
		if (!isLiveShow) {
			position = PreferenceSettings.getInstance().getShowPosition(showModel.getStreamUrl());
		}
		startRemotePlaying(showModel, position, true);
	}

	/**
	 * A live endless show is described by the current station's name, strapline and logo; any
	 * other show by its name, its summary (or its description when the summary is empty) and its
	 * image. A failure while reading the logo URL is logged and does not stop the load.
	 */
	private MediaInfo createMediaInfo(ShowModel shownModel) {
		boolean isLiveStation = shownModel.isEndless() && shownModel.isLive();
		String title = SollavoDataStore.getInstance().getCurrentStationName();
		String subTitle = SollavoDataStore.getInstance().getCurrentStationInfo().getStrapline();
		String imageUrl;
		try {
			imageUrl = AppConfigDataStore.getInstance().getStationLogoUrl();
		} catch (Exception e) {
			e.printStackTrace();
			imageUrl = "";
		}
		if (!isLiveStation) {
			imageUrl = shownModel.getImageUrl();
			title = shownModel.getName();
			subTitle = TextUtils.isEmpty(shownModel.getSummary()) ? shownModel.getDescription() : shownModel.getSummary();
		}

		// Stream type follows the same live test used for the metadata, so a live endless show is
		// loaded as LIVE and everything else as BUFFERED.
		int streamType = isLiveStation ? MediaInfo.STREAM_TYPE_LIVE : MediaInfo.STREAM_TYPE_BUFFERED;
		String type = "audio/mpeg";
		// The content type comes from the ending of the URL's path, so a query string plays no
		// part. For example, live.m3u8 gives application/x-mpegURL, and any other ending gives
		// audio/mpeg.
		if (String.valueOf(Uri.parse(_streamUrl).getPath()).endsWith(".m3u8")) {
			type = "application/x-mpegURL";
		}

		MediaMetadata mediaMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MUSIC_TRACK);
		mediaMetadata.putString(MediaMetadata.KEY_TITLE, title);
		mediaMetadata.putString(MediaMetadata.KEY_SUBTITLE, subTitle);
		mediaMetadata.putString(MediaMetadata.KEY_ALBUM_ARTIST, title);
		mediaMetadata.putString(MediaMetadata.KEY_ALBUM_TITLE, subTitle);
		mediaMetadata.addImage(new WebImage(Uri.parse(imageUrl)));
		mediaMetadata.addImage(new WebImage(Uri.parse(imageUrl)));

		return new MediaInfo.Builder(_streamUrl)
				.setContentType(type)
				.setStreamType(streamType)
				.setMetadata(mediaMetadata)
				.build();
	}

	@Override
	public void connectionBack() {
		internetGone = false;
	}

	@Override
	public void forcedStop() {
		// Pauses the remote media rather than stopping it, and only with a connected session; the
		// STOPPED state and the STOP last action are set in every case.
		if ( (_remoteMediaClient != null) && (isConnected()) ) {
			_remoteMediaClient.pause();
		}
		Log.e(TAG,"Forced stop");
		setState(State.STOPPED);
		PlaybackServiceHelper.setLastAction(PlaybackService.ACTION_STOP);
	}

	@Override
	public int getBufferedPosition() {
		// The end of the approximate live seekable range, narrowed from long to int.
		return (int) _remoteMediaClient.getApproximateLiveSeekableRangeEnd();
	}

	@Override
	public String getDataSource() {
		return _streamUrl;
	}

	@Override
	public int getDuration() {
		// Returns -1 when there is no client, when the state is IDLE, PREPARING or ERROR, or when
		// the client throws.
		if ((_remoteMediaClient != null) && (EnumSet.of(State.PREPARED, State.STARTED, State.STOPPED, State.PAUSED, State.PLAYBACK_COMPLETE).contains(_currentState))) {
			try {
				return (int) _remoteMediaClient.getStreamDuration();
			} catch (Exception e) {
				return -1;
			}
		}
		return -1;
	}

	@Override
	public int getPosition() {
		if ((_remoteMediaClient != null) && (EnumSet.of(State.PREPARED, State.STARTED, State.STOPPED, State.PAUSED, State.PLAYBACK_COMPLETE).contains(_currentState))) {
			int duration = getDuration();
			// After playback completes the position is reported as the full duration, for example
			// 180000 for a 180000 ms stream, instead of the receiver's approximate position.
			if ((_currentState == State.PLAYBACK_COMPLETE) && (duration >= 0)) {
				return duration;
			} else {
				try {
					return (int) this._remoteMediaClient.getApproximateStreamPosition();
				} catch (Exception e) {
					return -1;
				}
			}
		}
		return -1;
	}

	@Override
	public void setPlayingSpeed(float speed, float pitch) {

	}

	@Override
	public float getVolume() {
		return this._currentVolume;
	}

	public boolean isConnected() {
		// Connected means a current cast session exists and reports itself connected.
		boolean isConnected = sessionManager != null && sessionManager.getCurrentCastSession() != null && sessionManager.getCurrentCastSession().isConnected();
		Log.d(TAG, "Is Case Connected = " + isConnected);
		return isConnected;
	}

	@Override
	public boolean isPlaying() {
		return isConnected() && _remoteMediaClient != null && sessionManager != null && sessionManager.getCurrentCastSession() != null && _currentState != State.ERROR && _remoteMediaClient.isPlaying();
	}

	@Override
	public boolean isSeekEnabled() {
		ShowModel showModel = PlaybackDataStore.getInstance().getPlayedShow();
		// Depends only on the played show, not on the player state: no show, or a live endless
		// one, gives false.
		if ((showModel == null) || ((showModel.isEndless() && (showModel.isLive())))) {
			return false;
		}
		return true;
	}

	@Override
	public void onSessionEnded(@NonNull Session session, int n) {
	}

	/**
	 * Ending, resume failure, start failure and suspension all run forcedStop; the other session
	 * events are ignored.
	 */
	@Override
	public void onSessionEnding(@NonNull Session session) {
		forcedStop();
	}

	@Override
	public void onSessionResumed(@NonNull Session session, boolean b) {
	}

	@Override
	public void onSessionResumeFailed(@NonNull Session session, int n) {
		forcedStop();
	}

	@Override
	public void onSessionResuming(@NonNull Session session, @NonNull String s) {
	}

	@Override
	public void onSessionStarted(@NonNull Session session, @NonNull String s) {
	}

	@Override
	public void onSessionStartFailed(@NonNull Session session, int n) {
		forcedStop();
	}

	@Override
	public void onSessionStarting(@NonNull Session session) {
	}

	@Override
	public void onSessionSuspended(@NonNull Session session, int n) {
		forcedStop();
	}

	@Override
	public void pause() {
		try {
			// Only STARTED or PAUSED are acted on; in any other state pause leaves state and
			// receiver untouched, and any exception is logged rather than thrown.
			if (EnumSet.of(State.STARTED, State.PAUSED).contains(_currentState)) {
				// With no remote media session there is nothing to pause, so the media is loaded
				// again without autoplay.
				if (_remoteMediaClient.hasMediaSession()) {
					this._remoteMediaClient.pause();
					this.internalLoading = false;
				} else {
					prepareAsync(false);
				}
				Log.d(TAG, "pause pressed");
				setState(State.PAUSED);
			}
		} catch (Exception e) {
			Log.e(TAG,"pause error - " + e);
		}
	}

	@Override
	public void prepareAsync() {
		prepareAsync(true);
	}

	@Override
	public void release() {
		// Only logs; the status callback and session listener stay registered.
		Log.d(TAG, "release()");
	}

	@Override
	public void reset() {
		// Already IDLE returns at once, so a reset does not set the state again.
		if(!this._currentState.equals(State.IDLE)) {
			Log.d(TAG, "reset()");
			release();
			setState(State.IDLE);
		}
	}

	@Override
	public int rewinds(float jumpTime) {
		// jumpTime is not used and no seek is made; the current position is returned as is.
		return getPosition();
	}

	@Override
	public void seekTo(int msec) {
		// RESUME_STATE_UNCHANGED keeps the receiver playing or paused as it was; calls in IDLE,
		// PREPARING, STOPPED or ERROR are ignored.
		if (EnumSet.of(State.PREPARED, State.STARTED, State.PAUSED, State.PLAYBACK_COMPLETE).contains(_currentState)) {
			MediaSeekOptions mediaSeekOptions = new MediaSeekOptions.Builder()
					.setPosition(msec)
					.setResumeState(MediaSeekOptions.RESUME_STATE_UNCHANGED)
					.build();
			this._remoteMediaClient.seek(mediaSeekOptions);
		}
	}

	@Override
	public void setDataSource(String path) {
		// The URL is accepted only in IDLE; in any other state the call is logged and the old URL
		// stays.
		if (this._currentState == State.IDLE) {
			_streamUrl = path;
		} else {
			Log.d(TAG, "Can't set stream URL while player in state " + _currentState);
		}
	}

	@Override
	public void setInternetLost(boolean isInternetLost) {

	}

	@Override
	public void setPosition(int position) {
		Log.d(TAG, "MPS setPosition position: " + position + " player=" + this._remoteMediaClient + " _currentState=" + this._currentState);
		// This seek also runs in STOPPED, which seekTo below skips, so in STOPPED only this seek
		// is sent while the other accepted states send both.
		if (_remoteMediaClient != null && EnumSet.of(State.PREPARED, State.STARTED, State.STOPPED, State.PAUSED, State.PLAYBACK_COMPLETE).contains(_currentState)) {
			try {
				this._remoteMediaClient.seek(position);
			} catch (Exception e) {
				Log.e(TAG, "MPS seekTo exception: " + e);
			}
		}

		seekTo(position);
	}

	@Override
	public void setStateListener(StateListener stateListener) {
		super.setStateListener(stateListener);
		// A null listener detaches this wrapper from session events, and a non-null one attaches
		// it again.
		if (stateListener == null) {
			if(this.sessionManager != null) {
				this.sessionManager.removeSessionManagerListener(this);
			}
		} else if(this.sessionManager != null) {
			this.sessionManager.addSessionManagerListener(this);
		}
	}

	@Override
	public void setVolume(float volume, boolean force) {
		// The volume goes to the receiver and is cached for getVolume; force is not used.
		this._remoteMediaClient.setStreamVolume(volume);
		this._currentVolume = volume;
	}

	@Override
	public void start() {
		Log.d(TAG,"start() with State = " + _currentState);
		// Play is sent only from these states; from IDLE, PREPARING or STOPPED nothing happens, so
		// stopped media is started again through prepareAsync.
		if (EnumSet.of(State.PREPARED, State.STARTED, State.PAUSED, State.PLAYBACK_COMPLETE).contains(_currentState)) {
			this._remoteMediaClient.play();
			setState(State.STARTED);
		}
	}

	@Override
	public void stop() {
		// Without a connected session the state becomes STOPPED without contacting the receiver;
		// in both branches any pending load flag is cleared.
		if (isConnected()) {
			Log.d(TAG,"Cast player wrapper. stop()");
			if (EnumSet.of(State.PREPARED, State.STARTED, State.STOPPED, State.PAUSED, State.PLAYBACK_COMPLETE, State.PREPARING).contains(_currentState)) {
				this._remoteMediaClient.pause();
				Log.d(TAG, "CastPlayerWrapper.stop() with State = " + _currentState);
				setState(State.STOPPED);
			}
		} else {
			setState(State.STOPPED);
		}
		internalLoading = false;
	}

	@Override
	public void prepareAsync(boolean autoPlay) {
		// A load needs a stream URL, a session manager and a current cast session; otherwise the
		// missing parts are only logged.
		if (_streamUrl != null && sessionManager != null && sessionManager.getCurrentCastSession() != null) {
			try {
				_currentVolume = 1.0f;
				if (_remoteMediaClient == null)
					return;
				ShowModel showModel = PlaybackDataStore.getInstance().getPlayedShow();
				if (showModel != null) {
					boolean isLiveShow = false;
					if (showModel.isEndless() && showModel.isLive()) {
						isLiveShow = true;
					}
					int position = 0;
					if (!isLiveShow) {
						position = PreferenceSettings.getInstance().getShowPosition(showModel.getStreamUrl());
						// Resume from the remote player's position when it is further along
						if (_remoteMediaClient.getMediaInfo() != null) {
							try {
								if (_remoteMediaClient.getApproximateStreamPosition() > position) {
									position = (int) _remoteMediaClient.getApproximateStreamPosition();
								}
							} catch (Exception e) {
								e.printStackTrace();
								Log.e(TAG, "Could not get position from remote player");
							}
						}
					}
					startRemotePlaying(showModel, position, autoPlay);
				} else {
					// With no played show nothing is loaded and the state becomes STOPPED.
					setState(State.STOPPED);
				}
			} catch (Exception e) {
				Log.e(TAG,"prepareAsync() error - " + e);
			}
		} else {
			if (_streamUrl == null) {
				Log.e(TAG,"Stream url cannot be null");
			}
			if (this.sessionManager == null) {
				Log.e(TAG,"Chromecast does not connected. SasstionManager is null.");
			}
			if (this.sessionManager.getCurrentCastSession() == null) {
				Log.e(TAG,"Chromecast does not connected. Current session is null. Please make connection");
			}
		}
	}

	/**
	 * Issues the load, sets the pending flag, attaches the result callback and then sets
	 * PREPARING.
	 */
	private void startRemotePlaying(ShowModel shownModel, int position, boolean autoPlay) {
		MediaLoadOptions mediaLoadOptions = new MediaLoadOptions.Builder()
				.setAutoplay(autoPlay)
				.setPlayPosition(position)
				.build();
		PendingResult<RemoteMediaClient.MediaChannelResult> pendingResult = _remoteMediaClient.load(createMediaInfo(shownModel), mediaLoadOptions);
		// Set right after the load is issued, so IDLE reports that arrive before the result keep
		// the state at PREPARING.
		internalLoading = true;
		pendingResult.setResultCallback(new ResultCallbacks<RemoteMediaClient.MediaChannelResult>() {
			@Override
			public void onSuccess(@NonNull RemoteMediaClient.MediaChannelResult mediaChannelResult) {
				Log.d(TAG, "Chromecast connected successfully");
				// A load without autoplay leaves the media paused on the receiver.
				setState(autoPlay ? State.STARTED : State.PAUSED);
				// PLAY is recorded only for a load that plays, and when it is not already the last
				// action.
				if (autoPlay && !PlaybackServiceHelper.getLastAction().equals(PlaybackService.ACTION_PLAY)) {
					PlaybackServiceHelper.setLastAction(PlaybackService.ACTION_PLAY);
				}
				internalLoading = false;
			}

			@Override
			public void onFailure(@NonNull Status status) {
				Log.e(TAG,"Chromecast connection failed." + status.getStatusMessage());

				// Cleared before STOPPED is set, so later IDLE reports are no longer read as a
				// pending load.
				internalLoading = false;

				setState(State.STOPPED);
			}
		});
		// Set once the load has been issued; the result callback later moves the state to STARTED
		// (PAUSED without autoplay) or STOPPED.
		setState(State.PREPARING);
	}
}
