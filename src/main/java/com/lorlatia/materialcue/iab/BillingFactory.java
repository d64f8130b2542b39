/*
 * Binds to the store's billing service, reads the owned in-app items once, and hands the listener
 * a BillingState derived from them. create returns UNKNOWN at once and binds with a Query, which
 * is also the ServiceConnection. When the service connects, Query runs queryInventory and then
 * stateOf, and passes the result to finish. finish is the single exit for a connection, a
 * disconnection, a null binding or a failed bind: it unbinds and calls the listener at most once.
 * Every failure along the way ends as UNKNOWN rather than as an exception to the caller.
 */
package com.lorlatia.materialcue.iab;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.List;

/**
 * Asks the Play Store which in-app items the user owns and turns the answer into a BillingState.
 */
public final class BillingFactory {

    public static final String SKU_INDIE = "tier_indie";
    public static final String SKU_PRO = "tier_pro";
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String STORE_PACKAGE = "com.android.vending";

    /**
     * The state assumed until the store answers, and when it cannot be reached.
     */
    public static final BillingState UNKNOWN = new BillingState(false, -1, "Unknown");

    private static final String TAG = "MaterialCueBilling";

    private BillingFactory() {}

    /**
     * Starts a query of the owned items. The listener gets the derived state once the store
     * answers, or UNKNOWN when it cannot be reached (at once if binding fails).
     *
     * @return UNKNOWN, the state until the store answers
     */
    public static BillingState create(Context context, BillingStateListener listener) {
        // The application context is used when there is one, so the bind is not tied to a context
        // that may go away before the store answers. finish later unbinds this same context.
        Context app = context.getApplicationContext();
        Query query = new Query(app != null ? app : context, listener);
        // The package is set because Android rejects implicit intents for bindService. Only the
        // store package can answer the bind.
        Intent intent = new Intent(BIND_ACTION).setPackage(STORE_PACKAGE);
        boolean bound;
        try {
            bound = query.context.bindService(intent, query, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            // A SecurityException is treated like a failed bind, so the listener still gets
            // UNKNOWN and the exception never reaches the caller.
            Log.w(TAG, "Billing service not allowed", e);
            bound = false;
        }
        if (!bound) {
            // The failed bind is reported synchronously, so the listener is called before create
            // returns.
            query.finish(UNKNOWN);
        }
        return UNKNOWN;
    }

    /**
     * Derives the state from the owned in-app items: Pro wins over Indie, anything else is Free.
     */
    static BillingState stateOf(Inventory inventory) {
        List<String> owned = inventory.getSkusOfType(ITEM_TYPE_INAPP);
        // Example: owning both tier_indie and tier_pro gives Pro, tier 2. Owning neither gives
        // Free, tier 0, still verified because the store answered.
        if (owned.contains(SKU_PRO)) {
            return new BillingState(true, 2, "Pro");
        } else if (owned.contains(SKU_INDIE)) {
            return new BillingState(true, 1, "Indie");
        }
        return new BillingState(true, 0, "Free");
    }

    /**
     * Reads the owned in-app items from the store.
     *
     * @throws IabException when the store answers with an error or with malformed data
     */
    static Inventory queryInventory(IInAppBillingService service, String packageName)
            throws RemoteException, IabException {
        Bundle owned = service.getPurchases(3, packageName, ITEM_TYPE_INAPP, null);
        if (owned == null) {
            throw new IabException(6, "No answer to the owned items query.");
        }
        // A missing code means OK; the store sends it as an int or a long.
        Object code = owned.get("RESPONSE_CODE");
        // Traced: an absent code gives 0, an Integer or Long 7 gives 7, and a String gives 6. Any
        // non-zero result throws on the next line.
        int response = code == null ? 0 : code instanceof Number ? ((Number) code).intValue() : 6;
        if (response != 0) {
            throw new IabException(response, "Error querying owned items.");
        }
        List<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        if (data == null) {
            throw new IabException(5, "Owned items came without purchase data.");
        }
        Inventory inventory = new Inventory();
        try {
            for (String json : data) {
                // The constructor throws for an entry that is not a JSON object or has no
                // productId, so one bad entry fails the whole query instead of being skipped.
                Purchase purchase = new Purchase(ITEM_TYPE_INAPP, json);
                // Canceled and refunded items are not owned.
                if (purchase.purchaseState == 0) {
                    // Keyed by sku, so when two entries share a sku the later one is kept.
                    inventory.purchaseMap.put(purchase.sku, purchase);
                }
            }
        } catch (JSONException e) {
            throw new IabException(6, "Malformed purchase data.", e);
        }
        return inventory;
    }

    /**
     * One bind to the store: queries it on connection, delivers the state once and unbinds.
     */
    private static final class Query implements ServiceConnection {

        /**
         * Package-visible so that create binds with the very context that finish later unbinds.
         */
        final Context context;
        private final BillingStateListener listener;
        /**
         * Set by the first finish. Later calls return at once, so a disconnection after an answer
         * cannot replace it with UNKNOWN.
         */
        private boolean done;

        Query(Context context, BillingStateListener listener) {
            this.context = context;
            this.listener = listener;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // A null binder (nothing serves the bind) or a foreign one leaves the tier unknown.
            IInAppBillingService service = IInAppBillingService.Stub.asInterface(binder);
            BillingState state = UNKNOWN;
            if (service != null) {
                try {
                    // The app's own package name is what the store looks the purchases up by.
                    state = stateOf(queryInventory(service, context.getPackageName()));
                } catch (RemoteException e) {
                    Log.w(TAG, "Billing service failed", e);
                } catch (IabException e) {
                    Log.w(TAG, e.result.toString());
                }
            } else {
                Log.w(TAG, "No billing service");
            }
            finish(state);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Losing the service before an answer reports UNKNOWN. After an answer, done is
            // already set and this does nothing.
            finish(UNKNOWN);
        }

        @Override
        public void onNullBinding(ComponentName name) {
            // Treated as a connection with a null binder, which takes the no-service path, reports
            // UNKNOWN and unbinds.
            onServiceConnected(name, null);
        }

        /**
         * Unbinds and delivers the state, once.
         */
        void finish(BillingState state) {
            if (done) {
                return;
            }
            done = true;
            try {
                // Unbinding comes before the listener call, so the connection is released even if
                // the listener throws.
                context.unbindService(this);
            } catch (IllegalArgumentException e) {
                // Never bound, or already unbound.
            }
            if (listener != null) {
                listener.onBillingStateChanged(state);
            }
        }
    }
}
