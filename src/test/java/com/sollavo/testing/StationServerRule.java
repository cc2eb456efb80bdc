package com.sollavo.testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.test.core.app.ApplicationProvider;

import com.sollavo.core.clients.SollavoClient;
import com.sollavo.stubs.server.StationServer;

import org.junit.rules.ExternalResource;

import java.util.function.BooleanSupplier;

/**
 * Starts the stand-in station server on a free port and points the app's server setting at it.
 */
public class StationServerRule extends ExternalResource {

    private StationServer server;

    @Override
    protected void before() throws Throwable {
        restart();
    }

    /** Starts a new server on a free port and points the app at it. */
    public void restart() throws java.io.IOException {
        server = StationServer.start(0);
        pointAppAt(server.getBaseUrl());
    }

    @Override
    protected void after() {
        server.stop();
    }

    public StationServer server() {
        return server;
    }

    public static void pointAppAt(String baseUrl) {
        PreferenceManager.getDefaultSharedPreferences(ApplicationProvider.getApplicationContext())
                .edit().putString(SollavoClient.BASE_URL_KEY, baseUrl).commit();
    }

    /**
     * Runs the main looper until the condition holds; fails after ten seconds.
     */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }
}
