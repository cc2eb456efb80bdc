/*
 * Collects diagnostic entries about playback actions and about the player's buffer and state. It
 * adds network details and a timestamp to each one and sends it to the server as a "log" event.
 * Each public send method builds a JSONObject of arguments and passes it to sendLog. sendLog does
 * the enrichment on a new background thread, then sends the entry at once or, when there is no
 * connection, queues it in delayedLogs. run(), on a one-thread scheduled executor, sends the queue
 * whenever a connection exists and then schedules itself again. Everything is gated by
 * isAvailable, which is fixed when the singleton is built.
 */
package com.sollavo.v2.utils;

import android.content.Context;
import android.os.Process;
import android.util.Log;

import androidx.annotation.Nullable;

import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.Model;
import com.sollavo.core.player.PlayerWrapper;
import com.sollavo.core.requests.ModelRequest;
import com.sollavo.core.requests.RecordEventRequest;
import com.sollavo.core.utils.ConnectionListener;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * An utility to successively and simultaneously send Log requests to the server
 */

public class ServerLogHelper implements Runnable {

    /**
     * Player actions logged by sendPlayableLog. Each constant carries the string sent under the
     * player_action key; for example, ACTION_SEEK_FORWARD sends "action_seek_forward30".
     */
    public enum PlayAction {
        ACTION_PLAY("action_play"),
        ACTION_STOP("action_stop"),
        ACTION_PAUSE("action_pause"),
        ACTION_RESUME("action_resume"),
        ACTION_NEXT("action_next"),
        ACTION_PREVIOUS("action_previous"),
        ACTION_SEEK_FORWARD("action_seek_forward30"),
        ACTION_SEEK_BACKWARD("action_seek_backward30");

        String key;

        PlayAction(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    /**
     * Keys of the JSON sent to the server. The server receives the string values, not the constant
     * names.
     */
    private static final String CONNECTION_KEY = "connection";
    private static final String STREAM_KEY = "stream";
    private static final String IS_LIVE_KEY = "is_live";
    private static final String EVENT_KEY = "event";
    private static final String EXOPLAYER_EXCEPTION_KEY = "exoplayer_error";
    private static final String EXOPLAYER_STATE_KEY = "exoplayer_latest_state";
    private static final String PLAY_ACTION_KEY = "player_action";
    private static final String PLAY_EVENT_OWNER = "action_owner";
    private static final String CONNECTION_TYPE_KEY = "connection_type";
    private static final String CONNECTION_LEVEL_KEY = "connection_level";
    private static final String IS_CONNECTED_KEY = "is_connected";
    private static final String MAX_BUFFER_KEY = "max_buffer_ms";
    private static final String MIN_BUFFER_KEY = "min_buffer_ms";
    private static final String DURATION_FOR_PLAYBACK_KEY = "duration_for_playback_ms ";
    private static final String DURATION_FOR_PLAYBACK_AFTER_REBUFFER_KEY = "duration_for_playback_after_rebuffer_ms";
    private static final String EXOPLAYER_STATE_CHANGED_KEY = "exoplayer_state_changed";
    private static final String ACTION_KEY = "action";
    private static final String LOG_TIME = "log_time";
    private static final String IS_INTERNET_EXISTS = "is_internet_exists";
    private static final String STREAMER_PLAYER_EXCEPTION_KEY = "streamer_player_error";
    private static final String STREAMER_PLAYER_STATE_KEY = "streamer_player_latest_state";
    private static final String STREAMER_PLAYER_ACTION = "streamer_player_action";
    private static final String EXOPLAYER_ACTION = "exoplayer_action";
    private static final String SHOW_SONG_NAME_KEY = "show_song_name";

    /**
     * Event name passed to RecordEventRequest, and also stored under the event key by
     * sendRequestToServer.
     */
    private static final String EVENT_NAME = "log";

    /**
     * Created lazily by getInstance. The context from the first call is the one kept.
     */
    private static ServerLogHelper instance;

    private Context context;

    private ScheduledExecutorService executor;

    /**
     * Entries built while there was no connection. sendLog's worker threads add to it and run()
     * empties it, and both hold the list's own monitor while doing so.
     */
    private volatile ArrayList<JSONObject> delayedLogs;

    /**
     * Read and reset by sendPlayableLog, so it applies to one play log at a time.
     */
    private boolean isManualClick = false;

    private boolean isAvailable = false;

    /**
     * Replaced by a new object on every getConnectionInfo call, so it holds only the latest
     * snapshot.
     */
    private JSONObject connectionParams;

    /**
     * Logging is on only if client features are already loaded and allow logs when the first
     * getInstance runs. Otherwise context, delayedLogs and executor stay null, which is why every
     * method checks isAvailable first. The decision never changes afterwards for this instance.
     */
    private ServerLogHelper(Context context) {
        if (SollavoDataStore.getInstance().getClientFeatures() != null) {
            isAvailable = SollavoDataStore.getInstance().getClientFeatures().shouldSendLogs();
        }
        if (isAvailable) {
            this.context = context;
            connectionParams = new JSONObject();
            delayedLogs = new ArrayList<>();
            executor = Executors.newScheduledThreadPool(1);
            // Queues the first pass of run(). Each pass then queues the next one, so queued logs
            // keep being retried while logging is on.
            start();
        }
    }

    /**
     * Updates the Connection-object.
     */
    private JSONObject getConnectionInfo() {
        // A fresh object on each call means keys from an earlier snapshot never remain.
        connectionParams = new JSONObject();
        if (isAvailable) {
            final ConnectionListener connectionListener = ConnectionListener.getInstance();
            putConnectionParam(CONNECTION_TYPE_KEY, connectionListener.getNetworkType(context));
            putConnectionParam(CONNECTION_LEVEL_KEY, connectionListener.getNetworkSignal());
            putConnectionParam(IS_CONNECTED_KEY, connectionListener.checkConnection());
            // checkInternetExists does blocking network I/O, which Android does not allow on the
            // main thread. This method is therefore reached from sendLog's worker thread.
            putConnectionParam(IS_INTERNET_EXISTS, checkInternetExists());
        }
        return connectionParams;
    }

    /**
     * Returns true only if a connection to a fixed host opens and its response stream can be
     * obtained. Any IOException, including an unknown host, gives false. This tests real
     * reachability, not just whether a network is attached.
     */
    private static boolean checkInternetExists() {
        try {
            URL url = new URL("http://www.google.com");
            HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
            urlc.getInputStream().close();
            urlc.disconnect();
            return true;
        } catch (UnknownHostException exception) {
            exception.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Builds the instance only on the first call; later calls return it and ignore their context.
     * Whether logging is on is therefore decided by the client features loaded at that first call.
     */
    public static ServerLogHelper getInstance(Context context) {
        if (instance == null)
            instance = new ServerLogHelper(context);
        return instance;
    }

    /**
     * Errors from JSONObject.put, such as a non-finite number, are logged and that key is left out
     * of the snapshot.
     */
    private synchronized void putConnectionParam(final String key, final Object value) {
        if (isAvailable) {
            try {
                connectionParams.put(key, value);
            } catch (Exception e) {
                Log.e("ServerLogHelper", "Cant put the connection argument. ERROR: " + e);
            }
        }
    }

    /*
     * Sends a Log request to the server on a background thread, adding the
     * connection info and the log time to the given arguments
     */
    private synchronized void sendLog(final JSONObject arguments) {
        if (isAvailable) {
            try {
                // A new thread for each entry keeps the network probe and the request off the
                // caller's thread. The helper's lock is held only while the thread is started, not
                // while it runs.
                new Thread(new Runnable() {
                    public void run() {
                        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

                        // getConnectionInfo probes the network here, so every entry records the
                        // connection state at send time, not at the time the event happened.
                        put(arguments, CONNECTION_KEY, getConnectionInfo());
                        // The time is taken when the worker runs, not when the event happened. The
                        // format is two-digit day, month and year, then hours, minutes, seconds
                        // and milliseconds, using the device's default locale.
                        put(arguments, LOG_TIME, new SimpleDateFormat("dd.MM.yy HH:mm:ss:SSS", Locale.getDefault()).format(new Date(System.currentTimeMillis())));

                        JSONObject object = new JSONObject();
                        try {
                            // The arguments are wrapped under "details". sendRequestToServer then
                            // adds the event key next to it on this outer object.
                            object.put("details", arguments);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        //if there is no connection to internet we store the log into delayedLog collection
                        if (!ConnectionListener.getInstance().checkConnection()) {
                            // Uses the same monitor as run(), which empties the list, so an entry
                            // cannot be added while the list is being iterated and cleared.
                            synchronized (delayedLogs) {
                                delayedLogs.add(object);
                            }
                        } else {
                            sendRequestToServer(object);
                        }
                    }
                }).start();
            } catch (Exception e) {
                Log.e("ServerLogHelper", "Cant send the log. ERROR: " + e);
            }
        }
    }

    /**
     * Adds the event name to the object and sends it asynchronously. The outcome is only written
     * to the debug log, so a failed request is dropped and is not put back into delayedLogs.
     */
    private void sendRequestToServer(final JSONObject params) {
        if (isAvailable) {
            put(params, EVENT_KEY, EVENT_NAME);
            ModelRequest request = RecordEventRequest.getLogRequest(EVENT_NAME, params);
            request.send(new ModelRequest.ResponseHandler() {
                @Override
                public void onSuccess(final ModelRequest endRequest, final Model model) {
                    Log.d("ServerLogHelper", "All is good. Log request was successfully sent");
                }

                @Override
                public void onFailure(ModelRequest request, Throwable t,
                                      String response) {
                    Log.d("ServerLogHelper", "Error in sending Log request");
                }
            });
        }
    }

    public boolean isManualClick() {
        return isManualClick;
    }

    /**
     * Returns this so calls can be chained. If JSONObject.put fails, the error is logged and only
     * that key is missing; the rest of the entry is kept.
     */
    public synchronized ServerLogHelper put(final JSONObject arguments, final String key, final Object value) {
        if (isAvailable) {
            try {
                arguments.put(key, value);
            } catch (Exception e) {
                Log.e("ServerLogHelper", "Cant put the argument. ERROR: " + e);
            }
        }
        return this;
    }

    @Override
    public void run() {
        if (isAvailable) {
            // The connection and size checks run before the lock is taken, so an empty queue or a
            // lack of connection skips the pass without locking.
            if (ConnectionListener.getInstance().checkConnection() && delayedLogs != null && delayedLogs.size() > 0) {
                synchronized (delayedLogs) {
                    for (JSONObject object : delayedLogs) {
                        sendRequestToServer(object);
                    }

                    delayedLogs.clear();
                }
            }
            start();
        }
    }

    /**
     * The latest state is stored as given. The exception is stored as its toString text; when exc
     * is null, the error key is simply absent.
     */
    public synchronized void sendExoplayerErrorLog(PlayerWrapper.State latestState, @Nullable Exception exc) {
        if (isAvailable) {
            JSONObject arguments = new JSONObject();
            put(arguments, ACTION_KEY, EXOPLAYER_ACTION);
            put(arguments, EXOPLAYER_STATE_KEY, latestState);
            if (exc != null) put(arguments, EXOPLAYER_EXCEPTION_KEY, exc.toString());
            sendLog(arguments);
        }
    }

    /**
     * Records the buffer settings under the min, max and two playback-duration keys, each tagged
     * with the player action.
     */
    public synchronized void sendExoplayerLog(int minBuffer, int maxBuffer, int bufferForPlayback, int bufferForPlaybackAfterRebuffer) {
        if (isAvailable) {
            JSONObject arguments = new JSONObject();
            put(arguments, ACTION_KEY, EXOPLAYER_ACTION);
            put(arguments, MIN_BUFFER_KEY, minBuffer);
            put(arguments, MAX_BUFFER_KEY, maxBuffer);
            put(arguments, DURATION_FOR_PLAYBACK_KEY, bufferForPlayback);
            put(arguments, DURATION_FOR_PLAYBACK_AFTER_REBUFFER_KEY, bufferForPlaybackAfterRebuffer);

            sendLog(arguments);
        }
    }

    /**
     * Records one state change as the string given by the caller.
     */
    public synchronized void sendExoplayerStateChangedLog(String newState) {
        if (isAvailable) {
            JSONObject arguments = new JSONObject();
            put(arguments, ACTION_KEY, EXOPLAYER_ACTION);
            put(arguments, EXOPLAYER_STATE_CHANGED_KEY, newState);
            sendLog(arguments);
        }
    }

    /**
     * The owner field reads the manual-click flag and resets it after sending. So
     * setManualClick(true) marks only the next play log as manual, and later ones are programmatic
     * until it is set again.
     */
    public synchronized void sendPlayableLog(PlayAction playAction, String streamUrl, String songName, boolean isLiveShow) {
        if (isAvailable) {
            JSONObject arguments = new JSONObject();
            String ownerValue;
            if (isManualClick()) {
                ownerValue = "manually";
            } else {
                ownerValue = "programmatically";
            }
            put(arguments, PLAY_EVENT_OWNER, ownerValue);
            put(arguments, PLAY_ACTION_KEY, playAction.getKey());
            put(arguments, STREAM_KEY, streamUrl);
            put(arguments, SHOW_SONG_NAME_KEY, songName);
            put(arguments, IS_LIVE_KEY, isLiveShow);

            sendLog(arguments);
            // The reset comes after the owner value has already been written into arguments, so it
            // cannot change this entry; it only affects the next play log.
            setManualClick(false);
        }
    }

    /**
     * Set to true just before a user-triggered play log so that sendPlayableLog marks that one
     * entry as manual.
     */
    public void setManualClick(boolean manualClick) {
        isManualClick = manualClick;
    }

    /**
     * Schedules run() on the executor with no delay. This is a no-op when logging is off, since
     * executor is then null.
     */
    public void start() {
        if (isAvailable) {
            executor.schedule(this, 0, TimeUnit.MILLISECONDS);
        }
    }
}
