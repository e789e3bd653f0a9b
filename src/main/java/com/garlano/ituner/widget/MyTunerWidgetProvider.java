/*
 * Renders the media player's home-screen widget from the extras of an update broadcast: title,
 * subtitle, artwork bytes, a has-playable flag and a player state. onReceive copies these extras
 * into instance fields before passing the intent to the base class, which turns the update action
 * into an onUpdate call. onUpdate and onEnabled both rebuild the whole RemoteViews from those
 * fields through updateWidget. The rebuilt views bind the play button to a play/stop service
 * command and the widget root to the main activity, then push one layout to all placed instances
 * of this provider.
 */
package com.garlano.ituner.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.RemoteViews;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.application.activities.DrawerMainActivity;
import com.garlano.ituner.application.activities.TabletMainActivity;
import com.garlano.ituner.media.service.MediaService;
import com.garlano.ituner.media.service.MediaServiceCommandHelper;
import com.garlano.itunerlib.R;

public class MyTunerWidgetProvider extends AppWidgetProvider {

    /**
     * Senders of the update broadcast must use these keys; onReceive reads only these five extras.
     */
    public static final String EXTRA_TITLE = "MyTunerWidgetProvider.mTitle";

    public static final String EXTRA_SUBTITLE = "MyTunerWidgetProvider.mSubitle";

    public static final String EXTRA_IMAGE = "MyTunerWidgetProvider.mImage";

    public static final String EXTRA_HAS_PLAYABLE = "MyTunerWidgetProvider.hasPlayable";

    public static final String EXTRA_PLAYER_STATE = "MyTunerWidgetProvider.mPlayerState";

    /**
     * Request codes for the PendingIntents built below; with FLAG_CANCEL_CURRENT, a later request
     * with the same code and a matching intent cancels the earlier one.
     */
    private static final int REQUEST_CODE_WIDGET_OPEN_ACTIVITY = 6;

    private static final int REQUEST_CODE_WIDGET_PLAY_STOP = 7;

    private static final int REQUEST_CODE_WIDGET_FAVORITE = 8;

    /**
     * Fields hold the widget state copied from an update broadcast; if no update extras were read,
     * the defaults (empty text, no image, not playable, state 0) make updateWidget draw the idle
     * layout.
     */
    private String mTitle = "";

    private String mSubtitle = "";

    private Bitmap mImage;

    private boolean mHasPlayable = false;

    private int mPlayerState = 0;

    @Override
    public void onReceive(Context context, Intent intent) {

        // A null action makes equalsIgnoreCase return false, so such intents skip the parsing and
        // go straight to the base class.
        String action = intent.getAction();
        if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equalsIgnoreCase(action)) {

            // A missing string extra comes back as null; updateWidget then skips that text view,
            // so the text defined in the layout shows.
            mTitle     = intent.getStringExtra(EXTRA_TITLE);
            mSubtitle  = intent.getStringExtra(EXTRA_SUBTITLE);
            mHasPlayable =  intent.getBooleanExtra(EXTRA_HAS_PLAYABLE, false);
            mPlayerState = intent.getIntExtra(EXTRA_PLAYER_STATE, 0);

            // Artwork arrives as encoded image bytes; the old bitmap is recycled before it is
            // replaced, and a missing extra or undecodable bytes leave mImage null, which shows
            // the launcher icon.
            byte[] imageBitmapArray = intent.getByteArrayExtra(EXTRA_IMAGE);
            if (imageBitmapArray != null) {
                if (mImage != null) {
                    mImage.recycle();
                }
                mImage = BitmapFactory.decodeByteArray(imageBitmapArray, 0, imageBitmapArray.length);
            } else {
                mImage = null;
            }
        }
        // Must come after the fields are set, because this call dispatches the onUpdate that reads
        // them.
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        updateWidget(context);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        // The enabled broadcast is not the update action, so onReceive sets no fields and the
        // widget is drawn from their current values, which is the idle layout when they still hold
        // the defaults.
        updateWidget(context);
    }

    /**
     * A new RemoteViews is built on each call and pushed whole, so each branch sets every view it
     * depends on; the idle branch, for example, hides both the button and the progress bar.
     */
    private void updateWidget(Context context) {
        // Prepare the layout and get references to views
        RemoteViews newView = new RemoteViews(context.getPackageName(), R.layout.widget_layout);

        // Initial configuration
        if (mHasPlayable) {
            // Set initial cover image
            if (mImage != null) {
                newView.setImageViewBitmap(R.id.iv_artwork, mImage);
            } else {
                newView.setImageViewResource(R.id.iv_artwork, R.mipmap.ic_launcher);
            }

            // Set initial title, subtitle...
            if (mTitle != null) {
                newView.setTextViewText(R.id.tv_title, mTitle);
            }
            if (mSubtitle != null) {
                newView.setTextViewText(R.id.tv_subtitle, mSubtitle);
            }

            // Updates correct player state
            if (mPlayerState == MediaService.PLAYER_STATE_PLAYING) {
                // playing

                newView.setImageViewResource(R.id.btn_play_pause, R.drawable.mytuner_vec_pause);
                newView.setViewVisibility(R.id.btn_play_pause, View.VISIBLE);
                newView.setViewVisibility(R.id.pb_loading, View.GONE);

            } else if (mPlayerState == MediaService.PLAYER_STATE_LOADING) {
                // preparing to play

                newView.setImageViewResource(R.id.btn_play_pause, R.drawable.mytuner_vec_player_animation);
                // While loading, the button stays visible with the animated drawable and the
                // progress bar is also shown; the other branches hide the bar.
                newView.setViewVisibility(R.id.btn_play_pause, View.VISIBLE);
                newView.setViewVisibility(R.id.pb_loading, View.VISIBLE);

            } else {

                // Any state that is neither playing nor loading gets the play icon.
                newView.setImageViewResource(R.id.btn_play_pause, R.drawable.mytuner_vec_play);
                newView.setViewVisibility(R.id.btn_play_pause, View.VISIBLE);
                newView.setViewVisibility(R.id.pb_loading, View.GONE);

            }
        } else {
            newView.setImageViewResource(R.id.iv_artwork, R.drawable.ic_launcher);
            newView.setTextViewText(R.id.tv_title, context.getString(R.string.app_name));
            newView.setTextViewText(R.id.tv_subtitle, "Nothing to play right now");
            newView.setViewVisibility(R.id.pb_loading, View.GONE);
            newView.setViewVisibility(R.id.btn_play_pause, View.GONE);
        }

        // Create buttons actions pending intents
        PendingIntent playerPendingIntent = createServicePendingIntent(context, REQUEST_CODE_WIDGET_PLAY_STOP);

        // Bind actions to buttons
        newView.setOnClickPendingIntent(R.id.btn_play_pause, playerPendingIntent);
        newView.setOnClickPendingIntent(R.id.widget_view_root, createActivityPendingIntent(context));

        // Push UI updates
        ComponentName thisAppWidget = new ComponentName(context, MyTunerWidgetProvider.class);
        // Updating by ComponentName applies these views to every widget of this provider, not only
        // to the appWidgetIds passed to onUpdate.
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.updateAppWidget(thisAppWidget, newView);
    }

    private PendingIntent createServicePendingIntent(Context context, int requestCode) {
        // The helper builds the play/stop command intent, tagged with the source WIDGET.
        Intent intent = MediaServiceCommandHelper.getIntentForPlayStopCommand(context, "WIDGET");
        return PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    private PendingIntent createActivityPendingIntent(Context context) {
        // The tablet or drawer activity is picked from the application's isTablet flag each time
        // the widget is rebuilt; NEW_TASK is added because the launch comes from the home screen,
        // not from an activity of this app.
        Class<?> activityClass = MyApplication.getInstance().isTablet() ? TabletMainActivity.class : DrawerMainActivity.class;
        Intent intent = new Intent(context, activityClass).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(context, REQUEST_CODE_WIDGET_OPEN_ACTIVITY, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

}
