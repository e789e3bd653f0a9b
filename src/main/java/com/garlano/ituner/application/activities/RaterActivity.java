/*
 * Runs a two-step rating prompt. An enjoy question comes first, and the rate question follows only
 * after a yes. Each question is a RaterFragment in the same container, and each answer is reported
 * to analytics. A no to enjoying, or a yes to rating when the store URL can be opened, marks the
 * prompt as dismissed in preferences. Every answer to the second step ends the activity.
 */
package com.garlano.ituner.application.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.garlano.ituner.analytics.AnalyticsManager;
import com.garlano.ituner.application.AppSettingsManager;
import com.garlano.ituner.application.fragments.rater.RaterFragment;
import com.garlano.ituner.preference.Preferences;
import com.garlano.itunerlib.R;

public class RaterActivity extends AppCompatActivity implements RaterFragment.RaterFragmentListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rater);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every start, so returning to the activity restarts at the first question.
        showEnjoyFragment();

        AnalyticsManager.getInstance().reportEvent("CUSTOM_RATER", "SAW_RATER", "", 0);
    }

    /**
     * Argument 0 selects the first question and 1 the second, both sliding in from the right.
     */
    private void showEnjoyFragment() {
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left)
                .replace(R.id.container, RaterFragment.newInstance(0))
                .commit();
    }

    private void showRateFragment() {
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left)
                .replace(R.id.container, RaterFragment.newInstance(1))
                .commit();
    }

    @Override
    public void onEnjoyResult(boolean enjoyed) {
        AnalyticsManager.getInstance().reportEvent("CUSTOM_RATER", enjoyed ? "ENJOY_YES" : "ENJOY_NO", "", 0);

        if (enjoyed) {
            showRateFragment();
        } else {
            // finish() only schedules the close, so the preference below is still written.
            finish();
            Preferences.setBooleanSetting(R.string.pref_key_other_rater_dismissed, true);
        }
    }

    @Override
    public void onRateResult(boolean wantsToRate) {
        AnalyticsManager.getInstance().reportEvent("CUSTOM_RATER", wantsToRate ? "RATE_YES" : "RATE_NO", "", 0);

        if (wantsToRate) {
            String url = AppSettingsManager.getInstance().getAppUrl();

            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // The dismissed flag is set only when some activity can open the URL. Otherwise it
            // keeps its previous value.
            if (i.resolveActivity(getPackageManager()) != null) {
                startActivity(i);
                Preferences.setBooleanSetting(R.string.pref_key_other_rater_dismissed, true);
            }
        }

        // Closes after either answer, once the store page, if any, has been launched.
        finish();
    }
}
