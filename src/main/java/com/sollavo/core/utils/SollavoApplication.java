package com.sollavo.core.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import androidx.work.Configuration;

import com.facebook.drawee.backends.pipeline.Fresco;

/**
 * The app's Application: it holds the app context, knows whether any screen is started, and
 * gives WorkManager its configuration.
 */
public class SollavoApplication extends Application implements Application.ActivityLifecycleCallbacks,
        Configuration.Provider {

    private static Context appContext;
    private static int startedActivities;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        registerActivityLifecycleCallbacks(this);
        // the images of shows and songs (notification, player, tiles) load through Fresco
        Fresco.initialize(this);
    }

    /** WorkManager starts when first asked for (the reminders' periodic check). */
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * True while no activity of the app is started.
     */
    public static boolean isAppBackground() {
        return startedActivities == 0;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivities--;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
