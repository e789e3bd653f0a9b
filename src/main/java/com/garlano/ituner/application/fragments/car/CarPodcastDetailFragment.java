/*
 * Shows one podcast's episodes on the car screen, with a header of artwork and title, an episode
 * list, a back button and hold-to-scroll buttons. onAttach builds the loader entity from the
 * podcast argument, onActivityCreated wires the views and the adapter, and onLoadFinished chains
 * the loaded episodes and fills the adapter. A playstate receiver, registered from onStart to
 * onStop, refreshes the rows so the highlight follows playback. ScrollHandler repeats a one-row
 * scroll every SCROLL_DELAY milliseconds while a scroll button is held.
 */
package com.garlano.ituner.application.fragments.car;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garlano.ituner.media.service.MediaService;
import com.garlano.ituner.navigation.entities.PodcastEpisodeEntity;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.db.objects.NavigationEntityItem;
import com.garlano.mytuner.dataprovider.db.objects.Playable;
import com.garlano.mytuner.dataprovider.db.objects.Podcast;
import com.garlano.mytuner.dataprovider.db.objects.PodcastEpisode;
import com.garlano.mytuner.dataprovider.helpers.EventsHelper;
import com.squareup.picasso.Picasso;

import java.util.List;

public class CarPodcastDetailFragment extends CarEntityFragment<PodcastEpisode> {

    private static final String ARG_PODCAST_OBJ = "CarPodcastDetailFragment.ARG_PODCAST_OBJ";

    /**
     * ScrollHandler message codes; queueNextScroll also uses them to remove older pending messages
     * of the same kind.
     */
    private static final int SCROLL_UP = 1;
    private static final int SCROLL_DOWN = 2;
    /**
     * Milliseconds before the first scroll step and between later steps.
     */
    private static final int SCROLL_DELAY = 100;

    private ListView mLvEpisodes;
    private CarPodcastDetailsAdapter mAdapter;
    /**
     * Re-binds the rows on each playstate change so the adapter's selected highlight matches what
     * is playing. mAdapter stays null until onActivityCreated finds the list.
     */
    private BroadcastReceiver mPlayableChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }
    };
    private ScrollHandler mScrollHandler;
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.ib_car_back) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        }
    };
    /**
     * Pressing a scroll button drops any pending scroll and starts a repeating one after
     * SCROLL_DELAY, and lifting or cancelling the touch stops it. Returning false leaves the event
     * unconsumed, so the button's own press handling still runs.
     */
    private View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            final int vId = v.getId();
            switch (event.getAction()) {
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
            }
            return false;
        }
    };
    /**
     * Only Playable rows are opened, and only when the media service instance exists. A tap while
     * it is absent does nothing.
     */
    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Adapter adapter = parent.getAdapter();
            Object item = adapter.getItem(position);

            if (item instanceof Playable && MediaService.sService != null) {
                MediaService.sService.open((Playable) item, "JLR");
            }
        }
    };

    /**
     * Handler() binds to the Looper of the thread that builds the fragment, so scroll steps run on
     * that thread.
     */
    public CarPodcastDetailFragment() {
        super();
        mScrollHandler = new ScrollHandler(this);
    }

    /**
     * The podcast is stored as a Serializable argument. Both onAttach and onActivityCreated read
     * it back.
     */
    public static CarPodcastDetailFragment newInstance(Podcast podcast) {
        CarPodcastDetailFragment fragment = new CarPodcastDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_PODCAST_OBJ, podcast);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Sets mEntity to an episode entity filtered by the podcast. Without arguments, mEntity is
     * left as it was.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Bundle args = getArguments();
        if (args != null) {
            final Podcast podcast = (Podcast) args.getSerializable(ARG_PODCAST_OBJ);
            mEntity = new PodcastEpisodeEntity();
            mEntity.setFilters(null, podcast);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_car_podcast, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        EventsHelper.registerReceiver(getContext(), mPlayableChangedReceiver, "com.garlano.mytuner.events.PLAYER_PLAYSTATE_CHANGED");
    }

    @Override
    public void onStop() {
        super.onStop();
        EventsHelper.unregisterReceiver(getContext(), mPlayableChangedReceiver);
    }

    /**
     * Clears pending scroll messages before the views go away. Without this, a held button's
     * handler would keep queuing scrolls for itself.
     */
    @Override
    public void onDestroyView() {
        mScrollHandler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final View rootView = getView();
        if (rootView != null) {
            final ImageButton ibBack = (ImageButton) rootView.findViewById(R.id.ib_car_back);
            final ImageButton ibScrollUp = (ImageButton) rootView.findViewById(R.id.ib_scroll_up);
            final ImageButton ibScrollDown = (ImageButton) rootView.findViewById(R.id.ib_scroll_down);
            final ImageView ivIcon = (ImageView) rootView.findViewById(R.id.iv_icon);
            final TextView tvTitle = (TextView) rootView.findViewById(R.id.tv_title);

            if (ibBack != null) {
                ibBack.setOnClickListener(mOnClickListener);
            }

            if (ibScrollUp != null) {
                ibScrollUp.setOnTouchListener(mOnTouchListener);
            }

            if (ibScrollDown != null) {
                ibScrollDown.setOnTouchListener(mOnTouchListener);
            }

            Bundle args = getArguments();
            if (args != null) {
                final Podcast podcast = (Podcast) args.getSerializable(ARG_PODCAST_OBJ);
                if (ivIcon != null && podcast != null) {
                    String imageURL = podcast.getImageURL(true);
                    // A null URL becomes an empty string. Otherwise a size token such as 100x100bb
                    // is rewritten so the URL names 400x400bb.
                    imageURL = imageURL != null ?
                            imageURL.replaceAll("\\d+x\\d+bb", "400x400bb") :
                            "";

                    Picasso.with(getActivity()).load(imageURL).tag(getActivity()).into(ivIcon);
                    // The root may not be measured yet at this point, so the layout listener below
                    // checks again once real sizes exist.
                    ivIcon.setMaxWidth(rootView.getWidth() / 2);

                    rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // The listener removes itself first, so the adjustment runs on only
                            // one layout pass.
                            rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            // With an 800 px root, a 500 px icon is capped at 400. A 300 px icon
                            // that is 300 px high gets a width of 300, which makes it square.
                            if (ivIcon.getWidth() > rootView.getWidth() / 2) {
                                ivIcon.setMaxWidth(rootView.getWidth() / 2);
                            } else {
                                ivIcon.getLayoutParams().width = ivIcon.getHeight();
                            }
                        }
                    });
                }

                if (tvTitle != null && podcast != null) {
                    tvTitle.setText(podcast.getTitle(getContext()));
                }
            }

            mLvEpisodes = (ListView) rootView.findViewById(R.id.lv_episodes);
            if (mLvEpisodes != null) {
                mAdapter = new CarPodcastDetailsAdapter(getActivity(), R.layout.car_podcast_episode_row);

                mLvEpisodes.setAdapter(mAdapter);
                mLvEpisodes.setOnItemClickListener(mOnItemClickListener);
            }
        }
    }

    /**
     * Links each Playable to the one before it in load order, both ways, then appends the whole
     * list to the adapter. For [E1, E2, E3], the pairs E1–E2 and E2–E3 are linked, and E1 gets no
     * previous item here. Nothing happens before the adapter exists or when data is null.
     */
    @Override
    public void onLoadFinished(Loader<List<PodcastEpisode>> loader, List<PodcastEpisode> data) {
        if (mAdapter != null && data != null) {
            Playable previous = null;
            for (NavigationEntityItem object : data) {
                if (object instanceof Playable) {
                    if (previous != null) {
                        final Playable playableObject = (Playable) object;
                        previous.setNextPlayable(playableObject);
                        playableObject.setPreviousPlayable(previous);
                    }
                    previous = (Playable) object;
                }
            }
            mAdapter.addAll(data);
        }
    }

    /**
     * A negative signal targets the row above the first visible one, and any other value targets
     * the row below the last visible one. With rows 5 to 9 showing, up goes to 4 and down goes to
     * 10.
     */
    public void scrollEpisodes(int signal) {
        if (mLvEpisodes != null) {
            final int position = signal < 0 ?
                    mLvEpisodes.getFirstVisiblePosition() - 1 :
                    mLvEpisodes.getLastVisiblePosition() + 1;
            mLvEpisodes.smoothScrollToPosition(position);
        }
    }

    /**
     * The new message is obtained before removeMessages and is not queued yet. Only older pending
     * messages of this type are dropped, so at most one stays queued.
     */
    private void queueNextScroll(int delay, int scrollType) {
        Message message = mScrollHandler.obtainMessage(scrollType);
        mScrollHandler.removeMessages(scrollType);
        mScrollHandler.sendMessageDelayed(message, delay);
    }

    /**
     * Each handled message scrolls one step and queues the next one. The loop ends only when
     * removeCallbacksAndMessages runs in onTouch or onDestroyView.
     */
    private static class ScrollHandler extends Handler {

        private final CarPodcastDetailFragment mCarPodcastDetailFragment;

        public ScrollHandler(CarPodcastDetailFragment carPodcastDetailFragment) {
            super();
            mCarPodcastDetailFragment = carPodcastDetailFragment;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case SCROLL_UP:
                    mCarPodcastDetailFragment.scrollEpisodes(-1);
                    mCarPodcastDetailFragment.queueNextScroll(SCROLL_DELAY, SCROLL_UP);
                    break;
                case SCROLL_DOWN:
                    mCarPodcastDetailFragment.scrollEpisodes(1);
                    mCarPodcastDetailFragment.queueNextScroll(SCROLL_DELAY, SCROLL_DOWN);
                    break;
            }
        }
    }

}
