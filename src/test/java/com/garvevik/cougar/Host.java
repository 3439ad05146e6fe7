/*
 * Keeps one live instance per service class in a static map. service() creates it on first use,
 * and bindable and settle both route to that same object, so binds, started intents and direct
 * test calls all reach one service. start must run first in each test: it clears the map and task
 * queue, resets the broadcast manager and routes AsyncTask work into the queue. settle then drains
 * the main looper, started services, queued tasks and IntentService worker loopers until a round
 * finds nothing left.
 */
package com.garvevik.cougar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Does the host's part that Android does on a device and Robolectric only records: binds the real
 * services the screen binds, runs started services through their real onStartCommand, waits for
 * IntentService workers and AsyncTasks, delivers local broadcasts, and lets MediaPlayer find media.
 */
final class Host {
    /**
     * Cleared by start; an IntentService's entry is dropped once it stops itself, so the next
     * service call builds a new one.
     */
    private static final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * AsyncTask jobs held until settle runs them, in the order they were queued.
     */
    private static final ArrayDeque<Runnable> tasks = new ArrayDeque<>();
    /**
     * Rises across all services, so each delivered intent gets a new start id.
     */
    private static int startId;

    static void start() {
        // The support library's LocalBroadcastManager is a static that would outlive this test's application.
        try {
            final Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        services.clear();
        tasks.clear();
        // AsyncTask jobs are queued instead of run, so they run only inside settle, on the test
        // thread.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        // Every data source reports a 500 ms duration and so counts as playable; tests may replace
        // this provider.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(500, 0));
        final Application app = RuntimeEnvironment.getApplication();
        // Registered for binding up front, so binds made by the screen connect to the instances
        // service() returns.
        bindable(new Intent("com.garvevik.cougar.soundboard.action.START", null, app, SoundboardService.class));
        bindable(new Intent("com.garvevik.cougar.AudioCache.action.START", null, app, AudioCacheService.class));
    }

    private static void bindable(Intent intent) {
        // Registers the onBind result of the cached instance as the binder for this intent.
        final Service service = service(intentClass(intent));
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, intent.getComponent(), service.onBind(intent));
    }

    /** Records the local broadcasts PREFIX + each name, in the default category that the app sends them in. */
    static List<Intent> broadcasts(String prefix, String... names) {
        final List<Intent> received = new ArrayList<>();
        final IntentFilter filter = new IntentFilter();
        for (String name : names) {
            filter.addAction(prefix + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // LocalBroadcastManager delivers through the main looper, so the list fills only when that
        // looper idles, as in settle.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /**
     * Runs the main activity through create, start and resume with a launcher intent, then settles
     * so the services and tasks it started have run.
     */
    static ActivityController<Audio71102> launch() {
        final Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(RuntimeEnvironment.getApplication(), Audio71102.class));
        final ActivityController<Audio71102> controller = Robolectric.buildActivity(Audio71102.class, launcher).setup();
        settle();
        return controller;
    }

    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> cls) {
        Service service = services.get(cls);
        if (service == null) {
            service = Robolectric.buildService(cls).create().get();
            services.put(cls, service);
        }
        return (T) service;
    }

    /**
     * Stops after a round that did no work, or after 200 rounds, so work that keeps requeueing
     * itself cannot hang a test; in that case it returns without error.
     */
    static void settle() {
        final Application app = RuntimeEnvironment.getApplication();
        for (int round = 0; round < 200; round++) {
            boolean busy = false;
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            // Each started intent goes to the real onStartCommand of the cached instance for its
            // component, with a rising start id.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                service(intentClass(intent)).onStartCommand(intent, 0, ++startId);
                busy = true;
            }
            Runnable task;
            while ((task = tasks.poll()) != null) {
                task.run();
                busy = true;
            }
            // An IntentService that stopped itself once its queue ran dry is destroyed, as on a device.
            for (Service service : services.values().toArray(new Service[0])) {
                if (service instanceof IntentService) {
                    // Runs the intents queued on the service's worker looper.
                    shadowOf(workerLooper((IntentService) service)).idle();
                    if (shadowOf(service).isStoppedBySelf()) {
                        service.onDestroy();
                        services.remove(service.getClass());
                    }
                }
            }
            // This second idle delivers what services and tasks posted; the exit then needs a
            // round with no work and no started intent or task left over.
            shadowOf(Looper.getMainLooper()).idle();
            if (!busy && shadowOf(app).peekNextStartedService() == null && tasks.isEmpty()) {
                return;
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> intentClass(Intent intent) {
        try {
            return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * IntentService's private mServiceLooper is the looper its worker handler runs on.
     */
    private static Looper workerLooper(IntentService service) {
        try {
            final Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            return (Looper) field.get(service);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
