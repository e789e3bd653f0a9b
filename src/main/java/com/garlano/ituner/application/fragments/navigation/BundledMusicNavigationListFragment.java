/*
 * Extends the navigation list so that its content depends on a song pack, which comes either from
 * a "music" assets folder or from a main expansion file. When the pack is missing at onStart, it
 * starts the expansion downloader and covers the list with an overlay whose start and stop buttons
 * and progress text follow the downloader callbacks. It also requests storage permissions and
 * shows a second overlay with a retry button while read access is denied. The downloader stub is
 * created lazily in startDownload, and the service proxy is set only when the service connects.
 * Start and stop act on the service only after that point. A purchase-success broadcast refreshes
 * the list adapter.
 */
package com.garlano.ituner.application.fragments.navigation;

import android.Manifest;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Messenger;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.application.AppSettingsManager;
import com.garlano.ituner.data.expansion.DownloaderService;
import com.garlano.ituner.navigation.entities.NavigationEntity;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.helpers.EventsHelper;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

import java.io.IOException;
import java.util.Locale;

public class BundledMusicNavigationListFragment extends NavigationListFragment{
    private static final String TAG = BundledMusicNavigationListFragment.class
            .getSimpleName();

    /**
     * The permission message's %s is filled with the app name.
     */
    private static final String MISSING_TEXT = "You need to download the song pack";
    private static final String DOWNLOADING_TEXT = "Downloading...";
    private static final String MISSING_PERMISSION = "You need to allow %s to access the storage";

    /**
     * Request codes that tell onRequestPermissionsResult whether to restart the download or to
     * update the read-permission overlay.
     */
    private static final int START_DOWNLOAD_REQUEST = 1;
    private static final int READ_STORAGE_REQUEST = 2;


    /**
     * mOverlay covers the list while the pack is missing or downloading. mOverlayRead shows only
     * after a read permission request has been denied.
     */
    private View mOverlay;
    private View mOverlayRead;
    private TextView mMessage;
    private TextView mRetryMessage;
    private Button mStartButton;
    private Button mStopButton;
    private Button mRetryButoon;

    /**
     * Null until startDownload finds that a download is required. It is then reused for every
     * later connect and disconnect.
     */
    private IStub mDownloaderClientStub;
    private IDownloaderClient mDownloaderClient = new IDownloaderClient() {

        @Override
        public void onServiceConnected(Messenger m) {
            // Builds the proxy to the service and registers this client's messenger, so that state
            // and progress callbacks come back here.
            mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
            mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
        }

        @Override
        public void onDownloadStateChanged(int newState) {
            // Downloader callbacks can arrive after the fragment is detached and are dropped then.
            if (!isAdded()){
                return;
            }

            Log.e(TAG, "onDownloadStateChanged() newState: " + newState);

            // Only the completed state hides the overlay. Connecting and downloading offer stop,
            // and every other state, such as paused or failed, offers start with the missing-pack
            // text.
            if (newState == IDownloaderClient.STATE_COMPLETED) {
                mOverlay.setVisibility(View.GONE);
            }else {
                mOverlay.setVisibility(View.VISIBLE);

                if (newState == IDownloaderClient.STATE_CONNECTING || newState == IDownloaderClient.STATE_DOWNLOADING) {
                    if (mMessage != null) mMessage.setText(DOWNLOADING_TEXT);
                    if (mStopButton != null) mStopButton.setVisibility(View.VISIBLE);
                    if (mStartButton != null) mStartButton.setVisibility(View.GONE);

                } else {
                    if(mMessage!=null) mMessage.setText(MISSING_TEXT);
                    if (mStopButton != null) mStopButton.setVisibility(View.GONE);
                    if (mStartButton != null) mStartButton.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public void onDownloadProgress(DownloadProgressInfo progress) {

            // The division is done in double so it does not truncate to 0. Example: 52428800 of
            // 104857600 bytes gives 0.5 * 100 = 50. A zero total with zero progress gives NaN,
            // which casts to 0.
            int percent = (int) ((double) progress.mOverallProgress
                    / progress.mOverallTotal * 100);

            // Integer division truncates to whole megabytes: 52428800 bytes is 50 MB, and 1500000
            // bytes shows as 1 MB.
            long downloaded = progress.mOverallProgress / 1024 / 1024;
            long total = progress.mOverallTotal / 1024 / 1024;

            Log.e(TAG, "DownloadProgressInfo() progress: " + percent);

            if(mMessage!=null) mMessage.setText(
                    String.format(Locale.US, "%s %d%% (%d MB / %d MB)",
                            DOWNLOADING_TEXT, percent, downloaded, total));
        }
    };

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The IDs are distinct, so at most one of these branches runs per click.
            if (v.getId() == R.id.btn_start) {
                startDownload();
            }
            if (v.getId() == R.id.btn_stop) {
                stopDownload();
            }
            if (v.getId() == R.id.btn_retry_permission) {
                requestPermission(READ_STORAGE_REQUEST);
            }
        }
    };
    /**
     * Set only from onServiceConnected. While it is null, start and stop do not reach the service.
     */
    private IDownloaderService mRemoteService;


    public static BundledMusicNavigationListFragment newInstance(NavigationEntity entity) {
        Bundle args = new Bundle();
        args.putSerializable("ARGS_ENTITY", entity);
        BundledMusicNavigationListFragment fragment = new BundledMusicNavigationListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass builds the list view. The overlay views and buttons are looked up in it
        // and are null-checked, since the layout may omit them.
        final View v = super.onCreateView(inflater, container, savedInstanceState);

        mOverlay = v.findViewById(R.id.overlay);
        mOverlayRead = v.findViewById(R.id.overlayread);

        mMessage = (TextView) v.findViewById(R.id.tv_message);
        mRetryMessage = (TextView) v.findViewById(R.id.read_permission_message);

        mRetryButoon = (Button) v.findViewById(R.id.btn_retry_permission);
        if (mRetryButoon != null) mRetryButoon.setOnClickListener(
                mOnClickListener);

        mStartButton = (Button) v.findViewById(R.id.btn_start);
        if (mStartButton != null) mStartButton.setOnClickListener(mOnClickListener);

        mStopButton = (Button) v.findViewById(R.id.btn_stop);
        if (mStopButton != null) mStopButton.setOnClickListener(mOnClickListener);

        return v;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first result, the read storage permission, is consulted; a cancelled request
        // has none and counts as denied. A grant for START_DOWNLOAD_REQUEST runs startDownload
        // again.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (requestCode == START_DOWNLOAD_REQUEST && granted) {
            startDownload();
        }

        // A denial shows the read overlay with the app-name message, and a grant hides it and
        // clears the text.
        if (requestCode == READ_STORAGE_REQUEST) {
            if (mOverlayRead != null) {
                mOverlayRead.setVisibility(granted ? View.GONE : View.VISIBLE);
                mRetryMessage.setText(granted ? "" : String.format(MISSING_PERMISSION, getString(R.string.app_name)));
            }
        }
    }

    /**
     * Both permissions are requested if either one is missing. When both are already granted,
     * nothing is requested and no result callback follows.
     */
    private void requestPermission(int permission_request) {
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, permission_request);
    }

    /**
     * Begin the download process for this application.
     */
    private void startDownload() {
        // The download does not wait for this request. A later grant calls startDownload again,
        // and the stub check below keeps that call from creating a second stub.
        requestPermission(START_DOWNLOAD_REQUEST);

        if (null == mDownloaderClientStub) {
            // Build an Intent to start this activity from the Notification
            Intent notifierIntent = new Intent(getActivity(), getActivity().getClass());
            notifierIntent.setPackage(getActivity().getClass().getPackage().getName());
            notifierIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // Build PendingIntent used to open this activity from
            // Notification
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    getActivity(), 0, notifierIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            // Request to start the download
            try {
                // NO_DOWNLOAD_REQUIRED leaves the stub null, so the steps below do nothing and the
                // next call checks again.
                int startResult = DownloaderService.startDownloadServiceIfRequired(getActivity(), pendingIntent, DownloaderService.class);

                if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
                    mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(mDownloaderClient, DownloaderService.class);
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        if (null != mDownloaderClientStub) {
            // Binding is asynchronous, and mRemoteService becomes available through
            // onServiceConnected.
            mDownloaderClientStub.connect(getActivity());
            Log.e(TAG, "startDownload()");
        }

        if (null != mRemoteService) {
            // Lets the start button resume a paused download once the service is connected.
            mRemoteService.requestContinueDownload();
        }
    }

    private void stopDownload(){
        Log.e(TAG, "stopDownload()");
        if (null != mRemoteService) {
            // Pausing needs a connected service; before that, the stop button has no effect.
            mRemoteService.requestPauseDownload();
        }
    }

    /**
     * Check if the music is bundled in the assets or the expansion file is already in the app
     * directory; if so there is no need to download the music again.
     *
     * @return if music is already available
     */
    private boolean hasMusicFiles() {
        // If assets are in "assets", there are no music files to download
        try {
            // Any entry under the "music" asset folder counts as a bundled pack, and an
            // IOException falls through to the expansion file check.
            if (MyApplication.getInstance().getAssets().list("music").length > 0)
                return true;
        } catch (IOException e) {
            e.printStackTrace();
        }

        AppSettingsManager appSettingsManager = AppSettingsManager.getInstance();

        // The expansion file name is built for the main file at the configured version.
        // doesFileExist also compares the size, so a size mismatch counts as missing.
        String mainFileName = Helpers.getExpansionAPKFileName(getActivity(), true, appSettingsManager.getExpansionVersion());
        return Helpers.doesFileExist(getActivity(), mainFileName, appSettingsManager.getExpansionFilesize(), false);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The initial overlay offers start. The downloader callbacks then switch it to the
        // downloading or completed state.
        if (!hasMusicFiles()) {
            startDownload();

            if (mMessage != null) mMessage.setText(MISSING_TEXT);
            if (mStopButton != null) mStopButton.setVisibility(View.GONE);
            if (mStartButton != null) mStartButton.setVisibility(View.VISIBLE);
            if (mOverlay != null) mOverlay.setVisibility(View.VISIBLE);
        } else {
            // With the pack present, only read access is needed. The result of this request drives
            // the read overlay.
            requestPermission(READ_STORAGE_REQUEST);
            if (mOverlay != null) mOverlay.setVisibility(View.GONE);
        }

        EventsHelper.registerReceiver(getContext(), mInAppSuccessReceiver, "com.garlano.mytuner.events.IN_APP_SUCCESSFUL");
    }

    @Override
    public void onStop() {
        super.onStop();

        // Disconnect from the downloader service
        if (null != mDownloaderClientStub) {
            // Pairs with connect in startDownload. The stub is kept, so the next start reconnects
            // without creating a new one.
            mDownloaderClientStub.disconnect(getActivity());
        }

        EventsHelper.unregisterReceiver(getContext(), mInAppSuccessReceiver);
    }

    /**
     * Refreshes the list items after a successful in-app purchase. It is registered only between
     * onStart and onStop.
     */
    private BroadcastReceiver mInAppSuccessReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garlano.mytuner.events.IN_APP_SUCCESSFUL".equals(action)) {
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
            }
        }
    };

}
