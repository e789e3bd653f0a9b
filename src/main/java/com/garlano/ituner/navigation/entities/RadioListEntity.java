/*
 * Lists the radio lists returned by RadioList.getAllWithRadios for the application's DAO session,
 * ignoring the filters and the Bundle.
 */
package com.garlano.ituner.navigation.entities;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.garlano.ituner.MyApplication;
import com.garlano.mytuner.dataprovider.db.objects.RadioList;

import java.util.List;

public class RadioListEntity extends NavigationEntity<RadioList> {
    @Override
    public int getItemLayoutId() {
        // Like this layout id, the title and fragment methods return 0 or null, so this entity
        // supplies only its items.
        return 0;
    }

    @Override
    public List<RadioList> getEntityItems(Context context, Bundle extras) {
        return RadioList.getAllWithRadios(MyApplication.getInstance().getDaoSession());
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
