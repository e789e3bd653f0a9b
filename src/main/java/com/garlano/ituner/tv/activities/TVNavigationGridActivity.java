/*
 * Hosts a navigation grid. It reads the navigation entity passed in its intent, wraps it in a new
 * grid fragment placed in the layout's container, and reports start and stop to the shared ad
 * manager. The search key opens the search activity.
 */
package com.garlano.ituner.tv.activities;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;

import com.garlano.ituner.ad.AdManager;
import com.garlano.ituner.navigation.entities.NavigationEntity;
import com.garlano.ituner.tv.fragments.TVNavigationGridFragment;
import com.garlano.itunerlib.R;

public class TVNavigationGridActivity extends Activity {
    public static final String EXTRA_NAV_ENTITY = "TVNavigationGridActivity.EXTRA_NAV_ENTITY";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tv_navigation_grid);

        //Inject fragment
        TVNavigationGridFragment movies = TVNavigationGridFragment.newInstance((NavigationEntity) getIntent().getSerializableExtra(EXTRA_NAV_ENTITY));
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // Using replace instead of add clears whatever fragments already sit in the container, so
        // a recreated activity ends up with one grid rather than stacked ones.
        ft.replace(R.id.container, movies);
        ft.commit();
    }

    @Override
    protected void onStart() {
        super.onStart();

        //Ad manager: onStart
        AdManager.getInstance().onStart(this, 0);
    }

    @Override
    protected void onStop() {
        super.onStop();

        //Ad manager: onStop
        AdManager.getInstance().onStop();
    }

    @Override
    public boolean onSearchRequested() {
        startActivity(new Intent(this, TVSearchActivity.class));
        return true;
    }
}
