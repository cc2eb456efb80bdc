/*
 * Exposes chart data to observers through three LiveData holders fed from the repository. The
 * achievement subtitle and list are read synchronously from the repository when requested and
 * pushed with setValue. The top-user chart is asynchronous: requestUsersChart asks the repository,
 * which answers through onChartUsersSuccess on the listener registered in the constructor.
 */
package com.sollavo.v2.models;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.sollavo.core.models.TopChartUserModel;
import com.sollavo.v2.presenters.repository.ChartActivityRepository;

import java.util.ArrayList;

public class ChartActivityViewModel extends ViewModel implements ChartActivityRepository.ChartRepositoryListener {

    private ChartActivityRepository chartRepository;
    private MutableLiveData<TopChartUserModel> topUserLiveData = new MutableLiveData<>();
    private MutableLiveData<ArrayList<Integer>> achievementListLiveData = new MutableLiveData<>();
    private MutableLiveData<String> achievementSubtitleLiveData = new MutableLiveData<>();

    public ChartActivityViewModel(ChartActivityRepository chartRepo) {
        this.chartRepository = chartRepo;
        // Registering this instance as the repository's listener is what routes
        // onChartUsersSuccess back here; without it, results of requestUsersChart would never
        // reach topUserLiveData.
        this.chartRepository.setListener(this);
    }

    /**
     * Returns the mutable holder, so callers can set values as well as observe, unlike the other
     * getters, which expose read-only LiveData.
     */
    public MutableLiveData<ArrayList<Integer>> getAchievementListLiveData() {
        return achievementListLiveData;
    }

    /**
     * Pushes the repository's current subtitle into the LiveData. Observers read it through
     * getAchievementSubtitleLiveData.
     */
    public void requestAchievementSubtitle() {
        achievementSubtitleLiveData.setValue(chartRepository.getChartAchievementSubtitle());
    }

    public LiveData<String> getAchievementSubtitleLiveData() {
        return achievementSubtitleLiveData;
    }

    public void requestAchievements() {
        achievementListLiveData.setValue(chartRepository.getAchievementList());
    }

    public LiveData<TopChartUserModel> getTopChartUserLiveData() {
        return topUserLiveData;
    }

    @Override
    public void onChartUsersSuccess(TopChartUserModel users) {
        topUserLiveData.setValue(users);
    }

    public void requestUsersChart() {
        chartRepository.requestForChartUsers();
    }
}
