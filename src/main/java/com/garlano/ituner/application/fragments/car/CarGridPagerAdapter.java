/*
 * Splits a flat list of navigation items into pages of eight, and each page is a CarGridFragment
 * built from the whole list plus its page index. setData replaces the list's contents in place and
 * notifies the pager. getItemPage maps an item back to its page.
 */
package com.garlano.ituner.application.fragments.car;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.garlano.ituner.navigation.entities.FavoriteEntityItem;
import com.garlano.mytuner.dataprovider.db.objects.NavigationEntityItem;

import java.util.ArrayList;
import java.util.List;

public class CarGridPagerAdapter extends FragmentStatePagerAdapter {

	public final List<NavigationEntityItem> mData;

	public CarGridPagerAdapter(FragmentManager fragmentManager) {
		super(fragmentManager);
		mData = new ArrayList<>();
	}

	@Override
	public Fragment getItem(int position) {
		return CarGridFragment.newInstance(mData, position);
	}

	@Override
	public int getCount() {
		// Pages are rounded up, so 17 items give ceil(17 / 8f) = ceil(2.125) = 3 pages, and an
		// empty list gives 0.
		return (mData == null || mData.size() == 0) ? 0 : (int) Math.ceil(mData.size() / 8f);
	}

	public void setData(List<NavigationEntityItem> data) {
		if (mData != null && data != null) {
			mData.clear();
			mData.addAll(data);
		}
		notifyDataSetChanged();
	}

	/**
	 * Favorite wrappers are unwrapped before comparing, so an item matches its favorite's slot. An
	 * index of 9 gives page 1. Returns -1 for null or when the item is not in the list.
	 */
	public int getItemPage(NavigationEntityItem item) {
		if (item == null) {
			return -1;
		}
		final int len = mData.size();
		for (int i = 0; i < len; i++) {
			NavigationEntityItem dataItem = mData.get(i);
			if (dataItem instanceof FavoriteEntityItem) {
				dataItem = ((FavoriteEntityItem) dataItem).getItem();
			}
			if (dataItem.equals(item)) {
				return i / 8;
			}
		}
		return -1;
	}

	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE makes the pager drop and rebuild every page on notifyDataSetChanged, so
		// pages already created show the new data.
		return POSITION_NONE;
	}
}
