package com.MELTEREL;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Does the device's part for the app under Robolectric: starts its activities, binds and runs the
 * services it asks for, runs background tasks, delivers what is posted to the main thread, and plays
 * the asset files (three seconds each; "asset" to the metadata shadow).
 */
final class Host {

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private final List<ActivityController<Activity>> activities = new ArrayList<>();

    Host() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        try {
            for (String asset : app.getAssets().list("audio")) {
                try (android.content.res.AssetFileDescriptor descriptor = app.getAssets().openFd("audio/" + asset)) {
                    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(descriptor), new ShadowMediaPlayer.MediaInfo(3000, 0));
                }
            }
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        bind(AudioCacheService.class, "com.MELTEREL.AudioCache.action.START");
        bind(AudioService.class, "com.MELTEREL.audio.action.START", "com.MELTEREL.audio.action.PLAY");
    }

    /**
     * Creates the service and hands its binder to the app's binds with these actions.
     */
    private void bind(Class<? extends Service> type, String... actions) {
        Service service = Robolectric.buildService(type).create().get();
        services.put(type, service);
        for (String action : actions) {
            Intent intent = new Intent(action, null, app, type);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
        }
    }

    /**
     * Runs the services the app started, and those they start in turn, until none is left.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    void run() throws Exception {
        idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            Class type = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(type)) {
                ServiceController controller = Robolectric.buildService(type, intent).create();
                Method handler = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handler.setAccessible(true);
                handler.invoke(controller.get(), intent);
                controller.destroy();
            } else {
                services.computeIfAbsent(type, t -> (Service) Robolectric.buildService((Class) t).create().get()).onStartCommand(intent, 0, 1);
            }
        }
    }

    /**
     * Starts the app the way its launcher icon does.
     */
    Activity start() throws Exception {
        return open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).get();
    }

    /**
     * Starts the activity the intent names and runs what it starts.
     */
    ActivityController<Activity> open(Intent intent) throws Exception {
        ActivityController<Activity> activity = launch(intent);
        run();
        return activity;
    }

    /**
     * Starts the activity the intent names; what it starts waits for run().
     */
    @SuppressWarnings("unchecked")
    ActivityController<Activity> launch(Intent intent) throws Exception {
        ActivityController<Activity> activity = Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
        activities.add(activity);
        return activity;
    }

    /**
     * Closes the activities still open, so that none goes on receiving the app's broadcasts in later
     * tests (LocalBroadcastManager outlives the test's application).
     */
    void close() {
        for (ActivityController<Activity> activity : activities) {
            if (!activity.get().isDestroyed()) activity.pause().stop().destroy();
        }
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
