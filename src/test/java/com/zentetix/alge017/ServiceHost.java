package com.zentetix.alge017;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part that Android plays: Robolectric only records the services that the app starts and
 * binds, so this creates each service, hands it the intents sent to it and lets the app bind it.
 */
final class ServiceHost
{
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<>();
    /**
     * Start ids grow across all services of this host, the first being 1.
     */
    private int startId;

    @SuppressWarnings("unchecked")
    <S extends Service> S service(Class<S> serviceClass)
    {
        // One instance per class, created once and reused, so later starts and binds reach the
        // same object.
        return (S) services.computeIfAbsent(serviceClass.getName(),
            name -> Robolectric.buildService(serviceClass).create().get());
    }

    /** Lets the app bind the service, as Android would. */
    <S extends Service> S bindable(Class<S> serviceClass)
    {
        S service = service(serviceClass);
        // onBind runs once here; its binder is what the app's bindService receives.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, serviceClass),
            service.onBind(new Intent(app, serviceClass)));
        return service;
    }

    /** Hands each start request recorded since the last call to the service it names. */
    void deliverStartedServices()
    {
        Intent intent;
        // Drains the queue until null, so services started while others handle their intents are
        // delivered too.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                Class<? extends Service> serviceClass =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                service(serviceClass).onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                // An intent naming a class not on the classpath fails the test.
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Runs the app's main thread, its clock keeping pace with the real one, and delivers started
     * services until the condition holds.
     */
    void await(BooleanSupplier condition)
    {
        // The condition is checked before each round; 2000 rounds of at least 10 ms each wait
        // about 20 s before giving up.
        for (int wait = 0; wait < 2000 && !condition.getAsBoolean(); wait++) {
            deliverStartedServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                // The real sleep lets background threads and the local servers move on.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A last check, so a condition that became true in the final round still passes.
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Records the broadcasts of the given actions. */
    List<Intent> record(String... actions)
    {
        List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // Broadcasts carrying the default category must find it in the filter; those with none
        // match anyway.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                received.add(intent);
            }
        }, filter);
        return received;
    }
}
