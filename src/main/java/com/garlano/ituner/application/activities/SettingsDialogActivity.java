/*
 * Shows a preference screen in a dialog activity with a close button. The preferences XML comes
 * from the EXTRA_PREFERENCES_RES int extra, falling back to R.xml.preferences when there is no
 * intent or no extra.
 */
package com.garlano.ituner.application.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.garlano.ituner.application.fragments.navigation.PreferencesFragment;
import com.garlano.itunerlib.R;

public class SettingsDialogActivity extends AppCompatActivity implements View.OnClickListener {
    public static final String EXTRA_PREFERENCES_RES = "SettingsActivity.EXTRA_PREFERENCES_RES";

    public int getPreferencesRes() {
        return getIntent() != null ? getIntent().getIntExtra(EXTRA_PREFERENCES_RES, R.xml.preferences) : R.xml.preferences;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_dialog);

        // The fragment gets a transparent colour resource and the chosen XML.
        // commitAllowingStateLoss lets the commit go through even after state has been saved.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, PreferencesFragment.newInstance(android.R.color.transparent, getPreferencesRes()))
                .commitAllowingStateLoss();

        findViewById(R.id.ib_close).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the close button is registered with this listener.
        if (v.getId() == R.id.ib_close) {
            finish();
        }
    }
}
