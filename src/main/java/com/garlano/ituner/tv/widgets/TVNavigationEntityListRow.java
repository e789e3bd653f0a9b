/*
 * A Leanback ListRow that also carries a NavigationEntity, so a click handler can read it with
 * getEntity and navigate from that entity rather than a default one. Its three constructors mirror
 * ListRow's and only add the entity, which stays fixed for the row's lifetime.
 */
package com.garlano.ituner.tv.widgets;

import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;

import com.garlano.ituner.navigation.entities.NavigationEntity;
import com.garlano.mytuner.dataprovider.db.objects.NavigationEntityItem;

public class TVNavigationEntityListRow extends ListRow {
    private final NavigationEntity<? extends NavigationEntityItem> mEntity;

    public TVNavigationEntityListRow(HeaderItem header, ObjectAdapter adapter, NavigationEntity<? extends NavigationEntityItem> entity) {
        super(header, adapter);
        mEntity = entity;
    }

    public TVNavigationEntityListRow(long id, HeaderItem header, ObjectAdapter adapter, NavigationEntity<? extends NavigationEntityItem> entity) {
        super(id, header, adapter);
        mEntity = entity;
    }

    public TVNavigationEntityListRow(ObjectAdapter adapter, NavigationEntity<? extends NavigationEntityItem> entity) {
        super(adapter);
        mEntity = entity;
    }

    public NavigationEntity<? extends NavigationEntityItem> getEntity() {
        return mEntity;
    }
}
