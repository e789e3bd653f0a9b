package com.garlano.ituner.data.expansion;

import android.os.Bundle;

import com.garlano.ituner.MyApplication;
import com.garlano.itunerlib.R;

/**
 * Downloads the bundled-music expansion file. The licence check uses the app's public key (the
 * same as for in-app billing) from the manifest meta-data.
 */
public class DownloaderService extends com.google.android.vending.expansion.downloader.impl.DownloaderService {

    private static final byte[] SALT = new byte[]{
            12, -48, 33, 71, -5, 96, -113, 27, 58, -91, 4, 120, -66, 19, 87, -30, 45, -102, 63, 9
    };

    @Override
    public String getPublicKey() {
        MyApplication application = MyApplication.getInstance();
        Bundle metadata = application.getMetadataBundle();
        return metadata != null ? metadata.getString(application.getString(R.string.manifest_key_app_def_billing_public_key), "") : "";
    }

    @Override
    public byte[] getSALT() {
        return SALT;
    }

    @Override
    public String getAlarmReceiverClassName() {
        return AlarmReceiver.class.getName();
    }
}
