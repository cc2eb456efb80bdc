/*
 * Serves a chart screen: requestForChartUsers sends a ChartUsersRequest with this object as its
 * response handler, and onSuccess hands the resulting model to the registered
 * ChartRepositoryListener. The listener must be set before the response arrives, or the result is
 * dropped, since every delivery is guarded by a null check. The class also supplies the badge
 * drawables in a fixed order and the localized subtitle for the achievements section.
 */
package com.sollavo.v2.presenters.repository;

import com.sollavo.core.models.Model;
import com.sollavo.core.models.TopChartUserModel;
import com.sollavo.core.requests.ChartUsersRequest;
import com.sollavo.core.requests.ModelRequest;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.bralevio.v2.rc.R;

import java.util.ArrayList;

import org.json.JSONObject;

public class ChartActivityRepository implements ModelRequest.ResponseHandler {
    private ChartUsersRequest chartRequest;
    private ChartRepositoryListener listener;
    /**
     * Created on first use and reused by every later getAchievementList call.
     */
    private ArrayList<Integer> achievementList;

    /**
     * The same list instance is cleared and refilled on each call, so a caller still holding an
     * earlier result sees it rebuilt too.
     */
    public ArrayList<Integer> getAchievementList() {
        if (achievementList == null) {
            achievementList = new ArrayList<>();
        }
        // Clearing first keeps the size at exactly six no matter how many times this runs, with
        // index 0 as none and index 5 as elite.
        achievementList.clear();
        achievementList.add(R.drawable.achievement_none);
        achievementList.add(R.drawable.achievement_bronze);
        achievementList.add(R.drawable.achievement_silver);
        achievementList.add(R.drawable.achievement_gold);
        achievementList.add(R.drawable.achievement_platinum);
        achievementList.add(R.drawable.achievement_elite);
        return achievementList;
    }

    /**
     * Resolved through LocaleUtils on every call, so the text follows the locale in effect at that
     * moment.
     */
    public String getChartAchievementSubtitle() {
        return LocaleUtils.getInstance().getString(R.string.chart_achievement_subtitle);
    }

    private void requestFakeChartlist() {
        if (listener != null) {
            try {
                JSONObject object = new JSONObject("{\n" +
                        "  \"currentLevel\":2,\n" +
                        "  \"currentLevelMessage\":\"You are getting better\",\n" +
                        "  \"profileImage\":\"https://photos.example/profile/sample-user.jpg?sz=40\",\n" +
                        "  \"userFullName\":\"Jane Doe Jane Doe Jane Doe\",\n" +
                        "  \"monthlyListeningTime\":\"20h 43m\",\n" +
                        "  \"totalListeningTime\":\"201h\",\n" +
                        "  \"users\":[\n" +
                        "    {\n" +
                        "      \"position\":2,\n" +
                        "      \"badgeLevel\":5,\n" +
                        "      \"userFullName\":\"Alex Example\",\n" +
                        "      \"profileImage\":\"\",\n" +
                        "      \"totalListeningTime\":\"399h\"\n" +
                        "    },\n" +
                        "    {\n" +
                        "      \"position\":2,\n" +
                        "      \"badgeLevel\":2,\n" +
                        "      \"userFullName\":\"Jane Doe\",\n" +
                        "      \"profileImage\":\"https://photos.example/profile/sample-user.jpg?sz=40\",\n" +
                        "      \"totalListeningTime\":\"201h\"\n" +
                        "    },\n" +
                        "    {\n" +
                        "      \"position\":2,\n" +
                        "      \"badgeLevel\":1,\n" +
                        "      \"userFullName\":\"User User\",\n" +
                        "      \"profileImage\":\"\",\n" +
                        "      \"totalListeningTime\":\"22h\"\n" +
                        "    }\n" +
                        "  ]\n" +
                        "}");
                TopChartUserModel model = new TopChartUserModel(object);
                listener.onChartUsersSuccess(model);

            } catch (Exception e) {
                Logger.logD("Cannot parse json Model");
            }
        }
    }


    @Override
    public void onSuccess(ModelRequest request, Model data) {
        if (listener != null) {
            listener.onChartUsersSuccess((TopChartUserModel) data);
        }
    }

    @Override
    public void onFailure(ModelRequest request, Throwable error, String content) {
    }

    /**
     * Each call replaces the stored request with a fresh one, and its result comes back to
     * onSuccess or onFailure on this same instance.
     */
    public void requestForChartUsers() {
        chartRequest = new ChartUsersRequest();
        chartRequest.send(this);
    }

    /**
     * Passing null stops later results from reaching any listener without raising an error.
     */
    public void setListener(ChartRepositoryListener listener) {
        this.listener = listener;
    }


    public interface ChartRepositoryListener {
        void onChartUsersSuccess(TopChartUserModel model);
    }
}
