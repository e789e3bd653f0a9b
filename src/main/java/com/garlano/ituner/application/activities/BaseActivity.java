/*
 * Common base for screens that host a sliding player panel and a cast route button. A subclass
 * hands its SlidingUpPanelLayout to setSlidingUpPanel. From then on, this class listens to the
 * panel's slides and state changes and forwards them to the SlidingPlayerFragment found under
 * R.id.fragment_player. The player fragment drives the panel back through openPanel and
 * closePanel. The panel is enabled only while the media service has a current playable, which is
 * checked in onStart and again on each playable-changed broadcast.
 */
package com.garlano.ituner.application.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.MediaRouteActionProvider;
import android.support.v7.media.MediaRouteSelector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.garlano.ituner.analytics.AnalyticsManager;
import com.garlano.ituner.application.fragments.player.SlidingPlayerFragment;
import com.garlano.ituner.chromecast.ChromecastManager;
import com.garlano.ituner.media.service.MediaService;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.helpers.EventsHelper;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

public class BaseActivity
        extends AppCompatActivity
        implements SlidingPlayerFragment.SlidingPanelActionListener, SlidingUpPanelLayout.PanelSlideListener {

    private SlidingUpPanelLayout mSlidingPanel;


    @Override
    protected void onStart() {
        super.onStart();

        // Register receiver
        EventsHelper.registerReceiver(
                this,
                mEventReceiver,
                "com.garlano.mytuner.events.PLAYER_PLAYABLE_CHANGED");

        // Set panel if required
        setSlidingUpPanelEnabled(MediaService.sService != null && MediaService.sService.getCurrentPlayable() != null);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Unregister receiver
        EventsHelper.unregisterReceiver(this, mEventReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Resume Chromecast
        ChromecastManager.getInstance().onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pause Chromecast
        ChromecastManager.getInstance().onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate menu
        getMenuInflater().inflate(R.menu.menu_drawer_main, menu);

        // Configure Chromecast media route button for the current activity
        MenuItem mediaRouteMenuItem = menu.findItem(R.id.media_route_menu_item);
        // The menu item's action provider is expected to be a MediaRouteActionProvider. Giving it
        // the manager's selector limits the route button to the routes that selector matches.
        MediaRouteSelector mediaRouteSelector = ChromecastManager.getInstance().getMediaRouteSelector();
        MediaRouteActionProvider actionProvider = (MediaRouteActionProvider) MenuItemCompat.getActionProvider(mediaRouteMenuItem);
        actionProvider.setRouteSelector(mediaRouteSelector);

        // Ok
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Search is handled here; every other item goes to the default handling.
        if (item.getItemId() == R.id.action_search) {
            // Open search
            Intent intent = new Intent(this, SearchActivity.class);
            this.startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The cast manager sees each key event first, and normal dispatch runs only when it
        // returns false.
        return ChromecastManager.getInstance().dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
    }


    /**
     * Swapping panels first removes this listener from the previous one, so the old layout stops
     * calling back into this activity. Passing null just detaches.
     */
    protected void setSlidingUpPanel(SlidingUpPanelLayout slidingPanel) {
        // If required...
        if (mSlidingPanel != null) {
            mSlidingPanel.removePanelSlideListener(this);
        }

        // Update reference
        mSlidingPanel = slidingPanel;

        // If required...
        if (mSlidingPanel != null) {
            mSlidingPanel.addPanelSlideListener(this);
        }
    }

    /**
     * Ignored when no panel has been set.
     */
    protected void setSlidingUpPanelEnabled(boolean enable) {
        if (mSlidingPanel != null) {
            mSlidingPanel.setEnabled(enable);
        }
    }

    // SlidingPanelListener
    @Override
    public void onPanelSlide(View panel, float slideOffset) {
        // Update fragment
        SlidingPlayerFragment fragment = (SlidingPlayerFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_player);
        if (fragment != null) {
            // The raw slide offset is passed straight through as the top control bar's alpha.
            fragment.setTopControlBarAlpha(slideOffset);
        }
    }

    @Override
    public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
        // Update fragment
        SlidingPlayerFragment fragment = (SlidingPlayerFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_player);

        // Track panel subState changes in slide direction (if manual)
        if (previousState != SlidingUpPanelLayout.PanelState.EXPANDED && newState.equals(SlidingUpPanelLayout.PanelState.EXPANDED)) {
            if (previousState == SlidingUpPanelLayout.PanelState.DRAGGING) {
                AnalyticsManager.getInstance().reportEvent("PLAYER_DETAIL", "OPEN", "DRAGGED", 0L);
            }
        } else if (previousState != SlidingUpPanelLayout.PanelState.COLLAPSED) {
            if (newState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                // Manual close action
                if (previousState == SlidingUpPanelLayout.PanelState.DRAGGING) {
                    AnalyticsManager.getInstance().reportEvent("PLAYER_DETAIL", "CLOSE", "DRAGGED", 0L);
                    if (fragment != null) {
                        fragment.onFullyClosed();
                    }
                }
            }
        }

        // Detect when we start opening the panel manually...
        if (previousState == SlidingUpPanelLayout.PanelState.COLLAPSED && newState == SlidingUpPanelLayout.PanelState.DRAGGING) {
            if (fragment != null) {
                fragment.onStartOpening();
            }
        }
    }

    // SlidingPanelActionListener
    @Override
    public void openPanel() {
        // Called by the player fragment to expand the panel; does nothing when no panel is set.
        if (mSlidingPanel != null) {
            mSlidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        }
    }

    @Override
    public void closePanel() {
        if (mSlidingPanel != null) {
            mSlidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        }
    }

    @Override
    public boolean isPanelClosed() {
        // With no panel the player counts as closed, so callers treat a missing panel like a
        // collapsed one.
        return mSlidingPanel == null || mSlidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED;
    }

    @Override
    public boolean isPanelPresent() {
        return mSlidingPanel != null;
    }

    private final BroadcastReceiver mEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null intent or action is ignored; otherwise each playable change re-evaluates
            // whether the panel may be used.
            String action = intent != null ? intent.getAction() : null;
            if (action != null) {
                switch (action) {

                    case "com.garlano.mytuner.events.PLAYER_PLAYABLE_CHANGED": {
                        if (mSlidingPanel != null) {
                            setSlidingUpPanelEnabled(MediaService.sService.getCurrentPlayable() != null);

                            // Bounce animation (if collapsed)
                            final View v = findViewById(R.id.fragment_player);
                            // Only when the panel is collapsed, the player view is moved up 100
                            // pixels over 200 ms and then animated back to 0, producing a short
                            // bounce.
                            if (v != null) {
                                if (mSlidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                                    v.clearAnimation();
                                    v.animate()
                                            .setDuration(200)
                                            .translationY(-100)
                                            .withEndAction(new Runnable() {
                                                @Override
                                                public void run() {
                                                    v.animate().translationY(0.0f).start();
                                                }
                                            })
                                            .start();
                                }
                            }

                        }
                    }
                    break;

                    default:
                        break;

                }
            }
        }
    };
}
