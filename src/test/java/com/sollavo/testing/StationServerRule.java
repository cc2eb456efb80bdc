package com.sollavo.testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.test.core.app.ApplicationProvider;

import com.sollavo.core.clients.SollavoClient;
import com.sollavo.core.models.Model;
import com.sollavo.core.requests.ModelRequest;
import com.sollavo.stubs.server.StationServer;

import org.junit.rules.ExternalResource;

import java.time.Duration;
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
     * Sends the request and waits for its answer: the model, or the failure as an AssertionError.
     */
    @SuppressWarnings("unchecked")
    public static <M extends Model> M send(ModelRequest request) throws InterruptedException {
        Object[] result = new Object[1];
        request.send(new ModelRequest.ResponseHandler() {
            @Override
            public void onSuccess(ModelRequest r, Model model) {
                result[0] = model != null ? model : "no model";
            }

            @Override
            public void onFailure(ModelRequest r, Throwable error, String content) {
                result[0] = new AssertionError(content, error);
            }
        });
        await(() -> result[0] != null);
        if (result[0] instanceof AssertionError) {
            throw (AssertionError) result[0];
        }
        return result[0] instanceof Model ? (M) result[0] : null;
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
            Thread.sleep(5);
            // the device's clock runs as real time does
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
        }
    }
}
