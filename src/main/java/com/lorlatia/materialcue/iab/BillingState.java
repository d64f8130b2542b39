/*
 * An immutable value: all four fields are final and set in the single constructor, and
 * fallbackEligible is derived from tier so the two cannot disagree.
 */
package com.lorlatia.materialcue.iab;

/**
 * What the app knows of the user's purchases: the tier and whether the store confirmed it.
 */
public final class BillingState {

    /**
     * True when the store answered, false when the tier is only assumed.
     */
    public final boolean verified;
    /**
     * -1 unknown, 0 free, 1 indie, 2 pro.
     */
    public final int tier;
    /**
     * A short label for the state, e.g. "Unknown", "Free", "Indie" or "Pro".
     */
    public final String statusLabel;
    /**
     * True only for a paid tier.
     */
    public final boolean fallbackEligible;

    BillingState(boolean verified, int tier, String statusLabel) {
        this.verified = verified;
        this.tier = tier;
        this.statusLabel = statusLabel;
        // Example: UNKNOWN (-1) and Free (0) give false; Indie (1) and Pro (2) give true.
        this.fallbackEligible = tier > 0;
    }

    @Override
    public final String toString() {
        // Example: UNKNOWN prints "Unknown (tier -1, not verified)".
        return statusLabel + " (tier " + tier + (verified ? ", verified)" : ", not verified)");
    }
}
