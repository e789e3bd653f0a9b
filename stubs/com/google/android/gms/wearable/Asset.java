// Stand-in for Google Play services wearable (not served): binary data sent along with a data item.
package com.google.android.gms.wearable;

public class Asset {
    final byte[] mData;

    private Asset(byte[] data) {
        mData = data;
    }

    public static Asset createFromBytes(byte[] assetData) {
        if (assetData == null) throw new IllegalArgumentException("Asset data cannot be null");
        return new Asset(assetData.clone());
    }
}
