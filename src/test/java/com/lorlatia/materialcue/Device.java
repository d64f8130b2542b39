/*
 * Stands in for the system around the app under Robolectric. It builds and creates the overlay
 * service once, and registers it so the app's binds to it receive its binder. It also makes
 * loaders' background work run at once. launch builds an activity and then calls settle, which
 * repeatedly idles the main looper and hands each started service intent to the matching service
 * until no work or intents remain. Construct one Device per app instance, and call settle after
 * anything that may start services or post work.
 */
package com.lorlatia.materialcue;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.lorlatia.materialcue.service.CueDatabaseService;
import com.lorlatia.materialcue.service.MaterialCueOverlayService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the part of the Android system for the app under Robolectric: it runs the services the
 * app starts and binds, runs loaders' background work, and idles the main looper until the app
 * has nothing left to do.
 */
public final class Device {

    public final MaterialCueApplication app;
    public final MaterialCueOverlayService overlayService;
    private final ServiceController<MaterialCueOverlayService> overlayController;
    /**
     * Counts startCommand calls, so each delivery to the overlay service gets a fresh, rising
     * start id beginning at 1.
     */
    private int startId;

    public Device() {
        app = (MaterialCueApplication) RuntimeEnvironment.getApplication();
        // Loaders' background work runs at once, so each settle() sees its result.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // create() runs onCreate once; this one instance then serves both binds and started
        // commands.
        overlayController = Robolectric.buildService(MaterialCueOverlayService.class).create();
        overlayService = overlayController.get();
        ShadowApplication shadowApp = shadowOf(app);
        // onBind is called once here with a null intent, and that one binder is returned for every
        // bind to the overlay service's component.
        shadowApp.setComponentNameAndServiceForBindService(
                new ComponentName(app, MaterialCueOverlayService.class), overlayService.onBind(null));
    }

    /**
     * Launches MainActivity as the launcher does and lets its loaders finish.
     */
    public <T extends Activity> ActivityController<T> launch(Class<T> activityClass, Intent intent) {
        // setup() carries the activity through create, start, postCreate, resume and visible;
        // settle then runs what those steps queued.
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        settle();
        return controller;
    }

    public Intent launcherIntent() {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /**
     * Delivers every started service intent and idles the main looper until nothing is pending.
     */
    public void settle() {
        // At most 50 rounds, so services that keep starting each other cannot loop forever; settle
        // then returns with work possibly still pending.
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            // getNextStartedService removes the intent from the queue, so each one is delivered
            // once.
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                // Idle again before deciding, since the last service handled may have posted work
                // that starts another service.
                shadowOf(Looper.getMainLooper()).idle();
                // peek looks without removing, so a newly started intent waits for the next round.
                if (shadowOf(app).peekNextStartedService() == null) {
                    return;
                }
                continue;
            }
            // Robolectric lists binds among started services too; the app starts its own services
            // only with an action.
            if (intent.getAction() == null || intent.getComponent() == null) {
                // Skipped intents are already off the queue and are never revisited.
                continue;
            }
            String service = intent.getComponent().getClassName();
            if (service.equals(MaterialCueOverlayService.class.getName())) {
                // The one existing instance receives the intent, with a start id that grows per
                // call.
                overlayController.withIntent(intent).startCommand(0, ++startId);
            } else if (service.equals(CueDatabaseService.class.getName())) {
                // Each database intent gets a new service instance that is created and handles
                // that one intent synchronously.
                Robolectric.buildIntentService(CueDatabaseService.class, intent).create().handleIntent();
            }
        }
    }

}
