// Stand-in for Play services' ConnectionResult (not served here): why a GoogleApiClient could not
// connect. The stand-in client always connects, so only a test's own call makes one.
package com.google.android.gms.common;

/**
 * Has no getErrorCode() here, unlike Play services' ConnectionResult.
 */
public final class ConnectionResult {

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public String toString() {
        return "ConnectionResult{statusCode=" + errorCode + "}";
    }
}
