package com.garlano.ituner.application.fragments.drawer;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garlano.ituner.application.AppSettingsManager;
import com.garlano.itunerlib.R;

import java.util.ArrayList;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public class NavigationDrawerFragment extends Fragment {

    /**
     * Remember the position of the selected item.
     */
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

    /**
     * A pointer to the current callbacks instance (the Activity).
     */
    private NavigationDrawerCallbacks mCallbacks;

    /**
     * Helper component that ties the action bar to the navigation drawer.
     */
    private ActionBarDrawerToggle mDrawerToggle;

    /**
     * The layout and container view stay null until setUp runs, and every use of them is
     * null-guarded.
     */
    private DrawerLayout mDrawerLayout;
    private View mFragmentContainerView;
    /**
     * Maps each option id to its row index. For a music app, 0→0, 6→1, 1→2, 3→3, 4→4, 5→5.
     */
    private SparseIntArray mOptionPositions;

    private int mCurrentSelectedPosition = 0;

    private RecyclerView mRvDrawer;
    private DrawerArrayAdapter mDrawerAdapter;

    public NavigationDrawerFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PreferenceManager.getDefaultSharedPreferences(getActivity());

        // A restored position is kept without notifying the activity. On first creation the
        // activity is told that row 0 is selected, before any view exists.
        if (savedInstanceState != null) {
            mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
        } else {
            selectItem(mCurrentSelectedPosition);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Required so that onOptionsItemSelected is called and the toggle can handle the home
        // button.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {

        /*
         * Build the items of the Navigation Drawer.
         *
         */
        final ArrayList<DrawerRowObject> data = new ArrayList<>();

        //HOME
        data.add(new DrawerRowObject(0, R.string.TRANS_DRAWER_ROW_HOME, R.drawable.mytuner_vec_nav_home));

        // Row order depends on the mode, and Stations uses option 1 in a music app but 7
        // otherwise. Callers should therefore look rows up by option, not by index.
        if (AppSettingsManager.getInstance().isMusicApp()) {
            //SONGS
            data.add(new DrawerRowObject(6, R.string.TRANS_DRAWER_ROW_OFFLINE_SONGS, R.drawable.mytuner_vec_nav_songs));

            //Stations
            data.add(new DrawerRowObject(1, R.string.TRANS_DRAWER_ROW_STATIONS, R.drawable.mytuner_vec_nav_stations));
        } else {
            //Stations
            data.add(new DrawerRowObject(7, R.string.TRANS_DRAWER_ROW_STATIONS, R.drawable.mytuner_vec_nav_stations));

            //PODCASTS
            data.add(new DrawerRowObject(2, R.string.TRANS_DRAWER_ROW_PODCASTS, R.drawable.mytuner_vec_nav_podcasts));
        }

        //Tops
        data.add(new DrawerRowObject(3, R.string.TRANS_DRAWER_ROW_TOPS, R.drawable.mytuner_vec_nav_tops));

        //Favorites
        data.add(new DrawerRowObject(4, R.string.TRANS_DRAWER_ROW_FAVORITES, R.drawable.mytuner_vec_nav_favorites));

        //PREFERENCES
        data.add(new DrawerRowObject(5, R.string.TRANS_DRAWER_ROW_PREFERENCES, R.drawable.mytuner_vec_nav_preferences));


        // Initialize the option positions
        mOptionPositions = new SparseIntArray();
        // Option ids are expected to be unique; with a duplicate, the later row's index wins.
        for (int i = 0; i < data.size(); i++) {
            mOptionPositions.put(data.get(i).getOptionId(), i);
        }

        //Adapter
        mDrawerAdapter = new DrawerArrayAdapter(data);
        // Restores the highlight for a position kept from saved state.
        mDrawerAdapter.setSelected(mCurrentSelectedPosition);
        mDrawerAdapter.setOnItemClickedListener(new DrawerArrayAdapter.OnItemClickListener() {
            @Override
            public void onItemClicked(int position) {
                selectItem(position);
            }
        });

        // Inflate the layout
        View v = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);

        // Just add the drawer items to the RecyclerView.
        mRvDrawer = (RecyclerView) v.findViewById(R.id.rv_items);
        mRvDrawer.setAdapter(mDrawerAdapter);

        // Orientation support.
        mRvDrawer.setLayoutManager(new LinearLayoutManager(getContext()));
        mRvDrawer.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));

        return v;
    }

    public boolean isDrawerOpen() {
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    public void closeDrawer() {
        if (mDrawerLayout != null) {
            // Closes without animation, unlike the animated close in selectItem.
            mDrawerLayout.closeDrawer(GravityCompat.START, false); //do not animate
        }
    }

    /**
     * Users of this fragment must call this method to set up the navigation drawer interactions.
     *
     * @param fragmentId   The android:id of this fragment in its activity's layout.
     * @param drawerLayout The DrawerLayout containing this fragment's UI.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout, boolean bypassUserLearning) {
        // Must be called after onCreateView. Otherwise the action bar title falls back to an empty
        // string.
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;

        // Drawer changes:
        // set a custom shadow that overlays the main content when the drawer opens

        // Little TRICK for older API supporting styleable shadow appearance:
        DrawerLayout drawer = mDrawerLayout;
        Drawable shadow = ContextCompat.getDrawable(drawer.getContext(), R.drawable.drop_shadow_left);
        // When the shadow isn't derived from elevation, the start-edge shadow is set and redrawn.
        drawer.setDrawerShadow(shadow, GravityCompat.START);

        // set up the action bar
        final ActionBar actionBar = getActionBar();
        // Requires the host to be an AppCompatActivity with a support action bar.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setTitle(getPositionTitle(mCurrentSelectedPosition));
        actionBar.setIcon(android.R.color.transparent);

        // Action bar title font
        int actionBarTitle = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
        TextView actionBarTitleView = (TextView) getActivity().getWindow().findViewById(actionBarTitle);
        Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/quicksandbold.ttf");
        //ActionBar Font
        if (actionBarTitleView != null)
            actionBarTitleView.setTypeface(tf);

        // ActionBarDrawerToggleSync
        mDrawerToggle = new ActionBarDrawerToggle(
                getActivity(),                    /* host Activity */
                mDrawerLayout,                    /* DrawerLayout object */
                R.string.navigation_drawer_open,  /* "open drawer" description for accessibility */
                R.string.navigation_drawer_close  /* "close drawer" description for accessibility */
        ) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // A drawer event can arrive after the fragment is detached, when getActivity()
                // would be null.
                if (!isAdded()) {
                    return;
                }

                getActivity().invalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!isAdded()) {
                    return;
                }

                getActivity().invalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }
        };

        // Defer code dependent on restoration of previous instance state.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });

        mDrawerLayout.addDrawerListener(mDrawerToggle);
    }

    /**
     * Updates the stored position, the highlight and the drawer state before notifying the
     * activity, so the callback already sees the new selection.
     */
    private void selectItem(int position) {
        mCurrentSelectedPosition = position;
        if (mDrawerAdapter != null)
            mDrawerAdapter.setSelected(position);

        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
        if (mCallbacks != null) {
            mCallbacks.onNavigationDrawerItemSelected(position);
        }
    }

    /**
     * Changes the selection without notifying the activity. This suits selection changes the
     * activity makes itself.
     */
    public void setCurrentPosition(int position) {
        mCurrentSelectedPosition = position;
        if (mDrawerAdapter != null) {
            mDrawerAdapter.setSelected(position);
        }
        closeDrawer();
    }

    public void setCurrentOption(int option) {
        if (mOptionPositions != null) {
            // An option with no row maps to index 0, the Home row.
            int position = mOptionPositions.get(option);
            setCurrentPosition(position);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement NavigationDrawerCallbacks, or attaching fails with
            // this message.
            mCallbacks = (NavigationDrawerCallbacks) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that no selection is reported to an activity this fragment has left.
        mCallbacks = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forward the new configuration the drawer toggle component.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // If the drawertoggle do not consume it with his...
        // try this instead! (or the one in super class)
        return mDrawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    private ActionBar getActionBar() {
        return ((AppCompatActivity) getActivity()).getSupportActionBar();
    }

    /**
     * Callbacks interface that all activities using this fragment must implement.
     */
    public interface NavigationDrawerCallbacks {
        /**
         * Called when an item in the navigation drawer is selected.
         */
        void onNavigationDrawerItemSelected(int position);

    }

    /**
     * An unknown option yields the Home title. Before the rows are built, it yields an empty
     * string.
     */
    public String getOptionTitle(int option) {
        final String title;
        if (mDrawerAdapter != null && mOptionPositions != null) {
            int position = mOptionPositions.get(option);
            title = getString(mDrawerAdapter.getItem(position).getTitleId());
        } else {
            title = "";
        }
        return title;
    }

    public String getPositionTitle(int position) {
        return mDrawerAdapter != null ? getString(mDrawerAdapter.getItem(position).getTitleId()) : "";
    }

    public int getItemOption(int position) {
        // Returns -1 while the rows have not been built yet.
        return mDrawerAdapter != null ? mDrawerAdapter.getItem(position).getOptionId() : -1;
    }

    /*
    * EXTRA METHOD TO TREAT ONACTIVITYRESULT FOR THE LOGINFRAGMENT
    *
     */

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results reach this fragment, so they are handed on to the nested login fragment when one
        // is present.
        final Fragment loginFragment = getChildFragmentManager().findFragmentById(R.id.fragment_login);
        //Call his onActivityForResult too...
        if (loginFragment != null)
            loginFragment.onActivityResult(requestCode, resultCode, data);
    }
}
