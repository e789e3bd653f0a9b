/*
 * Shows the alarm screen over the lock screen, filling it with what the media service is currently
 * playing and letting the user dismiss, snooze or keep listening. onCreate binds the views and the
 * three buttons. onStart registers for player events and refreshes once, and each received event
 * re-runs updateViews while the activity is started. Title, subtitle and artwork are read from the
 * static MediaService.sService on every refresh, so nothing is cached between updates. Button
 * clicks send a stop command to the service, may schedule a snooze, and close the activity.
 */
package com.garlano.ituner.application.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.garlano.ituner.media.service.MediaService;
import com.garlano.ituner.media.service.MediaServiceCommandHelper;
import com.garlano.ituner.utils.AlarmScheduler;
import com.garlano.ituner.utils.picasso.transformations.BlurTransformation;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.db.objects.Music;
import com.garlano.mytuner.dataprovider.db.objects.Playable;
import com.garlano.mytuner.dataprovider.helpers.EventsHelper;
import com.squareup.picasso.Picasso;

public class AlarmActivity extends AppCompatActivity implements View.OnClickListener {

    // Views
    private TextView mTvTitle;
    private TextView mTvSubtitle;
    private ImageView mIvIcon;
    private ImageView mIvBlurredBg;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm);

        Window window = getWindow();
        // These flags let the alarm wake the device, appear over the keyguard and keep the screen
        // on while it is shown, so the user can act on it without unlocking first.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        // Get views
        mTvTitle = (TextView) this.findViewById(R.id.tv_title);
        mTvSubtitle = (TextView) this.findViewById(R.id.tv_subtitle);
        mIvIcon = (ImageView) this.findViewById(R.id.iv_icon);
        mIvBlurredBg = (ImageView) this.findViewById(R.id.iv_sp_blurred_bg);

        // Set onclick listeners
        this.findViewById(R.id.btn_dismiss_alarm).setOnClickListener(this);
        this.findViewById(R.id.btn_snooze_alarm).setOnClickListener(this);
        this.findViewById(R.id.btn_keep_playing).setOnClickListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Register event receiver
        EventsHelper.registerReceiver(
                this,
                mEventReceiver,
                "com.garlano.mytuner.events.EVENT_PLAYER_UPDATE_RELATED",
                "com.garlano.mytuner.events.PLAYER_PLAYABLE_CHANGED",
                "com.garlano.mytuner.events.PLAYER_PLAYSTATE_CHANGED",
                "com.garlano.mytuner.events.PLAYER_CURRENT_IMAGE_CHANGED",
                "com.garlano.mytuner.events.PLAYER_METADATA_CHANGED");

        // Update data
        updateViews();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // De-register event receiver
        EventsHelper.unregisterReceiver(this, mEventReceiver);
    }

    private void updateViews() {
        // Both lookups tolerate a missing service, in which case every value below falls back to
        // its default.
        Playable playable = MediaService.sService != null ? MediaService.sService.getCurrentPlayable() : null;
        Music music = MediaService.sService != null ? MediaService.sService.getCurrentMusic() : null;

        // data we get from metadata
        String cover = music != null ? music.getImage() : null;

        // data from the playable
        String imageUrl = playable != null ? playable.getImageURL(true) : null;

        // choose between possible values for info
        String img;
        // Artwork from the current track's metadata wins over the playable's own image, and empty
        // strings count as absent. For example, a station with an image URL that is playing a
        // track with a cover shows the cover.
        if (cover != null && !cover.isEmpty()) {
            img = cover;
        } else if (imageUrl != null && !imageUrl.isEmpty()) {
            img = imageUrl;
        } else {
            img = null;
        }

        if (img != null && !img.isEmpty()) {
            Picasso.with(this).load(img).into(mIvIcon);
            // The blurred background is a second load of the same URL, sized from the background
            // view's current width and height.
            Picasso.with(this)
                    .load(img)
                    .transform(new BlurTransformation(mIvBlurredBg.getWidth(), mIvBlurredBg.getHeight(), 10))
                    .into(mIvBlurredBg);
        } else {
            // With no image the icon gets a placeholder, while the blurred background keeps
            // whatever it last showed.
            mIvIcon.setImageResource(R.drawable.mytuner_vec_placeholder_stations);
        }

        // Title
        CharSequence title = playable != null ? playable.getTitle(this) : null;
        if (mTvTitle != null) {
            // When nothing is playing, the title becomes a welcome line built from the app name
            // resource.
            mTvTitle.setText(title != null ? title : String.format("Welcome to %s!", getString(R.string.app_name)));
        }

        // Subtitle
        CharSequence subtitle = playable != null ? playable.getSubTitle(this) : null;
        String metadata = MediaService.sService != null ? MediaService.sService.getCurrentMetadataString() : null;
        CharSequence result;
        // Live metadata text takes priority over the playable's subtitle. The subtitle in turn
        // falls back to an empty string, so old text is cleared rather than left in place.
        if (metadata != null && !metadata.isEmpty()) {
            if (mTvSubtitle == null) {
                return;
            }
            result = metadata;
        } else {
            if (mTvSubtitle == null) {
                return;
            }
            result = subtitle != null ? subtitle : "";
        }
        mTvSubtitle.setText(result);
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Dismiss stops playback without snoozing, and keep-playing only closes the screen,
        // leaving playback running. Any other id, which here is the snooze button, stops playback
        // and asks AlarmScheduler to schedule the snooze before closing.
        if (id == R.id.btn_dismiss_alarm) {
            // Stop playing and do not snooze
            MediaServiceCommandHelper.issueStopCommand(this, "");
            finish();
        } else if (id == R.id.btn_keep_playing) {
            // Just close activity
            finish();
        } else {
            // Stop playing and snooze
            MediaServiceCommandHelper.issueStopCommand(this, "");
            AlarmScheduler.snoozeAlarm(this);
            finish();
        }
    }

    /**
     * Every registered action triggers the same full refresh, whichever event arrived.
     */
    private final BroadcastReceiver mEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateViews();
        }
    };
}
