package com.sollavo.v2.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.bralevio.v2.rc.R;
import com.sollavo.core.clients.DataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.PageFeatureModel;
import com.sollavo.v2.dialogs.MessageDialog;

/**
 * The launcher: it fetches the station's client config, shows the config's message (if it carries
 * one) until the user is done with it, then opens the main tabs screen, handing on its extras (a
 * push deep link, the station to load). When the config can't be had it shows the connection
 * error with a retry.
 */
public class SplashActivity extends AppCompatActivity implements DataStore.ModelsListener {

    public static final String NOTIFICATION_PARAMS = "com.sollavo.v2.activities.SplashActivity.NOTIFICATION_PARAMS";

    private View progress;
    private View errorContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        progress = findViewById(R.id.splash_progress);
        errorContainer = findViewById(R.id.splash_error_container);
        findViewById(R.id.splash_retry_button).setOnClickListener(v -> loadConfig());
        SollavoDataStore.getInstance().registerListener(this, SollavoDataStore.CLIENT_FEATURES_NOTIFICATION);
        loadConfig();
    }

    private void loadConfig() {
        errorContainer.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);
        SollavoDataStore.getInstance().getClientFeatures(true);
    }

    @Override
    public void onModelFetched(String notificationName, Object model) {
        PageFeatureModel features = (PageFeatureModel) model;
        if (features.isMessageExists()) {
            Bundle args = new Bundle();
            args.putString(MessageDialog.MESSAGE_KEY, features.getMessageTitle());
            MessageDialog dialog = new MessageDialog();
            dialog.setArguments(args);
            dialog.setOnFinishMessageDialogListener(this::openMainScreen);
            dialog.show(getSupportFragmentManager(), "message");
        } else {
            openMainScreen();
        }
    }

    private void openMainScreen() {
        Intent intent = new Intent(this, TabsBaseActivity.class);
        if (getIntent().getExtras() != null) {
            intent.putExtras(getIntent().getExtras());
        }
        startActivity(intent);
        finish();
    }

    @Override
    public void onModelFetchFailed(String notificationName, Throwable error) {
        progress.setVisibility(View.GONE);
        errorContainer.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        SollavoDataStore.getInstance().unregisterListener(this, SollavoDataStore.CLIENT_FEATURES_NOTIFICATION);
        super.onDestroy();
    }
}
