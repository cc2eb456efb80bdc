package com.sollavo.v2.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.bralevio.v2.rc.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.AdsModel;
import com.sollavo.core.models.StationInfo;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.v2.adapter.TopSheetAdapter;
import com.sollavo.v2.auto.StationSwitcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The frame of every page: the toolbar and its title, the station chooser, the page menu (search
 * and more) and the error container with its retry. Subclasses set their layout with
 * setContentView; onContentViewSet follows once the toolbar is there.
 */
public abstract class TrackableActivity extends AppCompatActivity {

    /** The container of the station chooser in the toolbar. */
    protected View spinnerParent;
    private Toolbar toolbar;
    /** The floating page's banner ad, over the foot of the page. */
    private View floatingAd;

    protected abstract RecyclerView getScrollView();

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        spinnerParent = findViewById(R.id.station_spinner_container);
        onContentViewSet();
    }

    /** Called once the layout and its toolbar are set. */
    protected void onContentViewSet() {
        View retry = findViewById(R.id.error_retry_button);
        if (retry != null) {
            retry.setOnClickListener(v -> {
                hideErrorContainer();
                retryMainModelRequest();
            });
        }
        if (showStationSpinner()) {
            setupStationSpinner();
        }
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    protected void setToolbarTitle(String title) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        } else if (toolbar != null) {
            toolbar.setTitle(title);
        }
    }

    /** True for a page that shows a floating ad. */
    protected boolean isFloatingPage() {
        return false;
    }

    /** A floating page shows the config's banner ad, of its ad network, over its foot. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        AdsModel ads = SollavoDataStore.getInstance().getClientFeatures() != null
                ? SollavoDataStore.getInstance().getClientFeatures().getFeatureAds() : null;
        if (!isFloatingPage() || ads == null || TextUtils.isEmpty(ads.getBannerAd())) {
            return;
        }
        if (TextUtils.equals(ads.getAdNetwork(), "adMob")) {
            AdView banner = new AdView(this);
            banner.setAdSize(AdSize.BANNER);
            banner.setAdUnitId(ads.getBannerAd());
            banner.loadAd(new AdRequest.Builder().build());
            floatingAd = banner;
        } else {
            com.facebook.ads.AdView banner = new com.facebook.ads.AdView(this, ads.getBannerAd(), com.facebook.ads.AdSize.BANNER_HEIGHT_50);
            banner.loadAd();
            floatingAd = banner;
        }
        addContentView(floatingAd, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
    }

    @Override
    protected void onDestroy() {
        if (floatingAd instanceof AdView) {
            ((AdView) floatingAd).destroy();
        } else if (floatingAd instanceof com.facebook.ads.AdView) {
            ((com.facebook.ads.AdView) floatingAd).destroy();
        }
        super.onDestroy();
    }

    /** The spinner shows when the client has more than one station. */
    protected boolean showStationSpinner() {
        return SollavoDataStore.getInstance().getStationsInfo().length > 1;
    }

    /**
     * Lists the client's stations (logo and name) under the toolbar; choosing one switches the
     * current station.
     */
    protected void setupStationSpinner() {
        final TextView chooser = findViewById(R.id.station_chooser);
        if (chooser == null) {
            return;
        }
        final StationInfo[] stations = SollavoDataStore.getInstance().getStationsInfo();
        ArrayList<Map<String, Object>> rows = new ArrayList<>();
        for (StationInfo station : stations) {
            Map<String, Object> row = new HashMap<>();
            row.put("StationName", station.getName());
            row.put("StationLogo", station.getLogoUri());
            rows.add(row);
        }
        final ListPopupWindow popup = new ListPopupWindow(this);
        TopSheetAdapter adapter = new TopSheetAdapter(this, rows, position -> {
            popup.dismiss();
            chooser.setText(stations[position].getName());
            switchStation(stations[position].getId());
        });
        adapter.setContentView(R.layout.station_chooser_item);
        popup.setAdapter(adapter);
        popup.setAnchorView(toolbar);
        popup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popup.setModal(true);
        chooser.setText(SollavoDataStore.getInstance().getCurrentStationName());
        chooser.setOnClickListener(v -> popup.show());
        spinnerParent.setVisibility(View.VISIBLE);
    }

    /**
     * Makes the station current; what played goes on with the new station's live stream once its
     * show on air is known.
     */
    private void switchStation(String stationId) {
        final boolean wasPlaying = PlaybackServiceHelper.isPlaying() || PlaybackServiceHelper.isBuffering();
        StationSwitcher switcher = StationSwitcher.getInstance(null);
        switcher.setOnStationSwitchedListener(() -> {
            if (wasPlaying) {
                PlaybackServiceHelper.playLive(this);
            }
        });
        switcher.playSelectedStation(stationId);
    }

    /** True for a page whose toolbar offers search and the page menu. */
    protected boolean shouldInflateMenu() {
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (shouldInflateMenu()) {
            getMenuInflater().inflate(R.menu.page_menu, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Asks again for what the page shows; the error container's retry calls it. */
    protected void retryMainModelRequest() {
    }

    protected void showErrorMessage(String message) {
        View container = findViewById(R.id.error_container);
        if (container != null) {
            ((TextView) findViewById(R.id.error_message)).setText(message);
            container.setVisibility(View.VISIBLE);
        }
    }

    protected void hideErrorContainer() {
        View container = findViewById(R.id.error_container);
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }
}
