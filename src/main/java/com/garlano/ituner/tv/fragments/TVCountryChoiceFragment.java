/*
 * Guided-step screen for picking the default country. It lists each country from the local
 * database as an action whose id is the country id. A click stores that country's code, broadcasts
 * PREF_DEFAULT_COUNTRY_CHANGED so the browse screen reloads its rows, then closes the activity.
 */
package com.garlano.ituner.tv.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import androidx.leanback.app.GuidedStepFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;
import android.support.v4.content.ContextCompat;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.preference.Preferences;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.db.greendao.DaoSession;
import com.garlano.mytuner.dataprovider.db.objects.Country;
import com.garlano.mytuner.dataprovider.helpers.EventsHelper;

import java.util.List;

public class TVCountryChoiceFragment extends GuidedStepFragment {
    public static TVCountryChoiceFragment newInstance() {
        return new TVCountryChoiceFragment();
    }

    @Override
    public GuidanceStylist.Guidance onCreateGuidance(final Bundle savedInstanceState) {
        final String title = getString(R.string.TRANS_PREF_DEFAULT_COUNTRY);
        final Drawable icon = ContextCompat.getDrawable(getActivity(), R.drawable.mytuner_vec_tv_icon_pref_country);
        return new GuidanceStylist.Guidance(title, "The default country will be used to filter the presented content", null, icon);
    }

    @Override
    public void onGuidedActionClicked(final GuidedAction action) {
        super.onGuidedActionClicked(action);

        final DaoSession session = MyApplication.getInstance().getDaoSession();
        // Action ids were set to country ids in onCreateActions, so the clicked action maps
        // straight back to its country.
        final Country country = Country.getById(session, action.getId());

        // If the id matches no country, "us" is stored instead.
        Preferences.setDefaultCountryCode((country != null) ? country.getCode() : "us");
        EventsHelper.sendEvent(getActivity(), "com.garlano.mytuner.events.PREF_DEFAULT_COUNTRY_CHANGED");

        // The activity is finished only after the broadcast has been sent.
        getActivity().finish();
    }

    @Override
    public void onCreateActions(final List<GuidedAction> actions, final Bundle savedInstanceState) {
        final DaoSession session = MyApplication.getInstance().getDaoSession();
        final List<Country> countries = Country.getAll(session);
        // A null list from the database yields a screen with no actions.
        if(countries != null) {
            for(final Country country : countries) {
                final GuidedAction action = new GuidedAction.Builder(getActivity())
                        .id(country.getId())
                        .title(country.getTitle(getActivity()))
                        .build();

                actions.add(action);
            }
        }
    }
}
