/*
 * Shows the loaded navigation items as a paged grid with previous and next buttons and a page
 * indicator, and keeps the pager on the page that holds the currently playing item.
 * onActivityCreated wires the views and installs a CarGridPagerAdapter. onLoadFinished hands the
 * data to CarPlaylistManager, chains Radio items to each other, and feeds the adapter.
 * setupPagerButtons reruns after each load and page change. Between onStart and onStop a broadcast
 * receiver, together with onResume, moves the pager to the page of the current playable from the
 * static MediaService instance.
 */
package com.garlano.ituner.application.fragments.car;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garlano.ituner.media.service.MediaService;
import com.garlano.ituner.navigation.NavigationAsyncTaskLoader;
import com.garlano.ituner.navigation.entities.FavoriteEntityItem;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.db.objects.NavigationEntityItem;
import com.garlano.mytuner.dataprovider.db.objects.Playable;
import com.garlano.mytuner.dataprovider.db.objects.Radio;
import com.garlano.mytuner.dataprovider.helpers.EventsHelper;
import com.viewpagerindicator.PageIndicator;

import java.util.List;

public class CarGridPagerFragment extends CarEntityFragment<NavigationEntityItem> {

	private TextView mTvEmpty;
	private ViewPager mPager;
	private ImageButton mIvPreviousPage;
	private ImageButton mIvNextPage;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_car_grid_pager, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Each return to the foreground jumps to the page that holds the current playable.
		updatePage();
	}

	@Override
	public void onStart() {
		super.onStart();

		// The receiver only fires between onStart and onStop, because onStop unregisters it.
		EventsHelper.registerReceiver(getContext(),
		                              mPlayableChangedReceiver,
		                              "com.garlano.mytuner.events.PLAYER_PLAYSTATE_CHANGED");
	}

	@Override
	public void onStop() {
		super.onStop();

		EventsHelper.unregisterReceiver(getContext(), mPlayableChangedReceiver);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		View rootView = getView();
		if (rootView != null) {
			PageIndicator pageIndicator = (PageIndicator) rootView.findViewById(R.id.page_indicator);
			mPager = (ViewPager) rootView.findViewById(R.id.pager);
			mIvPreviousPage = (ImageButton) rootView.findViewById(R.id.ib_car_prev_page);
			mIvNextPage = (ImageButton) rootView.findViewById(R.id.ib_car_next_page);
			mTvEmpty = (TextView) rootView.findViewById(R.id.tv_bg_text);

			if (mPager != null) {
				// The child fragment manager is used because the page fragments live inside this
				// fragment.
				mPager.setAdapter(new CarGridPagerAdapter(getChildFragmentManager()));
				mPager.addOnPageChangeListener(mPagerOnPageChangedListener);
			}

			if (pageIndicator != null) {
				pageIndicator.setViewPager(mPager);
			}

			if (mIvPreviousPage != null) {
				mIvPreviousPage.setOnClickListener(mPagerButtonsOnClickListener);
			}
			if (mIvNextPage != null) {
				mIvNextPage.setOnClickListener(mPagerButtonsOnClickListener);
			}
		}

		// This runs before any data arrives, so the count is 0: previous gets 0 > 0 and next gets
		// 0 < -1, and both buttons start disabled.
		setupPagerButtons();
	}

	@Override
	public Loader<List<NavigationEntityItem>> onCreateLoader(int id, Bundle args) {
		return new NavigationAsyncTaskLoader(getActivity(), args, mEntity);
	}

	@Override
	public void onLoadFinished(Loader<List<NavigationEntityItem>> loader, final List<NavigationEntityItem> data) {

		CarPlaylistManager.getInstance().setPlaylist(getContext(), data);

		if (mPager != null && data != null) {
			// Holds the last Radio seen. Consecutive radios, with favorites unwrapped, are linked
			// both ways in list order. Non-radio items are skipped, so radios at indexes 0 and 3
			// become neighbours.
			Radio lastItem = null;

			final int dataSize = data.size();
			for (int i = 0; i < dataSize; i++) {
				NavigationEntityItem item = data.get(i);
				if (item instanceof FavoriteEntityItem) {
					item = ((FavoriteEntityItem) item).getItem();
				}
				if (item instanceof Radio) {
					if (lastItem != null) {
						lastItem.setNextPlayable((Playable) item);
						((Playable) item).setPreviousPlayable(lastItem);
					}
					lastItem = (Radio) item;
				}
			}

			// An empty result shows the translated empty-list text in place of the grid.
			if (data.isEmpty()) {
				mTvEmpty.setText(getString(R.string.TRANS_GENERAL_LIST_EMPTY));
				mTvEmpty.setVisibility(View.VISIBLE);
			} else {
				mTvEmpty.setVisibility(View.GONE);
			}

			CarPlaylistManager.getInstance().setPlaylist(getContext(), data);

			// The page count can change with new data, so the pager buttons are recomputed right
			// after the adapter is updated.
			PagerAdapter pagerAdapter = mPager.getAdapter();
			if (pagerAdapter instanceof CarGridPagerAdapter) {
				((CarGridPagerAdapter) pagerAdapter).setData(data);
				pagerAdapter.notifyDataSetChanged();
				setupPagerButtons();
			}
		}
	}

	/**
	 * Disabled buttons fade to 20% alpha. Previous is on for any page after the first, and next
	 * for any page before the last. With 3 pages and page 2 selected, only previous stays enabled.
	 */
	private void setupPagerButtons() {
		if (mIvNextPage != null || mIvPreviousPage != null) {
			if (mPager != null) {
				boolean enabled;

				enabled = mPager.getCurrentItem() > 0;
				mIvPreviousPage.setEnabled(enabled);
				mIvPreviousPage.setAlpha(enabled ? 1.0f : 0.2f);

				enabled = mPager.getCurrentItem() < mPager.getAdapter().getCount() - 1;
				mIvNextPage.setEnabled(enabled);
				mIvNextPage.setAlpha(enabled ? 1.0f : 0.2f);
			} else {
				mIvPreviousPage.setEnabled(false);
				mIvPreviousPage.setAlpha(0.2f);
				mIvNextPage.setEnabled(false);
				mIvNextPage.setAlpha(0.2f);
			}
		}
	}

	private void updatePage() {
		final MediaService service = MediaService.sService;
		if (service != null) {
			Playable playable = service.getCurrentPlayable();
			PagerAdapter pagerAdapter = mPager.getAdapter();

			if (playable != null && (pagerAdapter instanceof CarGridPagerAdapter)) {
				// The lookup runs against the adapter's current list, which can still be empty
				// before the loader finishes.
				final int page = ((CarGridPagerAdapter) pagerAdapter).getItemPage(playable);
				mPager.setCurrentItem(page);
			}
		}
	}

	private ViewPager.OnPageChangeListener mPagerOnPageChangedListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageScrollStateChanged(int state) {

		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int position) {
			// Keeps the buttons in step with swipes as well as with button taps.
			setupPagerButtons();
		}
	};

	private View.OnClickListener mPagerButtonsOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			final int id = v.getId();
			if (id == R.id.ib_car_prev_page) {
				if (mPager != null) {
					// Taps past either end are blocked by setupPagerButtons disabling that button.
					mPager.setCurrentItem(mPager.getCurrentItem() - 1);
				}
			} else if (id == R.id.ib_car_next_page) {
				if (mPager != null) {
					mPager.setCurrentItem(mPager.getCurrentItem() + 1);
				}
			}
		}
	};

	private final BroadcastReceiver mPlayableChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Reacts only while the service reports loading, so plain pause or stop changes don't
			// move the pager.
			if (MediaService.sService != null && MediaService.sService.isLoading()) {
				updatePage();
			}
		}
	};

}
