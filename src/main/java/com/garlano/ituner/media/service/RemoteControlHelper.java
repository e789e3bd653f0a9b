/*
 * Unwraps a RemoteControlClientCompat and registers or unregisters its platform client with the
 * AudioManager; unregistering with the same wrapper removes the same platform object.
 */
package com.garlano.ituner.media.service;

import android.media.AudioManager;

/**
 * Registers the service's lock-screen controls with the AudioManager.
 */
@SuppressWarnings("deprecation")
public class RemoteControlHelper {

    public static void registerRemoteControlClient(AudioManager audioManager, RemoteControlClientCompat remoteControlClient) {
        audioManager.registerRemoteControlClient(remoteControlClient.getActualRemoteControlClient());
    }

    public static void unregisterRemoteControlClient(AudioManager audioManager, RemoteControlClientCompat remoteControlClient) {
        audioManager.unregisterRemoteControlClient(remoteControlClient.getActualRemoteControlClient());
    }
}
