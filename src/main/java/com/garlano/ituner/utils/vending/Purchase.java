/*
 * Immutable pair of a purchased SKU and its order id, set once in the constructor and read through
 * two getters.
 */
package com.garlano.ituner.utils.vending;

/**
 * One in-app purchase.
 */
public class Purchase {
    private final String mSku;
    private final String mOrderId;

    public Purchase(String sku, String orderId) {
        mSku = sku;
        mOrderId = orderId;
    }

    public String getSku() {
        return mSku;
    }

    public String getOrderId() {
        return mOrderId;
    }
}
