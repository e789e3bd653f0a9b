/*
 * Shows the search layout, reports start and stop to the shared ad manager, and handles the search
 * key itself instead of always opening a new screen.
 */
package com.garlano.ituner.tv.activities;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

import com.garlano.ituner.ad.AdManager;
import com.garlano.ituner.tv.fragments.TVSearchFragment;
import com.garlano.itunerlib.R;

public class TVSearchActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tv_search);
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
        Fragment searchFragment = getFragmentManager().findFragmentById(R.id.search_fragment);
        // When the layout's search fragment is present, the key calls startRecognition on it in
        // place. Otherwise the activity relaunches itself and finishes, so the stack keeps a
        // single search screen.
        if (searchFragment instanceof TVSearchFragment) {
            ((TVSearchFragment) searchFragment).startRecognition();
        } else {
            startActivity(new Intent(this, TVSearchActivity.class));
            finish();
        }
        return true;
    }
}
