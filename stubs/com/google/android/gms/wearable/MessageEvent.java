// Stand-in for Google Play services wearable (not served): a message received from a node: its path and bytes.
package com.google.android.gms.wearable;

public interface MessageEvent {
    String getPath();

    byte[] getData();
}
