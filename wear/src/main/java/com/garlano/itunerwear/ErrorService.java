/*
 * Runs on the IntentService worker thread, which lets it use the blocking connect and await()
 * calls: it takes the Throwable from the intent, connects a Wearable-only GoogleApiClient within 5
 * seconds, packs the serialized exception and five Build fields into a DataMap, and sends its
 * bytes as a MESSAGE_REPORT_ERROR message to the first connected node. A missing extra, a failed
 * connection, no connected node or a serialization error each drops the report, with no retry.
 * Once connected, the client is disconnected on every path.
 */
package com.garlano.itunerwear;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;

import com.garlano.itunerwear.utils.Constants;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Sends a crash of the watch app, handed over by WearApplication, to the phone, which reports it.
 * The phone reads the serialized Throwable under "exception" and the device under the crash keys.
 */
public class ErrorService extends IntentService {

    private static final int CONNECTION_TIMEOUT_MS = 5000;

    public ErrorService() {
        super("ErrorService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Throwable ex = intent != null ? (Throwable) intent.getSerializableExtra(Constants.EXTRA_CRASHLYTICS_WEAR_EXCEPTION) : null;
        if (ex == null) {
            return;
        }
        GoogleApiClient googleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Wearable.API)
                .build();
        if (!googleApiClient.blockingConnect(CONNECTION_TIMEOUT_MS, TimeUnit.MILLISECONDS).isSuccess()) {
            return;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            // Serializes the Throwable together with its cause and stack trace; a member that is
            // not Serializable makes this throw NotSerializableException, an IOException, so
            // nothing is sent.
            out.writeObject(ex);
            out.close();

            DataMap dataMap = new DataMap();
            dataMap.putByteArray("exception", bytes.toByteArray());
            dataMap.putString(Constants.EXTRA_CRASHLYTICS_BOARD, Build.BOARD);
            dataMap.putString(Constants.EXTRA_CRASHLYTICS_FINGERPRINT, Build.FINGERPRINT);
            dataMap.putString(Constants.EXTRA_CRASHLYTICS_MODEL, Build.MODEL);
            dataMap.putString(Constants.EXTRA_CRASHLYTICS_MANUFACTURER, Build.MANUFACTURER);
            dataMap.putString(Constants.EXTRA_CRASHLYTICS_PRODUCT, Build.PRODUCT);

            // Like Data, the report goes to the first connected node, the phone.
            List<Node> nodes = Wearable.NodeApi.getConnectedNodes(googleApiClient).await().getNodes();
            if (nodes != null && !nodes.isEmpty()) {
                Wearable.MessageApi.sendMessage(googleApiClient, nodes.get(0).getId(), Constants.MESSAGE_REPORT_ERROR, dataMap.toByteArray()).await();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            googleApiClient.disconnect();
        }
    }
}
