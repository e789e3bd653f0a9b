/*
 * Static helpers that put a navigation entity on screen, either as a new ContentListActivity or as
 * a fragment in a container view. Every showScreen overload ends in the six-argument form, which
 * only launches ContentListActivity with the entity as an extra. The showFragment overloads fill
 * in defaults (no back stack, add instead of replace, slide from left) and end in the full form.
 * That form reuses a fragment already registered under the entity's tag, or builds a new one from
 * the entity. It then sets slide animations and commits the transaction. clearBackstack is shared
 * by both fragment paths and empties the back stack so the shown fragment becomes the new root.
 */
package com.garlano.ituner.navigation;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.garlano.ituner.application.activities.ContentListActivity;
import com.garlano.ituner.navigation.entities.NavigationEntity;
import com.garlano.itunerlib.R;

public class NavigationManager {

    /**
     * These values select the custom slide animations in showFragment; ANIMATE_NONE, or any value
     * not listed, matches no branch, so the transaction keeps the default (no) animations.
     */
    public static final int ANIMATE_NONE = -1;
    public static final int ANIMATE_FROM_TOP = 0;
    public static final int ANIMATE_FROM_LEFT = 1;
    public static final int ANIMATE_FROM_RIGHT = 2;
    public static final int ANIMATE_FROM_BOTTOM = 3;

    public static final int OPTION_PREVIOUS = -1;
    public static final int OPTION_HOME = 0;
    public static final int OPTION_RADIOS = 1;
    public static final int OPTION_PODCASTS = 2;
    public static final int OPTION_TOPS = 3;
    public static final int OPTION_FAVORITES = 4;
    public static final int OPTION_PREFERENCES = 5;
    public static final int OPTION_BUNDLED_MUSICS = 6;
    public static final int OPTION_RADIOS_MENU = 7;
    public static final int OPTION_SEARCH = 8;

    /**
     * Unlike the three-argument showFragment, this overload defaults addToBack to true, though the
     * final showScreen ignores it.
     */
    public static void showScreen(final FragmentActivity activity, final NavigationEntity<?> navigationEntity, final int containerViewId) {
        NavigationManager.showScreen(activity, navigationEntity, containerViewId, true);
    }

    public static void showScreen(final FragmentActivity activity, final NavigationEntity<?> navigationEntity, final int containerViewId, final boolean addToBack) {
        NavigationManager.showScreen(activity, navigationEntity, containerViewId, addToBack, false);
    }

    public static void showScreen(final FragmentActivity activity, final NavigationEntity<?> navigationEntity, final int containerViewId, final boolean addToBack, final boolean replace) {
        NavigationManager.showScreen(activity, navigationEntity, containerViewId, addToBack, replace, ANIMATE_FROM_LEFT);
    }

    /**
     * Only the activity and the entity are used; the container id, back stack flag, replace flag
     * and animation have no effect here. ContentListActivity must read the entity back under this
     * exact key string.
     */
    public static void showScreen(final FragmentActivity activity, final NavigationEntity<?> navigationEntity, final int containerViewId, final boolean addToBack, final boolean replace, final int enterFrom) {
        Intent intent = new Intent(activity, ContentListActivity.class);
        intent.putExtra("ContentListActivity.EXTRA_NAVIGATION_ENTITY", navigationEntity);
        activity.startActivity(intent);
    }

    /**
     * Defaults addToBack to false, so a newly created fragment clears the back stack and becomes
     * the root screen.
     */
    public static Fragment showFragment(final FragmentActivity activity, final NavigationEntity<?> navigationEntity, final int containerViewId) {
        return NavigationManager.showFragment(activity, navigationEntity, containerViewId, false);
    }

    public static Fragment showFragment(final FragmentActivity activity, final NavigationEntity<?> navigationEntity, final int containerViewId, final boolean addToBack) {
        return NavigationManager.showFragment(activity, navigationEntity, containerViewId, addToBack, false);
    }

    public static Fragment showFragment(final FragmentActivity activity, final NavigationEntity<?> navigationEntity, final int containerViewId, final boolean addToBack, final boolean replace) {
        return NavigationManager.showFragment(activity, navigationEntity, containerViewId, addToBack, replace, ANIMATE_FROM_LEFT);
    }

    /**
     * Returns the fragment now shown, or null when the entity is null or the entity supplies no
     * fragment.
     */
    public static Fragment showFragment(final FragmentActivity activity, final NavigationEntity<?> navigationEntity, final int containerViewId,
                                        final boolean addToBack, final boolean replace, final int enterFrom) {
        FragmentManager manager = activity.getSupportFragmentManager();

        Fragment fragment = null;
        if (navigationEntity != null) {
            // The entity's tag identifies its fragment in the manager; finding one means it is
            // reused instead of being created again.
            String tag = navigationEntity.getEntityTag();
            Fragment ins = manager.findFragmentByTag(tag);
            if (ins == null) {

                fragment = navigationEntity.getFragment();
                if (fragment != null) {
                    FragmentTransaction trans = manager.beginTransaction();
                    // Arguments are enter, exit, popEnter and popExit; exit 0 leaves the outgoing
                    // fragment unanimated. With ANIMATE_FROM_RIGHT the new fragment slides in from
                    // the right, and on back the previous one slides in from the left while this
                    // one slides out to the right.
                    if (enterFrom == ANIMATE_FROM_RIGHT) {
                        trans.setCustomAnimations(R.anim.slide_in_right, 0, R.anim.slide_in_left, R.anim.slide_out_right);
                    } else if (enterFrom == ANIMATE_FROM_LEFT) {
                        trans.setCustomAnimations(R.anim.slide_in_left, 0, R.anim.slide_in_right, R.anim.slide_out_left);
                    } else if (enterFrom == ANIMATE_FROM_TOP) {
                        trans.setCustomAnimations(R.anim.slide_in_top, 0, R.anim.slide_in_bot, R.anim.slide_out_top);
                    } else if (enterFrom == ANIMATE_FROM_BOTTOM) {
                        trans.setCustomAnimations(R.anim.slide_in_bot, 0, R.anim.slide_in_top, R.anim.slide_out_bot);
                    }

                    // replace removes whatever is in the container first, while add places the
                    // fragment on top of existing ones.
                    if (replace) {
                        trans = trans.replace(containerViewId, fragment, tag);
                    } else {
                        trans = trans.add(containerViewId, fragment, tag);
                    }

                    // Without a back stack entry, every earlier entry is popped synchronously
                    // before this transaction commits, so the new fragment cannot be backed out
                    // of.
                    if (addToBack) {
                        trans.addToBackStack(null);
                    } else {
                        clearBackstack(activity);
                    }

                    // commitAllowingStateLoss does not throw when the activity state was already
                    // saved; the change may then be lost if the activity is recreated.
                    trans.commitAllowingStateLoss();
                }
            } else {
                // The reuse path always clears the back stack, whatever addToBack says, and never
                // adds a new entry.
                NavigationManager.clearBackstack(activity);
                fragment = ins;

                FragmentTransaction trans = manager.beginTransaction();
                if (enterFrom == ANIMATE_FROM_RIGHT) {
                    trans.setCustomAnimations(R.anim.slide_in_right, 0, R.anim.slide_in_left, R.anim.slide_out_right);
                } else if (enterFrom == ANIMATE_FROM_LEFT) {
                    trans.setCustomAnimations(R.anim.slide_in_left, 0, R.anim.slide_in_right, R.anim.slide_out_left);
                } else if (enterFrom == ANIMATE_FROM_TOP) {
                    trans.setCustomAnimations(R.anim.slide_in_top, 0, R.anim.slide_in_bot, R.anim.slide_out_top);
                } else if (enterFrom == ANIMATE_FROM_BOTTOM) {
                    trans.setCustomAnimations(R.anim.slide_in_bot, 0, R.anim.slide_in_top, R.anim.slide_out_bot);
                }

                // Without replace, a fragment that is still attached is only shown again; a
                // detached one is added back under the same tag.
                if (replace) {
                    trans.replace(containerViewId, fragment, tag).commitAllowingStateLoss();
                } else if (fragment.isAdded()) {
                    trans.show(fragment).commitAllowingStateLoss();
                } else {
                    trans.add(containerViewId, fragment, tag).commitAllowingStateLoss();
                }
            }
        }

        return fragment;
    }


    /**
     * Pops every back stack entry immediately; a null activity makes it a no-op.
     */
    public static void clearBackstack(FragmentActivity activity) {
        FragmentManager manager;

        if (activity != null) {
            manager = activity.getSupportFragmentManager();
        } else {
            manager = null;
        }

        if (manager != null) {
            // Count is taken once, since every pop shrinks the back stack
            final int count = manager.getBackStackEntryCount();
            for (int i = 0; i < count; i++) {
                // popBackStackImmediate runs each pop synchronously, so with three entries the
                // loop makes three pops and the stack is empty on return.
                manager.popBackStackImmediate();
            }
        }
    }
}
