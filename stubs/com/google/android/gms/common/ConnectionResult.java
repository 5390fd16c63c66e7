// Stand-in for Google Play services' ConnectionResult (com.google.android.gms.common):
// the outcome of a failed connection; the stand-in's clients never fail.
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;

    private final int statusCode;

    public ConnectionResult(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getErrorCode() {
        return statusCode;
    }
}
