/*
 * Shows one screen described by a NavigationEntity taken from the launching intent. The entity's
 * fragment goes into R.id.container, its title goes into the toolbar, and the sliding-up panel is
 * handed to BaseActivity. Without an entity, the activity finishes at once. The AdManager
 * singleton is driven through create, start, stop and destroy alongside the activity lifecycle,
 * using the banner container id.
 */
package com.garlano.ituner.application.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.garlano.ituner.ad.AdManager;
import com.garlano.ituner.navigation.NavigationManager;
import com.garlano.ituner.navigation.entities.NavigationEntity;
import com.garlano.itunerlib.R;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.io.Serializable;

public class ContentListActivity extends BaseActivity {
    /**
     * Intent extra key; the value is expected to be a Serializable NavigationEntity, read by
     * getNavigationEntity.
     */
    public static final String EXTRA_NAVIGATION_ENTITY = "ContentListActivity.EXTRA_NAVIGATION_ENTITY";

    @Override
    public void onBackPressed() {
        // Back first closes an open sliding panel; only a press made while the panel is closed
        // runs the default back handling.
        if (!isPanelClosed()) {
            closePanel();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content_list);
        NavigationEntity navigationEntity = getNavigationEntity();
        if (navigationEntity != null) {
            NavigationManager.showFragment(this, navigationEntity, R.id.container, false, true, -1);
            // Toolbar
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // Any Throwable from setting the toolbar or reading the title is swallowed, so the
            // sliding panel setup below still runs.
            try {
                setSupportActionBar(toolbar);
                setupActionBar(navigationEntity.getTitle(this));
            } catch (Throwable ex) {
            }
            SlidingUpPanelLayout slidingUpPanelLayout = (SlidingUpPanelLayout)findViewById(R.id.sliding_layout);
            setSlidingUpPanel(slidingUpPanelLayout);
        } else {
            finish();
        }

        // Runs even after finish() in the no-entity path, so the banner is created in both paths
        // and onDestroy balances it.
        AdManager.getInstance().onCreate(this, R.id.banner_container);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AdManager.getInstance().onDestroy();
    }


    @Override
    protected void onStart() {
        super.onStart();
        AdManager.getInstance().onStart(this, R.id.banner_container);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Hides the soft keyboard on pause when a view holds focus, using that view's window
        // token.
        if (getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        AdManager.getInstance().onStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar Up button finishes this activity rather than navigating to a parent
        // activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    private NavigationEntity getNavigationEntity() {
        Serializable navigationEntitySerializable = null;
        if (getIntent() != null) {
            navigationEntitySerializable = getIntent().getSerializableExtra(EXTRA_NAVIGATION_ENTITY);
        }
        // A missing intent or extra yields null, which makes onCreate finish. A Serializable of
        // another type fails the cast with ClassCastException.
        return navigationEntitySerializable != null ? (NavigationEntity)navigationEntitySerializable : null;
    }

    /**
     * Hides the built-in title and icon and enables Up, then writes the title into the custom
     * R.id.toolbar_title view, using an empty string when the title is null.
     */
    public void setupActionBar(String actionBarTitle) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Show the Up button in the action bar.
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setTitle("");
            actionBar.setIcon(null);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        TextView titleText = (TextView) getWindow().findViewById(R.id.toolbar_title);
        if (titleText != null) {
            titleText.setText(actionBarTitle != null ? actionBarTitle : "");
        }
    }
}
