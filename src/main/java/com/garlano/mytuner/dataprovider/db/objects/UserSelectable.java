package com.garlano.mytuner.dataprovider.db.objects;

/**
 * An item that can be a favourite or a recent. The type is the user_selected_entities TYPE column.
 */
public interface UserSelectable extends NavigationEntityItem {

    int getSelectedEntityType();
}
