/*
 * Changes the selected station in the shared data store and reports when that station's show has
 * arrived, through a single lazily created instance. playSelectedStation compares the requested id
 * with the store's current id. Only when they differ does it stop active playback, set the new
 * station, request the playing songs and the current show, and register listeners for the results.
 * When a show model arrives, onModelFetched notifies the switch listener and unregisters itself.
 * switchToStation moves the cached index by an offset, clamps it to the station list, and then
 * calls playSelectedStation.
 */
package com.sollavo.v2.auto;

import android.text.TextUtils;

import com.sollavo.core.clients.DataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.StationInfo;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.SollavoApplication;

public class StationSwitcher implements DataStore.ModelsListener {

    private static StationSwitcher instance;
    private int currentStationIndex;
    private String currentStationId;
    private boolean shouldAutoStart = false;
    /**
     * Read once in the constructor and never refreshed, so switchToStation clamps against the list
     * as it stood when the instance was created.
     */
    private StationInfo [] stationsList;
    private DataStore.ModelsListener modelsListener;
    StationSwitchListener listener;


    private StationSwitcher(DataStore.ModelsListener mediaUtils) {
        modelsListener = mediaUtils;
        stationsList = SollavoDataStore.getInstance().getStationsInfo();
    }

    /**
     * Only the first call's listener is kept; later calls return the existing instance and ignore
     * their argument.
     */
    public static StationSwitcher getInstance(DataStore.ModelsListener mediaUtils)
    {
        if (instance == null)
        {
            instance = new StationSwitcher(mediaUtils);
        }
        return instance;

    }

    private boolean isPlaying()
    {
        // The null check guards the service call; the helper's playing or buffering state also
        // counts as playing.
        return
                (PlaybackService.getInstance() != null &&
                PlaybackService.getInstance().isPlaying())
             || PlaybackServiceHelper.isPlaying()
             || PlaybackServiceHelper.isBuffering();
    }

    public int getStationIndex() {
        return currentStationIndex;
    }

    @Override
    public void onModelFetched(String notificationName, Object model) {
        // Only a ShowModel counts as completion, and the listener must have been set through
        // setOnStationSwitchedListener before this runs.
        if (model instanceof ShowModel) {
            listener.onStationSwitchedSuccess();
            try {
                SollavoDataStore.getInstance().unregisterListeners(this, "CURRENT_SHOW_NOTIFICATION");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onModelFetchFailed(String notificationName, Throwable error) {

    }

    public boolean playSelectedStation(String stationId) {

        boolean isStationsDifferent = false;
        // An empty or null id returns false at once, without changing the store or the cached
        // index.
        if (TextUtils.isEmpty(stationId))
            return false;

        currentStationId = SollavoDataStore.getInstance().getCurrentStationId();
        isStationsDifferent = !TextUtils.equals(currentStationId, stationId);
        Logger.logE("ERROR: Should do switch between stations - " + isStationsDifferent);

        if (isStationsDifferent)
        {
            if (isPlaying())
            {
                PlaybackServiceHelper.stop(SollavoApplication.getAppContext());
            }

            SollavoDataStore.getInstance().setCurrentStation(stationId);
            SollavoDataStore.getInstance().getPlayingSongs();
            SollavoDataStore.getInstance().getCurrentShow();

            try {
                // This instance waits for the show, while the models listener gets song updates; a
                // failed registration is only printed, so the success callback may not fire.
                SollavoDataStore.getInstance().registerListeners(this, "CURRENT_SHOW_NOTIFICATION");
                if (modelsListener != null)
                    SollavoDataStore.getInstance().registerListeners(modelsListener, "PLAYING_SONGS_NOTIFICATION");
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        // Runs even when nothing switched, so the cached index is re-synced from the store on
        // every call.
        setStationIndex(SollavoDataStore.getInstance().getCurrentStationIndex());
        return isStationsDifferent;
    }

    public void setOnStationSwitchedListener(StationSwitchListener l) {
        this.listener = l;
    }

    public void setStationIndex(int index) {
        currentStationIndex = index;
    }

    public void switchToStation(int offset) {
        // Example: with 5 stations at index 4, an offset of +1 gives 5, which is clamped to 4; the
        // same station is re-selected, so playSelectedStation finds no change.
        currentStationIndex += offset;
        if (currentStationIndex < 0) {
            currentStationIndex = 0;
        }
        else if (currentStationIndex >= stationsList.length) {
            currentStationIndex = stationsList.length - 1;
        }

        playSelectedStation(stationsList[currentStationIndex].getId());

    }


    public interface StationSwitchListener {
        void onStationSwitchedSuccess();
    }




}
