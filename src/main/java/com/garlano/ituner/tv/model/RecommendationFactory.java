/*
 * Builds Android TV home-screen recommendations from the user's stored selections, top stations
 * near the user and podcasts for the default country. makeRecommendations runs the database
 * queries and API.getPodcasts on the caller's thread. It collects candidates into an ordered set
 * that drops duplicates, then shuffles them. recommend then works on a new thread: it turns each
 * item into a ContentRecommendation notification, with an image fetched synchronously by Picasso
 * and an intent into SplashActivity.
 */
package com.garlano.ituner.tv.model;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.app.recommendation.ContentRecommendation;
import android.support.v4.content.ContextCompat;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.application.activities.SplashActivity;
import com.garlano.ituner.location.MytunerLocationManager;
import com.garlano.ituner.preference.Preferences;
import com.garlano.ituner.utils.ImageHelpers;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.api.API;
import com.garlano.mytuner.dataprovider.db.greendao.DaoSession;
import com.garlano.mytuner.dataprovider.db.objects.Country;
import com.garlano.mytuner.dataprovider.db.objects.NavigationEntityItem;
import com.garlano.mytuner.dataprovider.db.objects.Podcast;
import com.garlano.mytuner.dataprovider.db.objects.Radio;
import com.garlano.mytuner.dataprovider.db.objects.UserSelectedEntity;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class RecommendationFactory {

    private final static String TAG = RecommendationFactory.class.getSimpleName();

    /**
     * Caps how many items each source adds, not the total. For example, two items from the first
     * list allow up to three more from the second, since 2 < 3. Nearby stations are then skipped
     * because the count is at least 3, and podcasts add three more, giving up to 8.
     */
    private static final int MAX_RECOMMENDATIONS = 3;
    
    /**
     * Works on a new thread because prepareBitmap blocks on Picasso's synchronous get.
     */
    private static void recommend(final Context context, final List<NavigationEntityItem> items) {
        if (context != null && items != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        for (int i = 0; i < items.size(); i++) {
                            NavigationEntityItem item = items.get(i);

                            String group;
                            // Group and sort key depend only on the item's type: Radio gets "1.0",
                            // Podcast gets "0.7", and anything else gets "0.3".
                            if (item instanceof Radio) {
                                group = "Radio";
                            } else if (item instanceof Podcast) {
                                group = "Podcast";
                            } else {
                                group = "Other";
                            }

                            String sortKey;
                            if (item instanceof Radio) {
                                sortKey = "1.0";
                            } else if (item instanceof Podcast) {
                                sortKey = "0.7";
                            } else {
                                sortKey = "0.3";
                            }

                            Intent pendingIntent = buildPendingIntent(context, item);

                            // The id tag matches the intent action built in buildPendingIntent, so
                            // it is unique per class and object id.
                            ContentRecommendation.Builder builder = new ContentRecommendation.Builder()
                                    .setBadgeIcon(R.drawable.ic_status)
                                    .setIdTag(item.getClass().getSimpleName() + item.getObjectId())
                                    .setTitle(item.getTitle(context).toString())
                                    .setGroup(group)
                                    .setSortKey(sortKey)
                                    .setText("Recommended by myTuner")
                                    .setColor(ContextCompat.getColor(context, R.color.mytuner_main_color))
                                    .setStatus(0)
                                    .setSourceName(context.getString(R.string.app_name))
                                    .setContentIntentData(1, pendingIntent, 0, null)
                                    ;

                            // Fetched without blur at size 600. When no bitmap is returned, the
                            // recommendation is posted without a content image.
                            Bitmap bitmap = prepareBitmap(context, item.getImageURL(true, 600), false);
                            if (bitmap != null) {
                                builder.setContentImage(bitmap);
                            }

                            Notification notification = builder.build().getNotificationObject(context);

                            NotificationManager notificationManager =
                                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                            // Notification ids are list positions under this class's tag, so
                            // each run replaces the recommendations at the same indexes and
                            // never the app's other notifications.
                            notificationManager.notify(TAG, i, notification);
                        }
                    } catch (Exception exc) {
                        // Any exception ends the loop, so the items before the failing one stay
                        // posted and the rest are not.
                        exc.printStackTrace();
                    }
                }
            }).start();
        }
    }

    /**
     * Returns null for a null or empty URL or on IOException. With blur on, the blurred copy is
     * returned and the source bitmap is recycled.
     */
    private static Bitmap prepareBitmap(Context context, String imageURL, boolean enableBlur) {
        if (imageURL != null && !imageURL.isEmpty()) {
            try {
                Bitmap bitmapSource = Picasso.with(context).load(imageURL)
                        .get();

                if (enableBlur) {
                    Bitmap bitmapClone = ImageHelpers.fastblur(bitmapSource, 1f, 50, true);
                    if (!bitmapSource.isRecycled()) {
                        bitmapSource.recycle();
                    }
                    return bitmapClone;
                } else {
                    return bitmapSource;
                }
            } catch (IOException e) {
                // No bitmap found for URL
            }
        }
        return null;
    }

    private static Intent buildPendingIntent(Context context, NavigationEntityItem item) {
        Intent intent = new Intent(context, SplashActivity.class);
        // Gives each item a distinct action, so intents for different items are not equal under
        // Intent.filterEquals.
        intent.setAction(item.getClass().getSimpleName() + item.getObjectId());

        // Every non-Radio item, including the "Other" group, gets the podcast id extra.
        if (item instanceof Radio) {
            intent.putExtra("intent_radio_id", item.getObjectId());
        } else {
            intent.putExtra("intent_podcast_id", item.getObjectId());
        }

        return intent;
    }

    public static void makeRecommendations(Context context) {
        DaoSession session = MyApplication.getInstance().getDaoSession();

        // Two lists of UserSelectedEntity are read, differing in their second argument. The first
        // is taken whole up to the cap; the second is used only while the count is below it.
        List<UserSelectedEntity> favoritesList = UserSelectedEntity.getAll(session, 0, new int[]{0});
        List<UserSelectedEntity> recentList = UserSelectedEntity.getAll(session, 1, new int[]{0});

        Country country = Preferences.getDefaultCountry();

        // The LinkedHashSet drops items that are equal to ones already added and keeps insertion
        // order until the shuffle.
        Set<NavigationEntityItem> recommendations = new LinkedHashSet<>();

        if (favoritesList != null && !favoritesList.isEmpty()) {
            for (int i = 0; i < Math.min(favoritesList.size(), MAX_RECOMMENDATIONS); i++) {
                recommendations.add(favoritesList.get(i).getObject(session));
            }
        }

        // This runs only when fewer than MAX_RECOMMENDATIONS items are collected, but it can still
        // add up to three.
        if (recentList != null && !recentList.isEmpty() && recommendations.size() < MAX_RECOMMENDATIONS) {
            for (int i = 0; i < Math.min(recentList.size(), MAX_RECOMMENDATIONS); i++) {
                recommendations.add(recentList.get(i).getObject(session));
            }
        }

        // Both the location-based and podcast sources need a default country. Without one, only
        // the two stored lists are used.
        if (country != null) {
            Double latitude = MytunerLocationManager.getLatitude();
            Double longitude = MytunerLocationManager.getLongitude();

            List<Radio> nearStations = Radio.getTopForNearestState(session, country.getId(), latitude, longitude, MAX_RECOMMENDATIONS);
            if (nearStations != null && recommendations.size() < MAX_RECOMMENDATIONS) {
                for (int i = 0; i < Math.min(nearStations.size(), MAX_RECOMMENDATIONS); i++) {
                    recommendations.add(nearStations.get(i));
                }
            }

            // Podcasts are added whatever the current count, so they always appear when the API
            // returns any.
            List<Podcast> podcasts = API.getPodcasts(country.getCode());
            if (podcasts != null) {
                for (int i = 0; i < Math.min(podcasts.size(), MAX_RECOMMENDATIONS); i++) {
                    recommendations.add(podcasts.get(i));
                }
            }
        }

        List<NavigationEntityItem> dataSource = new ArrayList<>(recommendations);
        // Notification ids are list positions, so shuffling changes which item lands at each id on
        // every run.
        Collections.shuffle(dataSource);

        recommend(context, dataSource);
    }
}
