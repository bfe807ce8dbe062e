package com.belvetra.musicayletras.baruwe;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The host's part that Robolectric leaves out: each intent the app starts reaches a real instance
 * of its service, in order, and bindService is answered with the real service's binder.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    /** Robolectric also lists bound intents as started; these two are only ever bound. */
    private final List<Intent.FilterComparison> bindOnly = new ArrayList<>();
    private int startId;

    Host() {
        resetStatics();
        offerBinder(new Intent("com.belvetra.musicayletras.baruwe.audio.action.START", null, app, AudioService.class));
        offerBinder(new Intent("com.belvetra.musicayletras.baruwe.audio.action.PLAY", null, app, AudioService.class));
        offerBinder(new Intent(app, AudioCacheService.class));
        bindOnly.add(new Intent.FilterComparison(new Intent("com.belvetra.musicayletras.baruwe.audio.action.START", null, app, AudioService.class)));
        bindOnly.add(new Intent.FilterComparison(new Intent(app, AudioCacheService.class)));
    }

    /**
     * Robolectric keeps static fields from one test to the next, so the process-wide singletons
     * start empty as in a new process.
     */
    private static void resetStatics() {
        try {
            for (Field field : new Field[] {LocalBroadcastManager.class.getDeclaredField("mInstance"),
                    AudioCacheService.class.getDeclaredField("caches")}) {
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        Audio458308_PlaylistManager.setLoadedPlaylist(null);
    }

    /** Robolectric matches a bind by the intent's action, data and component. */
    private void offerBinder(Intent intent) {
        Service service;
        try {
            service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return type.cast(service);
    }

    /** Opens the activity that the manifest names for the launcher, through its whole start. */
    ActivityController<Audio458308> launch() throws ClassNotFoundException {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Audio458308> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Audio458308.class);
        ActivityController<Audio458308> controller = Robolectric.buildActivity((Class<Audio458308>) type, launch).setup();
        deliver();
        return controller;
    }

    /** Lays the screen out 480 px wide, as a window would, so the list has its rows; returns its root. */
    static View layout(Activity screen, int height) {
        View root = screen.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, height);
        return root;
    }

    /** Hands every started intent to its service and runs the main looper, once. */
    void deliver() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (bindOnly.contains(new Intent.FilterComparison(intent))) {
                continue;
            }
            try {
                service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class))
                        .onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Delivers and waits (the services work on their own threads) until done holds or 10 s pass. */
    boolean runUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            deliver();
            if (done.getAsBoolean()) {
                // What the services posted before the condition came true is handed on too.
                deliver();
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }
}
