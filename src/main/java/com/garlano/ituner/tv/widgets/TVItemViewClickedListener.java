/*
 * Handles clicks on items in Leanback TV rows by first showing a TV preroll ad through AdManager
 * and, once it finishes, opening the screen that fits the clicked item. Favourites are unwrapped
 * to their inner item; playables are opened in MediaService and show the player; podcasts, "more"
 * items and the preferences item each open their own activity. Any other item drills down to the
 * next NavigationEntity, passed to TVNavigationGridActivity as an intent extra. The constructor's
 * entity is a fallback, replaced by a TVNavigationEntityListRow's own entity when the click comes
 * from such a row.
 */
package com.garlano.ituner.tv.widgets;

import android.content.Context;
import android.content.Intent;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;

import com.garlano.ituner.ad.AdManager;
import com.garlano.ituner.media.service.MediaService;
import com.garlano.ituner.navigation.entities.FavoriteEntityItem;
import com.garlano.ituner.navigation.entities.MenuEntityItem;
import com.garlano.ituner.navigation.entities.NavigationEntity;
import com.garlano.ituner.navigation.entities.PodcastEpisodeEntity;
import com.garlano.ituner.tv.activities.TVCountryChoiceActivity;
import com.garlano.ituner.tv.activities.TVNavigationGridActivity;
import com.garlano.ituner.tv.activities.TVPlayerActivity;
import com.garlano.ituner.tv.model.TVEntityMoreObject;
import com.garlano.ituner.tv.model.TVPreferenceObject;
import com.garlano.mytuner.dataprovider.db.objects.NavigationEntityItem;
import com.garlano.mytuner.dataprovider.db.objects.Playable;
import com.garlano.mytuner.dataprovider.db.objects.Podcast;

import java.lang.ref.WeakReference;

public class TVItemViewClickedListener implements OnItemViewClickedListener {
    /**
     * Held weakly; clicks are ignored once the context has been collected.
     */
    private final WeakReference<Context> mContext;
    private final NavigationEntity<? extends NavigationEntityItem> mEntity;

    public TVItemViewClickedListener(Context context, NavigationEntity<? extends NavigationEntityItem> entity) {
        super();
        mContext = new WeakReference<>(context);
        mEntity  = entity;
    }

    @Override
    public void onItemClicked(final Presenter.ViewHolder itemViewHolder,
                              final Object              item,
                              final RowPresenter.ViewHolder rowViewHolder,
                              final Row                 row) {
        if (mContext.get() != null) {
            AdManager.getInstance().showTvPreroll(new AdManager.TVPrerollHandler() {
                @Override
                public void onFinished() {
                    // The context is checked again inside handleClick because it may be gone by
                    // the time the ad finishes.
                    handleClick(item, row);
                }
            });
        }
    }

    private void handleClick(Object item, Row row) {
        final Context context = mContext.get();
        if (context == null) {
            return;
        }
        if (item instanceof NavigationEntityItem) {
            NavigationEntityItem navItem = (NavigationEntityItem)item;

            // If this entity is a favorite, use the inner entity
            if (navItem instanceof FavoriteEntityItem) {
                FavoriteEntityItem favItem = (FavoriteEntityItem)navItem;
                // After unwrapping, the inner item goes through the same type checks below.
                navItem = (NavigationEntityItem) favItem.getItem();
            }

            // Type checks run in this order, so an item that is both Playable and another kind is
            // treated as playable.
            if (navItem instanceof Playable) {
                // if it is a station, open the player
                Playable playableObject = (Playable)navItem;

                // With no running media service the click does nothing: no playback and no player
                // screen.
                if (MediaService.sService != null) {
                    MediaService.sService.open(playableObject, "ANDROID_TV");

                    Intent intent = new Intent(context, TVPlayerActivity.class);
                    context.startActivity(intent);
                }
            } else if (navItem instanceof Podcast) {
                // if it is a podcast, show the list of episodes
                Podcast podcast = (Podcast)navItem;

                // A fresh episode entity is filtered by the podcast alone, with no parent entity.
                PodcastEpisodeEntity entity2 = new PodcastEpisodeEntity();
                //noinspection unchecked
                entity2.setFilters(null, podcast);

                Intent intent = new Intent(context, TVNavigationGridActivity.class);
                intent.putExtra("TVNavigationGridActivity.EXTRA_NAV_ENTITY", entity2);
                context.startActivity(intent);
            } else if (navItem instanceof TVEntityMoreObject) {
                // if it is a "more" item, show the full list
                TVEntityMoreObject moreObj = (TVEntityMoreObject)navItem;

                Intent intent = new Intent(context, TVNavigationGridActivity.class);
                // The "more" item carries the entity for the whole list, which the grid then shows
                // in full.
                intent.putExtra("TVNavigationGridActivity.EXTRA_NAV_ENTITY", moreObj.mEntity);
                context.startActivity(intent);
            } else if (navItem instanceof TVPreferenceObject) {
                // if it is preferences, show the country choice activity
                Intent intent = new Intent(context, TVCountryChoiceActivity.class);
                context.startActivity(intent);
            } else {
                // If none of the above, just drill down into the next entity
                NavigationEntity<?> entity = mEntity;

                // Check if a new entity is supplied
                if (row instanceof TVNavigationEntityListRow) {
                    entity = ((TVNavigationEntityListRow)row).getEntity();
                }

                // Example: for a plain item clicked in a TVNavigationEntityListRow, the row's
                // entity is asked for its next entity, that entity is filtered by the row entity
                // and the item, and the grid opens it.
                NavigationEntity nextEntity = null;
                if (navItem instanceof MenuEntityItem) {
                    // If it's a menu item, get the next from it, to show the built-in menus properly
                    nextEntity = ((MenuEntityItem)navItem).getNextEntity();
                } else if (entity != null) {
                    // Now navigate the entity normally
                    nextEntity = entity.getNextEntity();
                }

                // If no next entity is found, e.g. a non-menu item with neither a row entity nor a
                // constructor entity, the click has no visible effect.
                if (nextEntity != null) {
                    //noinspection unchecked
                    nextEntity.setFilters(entity, navItem);

                    Intent intent = new Intent(context, TVNavigationGridActivity.class);
                    intent.putExtra("TVNavigationGridActivity.EXTRA_NAV_ENTITY", nextEntity);
                    context.startActivity(intent);
                }
            }
        }
    }
}
