package com.ixlelix.laguslankoffline;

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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Plays Android's part for the app under Robolectric: starts Audio486899, connects the services
 * that it binds, runs the services that its intents start (one instance each) and waits for their
 * work. AsyncTasks run at once on the calling thread.
 */
final class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    ActivityController<Audio486899> controller;
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private final Set<Intent.FilterComparison> bindIntents = new HashSet<>();
    private int startId;

    /**
     * A fresh process: no cache maps, playlist or broadcast receivers left from an earlier start.
     */
    AppHost() {
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cachesByKey", null);
        Audio486899_PlaylistManager.setCurrentPlaylist(null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        bindable(AudioService.class, new Intent("com.ixlelix.laguslankoffline.audio.action.START", null, app, AudioService.class));
        bindable(AudioCacheService.class, new Intent(app, AudioCacheService.class));
    }

    /**
     * Starts the screen as Android does and lets everything it starts run.
     */
    Audio486899 start() {
        controller = Robolectric.buildActivity(Audio486899.class).setup();
        settle();
        return controller.get();
    }

    /**
     * Stops the screen and ends the services, as when the app's process ends; what they start on
     * the way out still runs.
     */
    void stop() {
        controller.pause().stop().destroy();
        settle();
        ServiceController<?>[] ended = services.values().toArray(new ServiceController<?>[0]);
        services.clear();
        for (ServiceController<?> service : ended) {
            service.destroy();
        }
        settle();
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = services.get(serviceClass);
        if (controller == null) {
            controller = Robolectric.buildService(serviceClass).create();
            services.put(serviceClass, controller);
        }
        return (T) controller.get();
    }

    private void bindable(Class<? extends Service> serviceClass, Intent intent) {
        bindIntents.add(new Intent.FilterComparison(intent));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, serviceClass), service(serviceClass).onBind(intent));
    }

    /**
     * Hands each started intent to its service, without waiting for the service's work.
     */
    boolean deliverStarted() {
        boolean delivered = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (bindIntents.contains(new Intent.FilterComparison(intent))) {
                continue;
            }
            try {
                Class<? extends Service> serviceClass =
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                service(serviceClass).onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException ex) {
                throw new IllegalStateException(ex);
            }
            delivered = true;
        }
        return delivered;
    }

    /** Adds each local broadcast of one of these actions (category DEFAULT) to into. */
    static void collect(Context context, List<Intent> into, String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                into.add(intent);
            }
        }, filter);
    }

    /**
     * Runs the main looper, the started services and their worker threads until all is quiet.
     */
    void settle() {
        for (int round = 0; round < 500; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = deliverStarted();
            for (ServiceController<? extends Service> service : services.values()) {
                if (service.get() instanceof IntentService) {
                    Looper looper = ReflectionHelpers.getField(service.get(), "mServiceLooper");
                    if (looper != null) {
                        // idle() also waits for the job that the worker is running now, which
                        // isIdle() doesn't see.
                        busy |= !shadowOf(looper).isIdle();
                        shadowOf(looper).idle();
                    }
                }
            }
            if (!busy && shadowOf(Looper.getMainLooper()).isIdle() && (shadowOf(app).peekNextStartedService() == null)) {
                return;
            }
        }
        throw new IllegalStateException("the app did not settle");
    }
}
