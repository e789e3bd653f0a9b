/*
 * Builds command intents for the media service and sends them. Each issue method puts a command
 * name into an intent with one fixed action, and some also add an origin string or a radio id. The
 * service reads that name to decide what to do. The getIntentFor methods build the same intent but
 * return it unsent, so the caller decides how it is delivered.
 */
package com.garlano.ituner.media.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class MediaServiceCommandHelper {

    /**
     * Key for the origin string that the play, stop and play/stop variants attach.
     */
    private static final String ARG_FROM = "EXTRA_FROM";

    /**
     * The action and the command's extra key share one string; the command name itself travels in
     * the extra, not in the action.
     */
    private static final String NOTIFICATION_COMMAND_ACTION = "NOTIFICATION_COMMAND";
    private static final String NOTIFICATION_COMMAND = "NOTIFICATION_COMMAND";
    private static final String INTENT_RADIO_ID = "intent_radio_id";

    public static void issuePlayStopCommand(Context context, String from) {
        Bundle args = new Bundle();
        args.putString(ARG_FROM, from);
        sendCommand(context, "PLAY_STOP", args);
    }

    public static void issuePlayCommand(Context context, String from) {
        Bundle args = new Bundle();
        args.putString(ARG_FROM, from);
        sendCommand(context, "PLAY", args);
    }

    public static void issueStopCommand(Context context, String from) {
        Bundle args = new Bundle();
        args.putString(ARG_FROM, from);
        sendCommand(context, "STOP", args);
    }

    public static void issueAlarmCommand(Context context) {
        sendCommand(context, "ALARM", null);
    }

    public static void issueOpenLastRadioCommand(Context context) {
        sendCommand(context, "OPEN_LAST_RADIO", null);
    }

    public static void issuePlayNextCommand(Context context) {
        sendCommand(context, "PLAY_NEXT", null);
    }

    public static Intent getIntentForCloseCommand(Context context) {
        return getIntentForCommand(context, "CLOSE", null);
    }

    public static Intent getIntentForPlayStopCommand(Context context, String from) {
        Bundle args = new Bundle();
        args.putString(ARG_FROM, from);
        return getIntentForCommand(context, "PLAY_STOP", args);
    }

    public static void issueToggleFavoriteCommand(Context context) {
        sendCommand(context, "FAVORITE", null);
    }

    public static void issueStartRadioFromIntentCommand(Context context, long radioId) {
        Bundle extras = new Bundle();
        extras.putLong(INTENT_RADIO_ID, radioId);
        sendCommand(context, "INTENT_RADIO", extras);
    }

    /**
     * A null context, or a null or empty command, is dropped without notice. Each start call runs
     * on its own new thread, so issue methods return at once, and two quick calls may reach the
     * service in either order.
     */
    private static void sendCommand(final Context context, final String command, final Bundle extras) {
        if (context != null && command != null && !command.isEmpty()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Intent commandIntent= getIntentForCommand(context, command, extras);
                    context.startService(commandIntent);
                }
            }).start();
        }
    }

    private static Intent getIntentForCommand(Context context, String command, Bundle extras) {
        Intent intent = new Intent(context, MediaService.class);
        intent.setAction(NOTIFICATION_COMMAND_ACTION);
        intent.putExtra(NOTIFICATION_COMMAND, command);
        // The bundle is merged into the intent's own extras, so its keys sit beside the command
        // key; for example, a radio id is carried under intent_radio_id.
        if (extras != null) {
            intent.putExtras(extras);
        }
        return intent;
    }

    /**
     * Unlike the other methods, this starts the service with no action or command and runs on the
     * calling thread.
     */
    public static void startService(Context context) {
        Intent intent = new Intent(context, MediaService.class);
        context.startService(intent);
    }

}
