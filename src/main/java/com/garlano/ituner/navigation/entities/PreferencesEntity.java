/*
 * Navigation entry for the settings screen: only getFragment is usable and returns a
 * PreferencesWrapperFragment, while every list-related method throws.
 */
package com.garlano.ituner.navigation.entities;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.garlano.ituner.application.fragments.navigation.PreferencesWrapperFragment;
import com.garlano.mytuner.dataprovider.db.objects.NavigationEntityItem;

import java.util.List;

public class PreferencesEntity extends NavigationEntity<NavigationEntityItem> {

    private static final long serialVersionUID = 2186455066746967002L;

    public PreferencesEntity() {
        super();
    }

    public PreferencesEntity(NavigationEntity<? extends NavigationEntityItem> nextEntity) {
        super(nextEntity);
    }

    /**
     * Throws java.lang.Error, which a catch of Exception does not intercept, so code walking
     * navigation entities must call only getFragment on this type.
     */
    @Override
    public List<NavigationEntityItem> getEntityItems(Context context, Bundle bundle) {
        throw new Error("Not supported here!");
    }

    @Override
    public String getTitle(Context context) {
        throw new Error("Not supported here!");
    }

    @Override
    public boolean isFilterable() {
        throw new Error("Not supported here!");
    }

    @Override
    public int getItemLayoutId() {
        throw new Error("Not supported here!");
    }

    @Override
    public boolean isRefreshable() {
        throw new Error("Not supported here!");
    }

    @Override
    public Fragment getFragment() {
        // The fragment is created without this entity, so its filters and next entity have no
        // effect on it.
        return PreferencesWrapperFragment.newInstance();
    }
}
