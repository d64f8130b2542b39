package com.lorlatia.materialcue.iab;

/**
 * Represents the result of an in-app billing operation.
 * A result is composed of a response code (an integer) and a
 * message (String).
 */
public final class IabResult {

    int response;
    String message;

    public IabResult(int response, String message) {
        this.response = response;
        // A null or blank message is replaced by the description alone. Otherwise the description
        // is appended as " (response: ...)".
        if (message == null || message.trim().length() == 0) {
            this.message = IabResponses.getDescription(response);
        } else {
            this.message = message + " (response: " + IabResponses.getDescription(response) + ")";
        }
    }

    /**
     * @return true if this result represents an error
     */
    public final boolean isFailure() {
        // Only response 0 counts as success.
        return response != 0;
    }

    @Override
    public final String toString() {
        return "IabResult: " + message;
    }
}
