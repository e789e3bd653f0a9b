// Stand-in for Google Play services cast (not served): a media item for the receiver: its URL, content and stream type and metadata.
package com.google.android.gms.cast;

public final class MediaInfo {
    public static final int STREAM_TYPE_BUFFERED = 1;

    final String mContentId;
    String mContentType;
    int mStreamType;
    MediaMetadata mMetadata;
    /** Milliseconds; -1 while the receiver does not know it. */
    long mStreamDuration = -1;

    private MediaInfo(String contentId) {
        mContentId = contentId;
    }

    public static class Builder {
        private final MediaInfo mInfo;

        public Builder(String contentId) {
            mInfo = new MediaInfo(contentId);
        }

        public Builder setContentType(String contentType) {
            mInfo.mContentType = contentType;
            return this;
        }

        public Builder setStreamType(int streamType) {
            mInfo.mStreamType = streamType;
            return this;
        }

        public Builder setMetadata(MediaMetadata metadata) {
            mInfo.mMetadata = metadata;
            return this;
        }

        public MediaInfo build() {
            return mInfo;
        }
    }
}
