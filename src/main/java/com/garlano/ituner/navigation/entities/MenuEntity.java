/*
 * Base for menus with a fixed, in-memory list of rows. getEntityItems hands back the list the
 * subclass fills, not a copy. Rows carry their own destinations, so the menu reports no next
 * entity and ignores attempts to set one.
 */
package com.garlano.ituner.navigation.entities;

import android.content.Context;
import android.os.Bundle;

import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.db.objects.NavigationEntityItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class MenuEntity extends NavigationEntity<MenuEntityItem> {

    private static final long serialVersionUID = 1791204333296139773L;

    protected List<MenuEntityItem> mMenuItems;

    public MenuEntity() {
        super();
        mMenuItems = new ArrayList<>();
        // Both constructors start with an empty filter map, replacing whatever the base
        // constructor set.
        mFilters = new HashMap<>();
    }

    public MenuEntity(NavigationEntity<? extends NavigationEntityItem> nextEntity) {
        super(nextEntity);
        mNextEntity = nextEntity;
        mMenuItems = new ArrayList<>();
        mFilters = new HashMap<>();
    }

    @Override
    public List<MenuEntityItem> getEntityItems(Context context, Bundle args) {
        return mMenuItems;
    }

    @Override
    public int getItemLayoutId() {
        return R.layout.row_text_only;
    }

    @Override
    public NavigationEntity<?> getNextEntity() {
        return null;
    }

    @Override
    public void setNextEntity(NavigationEntity<?> nextEntity) {

    }
}
