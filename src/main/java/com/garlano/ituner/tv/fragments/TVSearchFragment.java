/*
 * Runs a Leanback search screen that sends each query to a SearchEntity and shows the matches as
 * up to two rows, stations and podcasts. Each keystroke updates the search string and schedules a
 * rebuild 500 ms later, dropping any rebuild still waiting. A submitted query rebuilds at once.
 * The framework reads results from the one rows adapter, which each rebuild clears and refills.
 * When record permission is missing, voice input goes to an external recognizer, and its text
 * returns through onActivityResult as a submitted query. Clicks either start playback and open the
 * player, or open a podcast's episode grid.
 */
package com.garlano.ituner.tv.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import androidx.leanback.app.SearchFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.SpeechRecognitionCallback;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garlano.ituner.application.AppSettingsManager;
import com.garlano.ituner.media.service.MediaService;
import com.garlano.ituner.navigation.entities.PodcastEpisodeEntity;
import com.garlano.ituner.navigation.entities.SearchEntity;
import com.garlano.ituner.tv.activities.TVNavigationGridActivity;
import com.garlano.ituner.tv.activities.TVPlayerActivity;
import com.garlano.ituner.tv.presenters.TVNavigationEntityItemPresenter;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.db.objects.NavigationEntityItem;
import com.garlano.mytuner.dataprovider.db.objects.Playable;
import com.garlano.mytuner.dataprovider.db.objects.Podcast;
import com.garlano.mytuner.dataprovider.db.objects.Radio;

import java.util.List;

public class TVSearchFragment extends SearchFragment
        implements SearchFragment.SearchResultProvider, OnItemViewClickedListener {

    /**
     * Request code for the external recognizer activity; onActivityResult acts only on results
     * carrying this code.
     */
    private static final int REQUEST_SPEECH = 16;

    private static final String TAG = TVSearchFragment.class.getSimpleName();

    private final SearchEntity mSearchEntity = new SearchEntity();
    /**
     * Created with no looper argument, so it posts to the thread that built the fragment, and
     * setupData runs there too.
     */
    private final Handler mSearchHandler = new Handler();

    /**
     * The framework holds this instance from getResultsAdapter, so results are rebuilt inside it
     * and the field is never replaced.
     */
    private final ArrayObjectAdapter mRowsAdapter = new ArrayObjectAdapter(new ListRowPresenter());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setOnItemViewClickedListener(this);
        setSearchResultProvider(this);

        // Must run in onCreate so the speech callback is set before the search bar is used.
        setupSearchInput();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        // Both checks are needed: super may return null, and the layout may lack the orb id.
        View searchbarSpeechOrb = null;
        if (v != null) {
            searchbarSpeechOrb = v.findViewById(R.id.lb_search_bar_speech_orb);
        }

        // When isAmazonRadio is true the voice orb is removed from the layout (GONE), leaving only
        // text input.
        if (searchbarSpeechOrb != null && AppSettingsManager.getInstance().isAmazonRadio()) {
            searchbarSpeechOrb.setVisibility(View.GONE);
        }

        return v;
    }

    private void setupSearchInput() {
        // Without record permission, fall back to the external speech recognizer activity
        if (!hasRecordPermission(getActivity())) {
            // This callback replaces the built-in recognizer. If no recognizer activity exists the
            // exception is only logged, so pressing voice does nothing.
            setSpeechRecognitionCallback(new SpeechRecognitionCallback() {
                @Override
                public void recognizeSpeech() {
                    try {
                        startActivityForResult(getRecognizerIntent(), REQUEST_SPEECH);
                    } catch (ActivityNotFoundException e) {
                        Log.e(TAG, "Cannot find activity for speech recognizer", e);
                    }
                }
            });
        }
    }

    /**
     * Static so it needs only a Context, not an attached fragment.
     */
    public static boolean hasRecordPermission(Context context) {
        return ActivityCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed recognitions and any other request code are ignored. The true flag
        // submits the recognized text, which leads to onQueryTextSubmit.
        switch (requestCode) {
            case REQUEST_SPEECH:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        setSearchQuery(data, true);
                        break;
                }
        }
    }

    @Override
    public ObjectAdapter getResultsAdapter() {
        return mRowsAdapter;
    }

    /**
     * Builds rows from the current search string. Items that are neither Radio nor Podcast are
     * dropped, and a row is added only when non-empty, so a query with no matches leaves the
     * adapter empty.
     */
    private void setupData() {
        mRowsAdapter.clear();

        // One presenter instance is shared by both row adapters.
        final TVNavigationEntityItemPresenter presenter = new TVNavigationEntityItemPresenter(getActivity());
        final ArrayObjectAdapter stationsAdapter = new ArrayObjectAdapter(presenter);
        final ArrayObjectAdapter podcastsAdapter = new ArrayObjectAdapter(presenter);

        List<NavigationEntityItem> itemsList = mSearchEntity.getEntityItems(getActivity(), null);
        if (itemsList != null) {
            for (NavigationEntityItem item : itemsList) {
                if (item instanceof Radio) {
                    stationsAdapter.add(item);
                } else if (item instanceof Podcast) {
                    podcastsAdapter.add(item);
                }
            }
        }

        // Stations are added first, so when both rows exist they appear above podcasts.
        if (stationsAdapter.size() > 0) {
            HeaderItem headerItem = new HeaderItem(getString(R.string.TRANS_DRAWER_ROW_STATIONS));
            mRowsAdapter.add(new ListRow(headerItem, stationsAdapter));
        }

        if (podcastsAdapter.size() > 0) {
            HeaderItem headerItem = new HeaderItem(getString(R.string.TRANS_DRAWER_ROW_PODCASTS));
            mRowsAdapter.add(new ListRow(headerItem, podcastsAdapter));
        }
    }

    @Override
    public boolean onQueryTextChange(String newQuery) {
        // The search string changes at once, but results lag until the delayed rebuild runs.
        mSearchEntity.setSearchString(newQuery);

        // Clears every pending post before scheduling. For example, typing r, ro and roc within
        // 500 ms of each other gives one rebuild, 500 ms after roc.
        mSearchHandler.removeCallbacksAndMessages(null);
        mSearchHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setupData();
            }
        }, 500);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Rebuilds at once. A rebuild still pending from typing is not removed, so it can run
        // later with the same string.
        mSearchEntity.setSearchString(query);
        setupData();
        return true;
    }

    @Override
    public void onDestroy() {
        // Drops any pending rebuild so setupData does not run after the fragment is destroyed.
        mSearchHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
        // Playable is checked before Podcast, so an item that is both is played. If
        // MediaService.sService is null the click is ignored.
        if (item instanceof Playable) {
            if (MediaService.sService != null) {
                MediaService.sService.open((Playable) item, "ANDROID_TV");

                Intent playerActivity = new Intent(getActivity(), TVPlayerActivity.class);
                startActivity(playerActivity);
            }
        } else if (item instanceof Podcast) {
            // Builds an episode entity filtered to the clicked podcast and passes it to the grid
            // activity under the string extra key.
            PodcastEpisodeEntity navigationEntity = new PodcastEpisodeEntity();
            navigationEntity.setFilters(null, (Podcast) item);

            Intent intent = new Intent(getActivity(), TVNavigationGridActivity.class);
            intent.putExtra("TVNavigationGridActivity.EXTRA_NAV_ENTITY", navigationEntity);
            startActivity(intent);
        }
    }
}
