/*
 * Parses one JSON purchase record from the store into its sku and purchase state, keeping the raw
 * text for toString.
 */
package com.lorlatia.materialcue.iab;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An owned item as the store reports it.
 */
public final class Purchase {

    final String itemType;
    final String sku;
    /**
     * 0 purchased, 1 canceled, 2 refunded.
     */
    final int purchaseState;
    final String originalJson;

    /**
     * @param itemType the item type, "inapp" or "subs"
     * @param jsonPurchaseInfo the store's purchase data, a JSON object with productId
     * @throws JSONException when the data is not a JSON object or has no productId
     */
    Purchase(String itemType, String jsonPurchaseInfo) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        this.itemType = itemType;
        // getString throws a JSONException when productId is absent, and the constructor passes it
        // on.
        this.sku = o.getString("productId");
        // optInt yields 0 when the key is absent or not a number, so a record without
        // purchaseState counts as purchased.
        this.purchaseState = o.optInt("purchaseState");
        this.originalJson = jsonPurchaseInfo;
    }

    @Override
    public final String toString() {
        return "PurchaseInfo(type:" + itemType + "):" + originalJson;
    }
}
