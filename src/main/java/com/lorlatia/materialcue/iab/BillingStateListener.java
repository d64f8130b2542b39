package com.lorlatia.materialcue.iab;

/**
 * Receives each billing state derived from the store's answer.
 */
public interface BillingStateListener {

    /**
     * @param state the new billing state, never null
     */
    void onBillingStateChanged(BillingState state);
}
