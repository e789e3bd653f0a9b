/*
 * Base activity that finishes itself when the action bar home item is selected and reports start,
 * resume, pause and stop to the analytics manager.
 */
package com.garlano.ituner.application.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.garlano.ituner.analytics.AnalyticsManager;

public class UpNavigationCompatActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up navigation simply closes this activity rather than navigating to a parent.
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsManager.getInstance().onActivityResume(this);
    }

    @Override
    protected void onPause() {
        // Pause and stop are reported before the super call, while start and resume are reported
        // after it.
        AnalyticsManager.getInstance().onActivityPause(this);
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        AnalyticsManager.getInstance().onActivityStart(this);
    }

    @Override
    protected void onStop() {
        AnalyticsManager.getInstance().onActivityStop(this);
        super.onStop();
    }
}
