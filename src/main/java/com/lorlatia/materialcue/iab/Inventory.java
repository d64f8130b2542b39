package com.lorlatia.materialcue.iab;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents an inventory of SKU details and purchase details.
 */
public final class Inventory {

    Map<String, SkuDetails> skuMap = new HashMap<>();
    Map<String, Purchase> purchaseMap = new HashMap<>();

    Inventory() {}

    /**
     * Returns a list of all SKUs from the owned items of a given type
     *
     * @param itemType the item type to filter by
     * @return the list of owned SKUs for the given item type
     */
    final List<String> getSkusOfType(String itemType) {
        // A new list is built on each call. It is empty when no purchase matches.
        List<String> result = new ArrayList<>();
        for (Purchase p : purchaseMap.values()) {
            // Every stored purchase needs a non-null itemType. A null argument matches nothing.
            if (p.itemType.equals(itemType)) {
                result.add(p.sku);
            }
        }
        return result;
    }
}
