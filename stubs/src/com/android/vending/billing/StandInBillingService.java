// Stand-in for the Play Store's in-app billing service implementation. It answers "unpaid":
// nothing is owned. Only a test's own call to addOwnedSku gives it a purchase; nothing in the app
// calls it. Tests register it for the bind intent with Robolectric's
// setComponentNameAndServiceForBindServiceForIntent.
package com.android.vending.billing;

import android.os.Bundle;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A local billing service that reports the skus added by addOwnedSku as owned "inapp" items.
 */
public final class StandInBillingService extends IInAppBillingService.Stub {

    private final List<String> ownedSkus = new ArrayList<>();

    /**
     * Gives the store an owned "inapp" item. For tests only.
     */
    public void addOwnedSku(String sku) {
        ownedSkus.add(sku);
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type,
                               String continuationToken) {
        ArrayList<String> items = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        if ("inapp".equals(type)) {
            for (String sku : ownedSkus) {
                items.add(sku);
                data.add("{\"packageName\":" + JSONObject.quote(packageName)
                    + ",\"productId\":" + JSONObject.quote(sku)
                    + ",\"purchaseState\":0,\"purchaseToken\":\"stand-in\"}");
                // Signatures are empty and the purchase token is fixed, unlike the Play Store,
                // which returns a signature and token for each purchase.
                signatures.add("");
            }
        }
        Bundle response = new Bundle();
        response.putInt("RESPONSE_CODE", 0);
        response.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        response.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        response.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return response;
    }
}
