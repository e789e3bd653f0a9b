// Stand-in for Google Play services wearable (not served): the data layer API (implemented by WearableLink).
package com.google.android.gms.wearable;

import android.net.Uri;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.InputStream;

/**
 * Declares fewer calls than the real DataApi, which can also list and delete data items.
 */
public interface DataApi {
    int FILTER_LITERAL = 0;
    int FILTER_PREFIX = 1;

    PendingResult<DataItemResult> putDataItem(GoogleApiClient client, PutDataRequest request);

    PendingResult<DataItemResult> getDataItem(GoogleApiClient client, Uri uri);

    PendingResult<GetFdForAssetResult> getFdForAsset(GoogleApiClient client, Asset asset);

    PendingResult<Status> addListener(GoogleApiClient client, DataListener listener);

    PendingResult<Status> addListener(GoogleApiClient client, DataListener listener, Uri uri, int filterType);

    PendingResult<Status> removeListener(GoogleApiClient client, DataListener listener);

    interface DataItemResult extends Result {
        DataItem getDataItem();
    }

    interface GetFdForAssetResult extends Result {
        InputStream getInputStream();

        void release();
    }

    interface DataListener {
        void onDataChanged(DataEventBuffer dataEvents);
    }
}
