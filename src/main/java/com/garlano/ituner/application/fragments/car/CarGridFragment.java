/*
 * Shows one page of a car-screen grid of navigation items, two rows of four cells, built from a
 * serialized item array and a page number in the arguments. Cells are tagged with their item;
 * tapping one opens a podcast detail fragment or starts playback through MediaService. A receiver
 * active between onStart and onStop re-marks, after each play-state broadcast, the cell whose item
 * matches what is playing. Selection is also recomputed on resume.
 */
package com.garlano.ituner.application.fragments.car;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.AppCompatDrawableManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garlano.ituner.media.service.MediaService;
import com.garlano.ituner.navigation.entities.FavoriteEntityItem;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.db.objects.NavigationEntityItem;
import com.garlano.mytuner.dataprovider.db.objects.Playable;
import com.garlano.mytuner.dataprovider.db.objects.Podcast;
import com.garlano.mytuner.dataprovider.db.objects.PodcastEpisode;
import com.garlano.mytuner.dataprovider.helpers.EventsHelper;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CarGridFragment extends Fragment {

    /**
     * Stays null when arguments are missing or hold the wrong type; every cell then renders empty.
     */
    private List<NavigationEntityItem> mData;
    private int mPageNum = 0;
    public static final String BUNDLE_ARGS_DATA = "CarGridFragmentData";
    public static final String BUNDLE_ARGS_PAGE = "CarGridFragmentPage";

    /**
     * One page holds ROW_COUNT × COL_COUNT = 8 cells, which sets each page's offset into mData.
     */
    public static final int ROW_COUNT = 2;
    public static final int COL_COUNT = 4;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if(args != null) {
            try {
                // A value of another array type throws ClassCastException. It is caught and
                // logged, and mData stays null.
                NavigationEntityItem[] data = (NavigationEntityItem[]) args.getSerializable(BUNDLE_ARGS_DATA);
                if (data != null)
                    mData = new ArrayList<>(Arrays.asList(data));
            } catch (ClassCastException e) {
                e.printStackTrace();
            }
            // Defaults to 0 when the key is absent.
            mPageNum = args.getInt(BUNDLE_ARGS_PAGE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Unregistered in onStop, so play-state updates arrive only while the fragment is started.
        EventsHelper.registerReceiver(getContext(), mPlayableChangedReceiver, "com.garlano.mytuner.events.PLAYER_PLAYSTATE_CHANGED");
    }

    @Override
    public void onStop() {
        super.onStop();
        EventsHelper.unregisterReceiver(getContext(), mPlayableChangedReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Play state may have changed while the fragment was paused, so selection is recomputed.
        updateSelectedView(getView());
    }

    /**
     * Walks the view tree depth first. A view tagged with an item gets its selected state set and
     * is not descended into; other ViewGroups recurse into their children. A favorites wrapper in
     * the tag is unwrapped first.
     */
    public void updateSelectedView(View rootView) {

        if (rootView != null) {
            Object v = rootView.getTag();
            if (v instanceof FavoriteEntityItem)
                v = ((FavoriteEntityItem) v).getItem();

            if (v instanceof NavigationEntityItem) {
                boolean selected = false;

                Podcast tempPodcast = null;
                MediaService player = MediaService.sService;
                Playable playable = player != null ? player.getCurrentPlayable() : null;
                // A paused or playing player counts as playing; only a missing or stopped player
                // does not.
                boolean playerPlaying = player != null && !player.isStoped();

                if (playable instanceof PodcastEpisode)
                    tempPodcast = ((PodcastEpisode) playable).getPodcast();

                // A cell is selected if it holds the playing item itself, or the podcast that the
                // playing episode belongs to.
                boolean isPlayed = playerPlaying && ((tempPodcast != null && tempPodcast.equals(v)) || (playable != null && playable.equals(v)));

                selected = isPlayed;

                rootView.setSelected(selected);
            } else if (rootView instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) rootView).getChildCount(); i++) {
                    updateSelectedView(((ViewGroup) rootView).getChildAt(i));
                }
            }
        }
    }

    /**
     * Any broadcast it receives triggers a full re-walk of the grid.
     */
    private BroadcastReceiver mPlayableChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateSelectedView(getView());
        }
    };

    public static final String FRAGMENT_TAG_PODCASTS = "FRAGMENT_TAG_PODCASTS";

    /**
     * A podcast opens its detail fragment added over android.R.id.tabcontent and pushed on the
     * back stack. Any other Playable is opened in the running MediaService with the source label
     * "JLR". Taps are ignored when no service exists.
     */
    private View.OnClickListener mItemOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Object ent = v.getTag();
            if(ent instanceof FavoriteEntityItem)
                ent = ((FavoriteEntityItem) ent).getItem();

            if (ent instanceof Podcast) {
                CarPodcastDetailFragment fragment = CarPodcastDetailFragment.newInstance((Podcast) ent);
                FragmentTransaction fTransition = getActivity().getSupportFragmentManager().beginTransaction();
                fTransition.add(android.R.id.tabcontent, fragment);
                fTransition.addToBackStack(FRAGMENT_TAG_PODCASTS);
                fTransition.commit();
            } else if (ent instanceof Playable && MediaService.sService != null)
                MediaService.sService.open((Playable) ent, "JLR");
        }
    };

    /**
     * With null data no arguments are set, so the page number falls back to 0 and every cell is
     * empty.
     */
    public static CarGridFragment newInstance(List<NavigationEntityItem> data, int pageNum) {

        CarGridFragment fragment = new CarGridFragment();
        if (data != null) {
            Bundle b = new Bundle();
            // The list is copied to an array so the bundle can serialize it.
            b.putSerializable(BUNDLE_ARGS_DATA, data.toArray(new NavigationEntityItem[data.size()]));
            b.putInt(BUNDLE_ARGS_PAGE, pageNum);
            fragment.setArguments(b);
        }
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_car_grid, container, false);
        LinearLayout llGridContainer = (LinearLayout) rootView.findViewById(R.id.ll_grid_container);
        if(llGridContainer != null) {
            // rowItemNum starts at the page's first index and advances once per cell across both
            // rows. For example, page 1 starts at 1 × 2 × 4 = 8 and covers items 8 to 15.
            for (int rowNum = 0, rowItemNum = mPageNum * ROW_COUNT * COL_COUNT; rowNum < ROW_COUNT; rowNum++) {
                LinearLayout llRow = new LinearLayout(getActivity());
                for (int col = 0; col < COL_COUNT; col++, rowItemNum++) {
                    // Past the end of the data, an empty cell is added, so a short last page keeps
                    // the full 2 × 4 shape.
                    if (mData != null && rowItemNum < mData.size()) {
                        NavigationEntityItem item = mData.get(rowItemNum);
                        if (item instanceof FavoriteEntityItem)
                            item = ((FavoriteEntityItem) item).getItem();

                        View itemView = inflater.inflate(R.layout.car_grid_item, llRow, false);
                        itemView.setOnClickListener(mItemOnClickListener);
                        // The tag holds the unwrapped item, which the click listener and
                        // updateSelectedView read back.
                        itemView.setTag(item);

                        TextView tvItem = (TextView) itemView.findViewById(R.id.tv_title);
                        ImageView ivIcon = (ImageView) itemView.findViewById(R.id.iv_icon);
                        if (tvItem != null) {
                            CharSequence str = item.getTitle(getContext());
                            tvItem.setText(str);
                        }

                        final String imageUrl = item.getImageURL(true);
                        if(ivIcon != null && imageUrl != null && !imageUrl.isEmpty()) {
                            // Only the first "/radios/" segment name is changed wherever it
                            // appears in the URL. Items without an image URL keep the layout's
                            // default icon.
                            String url = imageUrl.replace("/radios/", "/tvos_radios/");
                            Drawable placeholder = AppCompatDrawableManager.get().getDrawable(getContext(), R.drawable.mytuner_vec_placeholder_stations);

                            // Tagging requests with the activity lets Picasso pause or cancel this
                            // activity's image loads as a group.
                            Picasso.with(getActivity())
                                    .load(url)
                                    .tag(getActivity())
                                    .placeholder(placeholder)
                                    .error(placeholder)
                                    .into(ivIcon);

                        }

                        // Same rule as updateSelectedView, applied once when the cell is built so
                        // the first frame already shows the selection.
                        Podcast tempPodcast = null;
                        MediaService player = MediaService.sService;
                        Playable playable = player != null ? player.getCurrentPlayable() : null;
                        boolean playerPlaying = player != null && !player.isStoped();

                        if (playable instanceof PodcastEpisode)
                            tempPodcast = ((PodcastEpisode) playable).getPodcast();

                        boolean isPlayed = playerPlaying && ((tempPodcast != null && tempPodcast.equals(item)) || (playable != null && playable.equals(item)));

                        itemView.setSelected(isPlayed);

                        llRow.addView(itemView);
                    } else {
                        // Empty view
                        View emptyView = inflater.inflate(R.layout.car_grid_item_empty, llRow, false);
                        llRow.addView(emptyView);
                    }
                }

                // A height of 0 with weight 1 makes both rows share the container's height
                // equally.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        0,
                        1.0f
                );

                llRow.setLayoutParams(lp);
                llRow.setGravity(Gravity.CENTER);

                llGridContainer.addView(llRow);
            }
        }
        return rootView;
    }
}
