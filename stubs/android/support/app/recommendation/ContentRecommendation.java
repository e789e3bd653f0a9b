// Stand-in for the support library's android.support.app.recommendation.ContentRecommendation (recommendation-support): a TV
// home-screen recommendation, posted as a Notification of category "recommendation".
package android.support.app.recommendation;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

/**
 * Unlike the library, which rejects an intent type other than activity, broadcast or service with
 * IllegalArgumentException, this stub's builder accepts any type, and a null title, text or intent
 * passes without a check.
 */
public final class ContentRecommendation {

    private static final int INTENT_TYPE_ACTIVITY = 1;
    private static final int INTENT_TYPE_BROADCAST = 2;

    private final Builder mBuilder;

    private ContentRecommendation(Builder builder) {
        mBuilder = builder;
    }

    public Notification getNotificationObject(Context context) {
        Builder b = mBuilder;
        Bundle extras = new Bundle();
        extras.putString("idTag", b.mIdTag);
        extras.putInt("status", b.mStatus);
        Notification.Builder notification = new Notification.Builder(context)
                .setCategory(Notification.CATEGORY_RECOMMENDATION)
                .setContentTitle(b.mTitle)
                .setContentText(b.mText)
                .setContentInfo(b.mSourceName)
                .setSmallIcon(b.mBadgeIcon)
                .setColor(b.mColor)
                .setGroup(b.mGroup)
                .setSortKey(b.mSortKey)
                .setLocalOnly(true)
                .setOngoing(true)
                .addExtras(extras);
        if (b.mContentImage != null) {
            notification.setLargeIcon(b.mContentImage);
        }
        if (b.mContentIntent != null) {
            int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            PendingIntent pendingIntent;
            if (b.mContentIntentType == INTENT_TYPE_ACTIVITY) {
                pendingIntent = PendingIntent.getActivity(context, b.mContentIntentRequestCode, b.mContentIntent, flags, b.mContentIntentOptions);
            } else if (b.mContentIntentType == INTENT_TYPE_BROADCAST) {
                pendingIntent = PendingIntent.getBroadcast(context, b.mContentIntentRequestCode, b.mContentIntent, flags);
            } else {
                // Every intent type other than 1 or 2 lands here, unknown values included, so it
                // is treated as a service intent.
                pendingIntent = PendingIntent.getService(context, b.mContentIntentRequestCode, b.mContentIntent, flags);
            }
            notification.setContentIntent(pendingIntent);
        }
        return notification.build();
    }

    public static final class Builder {
        private int mBadgeIcon;
        private String mIdTag;
        private String mTitle;
        private String mText;
        private String mGroup;
        private String mSortKey;
        private String mSourceName;
        private int mColor;
        private int mStatus;
        private Bitmap mContentImage;
        private int mContentIntentType;
        private Intent mContentIntent;
        private int mContentIntentRequestCode;
        private Bundle mContentIntentOptions;

        public Builder setBadgeIcon(int iconResourceId) {
            mBadgeIcon = iconResourceId;
            return this;
        }

        public Builder setIdTag(String idTag) {
            mIdTag = idTag;
            return this;
        }

        public Builder setTitle(String title) {
            mTitle = title;
            return this;
        }

        public Builder setText(String text) {
            mText = text;
            return this;
        }

        public Builder setGroup(String group) {
            mGroup = group;
            return this;
        }

        public Builder setSortKey(String sortKey) {
            mSortKey = sortKey;
            return this;
        }

        public Builder setSourceName(String sourceName) {
            mSourceName = sourceName;
            return this;
        }

        public Builder setColor(int color) {
            mColor = color;
            return this;
        }

        public Builder setStatus(int status) {
            mStatus = status;
            return this;
        }

        public Builder setContentImage(Bitmap image) {
            mContentImage = image;
            return this;
        }

        /**
         * intentType: 1 starts an activity, 2 sends a broadcast, 3 starts a service.
         */
        public Builder setContentIntentData(int intentType, Intent intent, int requestCode, Bundle options) {
            mContentIntentType = intentType;
            mContentIntent = intent;
            mContentIntentRequestCode = requestCode;
            mContentIntentOptions = options;
            return this;
        }

        public ContentRecommendation build() {
            return new ContentRecommendation(this);
        }
    }
}
