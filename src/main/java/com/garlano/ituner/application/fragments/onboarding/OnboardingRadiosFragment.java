/*
 * Builds an onboarding page that shows a country list and, beside it, a panel listing radios or
 * podcasts for the chosen country, depending on the type argument. Clicking a country loads the
 * matching list into the panel. The panel is kept off-screen at translation 1000 and slides in
 * once the list is loaded; scrolling the countries or leaving the page slides it back out. When
 * the page becomes visible in its pager, the first country row is clicked automatically. While
 * started, a receiver updates the default country from location fixes and rebuilds the country
 * list.
 */
package com.garlano.ituner.application.fragments.onboarding;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.TextView;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.analytics.AnalyticsManager;
import com.garlano.ituner.application.activities.PodcastEpisodesPopupActivity;
import com.garlano.ituner.application.fragments.NavigationListener;
import com.garlano.ituner.application.fragments.navigation.NavigationListFragment;
import com.garlano.ituner.location.MytunerLocationManager;
import com.garlano.ituner.navigation.entities.CountryEntity;
import com.garlano.ituner.navigation.entities.NavigationEntity;
import com.garlano.ituner.navigation.entities.PodcastEntity;
import com.garlano.ituner.navigation.entities.RadioEntity;
import com.garlano.ituner.preference.Preferences;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.db.greendao.DaoSession;
import com.garlano.mytuner.dataprovider.db.objects.City;
import com.garlano.mytuner.dataprovider.db.objects.Country;
import com.garlano.mytuner.dataprovider.db.objects.NavigationEntityItem;
import com.garlano.mytuner.dataprovider.db.objects.Podcast;
import com.garlano.mytuner.dataprovider.db.objects.Radio;
import com.garlano.mytuner.dataprovider.db.objects.State;
import com.garlano.mytuner.dataprovider.helpers.EventsHelper;

public class OnboardingRadiosFragment extends Fragment implements NavigationListener {

    /**
     * Values for the type argument; they pick the title text, the entity loaded for a country and
     * the analytics event names.
     */
    public static final int TYPE_RADIOS = 0;
    public static final int TYPE_PODCASTS = 1;

    private static final String ARGS_TYPE = "ARGS_TYPE";

    /**
     * Child fragment tags, used to find the country list again in openFirstRow and to recognise it
     * in onScroll.
     */
    private static final String TAG_COUNTRIES = "TAG_COUNTRIES";
    private static final String TAG_RADIOS = "TAG_RADIOS";

    public static OnboardingRadiosFragment newInstance(int type) {
        Bundle args = new Bundle();
        args.putInt(ARGS_TYPE, type);
        
        OnboardingRadiosFragment fragment = new OnboardingRadiosFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private int getType() {
        // A missing key in the arguments also reads as 0, so a fragment created without a type
        // behaves as TYPE_RADIOS.
        return getArguments() != null ? getArguments().getInt(ARGS_TYPE) : TYPE_RADIOS;
    }

    public OnboardingRadiosFragment() {
        super();
    }

    private View mRadiosWrapper;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_onboarding_radios, container, false);
        mRadiosWrapper = view.findViewById(R.id.radios_container_wrapper);
        // The panel starts 1000 pixels to the right, off-screen; hideRadios treats any positive
        // translation as hidden.
        mRadiosWrapper.setTranslationX(1000f);

        TextView tvTitle = (TextView) view.findViewById(R.id.tv_title);
        switch (getType()) {
            case TYPE_RADIOS:
                tvTitle.setText(R.string.TRANS_SPLASH_LOGIN_RADIOS);
                break;
            case TYPE_PODCASTS:
                tvTitle.setText(R.string.TRANS_SPLASH_LOGIN_PODCASTS);
                break;
        }
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        EventsHelper.registerReceiver(getContext(), mEventReceiver,
                "com.garlano.mytuner.location.LOCATION_UPDATED",
                "com.garlano.mytuner.events.PREF_DEFAULT_COUNTRY_CHANGED");
        // The country list is rebuilt on every start, which also refreshes it after the default
        // country has changed.
        showCountriesFragment();
    }

    @Override
    public void onStop() {
        super.onStop();
        EventsHelper.unregisterReceiver(getContext(), mEventReceiver);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The pager can call this before onCreateView, so hideRadios guards against a null
        // wrapper.
        if (isVisibleToUser) {
            openFirstRow();
        } else {
            hideRadios(false);
        }
    }

    private void openFirstRow() {
        // The lookup runs now, but the click runs 250 ms later; if no country list has been added
        // yet, the instanceof check also rejects null and nothing is clicked.
        final Fragment fragment = getChildFragmentManager().findFragmentByTag(TAG_COUNTRIES);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (fragment instanceof NavigationListFragment) {
                    ((NavigationListFragment) fragment).performClick(0);
                }
            }
        }, 250L);
    }

    private void showCountriesFragment() {
        NavigationListFragment fragment = (NavigationListFragment) new CountryEntity(false, true).getFragment();
        // Allowing state loss lets this run from the broadcast receiver even after state has been
        // saved, without throwing.
        getChildFragmentManager().beginTransaction().replace(R.id.countries_container, fragment, TAG_COUNTRIES).commitAllowingStateLoss();
    }

    /**
     * Moves the panel to 1000 over 250 ms, then, if showAfter is set, slides it in over 500 ms.
     * Example: the panel is at 0 and a new country is clicked, so it slides out and then back in
     * with the new list. If it is already at 1000 and showAfter is true, it slides straight in
     * without first animating out.
     */
    private void hideRadios(boolean showAfter) {
        if (mRadiosWrapper != null) {
            if (mRadiosWrapper.getTranslationX() > 0 && showAfter) {
                showRadios();
            } else {
                ViewPropertyAnimator translationX = mRadiosWrapper.animate().translationX(1000f);
                translationX.setDuration(250L);
                if (showAfter) {
                    translationX.withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            showRadios();
                        }
                    });
                }
                translationX.start();
            }
        }
    }

    private void showRadios() {
        // Callers reach this only through hideRadios, after its null check on the wrapper.
        ViewPropertyAnimator translationX = mRadiosWrapper.animate().translationX(0.0f);
        translationX.setDuration(500L);
        translationX.start();
    }

    @Override
    public void onBackClicked(Fragment fragment) {
        // no-op
    }

    @Override
    public void onCloseClicked(Fragment fragment) {
        // no-op
    }

    @Override
    public void onScroll(Fragment fragment) {
        // Only scrolling of the country list hides the panel; scrolling inside the radio list
        // leaves it open.
        if (TAG_COUNTRIES.equals(fragment.getTag())) {
            hideRadios(false);
        }
    }

    @Override
    public void onItemClicked(Fragment fragment, NavigationEntityItem object) {
        if (object instanceof Country) {
            Country country = (Country) object;
           
            final NavigationEntity entity;
            if (getType() == TYPE_PODCASTS) {
                entity = new PodcastEntity();
            } else {
                // Check if we need to filter by state...
                entity = new RadioEntity();
               
                DaoSession daoSession = MyApplication.getInstance().getDaoSession();
                Double latitude = MytunerLocationManager.getLatitude();
                Double longitude = MytunerLocationManager.getLongitude();
                // For radios, the city closest to the last known coordinates decides whether a
                // state filter is added. It is added only when that city lies in the clicked
                // country, so clicking a foreign country lists its radios without a state filter.
                City city = City.getClosest(daoSession, latitude, longitude);
                if (city != null && city.getCountry() == country.getId()) {
                    State state = State.get(daoSession, city.getState());
                    entity.setFilters(null, state);
                }
            }
            
            // The clicked country is set as a filter after any state filter, for both radios and
            // podcasts.
            entity.setFilters(null, object);
            final String tag = TAG_RADIOS;
            
            getChildFragmentManager().beginTransaction().replace(R.id.radios_container, entity.getFragment(), tag).commitAllowingStateLoss();
            // The new list is committed first, and then the panel is slid out and back in to
            // reveal it.
            hideRadios(true);
            switch (getType()) {
                case TYPE_RADIOS:
                    AnalyticsManager.getInstance().reportEvent("ONBOARDING", "SAW_COUNTRY_RADIOS", "", 0L);
                    break;
                case TYPE_PODCASTS:
                    AnalyticsManager.getInstance().reportEvent("ONBOARDING", "SAW_COUNTRY_PODCASTS", "", 0L);
                    break;
            }
        } else if (object instanceof Radio) {
            AnalyticsManager.getInstance().reportEvent("ONBOARDING", "PLAYED_RADIO", "", 0L);
        } else if (object instanceof Podcast) {
            Intent intent = new Intent(getContext(), PodcastEpisodesPopupActivity.class);
            intent.putExtra("EXTRA_PODCAST_ID", object.getObjectId());
            startActivity(intent);
            AnalyticsManager.getInstance().reportEvent("ONBOARDING", "PLAYED_PODCAST", "", 0L);
        }
    }

    private final BroadcastReceiver mEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent != null ? intent.getAction() : null;
            if (action != null) {
                switch (action) {
                    case "com.garlano.mytuner.location.LOCATION_UPDATED":
                        Double latitude = MytunerLocationManager.getLatitude();
                        Double longitude = MytunerLocationManager.getLongitude();
                        // The nearest country to the new position becomes the default country when
                        // it has a non-empty code; the list is rebuilt even when no country is
                        // found.
                        Country closestCountry = Country.getClosestCountry(MyApplication.getInstance().getDaoSession(), latitude, longitude);
                        String countryCode = closestCountry != null ? closestCountry.getCode() : null;
                        if (countryCode != null && !countryCode.isEmpty()) {
                            Preferences.setDefaultCountryCode(countryCode);
                        }
                        showCountriesFragment();
                        break;
                    case "com.garlano.mytuner.events.PREF_DEFAULT_COUNTRY_CHANGED":
                        // While the page is visible, a change of default country leaves the
                        // current list and panel in place; otherwise the list is rebuilt and the
                        // panel hidden.
                        if (!getUserVisibleHint()) { // Show the default country
                            showCountriesFragment();
                            hideRadios(false);
                        }
                        break;
                }
            }
        }
    };
}
