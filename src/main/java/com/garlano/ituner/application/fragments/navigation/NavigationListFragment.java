/*
 * Shows one level of a browsing hierarchy as a list: the NavigationEntity passed to newInstance
 * decides what is loaded, how rows look, and what a tap does. onCreate reads the entity and any
 * saved filter text. onCreateView builds the list, shows the progress bar and starts a loader, and
 * onLoadFinished then fills the adapter or shows a no-results or network-error message. Text typed
 * in the optional header row either filters the adapter locally or, for search entities, becomes a
 * new query and reloads. A broadcast receiver, active between onStart and onStop, redraws rows on
 * play-state changes and reloads proximity lists on location updates.
 */
package com.garlano.ituner.application.fragments.navigation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.garlano.ituner.ad.AdManager;
import com.garlano.ituner.application.activities.OnboardingActivity;
import com.garlano.ituner.application.fragments.NavigationListener;
import com.garlano.ituner.location.MytunerLocationManager;
import com.garlano.ituner.media.service.MediaService;
import com.garlano.ituner.navigation.NavigationAsyncTaskLoader;
import com.garlano.ituner.navigation.NavigationListFragmentAdapter;
import com.garlano.ituner.navigation.NavigationManager;
import com.garlano.ituner.navigation.entities.CountryEntity;
import com.garlano.ituner.navigation.entities.FavoriteEntity;
import com.garlano.ituner.navigation.entities.FavoriteEntityItem;
import com.garlano.ituner.navigation.entities.MenuEntityItem;
import com.garlano.ituner.navigation.entities.MusicTopsEntity;
import com.garlano.ituner.navigation.entities.NavigationEntity;
import com.garlano.ituner.navigation.entities.PodcastEntity;
import com.garlano.ituner.navigation.entities.PodcastEpisodeEntity;
import com.garlano.ituner.navigation.entities.RadioEntity;
import com.garlano.ituner.navigation.entities.RadiosMenuEntity;
import com.garlano.ituner.navigation.entities.SearchEntity;
import com.garlano.ituner.ui.view.QuickSandTextView;
import com.garlano.ituner.utils.BadgesHelpers;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.db.objects.NavigationEntityItem;
import com.garlano.mytuner.dataprovider.db.objects.Playable;
import com.garlano.mytuner.dataprovider.db.objects.Podcast;
import com.garlano.mytuner.dataprovider.helpers.EventsHelper;
import com.squareup.picasso.Picasso;

import java.util.List;

public class NavigationListFragment extends Fragment implements LoaderManager.LoaderCallbacks<List<NavigationEntityItem>>, TextWatcher, View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

    /**
     * One loader id for this fragment, so initLoader reuses the existing loader and restartLoader
     * replaces that same one.
     */
    private final static int LOADER_ID = 2;
    /**
     * Bundle key under which newInstance stores the entity and onCreate reads it back.
     */
    final static String ARGS_ENTITY = "ARGS_ENTITY";

    private QuickSandTextView mTitle;
    private QuickSandTextView mNoResults;

    private EditText mEtSearch;
    private ImageButton mBtnClear;
    /**
     * Starts empty, is restored from saved state in onCreate, and is updated on every edit;
     * addFilterRow puts a non-empty value back into the search box.
     */
    private String mFilterString = "";

    private NavigationEntity<?> mEntity;
    /**
     * Set only in onCreateLoader; forceReload does nothing until the first loader has been
     * created.
     */
    private NavigationAsyncTaskLoader mLoader;

    private ListView mList;
    private ProgressBar mProgress;
    protected NavigationListFragmentAdapter mAdapter;

    private NavigationListener mNavigationListener;
    /**
     * Set when the loader delivers null and cleared on reload or on non-empty data;
     * getNoResultsString reads it to choose the network-error text.
     */
    private boolean mNetworkError;

    /**
     * The entity is serialized into the arguments so it is still there when the framework
     * recreates the fragment.
     */
    public static NavigationListFragment newInstance(NavigationEntity e) {
        Bundle args = new Bundle();
        args.putSerializable(ARGS_ENTITY, e);
        NavigationListFragment f = new NavigationListFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity is used if it implements NavigationListener, otherwise the parent
        // fragment; if neither does, the field stays null and every listener call below is
        // skipped.
        if(context instanceof NavigationListener) {
            mNavigationListener = (NavigationListener) context;
        } else if(this.getParentFragment() instanceof NavigationListener) {
            mNavigationListener = (NavigationListener)this.getParentFragment();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so no callbacks reach a host that no longer holds this fragment.
        mNavigationListener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(mFilterString != null) {
            outState.putString("mFilterString", mFilterString);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(savedInstanceState != null) {
            // Restored here, before onCreateView, so addFilterRow can put the text back into the
            // search box.
            mFilterString = savedInstanceState.getString("mFilterString");
        }

        if (getArguments() != null) {
            mEntity = (NavigationEntity)getArguments().getSerializable(ARGS_ENTITY);
        }
    }

    /**
     * Does nothing until the fragment is added and has an entity. Favorites lists pass the first
     * entry of their list order as "ListType". With restart=true the old loader and its data are
     * discarded; with false an existing loader is reused, so after recreation its last result is
     * delivered again instead of loading anew.
     */
    private void startLoader(boolean restart) {
        if (this.isAdded() && mEntity != null) {
            Bundle arguments = new Bundle();
            if(mEntity instanceof FavoriteEntity) {
                arguments.putString("ListType", ((FavoriteEntity)mEntity).getListOrder()[0]);
            }

            if(restart) {
                this.getLoaderManager().restartLoader(LOADER_ID, arguments, this);
            } else {
                this.getLoaderManager().initLoader(LOADER_ID, arguments, this);
            }
        }
    }

    private void addFilterRow(LayoutInflater inflater) {
        // The row is inflated against the list but not attached, then added as a header; this
        // shifts every item position by one, which onItemClick allows for.
        View rowFilter = inflater.inflate(R.layout.row_filter, mList, false);
        mEtSearch = (EditText) rowFilter.findViewById(R.id.et_search);
        mEtSearch.addTextChangedListener(this);

        mBtnClear = (ImageButton) rowFilter.findViewById(R.id.bt_search_clear);
        mBtnClear.setOnClickListener(this);

        // Restored text is shown with the clear button; setText also fires afterTextChanged, which
        // applies the filter again.
        if (!mFilterString.equals("")) {
            mEtSearch.setText(mFilterString);
            mBtnClear.setVisibility(View.VISIBLE);
        }
        mList.addHeaderView(rowFilter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_list, container, false);

        mList = (ListView) v.findViewById(R.id.list_view);
        mList.setOnItemClickListener(this);
        mList.setOnScrollListener(this);

        // The list stays hidden behind the progress bar until onLoadFinished. mEntity must be
        // non-null here, since isFilterable is called on it just below.
        setListShown(false);
        startLoader(false);

        // add header filter row if filterable entity
        if (mEntity.isFilterable()) addFilterRow(inflater);

        // Only some layouts of this screen have the back and close buttons.
        View back = v.findViewById(R.id.ib_back);
        if (back != null) back.setOnClickListener(this);
        View close = v.findViewById(R.id.ib_close);
        if (close != null) close.setOnClickListener(this);

        mProgress = (ProgressBar) v.findViewById(R.id.progress_bar);
        mNoResults = (QuickSandTextView) v.findViewById(R.id.tv_list_noresults);
        // The row layout comes from the entity. The header was added before setAdapter, so the
        // ListView wraps this adapter in a HeaderViewListAdapter.
        mAdapter = new NavigationListFragmentAdapter(getActivity(), mEntity.getItemLayoutId());
        mList.setAdapter(mAdapter);
        return v;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if(parent instanceof ListView) {

            // With the filter header the ListView wraps the adapter and positions count the
            // header, so one is subtracted: tapping the first item gives position 1 and
            // getItem(0).
            ListAdapter adapter = ((ListView) parent).getAdapter();
            NavigationEntityItem entityItem = null;
            if(adapter instanceof HeaderViewListAdapter) {
                adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
                if(adapter != null) {
                    entityItem = ((NavigationListFragmentAdapter)adapter).getItem(position - 1);
                }
            } else if(adapter instanceof NavigationListFragmentAdapter) {
                entityItem = ((NavigationListFragmentAdapter)adapter).getItem(position);
            }

            // A favorite wraps the real item; unwrapping lets the type checks below see the radio,
            // podcast or menu item itself.
            if(entityItem instanceof FavoriteEntityItem) {
                entityItem = ((FavoriteEntityItem)entityItem).getItem();
            }

            if(entityItem != null) {
                // With no next level the item is an end point: a Playable opens in the media
                // service after an interstitial, but only if the service exists; a Podcast opens
                // its episode list; a menu item handles its own click. Otherwise the next entity
                // is filtered by the current entity and the chosen item, then shown.
                NavigationEntity<?> nextEntity = mEntity.getNextEntity();
                if(nextEntity == null) {
                    if(entityItem instanceof Playable && MediaService.sService != null) {
                        AdManager.getInstance().showInterstitialForZapping();
                        MediaService.sService.open(((Playable)entityItem), "LIST");
                    } else if(entityItem instanceof Podcast) {
                        PodcastEpisodeEntity episodeOfPodcast = new PodcastEpisodeEntity();
                        episodeOfPodcast.setFilters(null, entityItem);
                        NavigationManager.showScreen(getActivity(), episodeOfPodcast, R.id.container, true);
                    } else if(entityItem instanceof MenuEntityItem) {
                        ((MenuEntityItem) entityItem).onClick(getActivity());
                    }
                } else {
                    nextEntity.setFilters(mEntity,entityItem);
                    NavigationManager.showScreen(getActivity(), nextEntity, R.id.container);

                    // Going from a country list into its radios menu marks the location badge task
                    // as done.
                    if(nextEntity instanceof RadiosMenuEntity && mEntity instanceof CountryEntity) {
                        BadgesHelpers.setTaskCompleted(R.string.badge_location);
                    }
                }

                // The listener hears about every non-null item, after the navigation or playback
                // above has started.
                if(mNavigationListener != null) {
                    mNavigationListener.onItemClicked(this, entityItem);
                }
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The white background is set before the superclass callback runs.
        view.setBackgroundResource(android.R.color.white);

        super.onViewCreated(view, savedInstanceState);
    }

    public void setListShown(boolean shown) {
        setListShown(shown, false);
    }

    /**
     * Three states: shown shows the list; not shown without noResults shows the progress bar; not
     * shown with noResults shows the message. For example, (false, true) hides the list and the
     * progress bar and shows the message. Hidden views are INVISIBLE, not GONE.
     */
    public void setListShown(boolean shown, boolean noResults) {
        boolean newShowNoResults = !shown && noResults;
        boolean newShowProgress = !shown && !noResults;

        if (mList != null)
            mList.setVisibility(shown ? View.VISIBLE : View.INVISIBLE);

        if (mProgress != null)
            mProgress.setVisibility(newShowProgress ? View.VISIBLE : View.INVISIBLE);

        if (mNoResults != null) {
            mNoResults.setVisibility(newShowNoResults ? View.VISIBLE : View.INVISIBLE);
            if (newShowNoResults) {
                String str;
                // For a refreshable entity a retry line is added and the message becomes
                // clickable, and onClick turns that click into forceReload. Otherwise the click
                // listener is cleared so one set by an earlier call does not remain.
                if (mEntity != null && mEntity.isRefreshable()) {
                    str = getNoResultsString(getContext()) + "\n\n\u21BB " + getActivity().getString(R.string.TRANS_LIST_RETRY);
                    mNoResults.setText(str);
                    mNoResults.setOnClickListener(this);
                } else {
                    str = getNoResultsString(getContext());
                    mNoResults.setText(str);
                    mNoResults.setOnClickListener(null);
                }
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // A filterable search entity takes the text as its query and reloads through the loader;
        // every other entity filters the rows already in the adapter.
        mFilterString = s.toString();
        if (mBtnClear != null) mBtnClear.setVisibility(mFilterString.isEmpty() ? View.INVISIBLE : View.VISIBLE);
        if(mEntity instanceof SearchEntity && mEntity.isFilterable()) {
            ((SearchEntity) mEntity).setSearchString(s.toString());
            this.forceReload();
        } else if(mAdapter != null) {
            filter(mFilterString);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarded so the location manager, which onStart hands this fragment for proximity
        // lists, gets the outcome of the request.
        MytunerLocationManager.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    public void filter(String query) {
        if(mAdapter != null) {
            // Android's Filter runs the query off the UI thread and publishes the result later, so
            // the rows change after this returns.
            mAdapter.getFilter().filter(query);
        }
    }

    private void refreshTitle() {
        if(mTitle != null) {
            mTitle.setText(mEntity.getTitle(getContext()));
        }
    }

    public void forceReload() {
        // The error flag is cleared first so a failed retry can set it again. Clearing the adapter
        // and showing the progress bar come before the restart, so stale rows are never shown with
        // the new title.
        mNetworkError = false;
        if(mLoader != null && mAdapter != null) {
            setListShown(false);
            mAdapter.clear();
            startLoader(true);
            refreshTitle();
        }
    }

    @Override
    public Loader<List<NavigationEntityItem>> onCreateLoader(int id, Bundle args) {
        // Gets the bundle built in startLoader. Keeping the loader lets forceReload tell that
        // loading has begun.
        mLoader = new NavigationAsyncTaskLoader(getActivity(), args, mEntity);
        return mLoader;
    }

    @Override
    public void onLoadFinished(Loader<List<NavigationEntityItem>> loader, List<NavigationEntityItem> data) {
        // Null data counts as a failed load and sets the network-error flag; an empty list, or no
        // adapter yet, only shows the no-results message. Both cases keep the list hidden.
        if (data == null || mAdapter == null || data.isEmpty()) {
            if(data == null) {
                mNetworkError = true;
            }
            setListShown(false, true);
            return;
        }

        mNetworkError = false;
        mAdapter.clear();
        // The current filter goes in with the data, so text typed or restored before the load
        // finished still applies to the new rows.
        mAdapter.setData(data, mFilterString);

        setListShown(true);
    }

    @Override
    public void onLoaderReset(Loader<List<NavigationEntityItem>> loader) {
    }

    /**
     * A play-state change only redraws the rows. A location update reloads the list only when it
     * is a proximity radio search.
     */
    private BroadcastReceiver mEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent != null ? intent.getAction() : null;
            if (action != null) {
                switch (action) {
                    case "com.garlano.mytuner.events.PLAYER_PLAYSTATE_CHANGED":
                        if (mAdapter != null) {
                            mAdapter.notifyDataSetChanged();
                        }
                        break;
                    case "com.garlano.mytuner.location.LOCATION_UPDATED":
                        if(mEntity instanceof RadioEntity && ((RadioEntity)mEntity).isProximitySearch()) {
                            forceReload();
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        // Registered in onStart and unregistered in onStop, so events are handled only while the
        // fragment is started.
        EventsHelper.registerReceiver(this.getContext(), mEventReceiver, "com.garlano.mytuner.events.PLAYER_PLAYSTATE_CHANGED", "com.garlano.mytuner.location.LOCATION_UPDATED");

        // Each start of a proximity list asks for a fresh location; a LOCATION_UPDATED broadcast
        // received while started then reloads the list.
        if (mEntity instanceof RadioEntity && ((RadioEntity) mEntity).isProximitySearch()) {
            MytunerLocationManager.triggerLocationUpdate(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        EventsHelper.unregisterReceiver(this.getContext(), mEventReceiver);
    }

    /**
     * The index is in the ListView's own terms, so it counts the filter header. A new row view
     * with no parent is built, and performItemClick then runs onItemClick as a real tap would.
     */
    public void performClick(int i) {
        if(mList != null && mList.getAdapter() != null && i < mList.getAdapter().getCount()) {
            long id = mList.getAdapter().getItemId(i);
            View item = mList.getAdapter().getView(i, null, null);
            mList.performItemClick(item, i, id);
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.bt_search_clear) {
            // Clearing the text fires afterTextChanged with an empty string, which clears the
            // local filter or the search query.
            mEtSearch.setText("");
            mBtnClear.setVisibility(View.INVISIBLE);
        } else if (viewId == R.id.tv_list_noresults) {
            forceReload();
        } else if (viewId == R.id.ib_back) {
            if(mNavigationListener != null) {
                mNavigationListener.onBackClicked(this);
            }
        } else if (viewId == R.id.ib_close) {
            if(mNavigationListener != null) {
                mNavigationListener.onCloseClicked(this);
            }

            // Closing a search screen also closes its search entity, after the listener has been
            // told.
            if(mEntity instanceof SearchEntity) {
                ((SearchEntity)mEntity).close();
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Image requests tagged with the context are paused during a fling and resumed when idle
        // or during touch scrolling.
        Picasso picassoInstance = Picasso.with(getContext());

        switch (scrollState) {
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                picassoInstance.resumeTag(getContext());
                break;
            default:
                picassoInstance.pauseTag(getContext());
                break;
        }

        if(mNavigationListener != null) {
            mNavigationListener.onScroll(this);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    /**
     * Order matters: the near-me text wins over the network error, and the network error wins over
     * the texts for each entity type. A null context gives an empty string.
     */
    public String getNoResultsString(Context context) {
        if(context == null) {
            return "";
        }

        if(mEntity instanceof RadioEntity && ((RadioEntity)mEntity).isProximitySearch()) {
            return context.getString(R.string.TRANS_HOME_EMPTY_NEAR_ME);
        } else if(mNetworkError) {
            return context.getString(R.string.TRANS_NETWORK_ERROR);
        } else if(mEntity instanceof PodcastEntity) {
            return context.getString(R.string.TRANS_PODCASTS_EMPTY);
        } else if(mEntity instanceof PodcastEpisodeEntity) {
            return context.getString(R.string.TRANS_PODCASTS_EPISODES_EMPTY);
        } else if(mEntity instanceof RadioEntity) {
            return context.getString(R.string.TRANS_SEARCH_NO_RESULTS);
        } else if(mEntity instanceof MusicTopsEntity) {
            return context.getString(R.string.TRANS_PODCASTS_TOPS_EMPTY);
        } else {
            return context.getString(R.string.TRANS_GENERAL_NO_RESULTS);
        }
    }

    private boolean isOnboarding() {
        return getActivity() instanceof OnboardingActivity;
    }
}
