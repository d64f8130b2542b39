package com.lorlatia.materialcue.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.lorlatia.materialcue.R;
import com.lorlatia.materialcue.dto.Overlay;
import com.lorlatia.materialcue.ui.main.MainActivity;

/**
 * Encapsulates the logic of displaying notifications
 */
public final class ServiceNotifier {

    /**
     * Last state
     */
    ServiceState currentState;
    /**
     * Whether notifications are suppressed unless the state forces a refresh
     */
    boolean suppressed;

    private Service service;
    private NotificationManager notificationManager;
    private int accentColor;
    private String showOverlayLabel;
    private String hideOverlayLabel;
    private String nextOverlayLabel;

    /**
     * Create a notifier and initialize commonly used resources
     */
    public ServiceNotifier(Service service) {
        this.service = service;
        notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        Resources res = service.getResources();
        accentColor = res.getColor(R.color.notification);

        // Labels are resolved once here and reused by every rebuild; the _api23 variants are
        // chosen from M on.
        boolean marshmallowOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
        showOverlayLabel = service.getString(marshmallowOrLater ? R.string.n_show_overlay_api23 : R.string.n_show_overlay);
        hideOverlayLabel = service.getString(marshmallowOrLater ? R.string.n_hide_overlay_api23 : R.string.n_hide_overlay);
        nextOverlayLabel = service.getString(marshmallowOrLater ? R.string.n_next_overlay_api23 : R.string.n_next_overlay);
    }

    /**
     * Displays proper notification for given state
     *
     * @param state Service's current state
     */
    public final void onStateChanged(ServiceState state) {
        // The state is stored before the suppression check, so the last state is kept even when
        // nothing is posted.
        currentState = state;
        if (suppressed && state != null && !state.forceRefresh) {
            return;
        }

        // No state or state type 0 removes the notification
        if (state == null || state.type == 0) {
            cancelNotification();
            return;
        }

        // Every branch posts under id 1, so each state replaces the previous notification; a type
        // with no case posts nothing and leaves the old one in place.
        Notification notification = null;
        String text;
        Overlay overlay = state.overlay;
        switch (state.type) {
            case -1:
                // Error
                text = service.getString(R.string.n_error);
                NotificationCompat.Builder builder = createBaseBuilder();
                // Overwrites the accentColor that createBaseBuilder set with the error color,
                // so this must come after the base builder is made.
                builder.setColor(service.getResources().getColor(R.color.notification_error));
                notification = builder.setSmallIcon(R.drawable.ic_grid_off)
                        .setContentText(text)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                        .setAutoCancel(true)
                        .build();
                notificationManager.notify(1, notification);
                // Clearing currentState keeps an error from being treated as the last state.
                currentState = null;
                break;
            case 4:
                // No overlay shown
                PendingIntent showActionIntent = createActionIntent("com.lorlatia.materialcue.action.SHOW_OVERLAY", state.overlay);
                text = service.getString(R.string.n_no_overlay);
                notification = createBaseBuilder()
                        .setContentText(text)
                        .addAction(R.drawable.ic_grid_on, showOverlayLabel, showActionIntent)
                        .build();
                notificationManager.notify(1, notification);
                break;
            case 7:
                // Remote connected
                PendingIntent disconnectActionIntent = createActionIntent("com.lorlatia.materialcue.action.DISCONNECT_REMOTE", null);
                text = service.getString(R.string.n_remote_connected);
                notification = createBaseBuilder()
                        .setContentText(text)
                        .addAction(R.drawable.ic_close, service.getString(R.string.n_disconnect), disconnectActionIntent)
                        .build();
                // Posting through startForeground with the same id 1 makes this the service's
                // foreground notification; later notify(1) calls replace its content.
                service.startForeground(1, notification);
                break;
            case 1:
                // Looping: put overlay title in notification title
                text = overlay.title;
                PendingIntent hideActionIntent = createActionIntent("com.lorlatia.materialcue.action.HIDE_OVERLAY", overlay);
                PendingIntent nextActionIntent = createActionIntent("com.lorlatia.materialcue.action.NEXT_OVERLAY", null);
                notification = createBaseBuilder()
                        .setContentText(text)
                        .setSubText(service.getString(R.string.n_overlay_index, state.overlayIndex, state.overlayCount))
                        .addAction(R.drawable.ic_grid_off, hideOverlayLabel, hideActionIntent)
                        .addAction(R.drawable.ic_loop, nextOverlayLabel, nextActionIntent)
                        .build();
                notificationManager.notify(1, notification);
                break;
            case 2:
                // Overlay selected
                showOverlayNotification(state.overlay, false);
                break;
            case 3:
                // Overlay selected with the option to return to the loop
                showOverlayNotification(state.overlay, true);
                break;
            case 5:
                // Overlay preview
                PendingIntent setActionIntent = createActionIntent("com.lorlatia.materialcue.action.SET_OVERLAY", null);
                text = overlay.title.isEmpty() ? service.getString(R.string.n_untitled_overlay) : overlay.title;
                notification = createBaseBuilder()
                        .setContentText(service.getString(R.string.n_overlay_preview, text))
                        .addAction(R.drawable.ic_close, service.getString(R.string.hide_preview), setActionIntent)
                        .build();
                notificationManager.notify(1, notification);
                break;
        }


    }

    /**
     * Displays notification after new overlay has been set
     */
    private void showOverlayNotification(Overlay overlay, boolean scheduled) {
        String text;
        PendingIntent hideActionIntent = createActionIntent("com.lorlatia.materialcue.action.HIDE_OVERLAY", overlay);
        // overlay must be non-null; an empty title falls back to n_untitled_overlay.
        text = overlay.title.isEmpty() ? service.getString(R.string.n_untitled_overlay) : overlay.title;
        NotificationCompat.Builder builder = createBaseBuilder()
                .setContentText(text)
                .addAction(R.drawable.ic_grid_off, hideOverlayLabel, hideActionIntent);
        // Scheduled overlays get a second button that returns to the loop.
        if (scheduled) {
            PendingIntent restoreActionIntent = createActionIntent("com.lorlatia.materialcue.action.RESTORE_OVERLAY", null);
            builder.addAction(R.drawable.ic_back_to, service.getString(R.string.n_back_to_loop), restoreActionIntent);
        }
        Notification notification = builder.build();
        notificationManager.notify(1, notification);
    }

    /**
     * Create a base notification builder common for all states
     *
     * @return an instance of the notification builder
     */
    private NotificationCompat.Builder createBaseBuilder() {
        // Tapping on content opens main app, just in case the user does not have access to control buttons
        Intent mainActivityIntent = new Intent(service, MainActivity.class);
        mainActivityIntent.setAction(Intent.ACTION_MAIN);
        mainActivityIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every build.
        PendingIntent contentIntent = PendingIntent.getActivity(service, 0, mainActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Dismissing the notification stops the service
        PendingIntent cancelIntent = createActionIntent("com.lorlatia.materialcue.action.STOP_SERVICE", null);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(service)
                .setContentTitle(service.getString(R.string.n_title));
        builder.setColor(accentColor);
        builder = builder.setSmallIcon(R.drawable.ic_grid_on);
        builder.setCategory("service");
        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        builder = builder.setAutoCancel(false);
        builder.setShowWhen(false);
        builder.setContentIntent(contentIntent);
        builder.setDeleteIntent(cancelIntent);
        return builder;
    }

    /**
     * Cancels the service's notification
     */
    final void cancelNotification() {
        // Removes whatever was posted under id 1, the only id this notifier uses.
        notificationManager.cancel(1);
    }

    /**
     * Creates an Intent for action buttons in the notification that will be handled by MaterialCueOverlayService
     *
     * @param action The action to perform
     * @param overlay in some cases it is required to pass the overlay object to the service
     * @return The PendingIntent that could be added to the action button
     */
    private PendingIntent createActionIntent(String action, Overlay overlay) {
        Intent executeIntent = new Intent(service, MaterialCueOverlayService.class);
        executeIntent.setAction(action);
        if (overlay != null) {
            executeIntent.putExtra("com.lorlatia.materialcue.extra.OVERLAY", overlay);
        }
        // PendingIntents match by action and request code, not by extras, so each action gets one
        // shared intent; FLAG_UPDATE_CURRENT replaces its extras, and a HIDE_OVERLAY button
        // carries the overlay of the latest build.
        return PendingIntent.getService(service, 0, executeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

}
