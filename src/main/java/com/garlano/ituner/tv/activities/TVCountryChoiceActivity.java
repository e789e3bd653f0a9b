/*
 * Shows the country-choice layout with no other setup, and sends the search key to the search
 * activity, returning true to mark the request handled.
 */
package com.garlano.ituner.tv.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.garlano.itunerlib.R;

public class TVCountryChoiceActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tv_country_choice);
    }


    @Override
    public boolean onSearchRequested() {
        startActivity(new Intent(this, TVSearchActivity.class));
        return true;
    }
}
