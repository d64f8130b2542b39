// Stand-in for the Play Store's in-app billing service interface (IInAppBillingService.aidl,
// billing API version 3). Only the call Material Cue makes is kept. The real interface is served
// by the Play Store app; this one is reached only through a local binder (see
// StandInBillingService).
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The in-app billing service the app binds to with the action
 * "com.android.vending.billing.InAppBillingService.BIND" in the package "com.android.vending".
 */
public interface IInAppBillingService extends IInterface {

    /**
     * Returns the items of the given type that the user owns. The bundle holds RESPONSE_CODE
     * (0 is OK), INAPP_PURCHASE_ITEM_LIST (the skus), INAPP_PURCHASE_DATA_LIST (one JSON string per
     * item) and INAPP_DATA_SIGNATURE_LIST.
     *
     * @param apiVersion billing API version, 3
     * @param packageName the calling app's package
     * @param type the item type, "inapp" or "subs"
     * @param continuationToken null for the first page
     */
    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
        throws RemoteException;

    /**
     * Local-side stub: a binder that carries the interface, as AIDL generates it minus the
     * transaction code.
     */
    abstract class Stub extends Binder implements IInAppBillingService {

        public static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * @return the interface held by a local binder, or null when the binder is null or holds
         *     no such interface
         */
        public static IInAppBillingService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            // A binder from another process gives null here, while AIDL-generated code would wrap
            // it in a proxy, so only an in-process service is reachable.
            return local instanceof IInAppBillingService ? (IInAppBillingService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
