/*
 * Firebase messaging service subclass that keeps all of the inherited default behaviour.
 */
package com.garlano.ituner.application.services;

import com.google.firebase.messaging.FirebaseMessagingService;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
}
