/*
 * Callbacks a fragment uses to report item clicks, close, back and scroll events to whatever hosts
 * it, passing itself as sender.
 */
package com.garlano.ituner.application.fragments;

import android.support.v4.app.Fragment;

import com.garlano.mytuner.dataprovider.db.objects.NavigationEntityItem;

public interface NavigationListener {
    void onItemClicked(Fragment sender, NavigationEntityItem item);
    void onCloseClicked(Fragment sender);
    void onBackClicked(Fragment sender);
    void onScroll(Fragment sender);
}
