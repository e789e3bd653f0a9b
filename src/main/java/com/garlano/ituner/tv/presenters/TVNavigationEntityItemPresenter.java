/*
 * Builds and binds Leanback ImageCardView cards for NavigationEntityItem objects in TV rows.
 * onBindViewHolder sets the title, subtitle, image size and info-area colour, then asks the inner
 * ViewHolder to load the image. The item kinds accepted by shouldHideImage get a wide card with a
 * zero-height image area and no image load. An image comes either from a drawable resource whose
 * name equals the URL string or from Picasso, which delivers the bitmap to a Target kept by each
 * holder.
 */
package com.garlano.ituner.tv.presenters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.Presenter;
import android.support.v4.content.ContextCompat;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.AppCompatDrawableManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.db.objects.City;
import com.garlano.mytuner.dataprovider.db.objects.Country;
import com.garlano.mytuner.dataprovider.db.objects.Genre;
import com.garlano.mytuner.dataprovider.db.objects.NavigationEntityItem;
import com.garlano.mytuner.dataprovider.db.objects.PodcastEpisode;
import com.garlano.mytuner.dataprovider.db.objects.State;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.lang.ref.WeakReference;

public class TVNavigationEntityItemPresenter extends Presenter {
    /**
     * Card sizes in pixels passed to setMainImageDimensions; country cards keep the standard width
     * but are shorter, 250 by 170 instead of 250 by 250.
     */
    private static final int CARD_WIDTH                = 250;
    private static final int COUNTRY_CARD_WIDTH        = CARD_WIDTH;
    private static final int CARD_HEIGHT               = 250;
    /**
     * Used for image-less items: the 0 height collapses the image area so only the 400-wide info
     * area shows.
     */
    private static final int CARD_NO_IMAGE_WIDTH       = 400;
    private static final int CARD_NO_IMAGE_HEIGHT      = 0;
    private static final int COUNTRY_CARD_HEIGHT       = 170;

    /**
     * Held weakly; onBindViewHolder skips binding entirely once the context has been collected.
     */
    private final WeakReference<Context> mContext;

    public TVNavigationEntityItemPresenter(Context context) {
        mContext = new WeakReference<>(context);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        ImageCardView cardView = new ImageCardView(mContext.get());
        cardView.setFocusable(true);
        cardView.setFocusableInTouchMode(true);
        cardView.setBackgroundColor(Color.WHITE);
        cardView.setMainImageScaleType(ImageView.ScaleType.FIT_CENTER);
        return new ViewHolder(cardView, mContext.get());
    }

    @Override
    public void onBindViewHolder(Presenter.ViewHolder viewHolder, Object o) {
        // Both the item and the holder must be of the expected types; anything else is treated as
        // a programming error and aborts with a RuntimeException.
        if (!(o instanceof NavigationEntityItem)
                || !(viewHolder instanceof ViewHolder)) {
            throw new RuntimeException("item must be a DisplayObject instance!");
        }

        if (mContext.get() != null) {
            final NavigationEntityItem item        = (NavigationEntityItem)o;
            final ViewHolder           localHolder =  (ViewHolder)viewHolder;

            boolean hideImage = shouldHideImage(item);

            int cardW = CARD_NO_IMAGE_WIDTH;
            int cardH = CARD_NO_IMAGE_HEIGHT;

            if (!hideImage) {
                cardW = CARD_WIDTH;
                cardH = CARD_HEIGHT;

                // Country overrides the standard size only when its image is shown; e.g. a Country
                // yields 250x170, a Genre 400x0.
                if (item instanceof Country) {
                    cardW = COUNTRY_CARD_WIDTH;
                    cardH = COUNTRY_CARD_HEIGHT;
                }
            }

            localHolder.mImageCardView.setTitleText(item   .getTitle(mContext.get()));
            localHolder.mImageCardView.setContentText(item.getSubTitle(mContext.get()));

            localHolder.mImageCardView.setMainImageDimensions(cardW, cardH);
            localHolder.mImageCardView.setMainImageScaleType(ImageView.ScaleType.CENTER_CROP);

            // set color
            int bgColor = ContextCompat.getColor(mContext.get(), R.color.mytuner_main_color);
            localHolder.mImageCardView.setInfoAreaBackgroundColor(bgColor);
            localHolder.mImageCardView.setBackgroundColor(Color.WHITE);

            if (!hideImage) {
                String imageUrl = item.getImageURL(true, 300);
                localHolder.setImage(mContext.get(), imageUrl);
            }
        }
    }

    @Override
    public void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {

    }

    public static boolean shouldHideImage(NavigationEntityItem item) {
        return  item instanceof PodcastEpisode ||
                item instanceof Genre ||
                item instanceof City  ||
                item instanceof State;
    }

    private class ViewHolder extends Presenter.ViewHolder {
        private final ImageCardView mImageCardView;
        private final WeakReference<Context> mContext;
        /**
         * Kept in a field because Picasso holds targets only weakly; a local target could be
         * collected before the image arrives.
         */
        private final Target mTarget = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                // The bitmap is wrapped with the context's resources; if the context is gone the
                // loaded bitmap is dropped.
                if (mContext.get() != null) {
                    Drawable res = new BitmapDrawable(mContext.get().getResources(), bitmap);
                    mImageCardView.setMainImage(res);
                }
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                mImageCardView.setMainImage(errorDrawable, false);
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
                mImageCardView.setMainImage(placeHolderDrawable, false);
            }
        };

        public ViewHolder(View view, Context context) {
            super(view);
            mImageCardView = (ImageCardView) view;
            mContext       = new WeakReference<>(context);
        }

        public void setImage(Context context, String uri) {
            if (uri != null && !uri.isEmpty()) {
                final Drawable placeholderDrawable = AppCompatDrawableManager.get().getDrawable(context, R.drawable.mytuner_vec_placeholder_stations);

                // The URL is first tried as a resource name in the app package; getIdentifier
                // returns 0 when no such resource exists, which sends the string to Picasso
                // instead.
                int resourceId = context.getResources().getIdentifier(uri, null, context.getPackageName());
                if (resourceId != 0) {
                    // Cancelling any pending download for this Target stops an earlier Picasso
                    // request from later overwriting the local drawable on a reused card.
                    Picasso.with(context).cancelRequest(mTarget);
                    Drawable drawable = AppCompatResources.getDrawable(context, resourceId);
                    mImageCardView.setMainImage(drawable);
                } else {
                    // Reusing the same Target lets Picasso replace any earlier request for this
                    // card; the placeholder shows while loading and again on failure.
                    Picasso.with(context)
                            .load(uri)
                            .error(placeholderDrawable)
                            .placeholder(placeholderDrawable)
                            .into(mTarget);
                }
            } else {
                // A null or empty URL shows the placeholder at once, with no request made.
                final Drawable placeholderDrawable = ContextCompat.getDrawable(context, R.drawable.mytuner_vec_placeholder_stations);
                mImageCardView.setMainImage(placeholderDrawable);
            }
        }
    }
}
