package com.telberia.tamiaulia;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the tests: starts services from their intents, runs the services they
 * start, and hears the local broadcasts.
 */
public abstract class ServiceHost {

    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new CopyOnWriteArrayList<Intent>();
    private final List<ServiceController<?>> controllers = new ArrayList<ServiceController<?>>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    /**
     * Hears the given broadcast actions from now on.
     */
    void listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
            filter.addAction(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    /**
     * Starts the service with the intent, as Android does, and keeps it to destroy after the test.
     */
    <T extends Service> T start(Class<T> serviceClass, Intent intent) {
        ServiceController<T> controller = Robolectric.buildService(serviceClass, intent).create();
        controllers.add(controller);
        return controller.startCommand(0, 1).get();
    }

    /**
     * Runs the service that the app started first of those not run yet, with the intent it was
     * started with.
     */
    @SuppressWarnings("unchecked")
    Service runStartedService() throws ClassNotFoundException {
        Intent intent = shadowOf(app).getNextStartedService();
        return start((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()), intent);
    }

    /**
     * Lets the main thread run until the condition holds.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline)
                fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /**
     * Waits for the first broadcast of the action and gives it.
     */
    Intent await(String action) throws InterruptedException {
        await(() -> received(action) != null);
        return received(action);
    }

    Intent received(String action) {
        for (Intent intent : broadcasts) {
            if (action.equals(intent.getAction()))
                return intent;
        }
        return null;
    }

    @After
    public void stopServices() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        for (ServiceController<?> controller : controllers)
            controller.destroy();
    }
}
