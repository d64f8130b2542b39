/*
 * Owns the overlay window, the notification notifier and one current controller, and routes start
 * intents to them. Stop and disconnect tear down the controller and stop the service.
 * Connect-remote replaces any controller with a RemoteSessionController. Every other action goes
 * to a CursorOverlayController created on first use. Controllers report back through
 * ServiceCallback: rhythms go to the window, states to the notifier, and onStop stops the service.
 * Each controller is registered as a preference listener when created and unregistered when
 * replaced or stopped, while the window listens from onCreate to onDestroy.
 */
package com.lorlatia.materialcue.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.lorlatia.materialcue.R;
import com.lorlatia.materialcue.common.Analytics;
import com.lorlatia.materialcue.common.Preferences;
import com.lorlatia.materialcue.dto.Overlay;
import com.lorlatia.rhythm.RhythmOverlay;

/**
 * Service that is responsible for hooking and showing/hiding actual overlay
 */
public class MaterialCueOverlayService extends Service implements OverlayServiceApi.ServiceCallback {

    /**
     * Only set, connect and stop have starter helpers here. Any action other than stop, disconnect
     * or connect-remote is handed to the current controller, or to a new CursorOverlayController
     * when there is none.
     */
    private static final String ACTION_SET_OVERLAY = "com.lorlatia.materialcue.action.SET_OVERLAY";
    private static final String ACTION_CONNECT_REMOTE = "com.lorlatia.materialcue.action.CONNECT_REMOTE";
    private static final String ACTION_DISCONNECT_REMOTE = "com.lorlatia.materialcue.action.DISCONNECT_REMOTE";
    private static final String ACTION_STOP_SERVICE = "com.lorlatia.materialcue.action.STOP_SERVICE";

    private static final String EXTRA_OVERLAY = "com.lorlatia.materialcue.extra.OVERLAY";

    /**
     * Start service for setting the given overlay.
     *
     * @param context The context to start service from
     * @param overlay Overlay to show
     */
    public static void startSetOverlay(Context context, Overlay overlay) {
        final Intent intent = new Intent(context, MaterialCueOverlayService.class);
        intent.setAction(ACTION_SET_OVERLAY);
        intent.putExtra(EXTRA_OVERLAY, overlay);
        context.startService(intent);
    }

    /**
     * Start service to connect to a remote session and render its rhythms on the overlay.
     *
     * @param context The context to start service from
     */
    public static void connectRemote(Context context) {
        final Intent intent = new Intent(context, MaterialCueOverlayService.class);
        intent.setAction(ACTION_CONNECT_REMOTE);
        context.startService(intent);
    }

    /**
     * Request stopping the overlay service.
     *
     * @param context The context to start service from
     */
    public static void requestStop(Context context) {
        final Intent intent = new Intent(context, MaterialCueOverlayService.class);
        intent.setAction(ACTION_STOP_SERVICE);
        context.startService(intent);
    }

    /**
     * Stop the service unconditionally. Prefer {@link #requestStop} over this method
     *
     * @param context The context to stop service from
     */
    public static void stop(Context context) {
        // onDestroy still runs, so the controller, window and notification are cleaned up there.
        context.stopService(new Intent(context, MaterialCueOverlayService.class));
    }

    private SharedPreferences mPreferences;
    private ServiceNotifier mServiceNotifier;
    private OverlayWindow mOverlayWindow;
    private OverlayServiceApi mOverlayController;

    @Override
    public final void onRhythmChanged(RhythmOverlay rhythm) {
        OverlayWindow overlayWindow = mOverlayWindow;
        boolean rendered;
        // Without the overlay permission the window is never attached, and a toast is shown
        // instead. A null rhythm is passed on as is when the permission is present.
        if (!Preferences.hasOverlayPermission(overlayWindow.context)) {
            rendered = false;
        } else {
            if (!overlayWindow.overlayAttached) {
                overlayWindow.attach();
            }
            overlayWindow.background.setOverlay(rhythm);
            rendered = true;
        }
        if (!rendered) {
            Toast.makeText(this, R.string.error_cannot_render_in_service, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public final void onStateChanged(ServiceState newState) {
        mServiceNotifier.onStateChanged(newState);
    }

    @Override
    public final void onStop() {
        stopSelf();
    }

    /**
     * Acts only when the value changes. Passing true sets suppressed and cancels the notification;
     * passing false posts the notifier's last state again.
     */
    public final void setVisible(boolean visible) {
        ServiceNotifier notifier = mServiceNotifier;
        if (visible != notifier.suppressed) {
            notifier.suppressed = visible;
            if (notifier.suppressed) {
                notifier.cancelNotification();
            } else {
                notifier.onStateChanged(notifier.currentState);
            }
        }
    }

    @Override
    public void onCreate() {
        // The notifier and window must exist before any start command, because controllers call
        // back into both.
        mServiceNotifier = new ServiceNotifier(this);
        mOverlayWindow = new OverlayWindow(this);
        mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        mPreferences.registerOnSharedPreferenceChangeListener(mOverlayWindow);
    }

    @Override
    public void onDestroy() {
        // Stops the controller first, then removes the window. The notification is cancelled
        // unless there is no last state or the last state has type -1.
        if (mOverlayController != null) {
            mOverlayController.stopService();
            mPreferences.unregisterOnSharedPreferenceChangeListener(mOverlayController);
        }
        mOverlayWindow.detach();
        ServiceNotifier notifier = mServiceNotifier;
        if (notifier.currentState != null && notifier.currentState.type != -1) {
            notifier.cancelNotification();
        }
        mPreferences.unregisterOnSharedPreferenceChangeListener(mOverlayWindow);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent means a restart with nothing to do, so the service stops rather than run
        // without a request.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }

        final String action = intent.getAction();

        if (ACTION_STOP_SERVICE.equals(action) || ACTION_DISCONNECT_REMOTE.equals(action)) {
            stopForeground(true);
            if (mOverlayController != null) {
                if (ACTION_DISCONNECT_REMOTE.equals(action)) {
                    Analytics.from(this).sendEvent("Notification operations", "Remote session disconnected");
                }
                mOverlayController.stopService();
                mPreferences.unregisterOnSharedPreferenceChangeListener(mOverlayController);
                // Clearing the field keeps onDestroy from stopping and unregistering the same
                // controller a second time.
                mOverlayController = null;
            }
            stopSelf();
        } else if (ACTION_CONNECT_REMOTE.equals(action)) {
            // Any existing controller, including a cursor controller, is shut down first. After
            // this, every later action other than stop, disconnect or connect-remote goes to the
            // remote controller.
            if (mOverlayController != null) {
                mOverlayController.stopService();
                mPreferences.unregisterOnSharedPreferenceChangeListener(mOverlayController);
            }
            mOverlayController = new RemoteSessionController(this, this);
            mPreferences.registerOnSharedPreferenceChangeListener(mOverlayController);
            mOverlayController.onOverlaySelected(action, null);

        } else {
            if (mOverlayController == null) {
                mOverlayController = new CursorOverlayController(this, this);
                mPreferences.registerOnSharedPreferenceChangeListener(mOverlayController);
            }
            // Null when the intent carries no overlay extra; the controller receives it as is.
            Overlay overlay = intent.getParcelableExtra(EXTRA_OVERLAY);
            mOverlayController.onOverlaySelected(action, overlay);
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // User swept the app away; stop the service
        stopSelf();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Nothing is forwarded before the first start command creates a controller.
        if (mOverlayController != null) {
            mOverlayController.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onTrimMemory(int level) {
        if (mOverlayController != null) {
            mOverlayController.onLevel(level);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is created for each bind, and each one returns this same service instance.
        return new LocalBinder();
    }

    // Binder that hands the bound client this service
    public final class LocalBinder extends Binder {
        public MaterialCueOverlayService getService() {
            return MaterialCueOverlayService.this;
        }
    }

}
