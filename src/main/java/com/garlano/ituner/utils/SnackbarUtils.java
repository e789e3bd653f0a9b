/*
 * Builds and shows a snackbar whose default content is swapped for a custom layout: a message, a
 * close button and a horizontal row of item icons. It stays up until the user taps the close
 * button or an item, and swiping it away is blocked. Clicking an item that is a Playable starts
 * playback and asks for a zapping interstitial. Every click first calls the caller's callback,
 * then dismisses the snackbar. ListSnackbarAdapter feeds the row and loads each icon with Picasso.
 */
package com.garlano.ituner.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.design.widget.SwipeDismissBehavior;
import android.support.v7.widget.AppCompatDrawableManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.garlano.ituner.ad.AdManager;
import com.garlano.ituner.media.service.MediaService;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.db.objects.NavigationEntityItem;
import com.garlano.mytuner.dataprovider.db.objects.Playable;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class SnackbarUtils {
    public static void showListSnackbar(final Context context,
                                        final View snackbarContainer,
                                        final String message,
                                        final int backgroundColor,
                                        final int foregroundColor,
                                        final List<? extends NavigationEntityItem> items,
                                        final Utils.SnackbarCallback callback) {
        // With no container there is nothing to attach to, so the method returns without showing
        // anything and never calls the callback.
        if (snackbarContainer == null) {
            return;
        }

        // LENGTH_INDEFINITE keeps the snackbar up until one of the click handlers below calls
        // dismiss.
        final Snackbar snackbar = Snackbar.make(snackbarContainer, message, Snackbar.LENGTH_INDEFINITE);

        // Gets the Snackbar's view
        final Snackbar.SnackbarLayout snackbarLayout = (Snackbar.SnackbarLayout) snackbar.getView();

        // Sets the background color
        snackbarLayout.setBackgroundColor(backgroundColor);

        // Removes any previous children
        snackbarLayout.removeAllViews();

        // Remove padding
        snackbarLayout.setPadding(0, 0, 0, 0);

        // Waits for a layout pass so the snackbar view's layout params are in place. Under a
        // CoordinatorLayout, the swipe behavior is replaced with one that refuses every swipe,
        // which leaves the close button and item clicks as the only ways out. Any other parent's
        // params are left as they are.
        final ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ViewGroup.LayoutParams lp = snackbarLayout.getLayoutParams();
                if (lp instanceof CoordinatorLayout.LayoutParams) {
                    ((CoordinatorLayout.LayoutParams) lp).setBehavior(new SwipeDismissBehavior() {
                        @Override
                        public boolean canSwipeDismissView(View child) {
                            return false;
                        }
                    });
                    // Setting the params again applies the new behavior to the view.
                    snackbarLayout.setLayoutParams(lp);
                }

                // The listener removes itself, so the behavior is set on the first layout only and
                // not on every later one.
                snackbarLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        };
        snackbarLayout.getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);

        // Inflated with attachToRoot false so the views can be wired up first; the layout is added
        // to the snackbar at the end.
        final View listSnackbarView = LayoutInflater.from(snackbarContainer.getContext()).inflate(R.layout.list_snackbar_layout, snackbarLayout, false);

        TextView labelTextView = (TextView) listSnackbarView.findViewById(R.id.tv_message);
        labelTextView.setTextColor(foregroundColor);
        labelTextView.setText(message);

        ImageButton closeButton = (ImageButton) listSnackbarView.findViewById(R.id.btn_close);
        closeButton.setColorFilter(foregroundColor);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The callback runs before dismiss, and it must be non-null for either click path
                // to work.
                callback.onDismissed(snackbar);
                snackbar.dismiss();
            }
        });

        RecyclerView rvItems = (RecyclerView) listSnackbarView.findViewById(R.id.rv_items);
        // Items are laid out in one horizontal, scrollable row.
        rvItems.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        rvItems.setAdapter(new ListSnackbarAdapter(context, items, new ListSnackbarAdapter.OnItemClickListener() {
            @Override
            public void onItemClicked(NavigationEntityItem item) {
                // Items that are not Playable skip playback but still reach the callback and
                // dismiss the snackbar.
                if (item instanceof Playable) {
                    // Opens the item through the static service instance with the source tag
                    // "LIST", then asks for the zapping interstitial.
                    MediaService.sService.open((Playable) item, "LIST");
                    AdManager.getInstance().showInterstitialForZapping();
                }

                callback.onActionClicked(snackbar);
                snackbar.dismiss();
            }
        }));

        snackbarLayout.addView(listSnackbarView);

        // Shows the Snackbar
        snackbar.show();
    }

    /**
     * Shows one icon per item. The caller's list is copied into the adapter's own list, so later
     * changes to it do not reach the row, and a null list gives an empty row. The context is held
     * weakly.
     */
    public static class ListSnackbarAdapter extends RecyclerView.Adapter<ListSnackbarAdapter.EntityItemViewHolder> {
        private final WeakReference<Context> mContext;
        private final List<NavigationEntityItem> mItems = new ArrayList<>();
        private final OnItemClickListener mOnItemClickListener;
        private final Drawable mPlaceholder;

        public ListSnackbarAdapter(Context context, List<? extends NavigationEntityItem> list, OnItemClickListener listener) {
            mContext = new WeakReference<>(context);

            if (list != null)
                mItems.addAll(list);

            mOnItemClickListener = listener;

            // Resolved once here and reused as both the loading placeholder and the error image
            // for every row.
            mPlaceholder = AppCompatDrawableManager.get().getDrawable(context, R.drawable.mytuner_vec_placeholder_stations);
        }

        @Override
        public EntityItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(mContext.get()).inflate(R.layout.list_snackbar_item_layout, parent, false);
            return new EntityItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(EntityItemViewHolder holder, int position) {
            // The same placeholder covers both the wait and a failed load, so a row is never
            // blank.
            Picasso.with(mContext.get()).load(mItems.get(position).getImageURL(true)).placeholder(mPlaceholder).error(mPlaceholder).into(holder.mIvIcon);
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        /**
         * The whole item view is the click target, not only the icon.
         */
        public class EntityItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public final ImageView mIvIcon;

            public EntityItemViewHolder(View view) {
                super(view);

                view.setOnClickListener(this);

                mIvIcon = (ImageView) view.findViewById(R.id.iv_icon);
            }

            @Override
            public void onClick(View view) {
                // Reads the item at the holder's current adapter position rather than the position
                // it had when it was bound.
                mOnItemClickListener.onItemClicked(mItems.get(getAdapterPosition()));
            }
        }

        public interface OnItemClickListener {
            void onItemClicked(NavigationEntityItem item);
        }
    }
}
