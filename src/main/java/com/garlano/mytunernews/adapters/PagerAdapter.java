/*
 * Pages an array of radios into grids of cols by rows cells, giving each GridFragment its page
 * position, the whole array, the grid size and the error flag.
 */
package com.garlano.mytunernews.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.garlano.mytuner.dataprovider.db.objects.Radio;
import com.garlano.mytunernews.fragments.GridFragment;

/**
 * Custom PagerAdapter
 */
public class PagerAdapter extends FragmentStatePagerAdapter {

    private int mCols, mRows;
    private Radio mRadios[];
    private boolean mInErrorState = false;

    public PagerAdapter(FragmentManager fm, Radio mRadios[], int cols, int rows) {
        super(fm);
        this.mRadios = mRadios;
        mCols = cols;
        mRows = rows;
    }

    @Override
    public Fragment getItem(int position) {
        return GridFragment.create(position, mRadios, mCols, mRows, mInErrorState);
    }

    @Override
    public int getCount() {
        // One extra cell is counted: 11 radios on a 3 by 4 grid give ceil(12/12) = 1 page, while
        // 12 radios give 2.
        return (int) Math.ceil((float)(mRadios.length+1)/(mCols*mRows));
    }

    public void setRadios( Radio radios[] ){
        mRadios = radios;
    }

    public void setInErrorState(boolean error) { mInErrorState = error; }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager recreate every page on notifyDataSetChanged, so setRadios
        // and setInErrorState take effect.
        return POSITION_NONE;
    }
}
