/*
 * A value holder whose only state is the sku passed to its package-private constructor.
 */
package com.lorlatia.materialcue.iab;

/**
 * Details of a sku as listed by the store. The app queries none, so this holds only the sku.
 */
public final class SkuDetails {

    final String sku;

    SkuDetails(String sku) {
        this.sku = sku;
    }
}
