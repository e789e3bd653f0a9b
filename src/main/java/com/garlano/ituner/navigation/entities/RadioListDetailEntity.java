/*
 * Lists the stations of one radio list, identified by the RadioList id in the filter map, through
 * Radio.getAllForRadioList.
 */
package com.garlano.ituner.navigation.entities;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.garlano.ituner.MyApplication;
import com.garlano.mytuner.dataprovider.db.objects.Radio;
import com.garlano.mytuner.dataprovider.db.objects.RadioList;

import java.util.List;

public class RadioListDetailEntity extends NavigationEntity<Radio> {
    @Override
    public int getItemLayoutId() {
        // Returns 0 here, and the title and fragment methods return null, so this entity supplies
        // only its items.
        return 0;
    }

    @Override
    public List<Radio> getEntityItems(Context context, Bundle extras) {
        // With no RadioList filter the result is null rather than an empty list.
        Long listId = mFilters.get(RadioList.class);

        return listId != null ? Radio.getAllForRadioList(MyApplication.getInstance().getDaoSession(), listId) : null;
    }

    @Override
    public String getTitle(Context context) {
        return null;
    }

    @Override
    public boolean isFilterable() {
        return false;
    }

    @Override
    public boolean isRefreshable() {
        return false;
    }

    @Override
    public Fragment getFragment() {
        return null;
    }
}
