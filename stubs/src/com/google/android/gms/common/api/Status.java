// Stand-in for Play services' Status (not served here): the outcome code of a call; zero or less
// is success.
package com.google.android.gms.common.api;

/**
 * Takes no message or resolution here, unlike Play services' Status.
 */
public final class Status {

    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /** True on success. */
    public boolean isSuccess() {
        return statusCode <= 0;
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + statusCode + "}";
    }
}
