/*
 * Holds one podcast playback record: the show that was played, the position reached, when it was
 * played and whether playback finished. The JSON parsing path and the setters fill the same four
 * fields, and generateIdentifier builds the model's identifier from the position and the show. The
 * convenience constructor packs its arguments into a JSONObject under the same keys that
 * setJSONObject reads, so those fields are filled through that one parsing step.
 */
package com.sollavo.core.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class PodcastOnlyModel extends Model {

    private int playedPosition;
    private ShowModel lastPlayedShow;
    private long date;
    private static final String PLAY_POSITION_KEY = "playPosition";
    private static final String PLAY_SHOW_KEY = "playShow";
    private static final String PLAY_DATE_KEY = "playDate";
    private static final String PLAY_FINISHED_KEY = "playFinished";

    private boolean didFinish;
    
    public long getPlayedDate() {
        return date;
    }

    public int getPlayedPosition() {
        return playedPosition;
    }

    public ShowModel getPlayedShow() {
        return lastPlayedShow;
    }

    public boolean isPlayFinished() {
        return didFinish;
    }

    @Override
    protected String generateIdentifier() {
        // Joins position, stream URL and show ID as text, so the same show at a different position
        // gives a different identifier. lastPlayedShow must be set before this runs.
        return playedPosition + lastPlayedShow.getStreamUrl() + lastPlayedShow.getShowID();
    }

    @Override
    public void setJSONObject(JSONObject obj) throws JSONException {
        super.setJSONObject(obj);
        playedPosition = obj.optInt(PLAY_POSITION_KEY, 0);
        // The show is read as a string and then parsed as JSON. When the key is absent, optString
        // yields an empty string, which the JSONObject constructor rejects with a JSONException.
        lastPlayedShow = new ShowModel(new JSONObject(obj.optString(PLAY_SHOW_KEY)));
        // A record with no stored date takes the current time when it is parsed, not a fixed
        // value.
        date = obj.optLong(PLAY_DATE_KEY, System.currentTimeMillis());
        didFinish = obj.optBoolean(PLAY_FINISHED_KEY, false);
    }

    public void setPlayFinished(boolean isFinish) {
        didFinish = isFinish;
    }

    public void setPlayedDate(long dateInMills) {
        date = dateInMills;
    }

    public void setPlayedPosition(int playedPosition) {
        this.playedPosition = playedPosition;
    }

    public void setPlayedShow(ShowModel lastPlayedShow) {
        this.lastPlayedShow = lastPlayedShow;
    }

    public PodcastOnlyModel() {
        super();
    }

    public PodcastOnlyModel(int position, ShowModel showModel, long date, boolean isFinish) throws JSONException {
        JSONObject o = new JSONObject();
        try {
            o.put(PLAY_POSITION_KEY, position);
            o.put(PLAY_SHOW_KEY, showModel);
            o.put(PLAY_DATE_KEY, date);
            o.put(PLAY_FINISHED_KEY, isFinish);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        setJSONObject(o);
    }

    public PodcastOnlyModel(JSONObject obj) throws JSONException {
        super(obj);
    }

    private PodcastOnlyModel(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<PodcastOnlyModel> CREATOR = new Parcelable.Creator<PodcastOnlyModel>() {
        @Override
        public PodcastOnlyModel createFromParcel(Parcel source) {
            return new PodcastOnlyModel(source);
        }

        @Override
        public PodcastOnlyModel[] newArray(int size) {
            return new PodcastOnlyModel[size];
        }
    };
}
