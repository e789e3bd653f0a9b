/*
 * Shows the episode list of one podcast, chosen by an intent extra, in a popup activity. The id is
 * read in onCreate. Each onStart then loads the podcast from the database and puts the episode
 * fragment into the container, closing the activity if the id is missing or no podcast matches.
 * The fragment's back and close callbacks close the activity, and so does any change of the
 * playing item observed between onStart and onStop.
 */
package com.garlano.ituner.application.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.application.fragments.NavigationListener;
import com.garlano.ituner.navigation.entities.PodcastEpisodeEntity;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.db.objects.NavigationEntityItem;
import com.garlano.mytuner.dataprovider.db.objects.Podcast;
import com.garlano.mytuner.dataprovider.helpers.EventsHelper;

public class PodcastEpisodesPopupActivity extends AppCompatActivity implements NavigationListener {
    public static final String EXTRA_PODCAST_ID = "EXTRA_PODCAST_ID";
    public static final int INVALID_PODCAST_ID = -1;

    /**
     * Stays -1 when no id was supplied, and onStart then skips the database lookup.
     */
    public long mPodcastId = INVALID_PODCAST_ID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_podcast_episodes_popup);

        // A missing extra yields the same -1 default, so absent and invalid ids are handled alike.
        mPodcastId = getIntent().getLongExtra(EXTRA_PODCAST_ID, INVALID_PODCAST_ID);
        if (mPodcastId == INVALID_PODCAST_ID) {
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The fragment is replaced on every onStart, so each return to the activity rebuilds the
        // episode list.
        Podcast podcast = mPodcastId != INVALID_PODCAST_ID ? Podcast.get(MyApplication.getInstance().getDaoSession(), mPodcastId) : null;
        if (podcast != null) {
            PodcastEpisodeEntity entity = new PodcastEpisodeEntity();
            entity.setFilters(null, podcast);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.container, entity.getFragment());
            ft.commit();
        } else {
            finish();
        }

        // Registered on both branches, including right after finish(). The matching unregister is
        // in onStop.
        EventsHelper.registerReceiver(this, mEventReceiver, "com.garlano.mytuner.events.PLAYER_PLAYABLE_CHANGED");
    }

    @Override
    protected void onStop() {
        super.onStop();

        EventsHelper.unregisterReceiver(this, mEventReceiver);
    }

    /**
     * Both navigation buttons of the hosted fragment simply close the popup. Scroll and item
     * callbacks are left empty.
     */
    @Override
    public void onBackClicked(Fragment fragment) {
        finish();
    }

    @Override
    public void onCloseClicked(Fragment fragment) {
        finish();
    }

    @Override
    public void onScroll(Fragment fragment) {

    }

    @Override
    public void onItemClicked(Fragment fragment, NavigationEntityItem object) {

    }

    /**
     * Closes the popup whenever the player reports a new playable. Other or null actions are
     * ignored.
     */
    private final BroadcastReceiver mEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent != null ? intent.getAction() : null;
            if (action == null) return;

            switch (action) {
                case "com.garlano.mytuner.events.PLAYER_PLAYABLE_CHANGED":
                    finish();
                    break;
            }
        }
    };
}
