package com.garlano.ituner.navigation.entities;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.garlano.mytuner.dataprovider.db.objects.NavigationEntityItem;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * Navigation elements template to be implemented by any Navigation Entity
 */
public abstract class NavigationEntity<T extends NavigationEntityItem> implements Serializable{

    /**
     * This must change if the serialized fields change, or saved entities will no longer
     * deserialize.
     */
    private static final long serialVersionUID = -5621752981570981183L;
    protected NavigationEntity<? extends NavigationEntityItem> mNextEntity;
    /**
     * At most one object id per item class; a later put for the same class replaces the earlier
     * id.
     */
    protected HashMap<Class<? extends NavigationEntityItem>, Long> mFilters;
    private UUID mUniqueId;

    /**
     * Creates a NavigationEntity without a next entity
     */
    public NavigationEntity() {
        this.mFilters = new HashMap<>();
    }

    /**
     * Creates a NavigationEntity which is pointing to another NavigationEntity
     * @param nextEntity the NavigationEntity to point to
     */
    public NavigationEntity(NavigationEntity<? extends NavigationEntityItem> nextEntity) {
        this.mFilters = new HashMap<>();
        mNextEntity = nextEntity;
    }

    /**
     * Get a String identifier of this entity
     * Used to discriminate between NavigationEntities
     * @return the identifier String
     */
    public String getEntityTag() {
        // The id is created on first use and is not transient, so the tag stays the same for this
        // object and across serialization.
        if (mUniqueId == null) {
            mUniqueId = UUID.randomUUID();
        }
        return mUniqueId.toString();
    }

    public NavigationEntity<? extends NavigationEntityItem> getNextEntity() {
        return mNextEntity;
    }

    public void setNextEntity(NavigationEntity<? extends NavigationEntityItem> nextEntity) { mNextEntity = nextEntity; }

    /**
     * This returns the live map, so changes made by the caller apply to this entity.
     */
    public HashMap<Class<? extends NavigationEntityItem>, Long> getFilters() {
        return mFilters;
    }

    public void setFilters(NavigationEntity<? extends NavigationEntityItem> previousEntity) {
        setFilters(previousEntity, null);
    }

    /**
     * The filters of the previous entity are merged in first, then filterItem overrides its own
     * class. Example: previous {Country:5} plus a Genre with id 12 gives {Country:5, Genre:12}.
     * Existing entries are never cleared.
     */
    public void setFilters(NavigationEntity<? extends NavigationEntityItem> previousEntity, NavigationEntityItem filterItem) {
        if (previousEntity != null) mFilters.putAll(previousEntity.getFilters());
        if (filterItem != null) mFilters.put(filterItem.getClass(), filterItem.getObjectId());
    }

    public void addFilter(Class<? extends NavigationEntityItem> classToFilter, Long objectId) {
        this.mFilters.put(classToFilter, objectId);
    }

    /**
     * Get the current list of items of the NavigationEntity
     *
     * @return the current items list
     */
    public abstract List<T> getEntityItems(Context context, Bundle arguments);

    public abstract String getTitle(Context context);

    public abstract boolean isFilterable();

    public abstract int getItemLayoutId();

    public abstract boolean isRefreshable();

    public abstract Fragment getFragment();
}
