// Stand-in for Google Play services wearable (not served): a data item to be stored at a path: the path and the item's bytes.
package com.google.android.gms.wearable;

public class PutDataRequest {
    final String mPath;
    final byte[] mData;

    PutDataRequest(String path, byte[] data) {
        mPath = path;
        mData = data;
    }
}
