/*
 * Immutable store listing of one product: its title, its price as the long mMicrosPrice and its
 * currency code, all set in the constructor and exposed only through getters.
 */
package com.garlano.ituner.utils.vending;

/**
 * A product's store listing: title and price.
 */
public class SkuDetails {
    private final String mTitle;
    private final long mMicrosPrice;
    private final String mCurrencyCode;

    public SkuDetails(String title, long microsPrice, String currencyCode) {
        mTitle = title;
        mMicrosPrice = microsPrice;
        mCurrencyCode = currencyCode;
    }

    public String getTitle() {
        return mTitle;
    }

    public long getMicrosPrice() {
        return mMicrosPrice;
    }

    public String getCurrencyCode() {
        return mCurrencyCode;
    }
}
