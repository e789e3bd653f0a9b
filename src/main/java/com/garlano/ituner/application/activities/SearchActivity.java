/*
 * Hosts a live search. The toolbar SearchView passes the typed text to a SearchEntity, and its
 * NavigationListFragment reloads after a short pause in typing. While the query is empty, a
 * background view is shown instead of the results, and tapping it closes the activity. Pausing
 * clears focus and closes the entity. Picking a radio from the results closes the activity.
 */
package com.garlano.ituner.application.activities;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.garlano.ituner.application.fragments.NavigationListener;
import com.garlano.ituner.application.fragments.navigation.NavigationListFragment;
import com.garlano.ituner.navigation.NavigationManager;
import com.garlano.ituner.navigation.entities.SearchEntity;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.db.objects.NavigationEntityItem;
import com.garlano.mytuner.dataprovider.db.objects.Radio;

public class SearchActivity extends UpNavigationCompatActivity implements NavigationListener {
    private SearchView mSearchView;
    private View mBackground;

    /**
     * Starts empty, so the entity's first search string, set in onCreate, is an empty query.
     */
    private String mSearchString = "";
    /**
     * Main-thread handler used only to delay reloads. All its pending posts are dropped before
     * each new one is scheduled.
     */
    private final Handler mSearchHandler = new Handler();

    private SearchEntity mEntity;
    private NavigationListFragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("");
        }

        mBackground = findViewById(R.id.search_background);
        mBackground.setOnClickListener(mOnClickListener);

        mEntity = new SearchEntity();
        // The fragment is kept so the delayed reload can call forceReload on it.
        mFragment = (NavigationListFragment) NavigationManager.showFragment(this, mEntity, R.id.container, false);
        mEntity.setSearchString(mSearchString);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);
        MenuItem mi = menu.findItem(R.id.action_search);
        // The SearchView exists only once the menu is inflated, so it is wired here rather than in
        // onCreate.
        mSearchView = (SearchView) mi.getActionView();
        if (mSearchView != null) {
            // Kept expanded and focused so the field can be typed into at once.
            mSearchView.setIconifiedByDefault(false);
            mSearchView.setOnQueryTextListener(mOnQueryTextListener);
            String hint = getResources().getString(R.string.TRANS_SEARCH_HINT);
            mSearchView.setQueryHint(hint);
            mSearchView.requestFocus();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mSearchView != null) {
            mSearchView.clearFocus();
        }
        // The entity is closed on every pause. onItemClicked also closes it before a radio
        // selection finishes the activity.
        if (mEntity != null) {
            mEntity.close();
        }
    }

    private SearchView.OnQueryTextListener mOnQueryTextListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String newText) {
            mSearchString = newText;

            // Debounce reloads while the user is typing
            if (mEntity != null && mFragment != null && !mSearchString.isEmpty()) {
                mEntity.setSearchString(mSearchString);
                // Each keystroke cancels the pending reload and schedules a new one 500 ms out, so
                // typing four letters quickly gives one reload about 500 ms after the last. An
                // empty query updates neither the entity nor the fragment.
                mSearchHandler.removeCallbacksAndMessages(null);
                mSearchHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mFragment.forceReload();
                    }
                }, 500);
            }

            View container = findViewById(R.id.container);
            // Visibility follows newText directly, so clearing the field hides the results and
            // shows the background even though no reload runs.
            if (!newText.equals("")) {
                container.setVisibility(View.VISIBLE);
                mBackground.setVisibility(View.INVISIBLE);
            } else {
                container.setVisibility(View.INVISIBLE);
                mBackground.setVisibility(View.VISIBLE);
            }
            // Returning false keeps the SearchView's default handling.
            return false;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            if (mSearchView != null) {
                // Submitting only drops focus, which hides the keyboard. The results already
                // follow text changes.
                mSearchView.clearFocus();
            }
            return false;
        }
    };

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only the background view is registered with this listener, and it acts as a
            // tap-outside-to-close area.
            if (v == mBackground) {
                finish();
            }
        }
    };

    @Override
    public void onBackClicked(Fragment fragment) {
        // Back from the list pops the fragment back stack at once instead of closing the activity.
        getSupportFragmentManager().popBackStackImmediate();
    }

    @Override
    public void onCloseClicked(Fragment fragment) {

    }

    @Override
    public void onScroll(Fragment fragment) {

    }

    @Override
    public void onItemClicked(Fragment fragment, NavigationEntityItem object) {
        // Any picked item closes the entity, but only a radio also ends the search.
        mEntity.close();
        if (object instanceof Radio) {
            finish();
        }
    }
}
