// Stand-in for Google's APK-expansion downloader library (com.google.android.vending.expansion.downloader.IStub): the receiving
// end of the messages between the app and the downloader service.
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Messenger;

public interface IStub {
    Messenger getMessenger();

    void connect(Context c);

    void disconnect(Context c);
}
