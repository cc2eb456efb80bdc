/*
 * Abstract base for a media player that keeps a playback state and reports state changes to one
 * listener, while subclasses supply the playback operations (source, prepare, start, pause, seek,
 * volume, speed, connection loss). Subclasses move the state through setState, which reports a
 * state only when it differs from the current one. The AudioManager is looked up lazily from the
 * context and reused.
 */
package com.sollavo.core.player;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import com.sollavo.core.models.ShowModel;
import com.sollavo.core.utils.Logger;

public abstract class PlayerWrapper {

	ShowModel latestShow;
	String _streamUrl;
	boolean internetGone = false;

	public interface StateListener {

		public void onStateChanged(PlayerWrapper sender, State newState, String error);

	}

	public enum State {

		IDLE,
		ERROR,
		INITIALIZED,
		PREPARING,
		PREPARED,
		STARTED,
		STOPPED,
		PLAYBACK_COMPLETE,
		PAUSED,
		REDIRECT
	}

	protected final Context _context;

	private AudioManager _audioManager;
	/**
	 * Starts at IDLE; setState compares against this value to drop repeated transitions.
	 */
	State _currentState = State.IDLE;

	/**
	 * Only one listener is kept; a later setStateListener call replaces it, and null leaves
	 * changes unreported.
	 */
	private StateListener _stateListener;

	public PlayerWrapper(Context context) {
		_context = context;
	}

	/**
	 * Fetched on first use and cached, so later calls return the same AudioManager.
	 */
	protected AudioManager getAudioManager() {
		if (_audioManager == null) {
			_audioManager = (AudioManager) _context.getSystemService(Context.AUDIO_SERVICE);
		}

		return _audioManager;
	}

	protected int getMaxVolume() {
		return getAudioManager().getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	}

	public ShowModel getPlayedShow() {
		return this.latestShow;
	}

	public State getState() {
		return _currentState;
	}

	protected void setState(State newState) {
		setState(newState, null);
	}

	public void setStateListener(StateListener listener) {
		_stateListener = listener;
	}

	/**
	 * The debug line is written on every call, but the listener fires only on a real change:
	 * STARTED to PAUSED notifies it, while PAUSED to PAUSED does not. The error is null when
	 * called through setState(State).
	 */
	protected void setState(State newState, String error) {
		Logger.logD("Player [" + _currentState + "] --> [" + newState + "]");
		if (_currentState != newState) {
			_currentState = newState;
			if(newState == State.STOPPED || newState == State.IDLE || newState == State.PAUSED) {
				Log.d("PlayerWrapper", "state changed to " + newState);
			}
			if (_stateListener != null) {
				_stateListener.onStateChanged(this, newState, error);
			}
		}
	}

	public abstract void pause();

	public abstract void prepareAsync();

	public abstract void prepareAsync(boolean isAutoPlay);

	public abstract void release();

	public abstract void reset();

	public abstract void setDataSource(String streamUrl);

	public abstract void start();

	public abstract void stop();

	public abstract void seekTo(int msec);

	public abstract void setVolume(float streamVolume, boolean fadeIn);

	public abstract void setPlayingSpeed(final float speed, final float pitch);

	public abstract int rewinds(final float rate);

	public abstract int getPosition();

	public abstract int getBufferedPosition();

	public abstract float getVolume();

	public abstract int getDuration();

	public abstract String getDataSource();

	public abstract boolean isPlaying();

	public abstract boolean isSeekEnabled();

	public abstract void setPosition(int position);

	public abstract void changePlayedUrl(String url);

	public abstract void forcedStop();

	public abstract void setInternetLost(boolean internetLost);

	public abstract void bufferingOnLostConnection();

	public abstract void connectionBack();

}
