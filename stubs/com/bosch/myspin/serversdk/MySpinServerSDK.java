// Stand-in for the Bosch mySPIN server SDK's com.bosch.myspin.serversdk.MySpinServerSDK: the link to a car head unit. The host
// plugs the phone in or out with setHeadUnitConnected; registered listeners hear it on the main thread.
package com.bosch.myspin.serversdk;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class MySpinServerSDK {

    public interface ConnectionStateListener {
        void onConnectionStateChanged(boolean connected);
    }

    private static final MySpinServerSDK sInstance = new MySpinServerSDK();

    private final List<ConnectionStateListener> mListeners = new CopyOnWriteArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Application mApplication;
    private volatile boolean mConnected;

    private MySpinServerSDK() {}

    public static MySpinServerSDK sharedInstance() {
        return sInstance;
    }

    public void registerApplication(Application application) throws MySpinException {
        if (application == null) {
            throw new MySpinException("no application to register");
        }
        mApplication = application;
    }

    public void registerConnectionStateListener(ConnectionStateListener listener) throws MySpinException {
        checkRegistered();
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void unregisterConnectionStateListener(ConnectionStateListener listener) throws MySpinException {
        checkRegistered();
        mListeners.remove(listener);
    }

    public boolean isConnected() {
        return mConnected;
    }

    /**
     * The head unit side: a phone plugged into (true) or pulled from (false) the car.
     */
    public void setHeadUnitConnected(final boolean connected) {
        if (mConnected == connected) {
            return;
        }
        mConnected = connected;
        for (final ConnectionStateListener listener : mListeners) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onConnectionStateChanged(connected);
                }
            });
        }
    }

    private void checkRegistered() throws MySpinException {
        if (mApplication == null) {
            throw new MySpinException("registerApplication must be called first");
        }
    }
}
