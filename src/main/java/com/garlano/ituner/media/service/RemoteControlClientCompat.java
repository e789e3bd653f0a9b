/*
 * Wraps a platform RemoteControlClient built from the given PendingIntent and forwards playback
 * state and transport flags to it unchanged. Metadata goes through a MetadataEditorCompat around
 * the platform editor: calls to putString and putBitmap chain, and nothing takes effect until
 * apply. The wrapped client stays package-visible so that RemoteControlHelper can register the
 * same platform object with the AudioManager.
 */
package com.garlano.ituner.media.service;

import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.media.MediaMetadataEditor;
import android.media.RemoteControlClient;

/**
 * Lock-screen controls of the service: a thin wrapper of RemoteControlClient.
 */
@SuppressWarnings("deprecation")
public class RemoteControlClientCompat {

    private final RemoteControlClient mActualRemoteControlClient;

    public RemoteControlClientCompat(PendingIntent pendingIntent) {
        mActualRemoteControlClient = new RemoteControlClient(pendingIntent);
    }

    public void setPlaybackState(int state) {
        mActualRemoteControlClient.setPlaybackState(state);
    }

    public void setTransportControlFlags(int transportControlFlags) {
        mActualRemoteControlClient.setTransportControlFlags(transportControlFlags);
    }

    /**
     * When startEmpty is true, the edit starts from no metadata; when it is false, earlier values
     * are kept. Each call wraps a new platform editor, so each edit is finished with its own
     * apply.
     */
    public MetadataEditorCompat editMetadata(boolean startEmpty) {
        return new MetadataEditorCompat(mActualRemoteControlClient.editMetadata(startEmpty));
    }

    /**
     * This is package-private, so only code in this package, such as RemoteControlHelper, can
     * reach the platform object.
     */
    RemoteControlClient getActualRemoteControlClient() {
        return mActualRemoteControlClient;
    }

    public static class MetadataEditorCompat {
        /**
         * Re-exports the platform artwork key so that callers can pass it to putBitmap without
         * importing MediaMetadataEditor.
         */
        public static final int METADATA_KEY_ARTWORK = MediaMetadataEditor.BITMAP_KEY_ARTWORK;

        private final RemoteControlClient.MetadataEditor mActualMetadataEditor;

        MetadataEditorCompat(RemoteControlClient.MetadataEditor actualMetadataEditor) {
            mActualMetadataEditor = actualMetadataEditor;
        }

        /**
         * Returns this so that several puts can be chained before apply.
         */
        public MetadataEditorCompat putString(int key, String value) {
            mActualMetadataEditor.putString(key, value);
            return this;
        }

        public MetadataEditorCompat putBitmap(int key, Bitmap bitmap) {
            mActualMetadataEditor.putBitmap(key, bitmap);
            return this;
        }

        public void apply() {
            mActualMetadataEditor.apply();
        }
    }
}
