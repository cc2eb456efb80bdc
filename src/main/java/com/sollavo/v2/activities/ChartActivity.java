/*
 * Displays a row of achievement level icons above a list of top chart users, loaded through a view
 * model whose LiveData streams drive the screen. onCreate binds the views and registers the
 * observers, and each onStart asks for the achievements. Only once their icons are in place does
 * the achievements observer request the users chart and the subtitle. The chart observer then
 * reveals the chart, hides the spinner, enlarges the icon at the user's current level and attaches
 * the adapter. The toolbar title comes from the launching intent or from the client features page
 * model.
 */
package com.sollavo.v2.activities;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.TopChartUserModel;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.v2.adapter.ChartAdapter;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.models.ChartActivityViewModel;
import com.sollavo.v2.presenters.repository.ChartActivityRepository;
import com.bralevio.v2.rc.R;

import java.util.ArrayList;

/**
 * Shows the users chart together with the list of achievement levels.
 **/
public class ChartActivity extends TrackableActivity {

    /**
     * Row that holds one ImageView per achievement, in list order; the chart observer reads its
     * child positions as level numbers.
     */
    LinearLayout achievementList;
    RecyclerView chartUsersList;
    TextView achievementTitle;
    TextView achievementSubtitle;
    ViewGroup chartParent;
    ProgressBar loadingIndicator;
    ChartAdapter chartAdapter;
    /**
     * Created in onCreate before setupObservers runs, since both the observers and onStart
     * dereference it.
     */
    ChartActivityViewModel chartViewModel;

    private void initControls() {
        achievementList = findViewById(R.id.achievementList);
        chartUsersList = findViewById(R.id.chartUsersList);
        achievementTitle = findViewById(R.id.achievementTitle);
        achievementSubtitle = findViewById(R.id.achievementSubtitle);
        chartParent = findViewById(R.id.mainChartHolder);
        loadingIndicator = findViewById(R.id.chartLoadingIndicator);
    }

    private void setupChartList() {
        chartUsersList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
    }

    private void setupObservers() {

        chartViewModel.getTopChartUserLiveData().observe(this, topChartUserModel -> {
            // Top user data has arrived: show the chart, enlarge the current level icon
            // and initialise the chart adapter
            chartParent.setVisibility(View.VISIBLE);
            loadingIndicator.setVisibility(View.GONE);
            // The current level is used directly as a child index, so the icons must already be in
            // the row. This holds because the chart is only requested after the achievements
            // observer has filled the row. For level 2, the third icon is the one enlarged.
            ImageView imageView = (ImageView) achievementList.getChildAt(topChartUserModel.getCurrentLevel());
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) imageView.getLayoutParams();
            // This scales the icon's image by a quarter. For example, a 40 by 40 px icon becomes
            // 50 by 50. The image's own size is used, as the icon may not have been laid out yet.
            layoutParams.height = (int) (imageView.getDrawable().getIntrinsicHeight() * 1.25);
            layoutParams.width = (int) (imageView.getDrawable().getIntrinsicWidth() * 1.25);
            imageView.setLayoutParams(layoutParams);
            achievementTitle.setText(topChartUserModel.getCurrentLevelMessage());
            // A new adapter is built on every emission and replaces any previous one along with
            // its data.
            chartAdapter = new ChartAdapter(topChartUserModel);
            chartUsersList.setAdapter(chartAdapter);
        });

        chartViewModel.getAchievementListLiveData().observe(this, achievements -> {
            // A list of achievements must be added to the achievement list view.
            achievementList.removeAllViews();

            for (int image : achievements) {

                ImageView imageView = new ImageView(this);
                // Weight 1 on every icon shares the row's spare width evenly among them.
                LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                imageView.setLayoutParams(lparams);
                imageView.setImageResource(image);
                achievementList.addView(imageView);
            }

            // Both follow-up requests start here, so the chart and the subtitle are refreshed each
            // time a new achievement list arrives.
            chartViewModel.requestUsersChart();
            chartViewModel.requestAchievementSubtitle();
        });

        chartViewModel.getAchievementSubtitleLiveData().observe(this, s -> achievementSubtitle.setText(s));
    }

    private void setupProgress() {
        // The spinner is tinted only in dark mode; otherwise its default tint is kept.
        if (PreferenceSettings.getInstance().isDarkMode()) {
            int gray = ContextCompat.getColor(this, R.color.gray11);
            loadingIndicator.getIndeterminateDrawable().setTint(gray);
        }
    }

    public PageModel.Type getDrawerItemType() {
        return PageModel.Type.CHART;
    }

    @Override
    protected RecyclerView getScrollView() {
        return chartUsersList;
    }

    protected String getToolbarTitle() {
        // A title passed in the launching intent takes precedence over the configured page title.
        String title = getIntent().getStringExtra("title");

        if (title == null) {
            try {
                // A null anywhere along this chain, such as missing client features or no matching
                // page model, is caught below and gives an empty title.
                title = SollavoDataStore.getInstance()
                        .getClientFeatures()
                        .getPageModel(getDrawerItemType(), "null")
                        .getTitle(this);
            } catch (NullPointerException e) {
                Logger.logE("DrawerBaseActivity: getToolbarTitle - null pointer exception");
                title = "";
            }
        }
        // Titles that start with :: are treated as keys and resolved through LocaleUtils. Any
        // other title, including the empty one from the catch, is returned unchanged.
        if (title.startsWith("::")) {
            return LocaleUtils.getInstance().getString(title);
        } else {
            return title;
        }
    }

    @Override
    protected boolean isFloatingPage() {

        ClientFeaturesModel clientFeatures = SollavoDataStore.getInstance().getClientFeatures();
        // This returns true only when client features are loaded, a chart page model exists and
        // that page has its floating ad flag set.
        if (clientFeatures != null) {
            PageModel chartsPage = SollavoDataStore.getInstance()
                    .getClientFeatures()
                    .getPageModel(PageModel.Type.CHART);

            return chartsPage != null && chartsPage.isFloatingAd();
        } else {
            return false;
        }
    }

    @Override
    protected void onContentViewSet() {
        super.onContentViewSet();
        // Runs once the content view exists, so the toolbar is there to receive the resolved
        // title.
        setToolbarTitle(getToolbarTitle());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chart);
        initControls();
        setupChartList();
        setupProgress();
        chartViewModel = new ChartActivityViewModel(new ChartActivityRepository());
        setupObservers();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Starting the load chain here rather than in onCreate reloads the achievements, the chart
        // and the subtitle each time the activity becomes visible.
        chartViewModel.requestAchievements();
    }
}
