/*
 * Sends and listens for app-internal events named by action strings, and also listens for system
 * connectivity changes. sendEvent wraps an optional Bundle of extras in an Intent and posts it to
 * LocalBroadcastManager through a shared single-thread executor. registerReceiver subscribes one
 * receiver to any number of those actions on the same application-wide instance, and
 * unregisterReceiver removes it. The connectivity pair instead registers with the given Context
 * for the system connectivity broadcast, so it must be undone with its own unregister method.
 */
package com.garlano.mytuner.dataprovider.helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Handles events via LocalBroadcastManager.
 */
public class EventsHelper {

    // Events
    public static final String EVENT_CHROMECAST_ROUTE_SELECTION_CHANGED = "com.garlano.mytuner.events.CHROMECAST_ROUTE_SELECTION_CHANGED";
    /**
     * Sent by UserSelectedEntity after every create and delete of a selection row.
     */
    public static final String EVENT_USER_SELECTED_UPDATE = "com.garlano.mytuner.events.USER_SELECTED_UPDATE";
    public static final String EVENT_LIST_REGION_CHANGED = "com.garlano.mytuner.events.SELECTED_REGION_CHANGED";
    public static final String EVENT_LIST_ORDER_CHANGED = "com.garlano.mytuner.events.LIST_ORDER_CHANGED";
    /**
     * Bundle keys rather than actions: they name extras carried by EVENT_LIST_ORDER_CHANGED and
     * are not registered as actions here.
     */
    public static final String EVENT_LIST_ORDER_CHANGED_EXTRA_DIRECTION = "com.garlano.mytuner.events.LIST_ORDER_CHANGED.DIRECTION";
    public static final String EVENT_LIST_ORDER_CHANGED_EXTRA_TYPE = "com.garlano.mytuner.events.LIST_ORDER_CHANGED.TYPE";
    public static final String EVENT_LIST_PRESENTATION_TYPE_CHANGED = "com.garlano.mytuner.events.LIST_PRESENTATION_TYPE_CHANGED";
    public static final String EVENT_PLAYER_BUFFER_CHANGED = "com.garlano.mytuner.events.PLAYER_BUFFER_CHANGED";
    public static final String EVENT_PLAYER_ERROR_OCCURRENCE = "com.garlano.mytuner.events.PLAYER_ERROR_OCCURRENCE";
    public static final String EVENT_PLAYER_PLAYSTATE_CHANGED = "com.garlano.mytuner.events.PLAYER_PLAYSTATE_CHANGED";
    public static final String EVENT_PLAYER_PLAYABLE_CHANGED = "com.garlano.mytuner.events.PLAYER_PLAYABLE_CHANGED";
    public static final String EVENT_PLAYER_METADATA_CHANGED = "com.garlano.mytuner.events.PLAYER_METADATA_CHANGED";
    public static final String EVENT_PLAYER_CURRENT_IMAGE_CHANGED = "com.garlano.mytuner.events.PLAYER_CURRENT_IMAGE_CHANGED";
    public static final String EVENT_PLAYER_UPDATE_RELATED = "com.garlano.mytuner.events.EVENT_PLAYER_UPDATE_RELATED";
    public static final String EVENT_PREF_EQUALIZER_PRESET_CHANGED = "com.garlano.mytuner.events.PREF_EQUALIZER_PRESET_CHANGED";
    public static final String EVENT_CAR_PLAYLIST_CHANGED = "com.garlano.mytuner.events.CAR_PLAYLIST_CHANGED";
    public static final String EVENT_CAR_PLAY_NEXT = "com.garlano.mytuner.events.CAR_PLAY_NEXT";
    public static final String EVENT_CAR_PLAY_PREV = "com.garlano.mytuner.events.CAR_PLAY_PREV";
    public static final String EVENT_PREF_DEFAULT_COUNTRY_CHANGED = "com.garlano.mytuner.events.PREF_DEFAULT_COUNTRY_CHANGED";
    public static final String EVENT_TAB_RESELECTED = "com.garlano.mytuner.events.TAB_RESELECTED";
    public static final String EVENT_TAB_RESELECTED_TAB_ID = "com.garlano.mytuner.events.TAB_RESELECTED_TAB_ID";
    public static final String EVENT_SHOW_ENGAGEMENT_MULTIPLE_PLAY = "com.garlano.mytuner.events.SHOW_ENGAGEMENT_MULTIPLE_PLAY";
    public static final String EVENT_SHOW_ENGAGEMENT_MULTIPLE_PLAY_EXTRA_PLAYABLE = "com.garlano.mytuner.events.SHOW_ENGAGEMENT_MULTIPLE_PLAY_EXTRA_PLAYABLE";
    public static final String EVENT_SHOW_RATER = "com.garlano.mytuner.events.SHOW_RATER";
    public static final String EVENT_IN_APP_SUCCESSFUL = "com.garlano.mytuner.events.IN_APP_SUCCESSFUL";
    public static final String EVENT_BADGE_TASK_COMPLETED = "com.garlano.mytuner.badge.BADGE_TASK_COMPLETED";
    public static final String EVENT_BADGE_TASK_COMPLETED_EXTRA_BADGE = "com.garlano.mytuner.badge.BADGE_TASK_COMPLETED.BADGE";
    /**
     * Bundle keys for extras of the player buffer and error events; pass them as the extra
     * argument of sendEvent.
     */
    public static final String EVENT_EXTRA_BUFFER_CHANGED_BUFFERING = "com.garlano.mytuner.events.PLAYER_BUFFER_CHANGED.BUFFERING";
    public static final String EVENT_EXTRA_PLAYER_ERROR_OCURRENCE_MESSAGE = "com.garlano.mytuner.events.PLAYER_ERROR_OCCURRENCE.MESSAGE";

    public static final String EVENT_LOCATION_UPDATED = "com.garlano.mytuner.location.LOCATION_UPDATED";

    public static final String EVENT_LOGIN_IN_PROGRESS = "com.garlano.mytuner.events.LOGIN_IN_PROGRESS";
    public static final String EVENT_LOGIN_LOGGEDIN = "com.garlano.mytuner.events.LOGIN_LOGGEDIN";
    public static final String EVENT_LOGIN_LOGGEDOUT = "com.garlano.mytuner.events.LOGIN_LOGGEDOUT";

    /**
     * Shared by every sendEvent call in the process and not shut down anywhere in this class.
     */
    private static final ExecutorService sEventExecutor = Executors.newSingleThreadExecutor();

    //***************************************************************************************
    // Public methods
    //***************************************************************************************
    public static void sendEvent(final Context context, final String event, Bundle extras) {
        // A null context or event drops the event silently; null extras are allowed.
        if (context == null || event == null) return;

        // The event string becomes the intent action, which is what the IntentFilters built in
        // registerReceiver match on.
        final Intent intent = new Intent(event);
        if (extras != null)
            intent.putExtras(extras);

        // Each call is handed to a single background thread, and LocalBroadcastManager.sendBroadcast
        // only queues the intent; receivers run later on the main thread. The caller therefore
        // returns before any listener reacts, and events are queued in the order they were sent.
        sEventExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Uses the same application-context instance as registerReceiver, so local
                // receivers registered there receive this intent.
                LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);
            }
        });
    }

    public static void sendEvent(Context context, String event) {
        // Sends with no extras.
        sendEvent(context,event, null);
    }

    /**
     * Wraps one String extra under the key extra, e.g. sendEvent(ctx,
     * EVENT_PLAYER_ERROR_OCCURRENCE, EVENT_EXTRA_PLAYER_ERROR_OCURRENCE_MESSAGE, msg).
     */
    public static void sendEvent(Context context,String event, String extra, String sTextTransfer) {
        Bundle args = new Bundle();
        args.putString(extra,sTextTransfer);
        sendEvent(context,event,args);
    }

    /**
     * Same as above for a single int extra.
     */
    public static void sendEvent(Context context,String event, String extra, int value) {
        Bundle args = new Bundle();
        args.putInt(extra,value);
        sendEvent(context,event,args);
    }

    /**
     * All listed actions go into one filter, so the receiver gets each of them, and one
     * unregisterReceiver call drops them all. Null or empty input registers nothing.
     */
    public static void registerReceiver(Context context, BroadcastReceiver receiver, String... events) {
        if (context == null || receiver == null || events == null || events.length == 0) return;

        IntentFilter intentFilter = new IntentFilter();
        for (String event : events)
            intentFilter.addAction(event);

        LocalBroadcastManager.getInstance(context.getApplicationContext()).registerReceiver(receiver, intentFilter);
    }

    public static void unregisterReceiver(Context context, BroadcastReceiver receiver) {
        if (context == null || receiver == null) return;

        LocalBroadcastManager.getInstance(context.getApplicationContext()).unregisterReceiver(receiver);
    }

    /**
     * Registers directly with the passed Context for the system connectivity broadcast, not with
     * LocalBroadcastManager. Only unregisterNetworkConnectivityListener with the same Context
     * removes it.
     */
    public static void registerNetworkConnectivityListener(Context context, BroadcastReceiver receiver) {
        if (context == null || receiver == null) return;

        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(receiver, intentFilter);
    }

    public static void unregisterNetworkConnectivityListener(Context context, BroadcastReceiver receiver) {
        if (context == null || receiver == null) return;

        // Android throws IllegalArgumentException if the receiver is not registered with this
        // Context.
        context.unregisterReceiver(receiver);
    }
}
