package com.lorlatia.materialcue.service;

/**
 * Use this interface to be notified when the flag changes
 */
public interface FlagListener {
    /**
     * Gets triggered when flag changes
     *
     * @param flag a new value of the flag
     */
    void onToggle(boolean flag);
}
