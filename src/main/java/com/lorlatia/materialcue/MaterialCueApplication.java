/*
 * Application object that starts crash reporting, listens for purchase-update broadcasts and
 * builds the billing state at startup and again on each broadcast. It keeps the current billing
 * state and a remote flag, and pushes every change to its own listener list. The analytics
 * dispatcher is created lazily on first request under double-checked locking. It is then
 * registered in both lists and given the current values right away.
 */
package com.lorlatia.materialcue;

import android.app.Application;
import android.content.IntentFilter;

import com.lorlatia.materialcue.common.Analytics;
import com.lorlatia.materialcue.iab.BillingFactory;
import com.lorlatia.materialcue.iab.BillingState;
import com.lorlatia.materialcue.iab.BillingStateListener;
import com.lorlatia.materialcue.iab.PurchaseReceiver;
import com.lorlatia.materialcue.service.FlagListener;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.List;

/**
 * Application object for Material Cue that implements handlers for library initialization, purchase state changes and
 * lazy-loads dispatcher that propagates events to the whole app via the common interface
 */
public class MaterialCueApplication extends Application
        implements Analytics.AnalyticsProvider, PurchaseReceiver.Listener, BillingStateListener {

    /**
     * Replaced as a whole by initBilling and by each onBillingStateChanged callback.
     */
    protected BillingState billingState;
    /**
     * Notified in insertion order whenever the billing state changes.
     */
    protected List<BillingStateListener> billingListeners = new ArrayList<>(4);

    protected boolean remoteFlag;
    protected List<FlagListener> statusListeners = new ArrayList<>(2);

    protected volatile Analytics analyticsInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        // Crash reporting starts before the receiver and billing are set up, so it is active while
        // they run.
        Fabric.with(this, new Crashlytics());
        // PurchaseReceiver gets the application as its listener; onAction below is the callback
        // that leads back here.
        registerReceiver(new PurchaseReceiver(this),
            new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED"));

        initBilling();
    }

    /*
     * Listener stuff for billing and config
     */

    public final BillingState getBillingState() {
        return billingState;
    }

    @Override
    public final void onBillingStateChanged(BillingState state) {
        this.billingState = state;
        // The size is read once, so a listener added during the loop is not called in this pass.
        int size = billingListeners.size();
        for (int i = 0; i < size; i++) {
            billingListeners.get(i).onBillingStateChanged(state);
        }
    }

    @Override
    public final void onAction() {
        // Each purchase broadcast rebuilds the billing state from scratch.
        initBilling();
    }

    private void initBilling() {
        // The application goes in as both arguments. It is a BillingStateListener, so later
        // changes can arrive through onBillingStateChanged.
        billingState = BillingFactory.create(this, this);
    }

    public final void setRemoteFlag(boolean newStatus) {
        this.remoteFlag = newStatus;
        int size = statusListeners.size();
        for (int i = 0; i < size; i++) {
            statusListeners.get(i).onToggle(newStatus);
        }
    }

    public final void addStatusListener(FlagListener listener) {
        // A new listener gets the current flag at once instead of waiting for the next change.
        statusListeners.add(listener);
        if (listener != null) {
            listener.onToggle(remoteFlag);
        }
    }

    public final void removeStatusListener(FlagListener listener) {
        statusListeners.remove(listener);
    }

    /*
     * Analytics propagation
     */

    @Override
    public final Analytics getAnalytics() {
        // The volatile field is read once into a local, so the common path costs a single volatile
        // read.
        Analytics analyticsDispatcher = analyticsInstance;
        if (analyticsDispatcher == null) {
            synchronized (this) {
                // Checked again inside the lock because another thread may have created the
                // dispatcher while this one waited.
                analyticsDispatcher = analyticsInstance;
                if (analyticsDispatcher == null) {
                    GoogleAnalytics googleAnalytics = GoogleAnalytics.getInstance(this);
                    Tracker tracker = googleAnalytics.getDefaultTracker();
                    analyticsDispatcher = new Analytics(tracker);

                    // Cross-linking
                    billingListeners.add(analyticsDispatcher);
                    // The dispatcher missed earlier changes, so it receives the current state and
                    // flag as soon as it is linked.
                    analyticsDispatcher.onBillingStateChanged(billingState);
                    addStatusListener(analyticsDispatcher);
                    // Published last, so other threads see the dispatcher only after it is
                    // registered with both lists.
                    analyticsInstance = analyticsDispatcher;
                }
            }
        }
        return analyticsDispatcher;
    }
}
