/*
 * Shows the player layout and reports start and stop to the shared ad manager. It passes 0 as the
 * second argument, as the grid and search screens do, where the entry screen passes -1. The search
 * key opens the search activity.
 */
package com.garlano.ituner.tv.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.garlano.ituner.ad.AdManager;
import com.garlano.itunerlib.R;

public class TVPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tv_player);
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
