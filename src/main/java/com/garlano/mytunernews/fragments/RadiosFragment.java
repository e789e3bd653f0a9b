/*
 * Hosts a ViewPager of radio grid pages, 2 columns by 2 rows each, with a page indicator.
 * getRadiosArray loads the user's selected radios from the database, reverses their order and
 * links each to the next one as its next playable. onStart registers for selection, play-state,
 * error and service-connected broadcasts and reloads the list; refresh passes new radios or the
 * error flag to the adapter and redraws. When the service connects, the pager moves to the page
 * holding the radio being played or loaded.
 */
package com.garlano.mytunernews.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.media.service.MediaService;
import com.garlano.mytuner.dataprovider.db.greendao.DaoSession;
import com.garlano.mytuner.dataprovider.db.objects.Playable;
import com.garlano.mytuner.dataprovider.db.objects.Radio;
import com.garlano.mytuner.dataprovider.db.objects.UserSelectedEntity;
import com.garlano.mytuner.dataprovider.helpers.EventsHelper;
import com.garlano.mytunernews.R;
import com.garlano.mytunernews.adapters.PagerAdapter;
import com.viewpagerindicator.PageIndicator;

import java.util.Collections;
import java.util.List;

public class RadiosFragment extends Fragment {

    private Radio[] mRadios;
    /**
     * Gives 4 radios per page; used both by the adapter and by the page math in
     * goToCurrentPlayablePage.
     */
    private static final int COLS = 2;
    private static final int ROWS = 2;

    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;

    public RadiosFragment() {
    }

    /**
     * Factory method for this fragment class.
     */
    public static RadiosFragment create() {
        return new RadiosFragment();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_radios, container, false);

        setupGrid(v);

        return v;
    }

    private void setupGrid(View v) {

        mPager = (ViewPager) v.findViewById(R.id.cr_view_pager);

        // Without a pager in the layout no adapter is created, and refresh then does nothing.
        if (mPager != null) {
            mRadios = getRadiosArray();
            mPagerAdapter = new PagerAdapter(getChildFragmentManager(), mRadios, COLS, ROWS);
            mPager.setAdapter(mPagerAdapter);
        }

        PageIndicator indicator = (PageIndicator) v.findViewById(R.id.cr_page_indicator);
        if (indicator != null) {
            indicator.setViewPager(mPager);
        }
    }

    /**
     * Before a view exists the adapter is null, so calls do nothing; the error flag is sent on
     * every call, so an error lasts only until the next call with false.
     */
    public void refresh(boolean reloadListData, boolean inErrorState) {
        if (mPagerAdapter != null) {
            if (reloadListData) {
                mRadios = getRadiosArray();
                mPagerAdapter.setRadios(mRadios);
            }
            mPagerAdapter.setInErrorState(inErrorState);
            mPagerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        EventsHelper.registerReceiver(getContext(), mBroadcastReceiver,
                "com.garlano.mytuner.events.USER_SELECTED_UPDATE",
                "com.garlano.mytuner.events.PLAYER_PLAYSTATE_CHANGED",
                "com.garlano.mytuner.events.PLAYER_ERROR_OCCURRENCE",
                "com.garlano.mytunernews.connectedtoservice");
        // Every start reloads from the database and clears the error flag.
        refresh(true, false);
    }

    @Override
    public void onStop() {
        super.onStop();

        EventsHelper.unregisterReceiver(getContext(), mBroadcastReceiver);
    }


    private Radio[] getRadiosArray() {
        DaoSession session = MyApplication.getInstance().getDaoSession();
        List<UserSelectedEntity> fonts = UserSelectedEntity.getAll(session, 0, new int[]{0});
        // Reverses the order returned by UserSelectedEntity.getAll, so the grid shows those
        // entries last first.
        Collections.reverse(fonts);

        Radio[] array = new Radio[fonts.size()];
        int i = 0;
        for (i = 0; i < fonts.size(); i++) {
            // Each entity's object is cast to Radio; any other type throws ClassCastException.
            array[i] = (Radio) fonts.get(i).getObject(session);
        }
        // Links each radio to the one after it; with [A, B, C], A points to B and B to C, while C
        // gets no successor here.
        for (i = 0; i < array.length; ++i) {
            Radio node = array[i];
            if (i + 1 < array.length) {
                Radio nextNode = array[i + 1];
                node.setNextPlayable(nextNode);
            }
        }
        return array;
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals("com.garlano.mytuner.events.USER_SELECTED_UPDATE")) {
                refresh(true, false);
            }
            // Redraws without reloading so only the overlays change.
            if (action.equals("com.garlano.mytuner.events.PLAYER_PLAYSTATE_CHANGED")) {
                // PlayerStates : Playing/Stop/Loading
                refresh(false, false);
            }
            if (action.equals("com.garlano.mytuner.events.PLAYER_ERROR_OCCURRENCE")) {
                // Redraws with the error flag so the current radio can show its error overlay.
                refresh(false, true);
            }
            if (action.equals("com.garlano.mytunernews.connectedtoservice")) {
                goToCurrentPlayablePage();
            }
        }
    };

    private void goToCurrentPlayablePage() {
        MediaService service = MediaService.sService;
        if (service == null || mPager == null)
            return;

        // Only moves the pager while something is playing or loading.
        if ( (service.isPlaying()) || (service.isLoading()) ) {
            Playable currentPlayable = service.getCurrentPlayable();
            int i=0;
            for (i=0; i<mRadios.length; ++i) {
                if (mRadios[i].equals(currentPlayable)) {
                    // Example: index 5 with 4 cells per page gives floor(5 / 4.0) = 1, so page 1.
                    int page = (int) Math.floor(i/(float)(ROWS*COLS));
                    mPager.setCurrentItem(page);
                }
            }
        }
    }
}
