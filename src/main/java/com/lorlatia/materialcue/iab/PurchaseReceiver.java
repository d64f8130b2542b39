/*
 * Forwards each received broadcast to a listener without reading the intent.
 */
package com.lorlatia.materialcue.iab;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class PurchaseReceiver extends BroadcastReceiver {

    private final Listener listener;

    public interface Listener {
        void onAction();
    }

    public PurchaseReceiver(Listener listener) {
        this.listener = listener;
    }

    @Override
    public final void onReceive(Context aContext, Intent aIntent) {
        // A null listener is allowed; broadcasts are then ignored.
        if (null != listener) {
            listener.onAction();
        }
    }
}
