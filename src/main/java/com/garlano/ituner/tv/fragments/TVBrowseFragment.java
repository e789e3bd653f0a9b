/*
 * Builds the Android TV home screen as a leanback browse view with rows of favorites, recents, top
 * stations, station, podcast and music-top menus, server-supplied tabs and a preferences row, plus
 * a mini player in a custom title view. onCreate installs the row adapter, the background manager
 * and the listeners. onStart registers a broadcast receiver, refreshes the player and rebuilds
 * every row, and onStop unregisters the receiver. Location, default-country and user-selection
 * broadcasts rebuild the rows through loadData, while player broadcasts only refresh the title
 * view through updatePlayerUI. Item selection drives a blurred background, and the background
 * manager follows the fragment's create, start, stop and destroy calls.
 */
package com.garlano.ituner.tv.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import androidx.leanback.app.BrowseFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.OnItemViewSelectedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.application.AppSettingsManager;
import com.garlano.ituner.location.MytunerLocationManager;
import com.garlano.ituner.media.service.MediaService;
import com.garlano.ituner.media.service.MediaServiceCommandHelper;
import com.garlano.ituner.navigation.entities.FavoriteEntity;
import com.garlano.ituner.navigation.entities.MusicTopsEntity;
import com.garlano.ituner.navigation.entities.NavigationEntity;
import com.garlano.ituner.navigation.entities.PodcastEntity;
import com.garlano.ituner.navigation.entities.RadioEntity;
import com.garlano.ituner.navigation.entities.RadiosMenuEntity;
import com.garlano.ituner.preference.Preferences;
import com.garlano.ituner.tv.activities.TVPlayerActivity;
import com.garlano.ituner.tv.activities.TVSearchActivity;
import com.garlano.ituner.tv.adapters.TVBrowseObjectAdapter;
import com.garlano.ituner.tv.managers.PicassoBackgroundManager;
import com.garlano.ituner.tv.model.TVEntityMoreObject;
import com.garlano.ituner.tv.model.TVPreferenceObject;
import com.garlano.ituner.tv.presenters.TVNavigationEntityItemPresenter;
import com.garlano.ituner.tv.widgets.TVItemViewClickedListener;
import com.garlano.ituner.tv.widgets.TVNavigationEntityListRow;
import com.garlano.ituner.tv.widgets.TVTitleView;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.api.APIResponse;
import com.garlano.mytuner.dataprovider.db.greendao.DaoSession;
import com.garlano.mytuner.dataprovider.db.objects.City;
import com.garlano.mytuner.dataprovider.db.objects.Country;
import com.garlano.mytuner.dataprovider.db.objects.Music;
import com.garlano.mytuner.dataprovider.db.objects.NavigationEntityItem;
import com.garlano.mytuner.dataprovider.db.objects.Playable;
import com.garlano.mytuner.dataprovider.db.objects.Podcast;
import com.garlano.mytuner.dataprovider.db.objects.Radio;
import com.garlano.mytuner.dataprovider.db.objects.State;
import com.garlano.mytuner.dataprovider.db.objects.UserSelectable;
import com.garlano.mytuner.dataprovider.db.objects.UserSelectedEntity;
import com.garlano.mytuner.dataprovider.helpers.EventsHelper;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class TVBrowseFragment extends BrowseFragment
        implements OnItemViewSelectedListener, TVTitleView.PlayerActionListener {
    // How many items will maximum load into each row
    private static final int ITEM_COUNT_LIMIT = 25;

    // Preferences
    public static final String PREF_ID_DEFAULT_COUNTRY = "TVBrowseFragment.PREF_ID_DEFAULT_COUNTRY";

    /**
     * Created in onCreate and set back to null in onDestroy; every later use checks for null, so a
     * selection or lifecycle call after destroy does nothing.
     */
    private PicassoBackgroundManager mBackgroundManager;

    /**
     * Holds the top-level rows; created once in setupViews, and loadData swaps its whole content
     * on each reload.
     */
    private TVBrowseObjectAdapter mRowsAdapter;

    public static TVBrowseFragment newInstance() {
        return new TVBrowseFragment();
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The manager is built and given the activity before the selection listener that calls it
        // is installed.
        mBackgroundManager = new PicassoBackgroundManager(getActivity());
        mBackgroundManager.onCreate(getActivity());

        setupUIElements();
        // Clicks on any row item go to a shared listener bound to the hosting activity.
        setOnItemViewClickedListener(new TVItemViewClickedListener(getActivity(), null));
        // Selection events come back to onItemSelected, which updates the background.
        setOnItemViewSelectedListener(this);

        setOnSearchClickedListener(mSearchOnClickListener);

        // The adapter must exist before loadData runs; loadData is first called from onStart,
        // which follows onCreate.
        setupViews();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(mBackgroundManager != null) {
            mBackgroundManager.onDestroy(getActivity());

            mBackgroundManager = null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The receiver only listens between onStart and onStop, so events sent while the screen is
        // stopped are missed; the calls right after this one catch up on player state and rows.
        EventsHelper.registerReceiver(getActivity(), mEventsReceiver,
                "com.garlano.mytuner.location.LOCATION_UPDATED",
                "com.garlano.mytuner.events.PREF_DEFAULT_COUNTRY_CHANGED",
                "com.garlano.mytuner.events.USER_SELECTED_UPDATE",
                "com.garlano.mytuner.events.PLAYER_PLAYABLE_CHANGED",
                "com.garlano.mytuner.events.PLAYER_PLAYSTATE_CHANGED",
                "com.garlano.mytuner.events.PLAYER_CURRENT_IMAGE_CHANGED",
                "com.garlano.mytuner.events.PLAYER_METADATA_CHANGED",
                "com.garlano.mytuner.events.PLAYER_BUFFER_CHANGED",
                "com.garlano.mytuner.events.PLAYER_ERROR_OCCURRENCE");

        updatePlayerUI();

        loadData();

        // Player buttons in the title view call back into this fragment; they are only wired when
        // the inflated title is a TVTitleView.
        if(getTitleView() instanceof TVTitleView) {
            ((TVTitleView) getTitleView()).setPlayerActionListener(this);
        }

        if(mBackgroundManager != null) {
            mBackgroundManager.onStart(getActivity());
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Pairs with the registration in onStart so the receiver is not left attached while the
        // fragment is stopped.
        EventsHelper.unregisterReceiver(getActivity(), mEventsReceiver);

        if(mBackgroundManager != null) {
            mBackgroundManager.onStop(getActivity());
        }
    }

    /**
     * Replaces leanback's default title with the tv_browse_title layout, stretched to full width
     * and wrapped to its content height; every instanceof TVTitleView check in this class depends
     * on the view returned here.
     */
    @Override
    public View onInflateTitleView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View version = inflater.inflate(R.layout.tv_browse_title, parent, false);
        version.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        return version;
    }

    private void setupUIElements() {
        setBadgeDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.logo_mytuner_assinatura_no_shadow));
        setTitle(getString(R.string.app_name));
        // Headers are shown, and Back from the rows returns focus to the headers panel.
        setHeadersState(HEADERS_ENABLED);
        setHeadersTransitionOnBackEnabled(true);

        setBrandColor(ContextCompat.getColor(getActivity(), R.color.mytuner_main_color));
        setSearchAffordanceColor(ContextCompat.getColor(getActivity(), R.color.mytuner_second_color));
    }

    private void setupViews() {
        mRowsAdapter = new TVBrowseObjectAdapter(new ListRowPresenter());
        setAdapter(mRowsAdapter);
    }

    /**
     * Rebuilds every row from scratch and hands the finished list to the adapter in one call. Row
     * ids start at 1 and are taken in creation order even when a row is dropped, so an id stays
     * tied to its slot. For example, if Recents yields no items, Top Stations still gets id 3 and
     * no row carries id 2. A row whose entity returns no items is left out because
     * createNavigationEntityListRow returns null for it.
     */
    private void loadData() {
        final Country defaultCountry = Preferences.getDefaultCountry();

        int rowId = 1;
        long sourceRowId = rowId;
        final List<Object> rows = new ArrayList<>();

        ListRow row;

        // Favorites
        {
            // Post-increment gives Favorites id 1 and leaves rowId at 2 for the next row.
            sourceRowId = rowId++;
            // createNavigationEntityListRow sends the first list-order value of a FavoriteEntity
            // as "ListType", which selects the list this row shows.
            FavoriteEntity entityFavorite =
                    new FavoriteEntity(
                            new String[]{"FAVORITES"},
                            new int[]{0, 1},
                            getString(R.string.TRANS_HOME_HEADER_FAVORITES));
            if((row = createNavigationEntityListRow(getActivity(), sourceRowId, getString(R.string.TRANS_HOME_HEADER_FAVORITES), entityFavorite)) != null) {
                rows.add(row);
            }

            // Last Listen
            sourceRowId = rowId++;
            FavoriteEntity entityRecents =
                    new FavoriteEntity(
                            new String[]{"RECENTS"},
                            new int[]{0, 1},
                            getString(R.string.TRANS_HOME_HEADER_RECENTS));
            if((row = createNavigationEntityListRow(getActivity(), sourceRowId, getString(R.string.TRANS_HOME_HEADER_RECENTS), entityRecents)) != null) {
                rows.add(row);
            }

            // Top Stations
            {
                final DaoSession daoSession = MyApplication.getInstance().getDaoSession();
                final Double lat = MytunerLocationManager.getLatitude();
                final Double lon = MytunerLocationManager.getLongitude();
                // The city nearest to the current coordinates decides below whether top stations
                // are narrowed to a state.
                final City closestCity = City.getClosest(daoSession, lat, lon);

                boolean isStateTop = false;
                final RadioEntity entityTopStations = new RadioEntity();
                // Top stations are filtered by the default country unless the check below switches
                // them to a state.
                entityTopStations.setFilters(null, defaultCountry);

                // Switches to the state filter only when a closest city exists, the default
                // country uses states and that city belongs to the default country; a user
                // standing in a city of another country keeps country-level tops.
                if( (closestCity != null)
                        && defaultCountry != null && defaultCountry.getUseStates()
                        && (closestCity.getCountry() == defaultCountry.getId()))
                {
                    final State state = State.get(daoSession, closestCity.getState());

                    entityTopStations.setFilters(null, state);
                    isStateTop = true;
                }

                sourceRowId = rowId++;
                if((row = createNavigationEntityListRow(getActivity(), sourceRowId, getString(R.string.TRANS_HOME_HEADER_TOP), entityTopStations)) != null) {
                    rows.add(row);
                }

                // Load other stations dummy entries
                final RadiosMenuEntity radiosMenuEntity = new RadiosMenuEntity(true, isStateTop, !isStateTop);
                // The stations menu stays filtered by country even when the top row above uses a
                // state.
                radiosMenuEntity.setFilters(null, defaultCountry);

                sourceRowId = rowId++;
                if((row = createNavigationEntityListRow(getActivity(), sourceRowId, getString(R.string.TRANS_DRAWER_ROW_STATIONS), radiosMenuEntity)) != null) {
                    rows.add(row);
                }
            }

            // Load podcasts dummy entry
            {
                final PodcastEntity entity = new PodcastEntity();
                entity.setFilters(null, defaultCountry);

                sourceRowId = rowId++;
                if((row = createNavigationEntityListRow(getActivity(), sourceRowId, getString(R.string.TRANS_DRAWER_ROW_PODCASTS), entity)) != null) {
                    rows.add(row);
                }
            }

            // Load music tops dummy entry
            {
                MusicTopsEntity musicTopsEntity = new MusicTopsEntity(MusicTopsEntity.Type.MostListened);
                musicTopsEntity.setFilters(null, defaultCountry);

                sourceRowId = rowId++;
                if((row = createNavigationEntityListRow(getActivity(), sourceRowId, getString(R.string.TRANS_DRAWER_ROW_TOPS), musicTopsEntity)) != null) {
                    rows.add(row);
                }
            }

            // Remote Tabs
            {
                final DaoSession session = MyApplication.getInstance().getDaoSession();

                for(final APIResponse.HomeTab homeTab : AppSettingsManager.getInstance().getRemoteTabs()) {
                    // Tabs without items are skipped, as are tabs whose key FavoriteEntity treats
                    // as predefined.
                    if((homeTab.mTabItems == null) || FavoriteEntity.isPredefinedType(homeTab.mKey)) {
                        continue;
                    }

                    final List<UserSelectable> userSelectableList = new ArrayList<>();
                    int j = 0;

                    // Only the first 10 items of a tab are considered; for example, a tab with 14
                    // items is cut to subList(0, 10).
                    for(final APIResponse.HomeTabItem tabItem : homeTab.mTabItems.subList(0, Math.min(homeTab.mTabItems.size(), 10))) {
                        UserSelectable selectableItem = null;

                        // Radios are looked up in the local database by id, and a radio that is
                        // not found is skipped. j only advances for kept items, so positions have
                        // no gaps: a missing radio followed by a found radio and a podcast gives
                        // ord 0 and position 1.
                        if(tabItem.mRadioId != null) {
                            Radio radio = Radio.get(session, tabItem.mRadioId);
                            if(radio == null) {
                                continue;
                            }
                            radio.setOrd((long) j++);

                            selectableItem = radio;
                        } else if(tabItem.mPodcast != null) {
                            Podcast podcast = tabItem.mPodcast;
                            podcast.setPosition(j++);

                            selectableItem = podcast;
                        }

                        if(selectableItem != null) {
                            userSelectableList.add(selectableItem);
                        }
                    }

                    // The collected radios and podcasts are handed to the entity before its row is
                    // built.
                    final FavoriteEntity entity = new FavoriteEntity(new String[]{homeTab.mKey}, new int[]{0, 1}, homeTab.mName);
                    entity.setItems(userSelectableList);

                    sourceRowId = rowId++;
                    if((row = createNavigationEntityListRow(getActivity(), sourceRowId, homeTab.mName, entity)) != null) {
                        rows.add(row);
                    }
                }
            }

            // The preferences row holds a single default-country entry whose id matches
            // PREF_ID_DEFAULT_COUNTRY.
            List<TVPreferenceObject> displayObjects = new ArrayList<>();

            displayObjects.add(new TVPreferenceObject(PREF_ID_DEFAULT_COUNTRY, getString(R.string.TRANS_PREF_DEFAULT_COUNTRY), "mytuner_vec_tv_icon_pref_country_complete"));

            sourceRowId = rowId++;
            // createListRow never returns null, so the preferences row is always present, even
            // when every other row is dropped.
            if((row = createListRow(sourceRowId, getString(R.string.TRANS_DRAWER_ROW_PREFERENCES), displayObjects)) != null) {
                rows.add(row);
            }
        }

        mRowsAdapter.replaceAll(rows);
    }

    /**
     * Builds a plain ListRow from arbitrary objects with the same item presenter as the navigation
     * rows; an empty collection still yields a row, only with no items.
     */
    private ListRow createListRow(long sourceId, String headerText, Collection<?> displayObjects) {
        HeaderItem displayObjectPresenterHeader = new HeaderItem(sourceId, headerText);

        final TVNavigationEntityItemPresenter tvNavigationEntityItemPresenter = new TVNavigationEntityItemPresenter(getActivity());
        ArrayObjectAdapter displayObjectArrayAdapter = new ArrayObjectAdapter(tvNavigationEntityItemPresenter);

        //noinspection unchecked
        displayObjectArrayAdapter.addAll(0, displayObjects);

        return new ListRow(displayObjectPresenterHeader, displayObjectArrayAdapter);
    }

    /**
     * Asks the entity for up to ITEM_COUNT_LIMIT items through the "ResultLimit" argument, shows
     * the first 10 and appends a TVEntityMoreObject when more came back. For example, 25 results
     * show 10 tiles plus a more tile, while exactly 10 results show no more tile. Returns null for
     * a null entity or an empty result so the caller skips the row.
     */
    private static ListRow createNavigationEntityListRow(final Context context, long sourceId, String headerText, final NavigationEntity<? extends NavigationEntityItem> entity) {
        if(entity == null) {
            return null;
        }

        HeaderItem displayObjectPresenterHeader = new HeaderItem(sourceId, headerText);

        final TVNavigationEntityItemPresenter tvNavigationEntityItemPresenter = new TVNavigationEntityItemPresenter(context);
        ArrayObjectAdapter displayObjectArrayAdapter = new ArrayObjectAdapter(tvNavigationEntityItemPresenter);

        final Bundle args = new Bundle();

        args.putInt("ResultLimit", ITEM_COUNT_LIMIT);
        if(entity instanceof FavoriteEntity) {
            final FavoriteEntity favoriteEntity = (FavoriteEntity) entity;

            args.putString("ListType", favoriteEntity.getListOrder()[0]);
        }

        List<? extends NavigationEntityItem> itemsList = entity.getEntityItems(context, args);
        if((itemsList == null) || itemsList.isEmpty()) {
            return null;
        }

        List<? extends NavigationEntityItem> subList = itemsList.subList(0, Math.min(10, itemsList.size()));
        displayObjectArrayAdapter.addAll(0, subList);

        // The more tile appears only when the query returned more items than were shown.
        if(itemsList.size() > subList.size()) {
            displayObjectArrayAdapter.add(new TVEntityMoreObject(entity));
        }
        // The row keeps its entity alongside the items.
        return new TVNavigationEntityListRow(displayObjectPresenterHeader, displayObjectArrayAdapter, entity);
    }

    /**
     * Puts the loaded bitmap, or the error drawable, into the title view's player artwork. It is
     * kept in a field because Picasso holds targets only weakly, so an inline target could be
     * collected before loading finishes.
     */
    private final Target mImageTarget = new Target() {
        @Override
        public void onBitmapLoaded(final Bitmap bitmap, final Picasso.LoadedFrom from) {
            if(getTitleView() instanceof TVTitleView) {
                ((TVTitleView) getTitleView()).setPlayerImageBitmap(bitmap);
            }
        }

        @Override
        public void onBitmapFailed(final Drawable drawable) {
            if(getTitleView() instanceof TVTitleView) {
                ((TVTitleView) getTitleView()).setPlayerImageDrawable(drawable);
            }
        }

        // Left empty, so the previous artwork stays until the new bitmap or the error image
        // arrives.
        @Override
        public void onPrepareLoad(final Drawable drawable) {
        }
    };

    /**
     * Mirrors the static MediaService state into the title view: visibility, texts, favorite flag,
     * play state and artwork. It does nothing when the title view is not a TVTitleView, and it is
     * called from onStart and from the receiver.
     */
    private synchronized void updatePlayerUI() {
        if(getTitleView() instanceof TVTitleView) {
            final TVTitleView titleView = (TVTitleView) getTitleView();

            final MediaService mediaService = MediaService.sService;

            // With no service instance, both playable and music are treated as absent.
            final Playable playable = (mediaService != null) ? mediaService.getCurrentPlayable() : null;
            final Music music = (mediaService != null) ? mediaService.getCurrentMusic() : null;

            // Check if a playable exists
            final boolean hasPlayable = (playable != null);

            // Toggle visibility of the player, if playable exists or not
            titleView.setShowPlayer(hasPlayable);

            // Set the playable title/subtitle
            if(hasPlayable) {
                // When song metadata exists, the title becomes "artist - song" and the subtitle
                // the playable's title; otherwise the title and subtitle both come from the
                // playable.
                if(music != null) {
                    titleView.setPlayerTitle(music.getArtist() + " - " + music.getTitle(getActivity()));
                    titleView.setPlayerSubtitle(playable.getTitle(getActivity()).toString());
                } else {
                    titleView.setPlayerTitle(playable.getTitle(getActivity()).toString());
                    titleView.setPlayerSubtitle(playable.getSubTitle(getActivity()).toString());
                }
            } else {
                // Clears old texts when nothing is loaded, because the title view is reused across
                // updates.
                titleView.setPlayerTitle("");
                titleView.setPlayerSubtitle("");
            }

            final DaoSession daoSession = MyApplication.getInstance().getDaoSession();

            // Set the favorite/unfavorite state
            titleView.setIsFavorite(UserSelectedEntity.isFavorite(daoSession, playable));

            // Set the play/stop state
            titleView.setIsPlaying((mediaService != null) && !mediaService.isStoped() && !mediaService.isPaused());

            final String playableUrl = (playable != null) ? playable.getImageURL(true) : null;
            final String musicUrl = (music != null) ? music.getImage() : null;

            // Artwork preference is the song image, then the playable image, then nothing; for
            // example, an empty song image with a set playable URL picks the playable URL.
            String imageUrl = "";

            if(musicUrl != null && !musicUrl.isEmpty()) {
                imageUrl = musicUrl;
            } else if(playableUrl != null && !playableUrl.isEmpty()) {
                imageUrl = playableUrl;
            }

            // Both branches load into the same target at 100x100 with center crop, so the
            // placeholder resource takes the same path as a downloaded image.
            if(!imageUrl.isEmpty()) {
                Picasso.with(getActivity()).load(imageUrl)
                        .resize(100, 100)
                        .centerCrop()
                        .error(R.drawable.mytuner_vec_placeholder_stations)
                        .into(mImageTarget);
            } else {
                Picasso.with(getActivity()).load(R.drawable.mytuner_vec_placeholder_stations)
                        .resize(100, 100)
                        .centerCrop()
                        .error(R.drawable.mytuner_vec_placeholder_stations)
                        .into(mImageTarget);
            }
        }
    }

    @Override
    public void onArtworkClicked() {
        // Tapping the artwork opens the full player screen.
        final Intent intent = new Intent(getActivity(), TVPlayerActivity.class);
        startActivity(intent);
    }

    @Override
    public void onPlayStopClicked() {
        // Play/stop goes through the command helper with the "ANDROID_TV" string rather than
        // calling the service directly.
        MediaServiceCommandHelper.issuePlayStopCommand(getActivity(), "ANDROID_TV");
    }

    @Override
    public void onFavsClicked() {
        // Toggling the favorite is ignored when no service instance exists.
        if(MediaService.sService != null) {
            MediaService.sService.toggleCurrentPlayableAsFavorite();
        }
    }

    @Override
    public void onItemSelected(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
        // Only NavigationEntityItem selections change the background to a blurred copy of the
        // item's image; other item types leave it as it is.
        if((item instanceof NavigationEntityItem) && (mBackgroundManager != null)) {
            mBackgroundManager.updateBackgroundWithBlur(getActivity(), ((NavigationEntityItem) item).getImageURL(true), true);
        }
    }

    /**
     * Opens the search screen from the browse view's search affordance.
     */
    private final View.OnClickListener mSearchOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            final Intent intent = new Intent(getActivity(), TVSearchActivity.class);
            startActivity(intent);
        }
    };

    /**
     * Dispatches the actions registered in onStart: location and preference changes rebuild rows,
     * user-selection changes refresh both, and player events refresh only the title view.
     */
    private BroadcastReceiver mEventsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            // A broadcast without an action is ignored, because the switch cannot take a null
            // string.
            if (action == null) {
                return;
            }

            switch (action) {
                // Stores the code of the country closest to the new coordinates as the default
                // when that code is non-empty. The rows are rebuilt either way, so top stations
                // follow the new position even when no country was found.
                case "com.garlano.mytuner.location.LOCATION_UPDATED": {
                    final Double lat = MytunerLocationManager.getLatitude();
                    final Double lng = MytunerLocationManager.getLongitude();

                    final Country closestCountry = Country.getClosestCountry(MyApplication.getInstance().getDaoSession(), lat, lng);
                    final String defaultCode = (closestCountry != null) ? closestCountry.getCode() : null;

                    if ((defaultCode != null) && !defaultCode.isEmpty()) {
                        Preferences.setDefaultCountryCode(defaultCode);
                    }

                    loadData();
                    break;
                }
                case "com.garlano.mytuner.events.PREF_DEFAULT_COUNTRY_CHANGED": {
                    // Reload the rows
                    loadData();
                    break;
                }
                // A favorite or recent change affects both the heart button and the Favorites and
                // Recents rows.
                case "com.garlano.mytuner.events.USER_SELECTED_UPDATE": {
                    // Refresh head menu buttons
                    updatePlayerUI();
                    // Reload the rows, e.g. the recents row
                    loadData();
                    break;
                }
                // Player events only touch the title view; the rows are not rebuilt.
                case "com.garlano.mytuner.events.PLAYER_CURRENT_IMAGE_CHANGED":
                case "com.garlano.mytuner.events.PLAYER_METADATA_CHANGED": // on streams with metadata
                case "com.garlano.mytuner.events.PLAYER_ERROR_OCCURRENCE": // stream with error occurred
                case "com.garlano.mytuner.events.PLAYER_PLAYABLE_CHANGED": // stream source changed
                case "com.garlano.mytuner.events.PLAYER_PLAYSTATE_CHANGED": // play/stop action from player
                case "com.garlano.mytuner.events.PLAYER_BUFFER_CHANGED": {
                    updatePlayerUI();
                    break;
                }
            }
        }
    };
}
