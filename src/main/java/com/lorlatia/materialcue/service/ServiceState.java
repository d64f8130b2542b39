package com.lorlatia.materialcue.service;

import com.lorlatia.materialcue.dto.Overlay;

/**
 * Holds the state of the service. This is used for updating the service's notification.
 */
public final class ServiceState {

    /**
     * Index of the current overlay in the loop
     */
    int overlayIndex;

    /**
     * Number of overlays in the loop
     */
    int overlayCount;

    /**
     * Read by ServiceNotifier for types 1, 2, 3 and 5, which dereference its title, so it must be
     * set for those types.
     */
    Overlay overlay;

    /**
     * Whether the notification is shown even if the notifier is suppressed
     */
    boolean forceRefresh;

    /**
     * Current state of the service. This is used to determine which notification should be displayed (or avoided).
     */
    int type;

    public ServiceState(int type) {this.type = type;}
}
