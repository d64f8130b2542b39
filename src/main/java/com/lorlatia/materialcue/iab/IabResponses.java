/*
 * Maps a billing response code to a fixed English text by using the code as an index into
 * DESCRIPTIONS.
 */
package com.lorlatia.materialcue.iab;

/**
 * Plain descriptions of the in-app billing response codes.
 */
public final class IabResponses {

    private static final String[] DESCRIPTIONS = {
        "OK",
        "User canceled",
        "Service unavailable",
        "Billing unavailable",
        "Item unavailable",
        "Developer error",
        "Error",
        "Item already owned",
        "Item not owned"
    };

    private IabResponses() {}

    /**
     * @param response a billing response code
     * @return the code's description, or a generic text for an unknown code
     */
    public static String getDescription(int response) {
        // The range check keeps negative or too-large codes from throwing. For example, 7 gives
        // "Item already owned", while 9 or -1 gives the generic text.
        if (response >= 0 && response < DESCRIPTIONS.length) {
            return DESCRIPTIONS[response];
        }
        return "Unknown response";
    }
}
