/*
 * Runs the in-car search screen. Pressing the keyboard's search action stores the typed text in
 * the SearchEntity, calls restartLoader and disables the field. onLoadFinished turns it back on,
 * passes the results to CarPlaylistManager, chains consecutive Playable results to each other and
 * fills the list, or shows the empty-results text. Tapping a Playable row opens it through
 * MediaService. Holding a scroll button drives a repeating ScrollHandler loop. A play-state
 * broadcast receiver, active from onStart to onStop, redraws the rows.
 */
package com.garlano.ituner.application.fragments.car;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.Loader;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.garlano.ituner.media.service.MediaService;
import com.garlano.ituner.navigation.entities.SearchEntity;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.db.objects.NavigationEntityItem;
import com.garlano.mytuner.dataprovider.db.objects.Playable;
import com.garlano.mytuner.dataprovider.helpers.EventsHelper;

import java.util.List;

/**
 * Fragment for search string introduction and its results.
 */
public class CarSearchFragment extends CarEntityFragment<NavigationEntityItem> {

    /**
     * These two values serve both as Message.what codes for ScrollHandler and as the ids whose
     * pending messages queueNextScroll replaces.
     */
    private static final int SCROLL_UP = 1;
    private static final int SCROLL_DOWN = 2;
    /**
     * Used both for the first scroll after a press and for the gap between repeats, so holding a
     * button scrolls about ten times a second.
     */
    private static final int SCROLL_DELAY = 100; //ms

    private EditText mEtSearch;
    private ListView mLvSearchResults;
    private CarSearchAdapter mAdapter;
    private TextView mTvEmpty;

    /**
     * Only rows whose item is a Playable react to a tap. Nothing opens while MediaService.sService
     * is null.
     */
    private final AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
            Object selectedObject = parent.getAdapter().getItem(position);
            if (selectedObject instanceof Playable) {
                Playable playable = (Playable) selectedObject;
                if (MediaService.sService != null)
                    MediaService.sService.open(playable, "JLR");
            }
        }
    };


    /**
     * Created with the no-argument Handler constructor, so it posts to the Looper of the thread
     * that builds the fragment.
     */
    private ScrollHandler mScrollHandler = new ScrollHandler(this);

    // scroll when button pressed
    private View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // ACTION_DOWN drops any pending loop and queues the first scroll. ScrollHandler then
            // re-queues itself, so scrolling repeats until ACTION_UP or ACTION_CANCEL clears the
            // queue.
            int action = event.getAction();
            int vId = v.getId();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    if (vId == R.id.ib_scroll_up) {
                        mScrollHandler.removeCallbacksAndMessages(null);
                        queueNextScroll(SCROLL_DELAY, SCROLL_UP);
                    } else if (vId == R.id.ib_scroll_down) {
                        mScrollHandler.removeCallbacksAndMessages(null);
                        queueNextScroll(SCROLL_DELAY, SCROLL_DOWN);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    mScrollHandler.removeCallbacksAndMessages(null);
                    break;
                default:
                    break;
            }

            // Returning false leaves the event unconsumed, so the button still gets its normal
            // pressed handling.
            return false;
        }
    };

    /**
     * No new data is loaded here. The current rows are only redrawn, so they can reflect the
     * changed play state.
     */
    private BroadcastReceiver mPlayableChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Notify adapter to refresh the list view - just like 'onLoadFinished'
            if (mAdapter != null)
                mAdapter.notifyDataSetChanged();
        }
    };

    public CarSearchFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The entity is set in onAttach, so the search action in onActivityCreated finds a
        // SearchEntity in mEntity.
        mEntity = new SearchEntity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_car_search, container, false);
    }

    @Override
    public void onLoadFinished(Loader<List<NavigationEntityItem>> loader, List<NavigationEntityItem> data) {
        // The field was disabled when the search was submitted. Finishing a load, even with no
        // results, enables it again.
        if (mEtSearch != null)
            mEtSearch.setEnabled(true);

        // Set Playlist to the CarPlaylistManager
        CarPlaylistManager.getInstance().setPlaylist(getContext(), data);

        // Show 'Empty search' view if needed
        if (data == null || data.isEmpty()) {
            mAdapter.clear();
            mTvEmpty.setVisibility(View.VISIBLE);
        } else {

            // Order the playables and playlist:
            // (order only in case of they are Playable objects).
            Playable previousPlayable = null;
            // Only Playable items are linked. A non-Playable throws on the cast and the exception
            // is caught, so previousPlayable stays put and its neighbours are linked across it.
            // For example, [A, x, C] with x not Playable gives A.next = C and C.previous = A.
            for (NavigationEntityItem item : data) {
                try {
                    if (previousPlayable != null) {
                        final Playable playable = (Playable) item;
                        previousPlayable.setNextPlayable(playable);
                        playable.setPreviousPlayable(previousPlayable);
                    }
                    previousPlayable = (Playable) item;
                } catch (Exception e) {
                    // item was not a Playable instance.
                }
            }

            // Add the results to the adapter
            mAdapter.clear();
            // The adapter is cleared first, so each search replaces the previous results instead
            // of adding to them.
            mAdapter.addAll(data);

            mTvEmpty.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        View rootView = getView();
        if (rootView != null) {

            // Search view
            mEtSearch = (EditText) rootView.findViewById(R.id.et_search);
            mEtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean result = false;
                    // Only IME_ACTION_SEARCH is consumed. Every other action returns false and
                    // gets the default editor handling.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH && mEntity instanceof SearchEntity) {
                        ((SearchEntity) mEntity).setSearchString(mEtSearch.getText().toString());
                        restartLoader();
                        // It stays disabled until onLoadFinished runs, which blocks a second
                        // search while one is loading.
                        v.setEnabled(false); // Disable while loading results
                        result = true;
                    }
                    return result;
                }
            });

            // Results view
            mLvSearchResults = (ListView) rootView.findViewById(R.id.lv_search_results);
            mAdapter = new CarSearchAdapter(getActivity(), R.layout.car_search_row);
            mLvSearchResults.setAdapter(mAdapter);
            mLvSearchResults.setOnItemClickListener(mOnItemClickListener);

            // Scroll buttons
            ImageButton ibScrollUp = (ImageButton) rootView.findViewById(R.id.ib_scroll_up);
            ImageButton ibScrollDown = (ImageButton) rootView.findViewById(R.id.ib_scroll_down);
            ibScrollUp.setOnTouchListener(mOnTouchListener);
            ibScrollDown.setOnTouchListener(mOnTouchListener);

            // Empty search results view
            mTvEmpty = (TextView) rootView.findViewById(R.id.tv_bg_text);
        }
    }

    /**
     * A negative signal targets the row just above the first visible one. Any other value targets
     * the row just below the last visible one. For example, with rows 10 to 15 visible, -1 scrolls
     * to 9 and 1 scrolls to 16.
     */
    public void scrollResults(int signal) {
        if (mLvSearchResults != null) {
            int position = (signal < 0) ? mLvSearchResults.getFirstVisiblePosition() - 1 : mLvSearchResults.getLastVisiblePosition() + 1;
            mLvSearchResults.smoothScrollToPosition(position);
        }
    }

    /**
     * Removing pending messages with the same id before sending keeps at most one queued message
     * per direction, so repeated presses cannot stack parallel loops.
     */
    private void queueNextScroll(int delay, int id) {
        Message msg = mScrollHandler.obtainMessage(id);
        mScrollHandler.removeMessages(id);
        mScrollHandler.sendMessageDelayed(msg, delay);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop limits refreshes to the time the fragment
        // is started.
        EventsHelper.registerReceiver(getContext(), mPlayableChangedReceiver, "com.garlano.mytuner.events.PLAYER_PLAYSTATE_CHANGED");
    }

    @Override
    public void onStop() {
        super.onStop();
        EventsHelper.unregisterReceiver(getContext(), mPlayableChangedReceiver);
    }

    @Override
    public void onDestroyView() {
        // Clearing the queue before the view goes away stops a running scroll loop from
        // re-queueing itself forever.
        mScrollHandler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    /**
     * Static, so it holds the fragment only through this explicit field. Each message scrolls one
     * step and then re-queues the same id. Only removing messages stops the loop.
     */
    private static class ScrollHandler extends Handler {

        private final CarSearchFragment mCarSearchFragment;

        public ScrollHandler(CarSearchFragment carSearchFragment) {
            super();
            mCarSearchFragment = carSearchFragment;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Message codes other than SCROLL_UP and SCROLL_DOWN are ignored.
            switch (msg.what) {
                case SCROLL_UP:
                    mCarSearchFragment.scrollResults(-1);
                    mCarSearchFragment.queueNextScroll(SCROLL_DELAY, SCROLL_UP);
                    break;
                case SCROLL_DOWN:
                    mCarSearchFragment.scrollResults(1);
                    mCarSearchFragment.queueNextScroll(SCROLL_DELAY, SCROLL_DOWN);
                    break;
            }
        }
    }
}
