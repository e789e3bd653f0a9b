/*
 * Shows one home-screen list (recents, favorites, near-me or another list type chosen by the
 * FavoriteEntity given to newInstance) as a grid of tiles. Each resume, and each broadcast about
 * favorites, default country or location, restarts a NavigationAsyncTaskLoader whose result
 * replaces the adapter items, while player broadcasts only move the playing highlight. On tablets
 * the grid packs ten items into every six adapter positions, so getRealPosition, getGridPosition
 * and getItemCount translate between grid positions and list indexes, and the click and
 * context-menu handlers depend on that mapping. A long press records which half of a composed tile
 * was pressed before the context menu is built, and both menu callbacks read that flag to pick the
 * item.
 */
package com.garlano.ituner.application.fragments.favorites;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v7.widget.AppCompatDrawableManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.ad.AdManager;
import com.garlano.ituner.analytics.AnalyticsManager;
import com.garlano.ituner.application.AppSettingsManager;
import com.garlano.ituner.location.MytunerLocationManager;
import com.garlano.ituner.media.service.MediaService;
import com.garlano.ituner.navigation.NavigationAsyncTaskLoader;
import com.garlano.ituner.navigation.NavigationManager;
import com.garlano.ituner.navigation.entities.FavoriteEntity;
import com.garlano.ituner.navigation.entities.FavoriteEntityItem;
import com.garlano.ituner.navigation.entities.PodcastEpisodeEntity;
import com.garlano.ituner.preference.Preferences;
import com.garlano.ituner.ui.view.ContextMenuRecyclerView;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.db.greendao.DaoSession;
import com.garlano.mytuner.dataprovider.db.objects.Playable;
import com.garlano.mytuner.dataprovider.db.objects.Podcast;
import com.garlano.mytuner.dataprovider.db.objects.UserSelectable;
import com.garlano.mytuner.dataprovider.db.objects.UserSelectedEntity;
import com.garlano.mytuner.dataprovider.helpers.EventsHelper;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Implements the loader callbacks itself, so startLoader hands this fragment to the LoaderManager
 * and finished results come back through onLoadFinished.
 */
public class FavoritesPageFragment extends Fragment implements LoaderManager.LoaderCallbacks<List<FavoriteEntityItem>> {

    /**
     * Bundle key shared by newInstance, which writes the entity, and onCreate, which reads it
     * back.
     */
    private static final String ARG_ENTITY = "entity";
    /**
     * Only one loader is used; restarting it with this id replaces the previous load.
     */
    private static final int LOADER_ID = 1;
    /**
     * Tablet rows are four spans wide: a big tile takes two spans and two small tiles take one
     * each, so every row fills exactly four spans.
     */
    private static final int GRID_SPAN_PHONE = 3;
    private static final int GRID_SPAN_TABLET = 4;
    private static final int GRID_ITEM_SPAN_SMALL = 1;
    private static final int GRID_ITEM_SPAN_BIG = 2;

    /**
     * Values returned by getItemViewType; the phone and big-tablet types share the single-item
     * layout, while the small-tablet type uses the two-item composed layout.
     */
    private static final int ITEM_TYPE_PHONE = 0;
    private static final int ITEM_TYPE_TABLET_BIG = 1;
    private static final int ITEM_TYPE_TABLET_SMALL = 3;

    private static final int CONTEXT_MENU_DELETE = 1;
    private static final int CONTEXT_MENU_ADD_TO_FAVORITES = 2;

    /**
     * Null when the inflated layout has no rv_items view, which is why most callers check it
     * first.
     */
    private FavoritesAdapter mAdapter;
    /**
     * Decides which list is loaded; its first list-order entry is the list type string, and its
     * filters are reset when favorites, country or location change.
     */
    private FavoriteEntity mEntity;

    private ProgressBar mPbLoading;
    private TextView mTvEmptyText;

    /**
     * Stores the entity as a Serializable argument; arguments are kept when the system re-creates
     * the fragment, so onCreate can always restore it.
     */
    public static FavoritesPageFragment newInstance(FavoriteEntity entity) {
        Bundle args = new Bundle();
        args.putSerializable(ARG_ENTITY, entity);

        FavoritesPageFragment fragment = new FavoritesPageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_favorites_page, container, false);

        // Setup loading overlay
        mPbLoading = (ProgressBar) v.findViewById(R.id.pb_loading);
        // SRC_ATOP keeps the spinner's shape and replaces its color with the app main color.
        if (mPbLoading != null) {
            int myTunerColor = ContextCompat.getColor(getContext(), R.color.mytuner_main_color);
            mPbLoading.getIndeterminateDrawable().setColorFilter(myTunerColor, PorterDuff.Mode.SRC_ATOP);
        }

        // Setup empty text
        mTvEmptyText = (TextView) v.findViewById(R.id.tv_favorites_empty);

        RecyclerView rvItems = (RecyclerView) v.findViewById(R.id.rv_items);
        if (rvItems != null) {
            // is_tablet is a resource boolean, so the grid shape follows the device configuration
            // rather than a runtime check.
            boolean isTablet = getContext().getResources().getBoolean(R.bool.is_tablet);

            GridLayoutManager layoutManager = new GridLayoutManager(getContext(),
                    isTablet ? GRID_SPAN_TABLET : GRID_SPAN_PHONE);
            // SpanLookup and the adapter receive the same tablet flag; if they differed, span
            // sizes and the item-to-position mapping would no longer line up.
            layoutManager.setSpanSizeLookup(new SpanLookup(isTablet));
            rvItems.setLayoutManager(layoutManager);

            mAdapter = new FavoritesAdapter(isTablet);
            // Stable ids come from getItemId, which uses the first item of each grid slot.
            mAdapter.setHasStableIds(true);
            rvItems.setAdapter(mAdapter);

            // Make the grid item long-clickable
            registerForContextMenu(rvItems);
        }

        return v;
    }

    /**
     * Runs before onCreateView in the fragment lifecycle, so mEntity is set before any loader
     * starts.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mEntity = (FavoriteEntity) getArguments().getSerializable(ARG_ENTITY);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume so changes made on other screens appear; restart rather than
        // init discards any earlier result.
        startLoader(true);

        if (mAdapter != null) {
            // Refreshes the highlight for anything that started or stopped playing while the page
            // was paused.
            mAdapter.updateSelected();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered in onStart and unregistered in onStop, so broadcasts are only handled while
        // the fragment is started.
        EventsHelper.registerReceiver(getContext(), mEventReceiver,
                "com.garlano.mytuner.events.PLAYER_METADATA_CHANGED",
                "com.garlano.mytuner.events.PLAYER_PLAYSTATE_CHANGED",
                "com.garlano.mytuner.events.PLAYER_PLAYABLE_CHANGED",

                // when favorite is added/removed
                "com.garlano.mytuner.events.USER_SELECTED_UPDATE",

                // when location is updated
                "com.garlano.mytuner.events.PREF_DEFAULT_COUNTRY_CHANGED",
                "com.garlano.mytuner.location.LOCATION_UPDATED"
        );

        // Only the near-me list needs a location; the location manager receives the fragment
        // itself, and permission results are forwarded to it below.
        if ("NEAR_ME".equalsIgnoreCase(getListType())) {
            MytunerLocationManager.triggerLocationUpdate(this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        MytunerLocationManager.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventsHelper.unregisterReceiver(getContext(), mEventReceiver);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        UserSelectable selectableObj = null;

        if (menuInfo instanceof ContextMenuRecyclerView.RecyclerViewContextMenuInfo) {
            int position = ((ContextMenuRecyclerView.RecyclerViewContextMenuInfo) menuInfo).position;

            // onLongClick sets mLongPressedSecond before the menu is built, so the extra one
            // selects the second half of a composed tile. Example on a tablet: the right half of
            // grid position 2 gives getRealPosition(2) = 3, plus 1, so item 4.
            FavoriteEntityItem item = mAdapter != null ? mAdapter.getItem(mAdapter.getRealPosition(position)
                    + (mAdapter.mLongPressedSecond ? 1 : 0)) : null;
            selectableObj = item != null ? item.getItem() : null;

            // The current radio is not favorite, so we show "add to favorites"
            if (selectableObj != null &&
                    !UserSelectedEntity.isFavorite(MyApplication.getInstance()
                                                                .getDaoSession(), selectableObj)) {
                // The add option appears only for items that are not already favorites.
                menu.add(0, CONTEXT_MENU_ADD_TO_FAVORITES, 0, "Add to Favorites");
            }
        }

        //Offer delete in radio lists with manually added stations
        String listType = getListType();
        // Delete is offered only in the recents and favorites lists, independent of whether an
        // item was resolved.
        if ("RECENTS".equals(listType) ||
                "FAVORITES".equals(listType)) {
            menu.add(0, CONTEXT_MENU_DELETE, 0, getString(R.string.TRANS_GENERAL_DELETE));
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        DaoSession daoSession = MyApplication.getInstance().getDaoSession();
        String appCodename = AppSettingsManager.getInstance().getAppCodename();

        // Uses the same grid-to-item mapping and long-press flag as onCreateContextMenu, so the
        // action applies to the item the menu was built for.
        int position = ((ContextMenuRecyclerView.RecyclerViewContextMenuInfo) item.getMenuInfo()).position;
        FavoriteEntityItem favoriteEntityItem = mAdapter != null ? mAdapter.getItem(mAdapter.getRealPosition(position)
                + (mAdapter.mLongPressedSecond ? 1 : 0)) : null;

        // The fragment manager offers a context selection to each added fragment until one returns
        // true, and this method always returns false; the user-visible check keeps pages that are
        // not on screen from acting on it.
        if (getUserVisibleHint() && item.getItemId() == CONTEXT_MENU_DELETE && mAdapter != null) {
            if (favoriteEntityItem != null) {
                // No adapter change is made here; the grid only changes when the loader runs
                // again.
                favoriteEntityItem.delete(getContext());
            }
        } else if (getUserVisibleHint() && item.getItemId() == CONTEXT_MENU_ADD_TO_FAVORITES && mAdapter != null) {
            UserSelectable item1 = favoriteEntityItem != null ? favoriteEntityItem.getItem() : null;

            if (item1 != null) {
                // Creates the favorite and syncs it under the app codename, then reports the
                // addition to Firebase analytics.
                UserSelectedEntity.createFavoriteAndSync(getContext(), daoSession, appCodename, item1);
                AnalyticsManager.getInstance().reportEvent(AnalyticsManager.Network.Firebase, "ADDED_FAVORITE", "", "", 0L);
            }
        }

        return false;
    }

    ////////////////////////
    // Loader management //
    ///////////////////////

    private void startLoader(boolean restart) {
        // Broadcasts and resumes can arrive while the fragment is detached, and the loader manager
        // needs an attached fragment.
        if (!isAdded()) return;

        Bundle args = new Bundle();

        // The list type travels in the loader args so onLoadFinished can read it back and choose
        // the matching empty-list message.
        args.putString("ListType", mEntity.getListOrder()[0]);

        // Restarting cancels any running load and starts over with the new args; init would keep
        // an existing loader with its old args.
        if (restart) getLoaderManager().restartLoader(LOADER_ID, args, this);
        else getLoaderManager().initLoader(LOADER_ID, args, this);

    }

    @Override
    public Loader<List<FavoriteEntityItem>> onCreateLoader(int id, Bundle args) {
        // The loader receives mEntity itself, so filters set on the entity before a restart shape
        // what is loaded.
        return new NavigationAsyncTaskLoader<>(getActivity(), args, mEntity);
    }

    @Override
    public void onLoadFinished(Loader<List<FavoriteEntityItem>> loader, List<FavoriteEntityItem> data) {
        // Stays empty when the loader carries no args or no list type, which selects the generic
        // empty message.
        String type = "";
        if (loader instanceof NavigationAsyncTaskLoader) {
            NavigationAsyncTaskLoader mtLoader = (NavigationAsyncTaskLoader) loader;
            Bundle b = mtLoader.getArgs();
            if (b != null) type = b.getString("ListType", "");
        }


        mPbLoading.setVisibility(View.GONE);
        if (mAdapter != null) {
            // A non-empty result replaces all items; a null or empty result clears the grid and
            // shows the message for the list type.
            if (data != null && !data.isEmpty()) {
                mTvEmptyText.setVisibility(View.GONE);
                mAdapter.addAll(data);
            } else {
                mAdapter.clear();
                mTvEmptyText.setText(getEmptyListString(type));
                mTvEmptyText.setVisibility(View.VISIBLE);
            }
            // The playing index refers to the previous list, so it is recomputed after every load.
            mAdapter.updateSelected();

        } else {
            // Without an adapter there is no grid to fill, so only the empty message is shown.
            mTvEmptyText.setVisibility(View.GONE);
            mTvEmptyText.setText(getEmptyListString(type));
            mTvEmptyText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLoaderReset(Loader<List<FavoriteEntityItem>> loader) {
    }

    private String getEmptyListString(String listType) {
        String emptyString;
        // Any type not listed here falls through to the generic empty-list message.
        switch (listType) {
            case "RECENTS":
                emptyString = getString(R.string.TRANS_HOME_EMPTY_RECENTS);
                break;
            case "FAVORITES":
                emptyString = getString(R.string.TRANS_HOME_EMPTY_FAVORITES);
                break;
            case "NEAR_ME":
                emptyString = getString(R.string.TRANS_HOME_EMPTY_NEAR_ME);
                break;
            default:
                emptyString = getString(R.string.TRANS_GENERAL_LIST_EMPTY);
                break;
        }

        return emptyString;
    }

    /////////////////
    // Broadcasts //
    ////////////////
    private final BroadcastReceiver mEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            // Player events only move the highlight; favorite, country and location events reset
            // the entity filters to the current default country and reload the whole list.
            if (action != null) switch (action) {
                case "com.garlano.mytuner.events.PLAYER_METADATA_CHANGED":
                case "com.garlano.mytuner.events.PLAYER_PLAYSTATE_CHANGED":
                case "com.garlano.mytuner.events.PLAYER_PLAYABLE_CHANGED":
                    if (mAdapter != null) {
                        mAdapter.updateSelected();
                    }
                    break;


                case "com.garlano.mytuner.events.USER_SELECTED_UPDATE":
                case "com.garlano.mytuner.events.PREF_DEFAULT_COUNTRY_CHANGED":
                case "com.garlano.mytuner.location.LOCATION_UPDATED":
                    // Filters are reset before the restart so the new loader reads the updated
                    // country.
                    mEntity.setFilters(null, Preferences.getDefaultCountry());
                    startLoader(true);
                    break;
            }
        }
    };

    /**
     * True for offsets 0 and 5 in each block of six, the two big tiles. Example: positions 6, 11
     * and 12 are big, 7 to 10 are small.
     */
    private static boolean isBigPosition(int position) {
        return (position % 6 == 0) || ((position + 1) % 6 == 0);
    }

    private String getListType() {
        // Returns an empty string when there is no entity or list order, which matches none of the
        // list-type checks.
        return mEntity != null && mEntity.getListOrder() != null ? mEntity.getListOrder()[0] : "";
    }

    ////////////////////////////////////
    // Private classes                //
    ///////////////////////////////////

    private static class SpanLookup extends GridLayoutManager.SpanSizeLookup {
        private final boolean mIsTablet;

        SpanLookup(boolean isTablet) {
            super();
            mIsTablet = isTablet;
        }

        /**
         * Phone tiles always take one of three spans; on tablets each block of six lays out as
         * big, small, small on one row and small, small, big on the next.
         */
        @Override
        public int getSpanSize(int position) {
            return mIsTablet && isBigPosition(position) ? GRID_ITEM_SPAN_BIG : GRID_ITEM_SPAN_SMALL;
        }
    }

    /**
     * On tablets a small grid position shows two consecutive items and a big one shows one, so
     * adapter positions and mItems indexes differ; the helpers below convert between them.
     */
    class FavoritesAdapter extends RecyclerView.Adapter<FavoritesAdapter.FavoritesViewHolder> {

        private final List<FavoriteEntityItem> mItems;
        private boolean mIsTablet;
        /**
         * Holds an mItems index, not a grid position, or -1 when nothing in the list is playing.
         */
        private int mCurrentlyPlayingIndex = -1;
        /**
         * Written by onLongClick just before the context menu is built: true when the second half
         * of a composed tile was pressed.
         */
        private boolean mLongPressedSecond;

        FavoritesAdapter(boolean isTablet) {
            super();
            mItems = new ArrayList<>();
            mIsTablet = isTablet;
        }

        @Override
        public long getItemId(int position) {
            // Uses the first item of the slot, so the second item of a composed tile does not
            // affect the id.
            return mItems.get(getRealPosition(position)).getUniqueId();
        }

        @Override
        public int getItemViewType(int position) {
            return mIsTablet ? (FavoritesPageFragment.this.isBigPosition(position) ? ITEM_TYPE_TABLET_BIG : ITEM_TYPE_TABLET_SMALL)
                    : ITEM_TYPE_PHONE;
        }

        @Override
        public FavoritesViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            int layoutId;
            switch (viewType) {
                case ITEM_TYPE_PHONE:
                case ITEM_TYPE_TABLET_BIG:
                    // One image one text
                    layoutId = R.layout.fragment_favorites_page_item;
                    break;

                case ITEM_TYPE_TABLET_SMALL:
                    // Two items, each with image and text
                    layoutId = R.layout.fragment_favorites_page_item_composed;
                    break;

                default:
                    layoutId = R.layout.fragment_favorites_page_item_composed;
                    break;
            }

            View v = LayoutInflater
                    .from(parent.getContext())
                    .inflate(layoutId, parent, false);

            return new FavoritesViewHolder(v);
        }

        @Override
        public void onBindViewHolder(FavoritesViewHolder holder, int position) {
            // Every holder is bound with two consecutive items; single-item layouts have null
            // second views, so the second call returns at once.
            int realPosition = getRealPosition(position);
            setupItemView(realPosition, holder.mTvTitle1, holder.mIvIcon1);
            setupItemView(realPosition + 1, holder.mTvTitle2, holder.mIvIcon2);
        }

        private void setupItemView(int realPosition, TextView tvTitle, ImageView ivIcon) {
            // Null views mean the layout has no second item slot.
            if (tvTitle == null || ivIcon == null) {
                return;
            }

            // The title's grandparent is treated as the item's root; it is hidden, shown or marked
            // selected as a whole.
            ViewGroup parent = (ViewGroup) (tvTitle.getParent().getParent());

            // Indexes past the end occur in the second half of the last composed tile; that half
            // is made invisible rather than gone, so the tile keeps its size.
            if (realPosition < mItems.size()) {
                FavoriteEntityItem entityItem = mItems.get(realPosition);

                // Setup image
                String imageUrl = entityItem.getImageURL(true);
                if (imageUrl == null || imageUrl.isEmpty()) {
                    // Just set the placeholder
                    ivIcon.setImageResource(R.drawable.mytuner_vec_placeholder_stations);
                } else {
                    // The image value may name a resource in this package; getIdentifier returns 0
                    // when no such resource exists, and the value is then loaded as a URL.
                    int resourceId = getContext().getResources().getIdentifier(imageUrl, null,
                            getContext().getPackageName());
                    // The vector placeholder is loaded through AppCompat and serves both while
                    // loading and on error.
                    Drawable placeholderDrawable = AppCompatDrawableManager.get().getDrawable(getContext(),
                            R.drawable.mytuner_vec_placeholder_stations);

                    if (resourceId != 0) {
                        // Requests are tagged with the context so they can be paused or cancelled
                        // together through that tag.
                        Picasso.with(getContext())
                                .load(resourceId)
                                .fit()
                                .centerInside()
                                .tag(getContext())
                                .placeholder(placeholderDrawable)
                                .error(placeholderDrawable)
                                .into(ivIcon);
                    } else {
                        Picasso.with(getContext())
                                .load(imageUrl)
                                .fit()
                                .centerInside()
                                .tag(getContext())
                                .placeholder(placeholderDrawable)
                                .error(placeholderDrawable)
                                .into(ivIcon);
                    }
                }

                tvTitle.setText(entityItem.getTitle(getContext()));
                // The tile is selected only when its index equals the playing index computed by
                // updateSelected.
                parent.setSelected(realPosition == mCurrentlyPlayingIndex);
                parent.setVisibility(View.VISIBLE);
            } else {
                parent.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public int getItemCount() {
            int actualCount = mItems.size();

            // Example: 13 items give one full section (6 positions) plus remnant 3, which needs 3
            // / 2 + 1 = 2 positions (item 10 alone, items 11 and 12 together), so 8 in total.
            if (mIsTablet && actualCount != 0) {
                // Each section of 10 items takes 6 grid positions
                int numSections = actualCount / 10;
                int remnant = actualCount % 10;

                if (remnant != 0) {
                    // Add one more section
                    actualCount = numSections * 6 + (remnant / 2 + 1);
                } else {
                    // Last section was OK
                    actualCount = numSections * 6;
                }
            }

            return actualCount;
        }

        /**
         * Get the position in the items list (mItems) adjusting it for the
         * tablet display.
         *
         * @param position where the item is in the viewport (in the grid)
         * @return the position in the items list (mItems)
         */
        int getRealPosition(int position) {
            int realPosition = position;

            // The mapping repeats every 6 positions, so calculations
            // use numbers from 0 to 5
            if (mIsTablet) {
                // Offsets 0 to 5 map to items 0, 1, 3, 5, 7 and 9 of the section. Example:
                // position 8 is offset 2 in section 1, so 2 + 1 + 10 = item 13, with item 14 in
                // its second half.
                int basePosition = position % 6;
                int realBasePosition = (basePosition == 0) ? 0 : (basePosition - 1);
                int section = position / 6;

                realPosition = basePosition + realBasePosition + section * 10;
            }

            return realPosition;
        }

        /**
         * Replace the adapter items.
         *
         * @param items the items that replace the current ones
         */
        void addAll(Collection<FavoriteEntityItem> items) {
            // Null input leaves the list unchanged; an empty adapter gets a range insert,
            // otherwise the whole grid is refreshed because the slot mapping can shift.
            if (items != null) {
                int currentSize = mItems.size();
                mItems.clear();
                mItems.addAll(items);

                if (currentSize == 0) notifyItemRangeInserted(0, getItemCount());
                else notifyDataSetChanged();
            }
        }


        /**
         * Clear adapter data
         */
        void clear() {
            mItems.clear();
            notifyDataSetChanged();
        }

        /**
         * Update metadata from player. Should be called when playable changes
         */
        void updateSelected() {
            // The old index is kept so both the old and the new tile are redrawn.
            int previouslyPlayingIndex = mCurrentlyPlayingIndex;

            MediaService service = MediaService.sService;
            // An empty list, or a missing or stopped media service, means nothing is shown as
            // playing.
            if (!mItems.isEmpty() && service != null && !service.isStoped()) {
                FavoriteEntityItem favoriteEntity;
                Playable currentPlayable = service.getCurrentPlayable();
                mCurrentlyPlayingIndex = -1;

                for (int i = 0; i < mItems.size(); i++) {
                    favoriteEntity = mItems.get(i);

                    // The first item matching the current playable is marked as playing.
                    if (currentPlayable != null &&
                            currentPlayable.equals(favoriteEntity.getItem())) {

                        mCurrentlyPlayingIndex = i;
                        break;
                    }
                }
            } else {
                // No longer playing
                mCurrentlyPlayingIndex = -1;
            }

            // Minimize the changes
            if (previouslyPlayingIndex != -1) {
                // notifyItemChanged takes adapter positions, so each index is converted back to
                // its grid position; on tablets two items can share one.
                notifyItemChanged(getGridPosition(previouslyPlayingIndex));
            }

            if (mCurrentlyPlayingIndex != -1) {
                notifyItemChanged(getGridPosition(mCurrentlyPlayingIndex));
            }
        }

        /**
         * Inverse of getRealPosition on tablets. Example: item 14 has remnant 4, so 1 * 6 + (4 +
         * 1) / 2 = 8; item 13 also maps to 8.
         */
        private int getGridPosition(int realPosition) {
            if (!mIsTablet) return realPosition;
            int remnant = realPosition % 10;
            return realPosition / 10 * 6 + (remnant == 0 ? 0 : (remnant + 1) / 2);
        }

        public FavoriteEntityItem getItem(int position) {
            // Returns null rather than throwing for indexes past the end, such as the empty half
            // of the last composed tile.
            return position < mItems.size() ? mItems.get(position) : null;
        }

        /**
         * Both halves of a composed tile share this holder as listener; the boolean view tag tells
         * which half was used.
         */
        class FavoritesViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
            /**
             * The second item's views are null for single-item layouts
             */
            final TextView mTvTitle1;
            final ImageView mIvIcon1;
            final TextView mTvTitle2;
            final ImageView mIvIcon2;

            FavoritesViewHolder(View itemView) {
                super(itemView);

                View item1 = itemView.findViewById(R.id.favorite_item_1);
                View item2 = itemView.findViewById(R.id.favorite_item_2);

                // Composed layouts contain both favorite_item views; otherwise the whole item view
                // is the single clickable target.
                if (item1 != null && item2 != null) {
                    mTvTitle1 = (TextView) item1.findViewById(R.id.tv_title);
                    mIvIcon1 = (ImageView) item1.findViewById(R.id.iv_icon);

                    item1.setTag(false);
                    item1.setOnClickListener(this);
                    item1.setOnLongClickListener(this);

                    mTvTitle2 = (TextView) item2.findViewById(R.id.tv_title);
                    mIvIcon2 = (ImageView) item2.findViewById(R.id.iv_icon);

                    item2.setTag(true);
                    item2.setOnClickListener(this);
                    item2.setOnLongClickListener(this);
                } else {
                    mTvTitle1 = (TextView) itemView.findViewById(R.id.tv_title);
                    mIvIcon1 = (ImageView) itemView.findViewById(R.id.iv_icon);
                    mTvTitle2 = null;
                    mIvIcon2 = null;

                    itemView.setTag(false);
                    itemView.setOnClickListener(this);
                    itemView.setOnLongClickListener(this);
                }
            }

            @Override
            public void onClick(View v) {
                // The tag indicates whether we're clicking on the first or second item
                boolean shouldIncrementPos = (boolean) v.getTag();
                int position = getAdapterPosition();

                if (position != RecyclerView.NO_POSITION) {
                    // The tag adds one for the second half, giving that half's index in mItems.
                    int realPosition = getRealPosition(position) + (shouldIncrementPos ? 1 : 0);

                    if (position < mItems.size()) {
                        UserSelectable item = mItems.get(realPosition).getItem();

                        // Podcasts open their episode list in the container; playable items call
                        // the ad manager's zapping interstitial and then open playback with the
                        // source HOME.
                        if (item instanceof Podcast) {
                            PodcastEpisodeEntity entity = new PodcastEpisodeEntity();
                            entity.setFilters(null, item);
                            NavigationManager.showScreen(getActivity(), entity, R.id.container, true);

                        } else if (item instanceof Playable) {
                            // Nothing happens when the media service is not available.
                            if (MediaService.sService != null) {
                                AdManager.getInstance().showInterstitialForZapping();
                                MediaService.sService.open((Playable) item, "HOME");
                            }
                        }
                    }
                }
            }

            @Override
            public boolean onLongClick(View v) {
                // Must be set before showContextMenu, because building the menu reads this flag to
                // choose the item.
                mLongPressedSecond = (boolean) v.getTag();
                try {
                    // Failures while showing the menu are printed and the press still counts as
                    // handled.
                    v.showContextMenu();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Returning true consumes the long press so no click follows it.
                return true;
            }

        }
    }
}
