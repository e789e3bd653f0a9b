// Stand-in for Google Play services wearable (not served): a change of a data item, as listeners get it.
package com.google.android.gms.wearable;

import com.google.android.gms.common.data.Freezable;

public interface DataEvent extends Freezable<DataEvent> {
    DataItem getDataItem();
}
