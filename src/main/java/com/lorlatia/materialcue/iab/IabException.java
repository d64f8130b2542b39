package com.lorlatia.materialcue.iab;

/**
 * Exception thrown when something goes wrong with in-app billing.
 * An IabException has associated with it an IabResult (an error).
 */
public class IabException extends Exception {
    IabResult result;

    private IabException(IabResult r) {
        // No cause is attached.
        this(r, null);
    }

    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }

    private IabException(IabResult r, Exception cause) {
        // The exception message is the result's formatted message, including the response
        // description.
        super(r.message, cause);
        result = r;
    }

    public IabException(int response, String message, Exception cause) {
        this(new IabResult(response, message), cause);
    }
}
