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

    /** One server for all the tests of a run, so that the URLs the app keeps stay good. */
    private static StationServer server;
    private static int port;
    private static boolean running;

    @Override
    protected void before() throws Throwable {
        FreshProcess.start();
        if (!running) {
            restart();
        }
        pointAppAt(server.getBaseUrl());
    }

    @Override
    protected void after() {
        if (!running) {
            try {
                restart();
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Starts the server again, on the port it had. */
    public void restart() throws java.io.IOException {
        server = StationServer.start(port);
        port = server.getPort();
        running = true;
    }

    /** Stops the server, as when it can't be reached; the next test finds it running again. */
    public void stop() {
        server.stop();
        running = false;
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
