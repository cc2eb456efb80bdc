package com.sollavo.v2.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bralevio.v2.rc.R;
import com.google.android.material.tabs.TabLayout;
import com.sollavo.core.clients.DataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.PagesModel;

/**
 * The main screen: the current station's name, and its pages from the client config as tabs.
 */
public class TabsBaseActivity extends AppCompatActivity implements DataStore.ModelsListener {

    public static final String PAGE_TO_OPEN = "com.bralevio.TabsBaseActivity.PAGE_TO_OPEN";

    private Toolbar toolbar;
    private TabLayout tabs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tabs);
        toolbar = findViewById(R.id.toolbar);
        tabs = findViewById(R.id.tabs);
        SollavoDataStore.getInstance().registerListener(this, SollavoDataStore.CLIENT_FEATURES_NOTIFICATION);
        ClientFeaturesModel features = SollavoDataStore.getInstance().getClientFeatures();
        if (features != null) {
            showConfig(features);
        }
    }

    private void showConfig(ClientFeaturesModel features) {
        toolbar.setTitle(SollavoDataStore.getInstance().getCurrentStationName());
        tabs.removeAllTabs();
        PagesModel pages = features.getPagesModel();
        if (pages != null) {
            for (PageModel page : pages.getPages()) {
                tabs.addTab(tabs.newTab().setText(page.getTitle(this)));
            }
        }
    }

    @Override
    public void onModelFetched(String notificationName, Object model) {
        showConfig((ClientFeaturesModel) model);
    }

    @Override
    public void onModelFetchFailed(String notificationName, Throwable error) {
    }

    @Override
    protected void onDestroy() {
        SollavoDataStore.getInstance().unregisterListener(this, SollavoDataStore.CLIENT_FEATURES_NOTIFICATION);
        super.onDestroy();
    }
}
