package com.garlano.ituner.utils.vending;

/**
 * Thrown when a blocking billing call fails; carries the result.
 */
public class IabException extends Exception {
    private final IabResult mResult;

    public IabException(IabResult result) {
        super(result.toString());
        mResult = result;
    }

    public IabResult getResult() {
        return mResult;
    }
}
