// Stand-in for Google Play services (not served): the outcome of a client connection.
package com.google.android.gms.common;

/**
 * Connection outcome without the resolution PendingIntent the Play services class can carry.
 */
public final class ConnectionResult {
    public static final int SUCCESS = 0;

    private final int mErrorCode;
    private final String mErrorMessage;

    public ConnectionResult(int errorCode) {
        this(errorCode, null);
    }

    public ConnectionResult(int errorCode, String errorMessage) {
        mErrorCode = errorCode;
        mErrorMessage = errorMessage;
    }

    public boolean isSuccess() {
        return mErrorCode == SUCCESS;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }
}
