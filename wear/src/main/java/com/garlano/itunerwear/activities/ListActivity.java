/*
 * Shows one scrollable list on the watch: either a fixed six-entry menu or items fetched through
 * Data, picked by a string extra in the launching intent. Setup runs in a set order: the stub
 * inflates, the views are found, a Google API client is built and connected, and only once it
 * connects is the adapter created and the list filled. Loaded items arrive through the
 * DataResultListener callbacks and replace the adapter contents. Tapping a menu entry or a podcast
 * starts this same activity again with a new list type, while tapping a playable item sends a play
 * message through Data.
 */
package com.garlano.itunerwear.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.wearable.activity.ConfirmationActivity;
import android.support.wearable.view.WatchViewStub;
import android.support.wearable.view.WearableListView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garlano.itunerwear.R;
import com.garlano.itunerwear.adapters.ListActivityAdapter;
import com.garlano.itunerwear.data.Data;
import com.garlano.itunerwear.model.DisplayableObject;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Wearable;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ListActivity extends Activity implements WatchViewStub.OnLayoutInflatedListener, WearableListView.ClickListener,
		GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, Data.DataResultListener {
	
	/**
	 * Intent extra naming which list to show; when it is absent the activity shows the menu.
	 */
	public static final String LIST_ACTIVITY_TYPE_EXTRA 		= "LIST_ACTIVITY_TYPE_EXTRA";
	private static final String MENU_TYPE = "MENU";
	/**
	 * These ids equal the first argument of each DisplayableObject built in setupMenu, which
	 * onClick compares against mId.
	 */
	private static final int MENU_ID_NOW_PLAYING = 0,
			MENU_ID_FAVORITES = 1,
			MENU_ID_TOP_STATIONS = 2,
			MENU_ID_PODCASTS = 3,
			MENU_ID_TOP_SONGS = 4,
			MENU_ID_OPEN_APP = 5;

	private ListActivityAdapter mAdapter;
	private WearableListView 	mListView;
	private ProgressBar 		mPbLoading;
	private TextView 			mTvEmpty;
	private GoogleApiClient 	mGoogleApiClient; // Persistent Google Api Client
	
	/**
	 * Gives "NONE" both when there is no intent and when the extra is missing, so callers never
	 * get null; "NONE" makes onConnected build the menu.
	 */
	private String getListType() {
		String listType;
		if (getIntent() != null) {
			listType = getIntent().getStringExtra(LIST_ACTIVITY_TYPE_EXTRA);
		} else {
			listType = "NONE";
		}
		if (listType == null) {
			listType = "NONE";
		}
		return listType;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);
		
		// Views are looked up in onLayoutInflated rather than here, because the stub inflates its
		// round or square layout later.
		final WatchViewStub stub = (WatchViewStub) findViewById(R.id.watch_view_stub);
		stub.setOnLayoutInflatedListener(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The client is null if the stub never inflated, and only a connected client is
		// disconnected.
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
			mGoogleApiClient.disconnect();
		}
	}
	
	@Override
	public void onClick(WearableListView.ViewHolder v) {
		// Holders of any other type are ignored.
		if (v instanceof ListActivityAdapter.ViewHolder) {
			DisplayableObject d = ((ListActivityAdapter.ViewHolder) v).getDisplayableObject();
			switch (d.mType) {
			case MENU_TYPE:
				if (d.mId == MENU_ID_NOW_PLAYING) {
					Intent i = new Intent(ListActivity.this, NowPlayingActivity.class);
					startActivity(i);
				} else if (d.mId == MENU_ID_OPEN_APP) {
					Data.sendMessageToOpenApp(mGoogleApiClient);
					Intent i = new Intent(this, ConfirmationActivity.class);
					i.putExtra(ConfirmationActivity.EXTRA_ANIMATION_TYPE, ConfirmationActivity.OPEN_ON_PHONE_ANIMATION);
					startActivity(i);
				} else {
					// Menu ids 1 to 4 map to list types and open a new ListActivity on top of this
					// one; an unmapped id gives a null extra, which getListType turns into "NONE",
					// so the new screen shows the menu.
					String listType = getListTypeForMenuId(d.mId);
					Intent i = new Intent(ListActivity.this, ListActivity.class);
					i.putExtra(ListActivity.LIST_ACTIVITY_TYPE_EXTRA, listType);
					startActivity(i);
				}
				break;
			case "SONG":
			case "RADIO":
			case "PODCAST_EPISODE":
				Data.sendMessageToPlayItem(mGoogleApiClient, d);
				showConfirmation();
				break;
			case "PODCAST":
				// Puts the podcast id into the list type, e.g. id 42 gives "PODCAST_EPISODES:42",
				// passed as-is to Data.getData by the new activity; Locale.US keeps the digits
				// ASCII.
				String listType = String.format(Locale.US, "%s:%d", "PODCAST_EPISODES", d.mId);
				Intent i = new Intent(ListActivity.this, ListActivity.class);
				i.putExtra(ListActivity.LIST_ACTIVITY_TYPE_EXTRA, listType);
				startActivity(i);
				break;
			default:
				break;
			}
		}
	}
	
	private static String getListTypeForMenuId(long id) {
		if (id == MENU_ID_FAVORITES) {
			return "FAVORITES";
		} else if (id == MENU_ID_TOP_STATIONS) {
			return "TOP_STATIONS";
		} else if (id == MENU_ID_PODCASTS) {
			return "PODCASTS";
		} else if (id == MENU_ID_TOP_SONGS) {
			return "TOP_SONGS";
		} else {
			return null;
		}
	}

	private void showConfirmation() {
		Intent i = new Intent(this, ConfirmationActivity.class);
		i.putExtra(ConfirmationActivity.EXTRA_ANIMATION_TYPE, ConfirmationActivity.SUCCESS_ANIMATION);
		startActivity(i);
	}
	
	@Override
	public void onTopEmptyRegionClick() {
		// Tapping the empty area above the list closes this level and returns to the previous
		// list.
		finish();
	}
	
	@Override
	public void onConnected(Bundle connectionHint) {
		// Created only after connecting because the adapter takes the client; both loading
		// callbacks assume it exists.
		mAdapter = new ListActivityAdapter(this, mGoogleApiClient);
		mAdapter.setHasStableIds(true);
		mListView.setAdapter(mAdapter);
		
		final String listType = getListType();
		if (!"NONE".equals(listType)) {
			// Results come back through onObjectsLoadingSuccess or onObjectsLoadingFailure.
			Data.getData(mGoogleApiClient, listType, this);
		} else {
			setupMenu();
		}
	}
	
	/**
	 * Builds the menu locally with no request and feeds it through the same success path as
	 * fetched data, so it gets the same visibility handling.
	 */
	private void setupMenu() {
		List<DisplayableObject> menuItems = new ArrayList<>();
		menuItems.add(new DisplayableObject(0L, 1, MENU_TYPE, "Now Playing", R.drawable.menu_now_playing));
		menuItems.add(new DisplayableObject(1L, 2, MENU_TYPE, "Favorites", R.drawable.menu_favorites));
		menuItems.add(new DisplayableObject(2L, 3, MENU_TYPE, "Top Stations", R.drawable.menu_top_stations));
		menuItems.add(new DisplayableObject(3L, 4, MENU_TYPE, "Podcasts", R.drawable.menu_podcasts));
		menuItems.add(new DisplayableObject(4L, 5, MENU_TYPE, "Top Songs", R.drawable.menu_top_songs));
		menuItems.add(new DisplayableObject(5L, 6, MENU_TYPE, "Open on phone", R.drawable.menu_open_on_phone));
		onObjectsLoadingSuccess(menuItems);
	}
	
	@Override
	public void onConnectionSuspended(int cause) {
		
	}
	
	@Override
	public void onConnectionFailed(@NonNull ConnectionResult result) {
		// A failed connection ends loading and shows the empty text, since no list can be fetched.
		setLoadingState(false, false);
	}
	
	/**
	 * Exactly one view shows: loading gives only the progress bar, loaded with data gives only the
	 * list, loaded without data gives only the empty text.
	 */
	private void setLoadingState(boolean isLoading, boolean hasData) {
		mPbLoading.setVisibility(isLoading ? View.VISIBLE : View.GONE);
		mTvEmpty.setVisibility((!isLoading && !hasData) ? View.VISIBLE : View.GONE);
		mListView.setVisibility((isLoading || !hasData) ? View.GONE : View.VISIBLE);
	}
	
	@Override
	public void onLayoutInflated(WatchViewStub stub) {
		mListView = (WearableListView) stub.findViewById(R.id.list_view);
		mListView.setClickListener(this);
		
		mTvEmpty = (TextView) findViewById(R.id.tv_empty);
		mPbLoading = (ProgressBar) findViewById(R.id.pb_loading);
		
		mGoogleApiClient = new GoogleApiClient.Builder(this)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.addApi(Wearable.API)
				.build();
		// Connecting is asynchronous; onConnected or onConnectionFailed follows.
		mGoogleApiClient.connect();
		
		// Progress stays up until one of the connection or loading callbacks ends it.
		setLoadingState(true, false);
	}

	@Override
	public void onObjectsLoadingSuccess(List<DisplayableObject> objects) {
		// Clearing first makes each result replace the list rather than append to it.
		mAdapter.clear();
		mAdapter.addAll(objects);
		// A null or empty result shows the empty text instead of the list.
		setLoadingState(false, objects != null && !objects.isEmpty());
	}

	@Override
	public void onObjectsLoadingFailure() {
		// Drops any earlier items so a failed load does not leave stale entries visible.
		mAdapter.clear();
		setLoadingState(false, false);
	}
}
