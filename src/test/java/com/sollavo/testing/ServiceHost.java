package com.sollavo.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The host's part for one service: it creates the service when an intent first starts it and
 * hands it each intent the app starts it with, as Android does.
 */
public class ServiceHost<S extends Service> {

    private final Class<S> type;
    private ServiceController<S> controller;
    private int startId;

    public ServiceHost(Class<S> type) {
        this.type = type;
    }

    public S service() {
        return controller != null ? controller.get() : null;
    }

    /** Creates the service now, as a bind would. */
    public S create() {
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
        }
        return controller.get();
    }

    /** Delivers the intents started so far; intents for other components are dropped. */
    public void deliver() {
        Application app = ApplicationProvider.getApplicationContext();
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName())) {
                create();
                controller.withIntent(intent).startCommand(0, ++startId);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Delivers intents and runs the main looper until the condition holds; fails after 20 s. */
    public void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            deliver();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
            // the device's clock runs as real time does
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    public void destroy() {
        if (controller != null) {
            controller.destroy();
        }
    }
}
