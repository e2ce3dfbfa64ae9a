// Stand-in for androidx.tvprovider (the TV provider library, which no registry here serves): a
// program of the watch-next row, built with its Builder.
package androidx.tvprovider.media.tv;

import android.content.ContentValues;
import android.content.Intent;
import android.media.tv.TvContract;
import android.net.Uri;

public final class WatchNextProgram extends BasePreviewProgram {
    private WatchNextProgram(ContentValues values) {
        super(values);
    }

    public int getWatchNextType() {
        return getInt(TvContract.WatchNextPrograms.COLUMN_WATCH_NEXT_TYPE);
    }

    public long getLastEngagementTimeUtcMillis() {
        return getLong(TvContract.WatchNextPrograms.COLUMN_LAST_ENGAGEMENT_TIME_UTC_MILLIS);
    }

    public static final class Builder {
        private final ContentValues mValues = new ContentValues();

        public Builder setType(int type) {
            mValues.put(TvContract.WatchNextPrograms.COLUMN_TYPE, type);
            return this;
        }

        public Builder setContentId(String contentId) {
            mValues.put(TvContract.WatchNextPrograms.COLUMN_CONTENT_ID, contentId);
            return this;
        }

        public Builder setWatchNextType(int watchNextType) {
            mValues.put(TvContract.WatchNextPrograms.COLUMN_WATCH_NEXT_TYPE, watchNextType);
            return this;
        }

        public Builder setTitle(String title) {
            mValues.put(TvContract.WatchNextPrograms.COLUMN_TITLE, title);
            return this;
        }

        public Builder setEpisodeTitle(String episodeTitle) {
            mValues.put(TvContract.WatchNextPrograms.COLUMN_EPISODE_TITLE, episodeTitle);
            return this;
        }

        public Builder setLastPlaybackPositionMillis(int position) {
            mValues.put(TvContract.WatchNextPrograms.COLUMN_LAST_PLAYBACK_POSITION_MILLIS, position);
            return this;
        }

        public Builder setLastEngagementTimeUtcMillis(long time) {
            mValues.put(TvContract.WatchNextPrograms.COLUMN_LAST_ENGAGEMENT_TIME_UTC_MILLIS, time);
            return this;
        }

        public Builder setDurationMillis(int duration) {
            mValues.put(TvContract.WatchNextPrograms.COLUMN_DURATION_MILLIS, duration);
            return this;
        }

        public Builder setDescription(String description) {
            mValues.put(TvContract.WatchNextPrograms.COLUMN_SHORT_DESCRIPTION, description);
            return this;
        }

        /** Stored as the intent's URI, as the provider keeps it. */
        public Builder setIntent(Intent intent) {
            mValues.put(TvContract.WatchNextPrograms.COLUMN_INTENT_URI, intent.toUri(Intent.URI_INTENT_SCHEME));
            return this;
        }

        public Builder setPosterArtAspectRatio(int ratio) {
            mValues.put(TvContract.WatchNextPrograms.COLUMN_POSTER_ART_ASPECT_RATIO, ratio);
            return this;
        }

        public Builder setInternalProviderId(String id) {
            mValues.put(TvContract.WatchNextPrograms.COLUMN_INTERNAL_PROVIDER_ID, id);
            return this;
        }

        public Builder setInternalProviderFlag1(long flag) {
            mValues.put(TvContract.WatchNextPrograms.COLUMN_INTERNAL_PROVIDER_FLAG1, flag);
            return this;
        }

        public Builder setInternalProviderFlag2(long flag) {
            mValues.put(TvContract.WatchNextPrograms.COLUMN_INTERNAL_PROVIDER_FLAG2, flag);
            return this;
        }

        public Builder setStartTimeUtcMillis(long time) {
            mValues.put(TvContract.WatchNextPrograms.COLUMN_START_TIME_UTC_MILLIS, time);
            return this;
        }

        public Builder setPosterArtUri(Uri uri) {
            mValues.put(TvContract.WatchNextPrograms.COLUMN_POSTER_ART_URI, uri == null ? null : uri.toString());
            return this;
        }

        public WatchNextProgram build() {
            return new WatchNextProgram(new ContentValues(mValues));
        }
    }
}
