/*
 * Shows a set of favorite lists as swipeable tabs, with one child page for each FavoriteEntity
 * held by the FavoriteTabsEntity passed to newInstance. onCreate reads that entity from the
 * arguments. onCreateView then builds the adapter, wires the ViewPager and TabLayout together, and
 * opens the tab whose list type matches the stored home tab preference. Each page change writes
 * that preference back and reports a screen view, so the last chosen tab opens again next time.
 * While the fragment is started, a broadcast receiver pushes default country changes into the
 * filters of every entity.
 */
package com.garlano.ituner.application.fragments.favorites;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garlano.ituner.analytics.AnalyticsManager;
import com.garlano.ituner.application.AppSettingsManager;
import com.garlano.ituner.navigation.entities.FavoriteEntity;
import com.garlano.ituner.navigation.entities.FavoriteTabsEntity;
import com.garlano.ituner.navigation.entities.NavigationEntity;
import com.garlano.ituner.preference.Preferences;
import com.garlano.ituner.ui.view.QuickSandTextView;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.db.objects.Country;
import com.garlano.mytuner.dataprovider.helpers.EventsHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FavoritesPagerFragment extends Fragment implements ViewPager.OnPageChangeListener {

    private static final String ARG_ENTITY = "entity";

    private FavoriteTabsEntity mEntity;
    private PagerAdapter mPagerAdapter;


    /**
     * Registered in onStart and unregistered in onStop. onCreateView builds mPagerAdapter before
     * onStart, so the adapter is set by the time a broadcast arrives. Intents with no action are
     * ignored.
     */
    private final BroadcastReceiver mEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) return;

            switch (action) {
                case "com.garlano.mytuner.events.PREF_DEFAULT_COUNTRY_CHANGED":
                    //region: PREFERENCE:[DEFAULT_COUNTRY]
                    mPagerAdapter.setCountry(Preferences.getDefaultCountry());
                    //endregion

                    break;
            }
        }
    };

    /**
     * The entity travels as a Serializable argument, so it is restored with the fragment. onCreate
     * reads it back, and onCreate runs before onCreateView uses it.
     */
    public static FavoritesPagerFragment newInstance(FavoriteTabsEntity entity) {
        Bundle args = new Bundle();
        args.putSerializable(ARG_ENTITY, entity);

        FavoritesPagerFragment fragment = new FavoritesPagerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();

        EventsHelper.registerReceiver(getContext(), mEventReceiver,
                "com.garlano.mytuner.events.PREF_DEFAULT_COUNTRY_CHANGED");
    }

    @Override
    public void onStop() {
        super.onStop();

        EventsHelper.unregisterReceiver(getContext(), mEventReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_favorites_pager, container, false);
        // The child fragment manager is used because the pages are fragments nested inside this
        // one.
        mPagerAdapter = new PagerAdapter(getChildFragmentManager());
        mPagerAdapter.setEntities(mEntity.getEntitiesList());

        ViewPager viewPager = (ViewPager) view.findViewById(R.id.pager);
        viewPager.setAdapter(mPagerAdapter);
        // The listener is added before any setCurrentItem call below, so opening the stored tab
        // goes through onPageSelected.
        viewPager.addOnPageChangeListener(this);
        TabLayout tabLayout = (TabLayout) view.findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        // Replaces the listener installed by setupWithViewPager with a subclass that still
        // switches pages and also restyles the custom tab views.
        tabLayout.setOnTabSelectedListener(new ViewPagerOnTabSelectedListener(viewPager));

        int i;
        // Custom views are set only after setupWithViewPager, because that call is what creates
        // the tabs from the adapter's page titles.
        for (i=0; i<tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null) {
                tab.setCustomView(R.layout.fragment_favorites_page_tab);
            }
        }

        int currItem = viewPager.getCurrentItem();

        // PREFERENCE:[HOME_TAB]
        String listType = (!AppSettingsManager.getInstance().isRelax()) ?
                Preferences.getStringSetting(R.string.pref_key_other_home_tab_key, "COUNTRY_TOP") :
                Preferences.getStringSetting(R.string.pref_key_other_home_tab_key, "NEAR_ME");

        // Opens the first page whose list type equals the preference; if no page matches, the
        // current page stays and nothing is reported. Example: a stored "NEAR_ME" that matches
        // page 2 while page 0 is current calls setCurrentItem(2), and onPageSelected then reports
        // the view. If the match is already the current page, no page change event fires, so the
        // screen view is reported here instead.
        for (i=0; i < mPagerAdapter.getCount(); i++) {
            String currItemListType = mPagerAdapter.getListType(i);
            if (currItemListType != null && currItemListType.equals(listType)) {
                if (currItem != i) {
                    viewPager.setCurrentItem(i);
                } else {
                    AnalyticsManager.getInstance().reportScreenView(String.format("HOME_%s", currItemListType));
                }
                break;
            }
        }

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mEntity = (FavoriteTabsEntity) getArguments().getSerializable(ARG_ENTITY);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

    /**
     * Saves the selected page's list type as the new home tab preference and reports a screen view
     * named "HOME_" plus that type, for example "HOME_COUNTRY_TOP".
     */
    @Override
    public void onPageSelected(int position) {
        // PREFERENCE:[HOME_TAB]
        Preferences.setStringSetting(R.string.pref_key_other_home_tab_key,
                mPagerAdapter.getListType(position));

        AnalyticsManager.getInstance().reportScreenView(String.format("HOME_%s", mPagerAdapter.getListType(position)));
    }

    @Override
    public void onPageScrollStateChanged(int state) {}


    /**
     * Holds the entity list behind the pages; the page count, titles, new page fragments and list
     * types are all read from it by position.
     */
    private static class PagerAdapter extends FragmentPagerAdapter {
        private final List<FavoriteEntity> mEntities = new ArrayList<>();

        PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Replaces the whole list. A null array leaves it empty, which gives zero pages, and
         * notifyDataSetChanged makes the ViewPager recount.
         */
        public void setEntities(FavoriteEntity[] entities) {
            mEntities.clear();
            if (entities != null) {
                Collections.addAll(mEntities, entities);
            }
            notifyDataSetChanged();
        }

        /**
         * Updates each entity's filters in place without notifying the pager. A null country
         * leaves all filters unchanged.
         */
        public void setCountry(Country country) {
            if (country != null) {
                for (NavigationEntity entity : mEntities) {
                    entity.setFilters(null, country);
                }
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mEntities.get(position).getTabTitle();
        }

        @Override
        public Fragment getItem(int position) {
            // Creates a new page fragment on each call; FragmentPagerAdapter asks for one only
            // when no fragment exists yet for that position.
            return FavoritesPageFragment.newInstance(mEntities.get(position));
        }

        @Override
        public int getCount() {
            return mEntities.size();
        }

        /**
         * A page's list type is the first entry of its entity's list order, so every entity needs
         * a non-empty list order.
         */
        String getListType(int position) {
            return mEntities.get(position).getListOrder()[0];
        }
    }

    /**
     * Keeps the base listener's page switching. It also sets style 2 on the custom view of a
     * selected or reselected tab and style 1 on the tab being unselected, but only when that view
     * is a QuickSandTextView.
     */
    private static class ViewPagerOnTabSelectedListener extends TabLayout.ViewPagerOnTabSelectedListener {

        public ViewPagerOnTabSelectedListener(ViewPager viewPager) {
            super(viewPager);
        }

        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            super.onTabSelected(tab);

            View view = tab.getCustomView();
            if (view instanceof QuickSandTextView) {
                ((QuickSandTextView)view).setStyle(2);
            }
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
            super.onTabReselected(tab);

            View view = tab.getCustomView();
            if (view instanceof QuickSandTextView) {
                ((QuickSandTextView)view).setStyle(2);
            }
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
            super.onTabUnselected(tab);

            View view = tab.getCustomView();
            if (view instanceof QuickSandTextView) {
                ((QuickSandTextView)view).setStyle(1);
            }
        }
    }

}
