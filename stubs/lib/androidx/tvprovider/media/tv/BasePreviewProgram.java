// Stand-in for androidx.tvprovider (the TV provider library, which no registry here serves): the
// fields shared by preview and watch-next programs, kept as the provider's column values.
package androidx.tvprovider.media.tv;

import android.content.ContentValues;
import android.media.tv.TvContract;
import android.net.Uri;

public abstract class BasePreviewProgram extends BaseProgram {
    BasePreviewProgram(ContentValues values) {
        super(values);
    }

    public String getInternalProviderId() {
        return mValues.getAsString(TvContract.PreviewPrograms.COLUMN_INTERNAL_PROVIDER_ID);
    }

    public Uri getPreviewVideoUri() {
        return toUri(mValues.getAsString(TvContract.PreviewPrograms.COLUMN_PREVIEW_VIDEO_URI));
    }

    public int getLastPlaybackPositionMillis() {
        return getInt(TvContract.PreviewPrograms.COLUMN_LAST_PLAYBACK_POSITION_MILLIS);
    }

    public int getDurationMillis() {
        return getInt(TvContract.PreviewPrograms.COLUMN_DURATION_MILLIS);
    }

    public Uri getIntentUri() {
        return toUri(mValues.getAsString(TvContract.PreviewPrograms.COLUMN_INTENT_URI));
    }

    public int getType() {
        return getInt(TvContract.PreviewPrograms.COLUMN_TYPE);
    }

    public int getPosterArtAspectRatio() {
        return getInt(TvContract.PreviewPrograms.COLUMN_POSTER_ART_ASPECT_RATIO);
    }

    public int getThumbnailAspectRatio() {
        return getInt(TvContract.PreviewPrograms.COLUMN_THUMBNAIL_ASPECT_RATIO);
    }

    public String getContentId() {
        return mValues.getAsString(TvContract.PreviewPrograms.COLUMN_CONTENT_ID);
    }

    public long getStartTimeUtcMillis() {
        return getLong(TvContract.PreviewPrograms.COLUMN_START_TIME_UTC_MILLIS);
    }

    public long getEndTimeUtcMillis() {
        return getLong(TvContract.PreviewPrograms.COLUMN_END_TIME_UTC_MILLIS);
    }

    int getInt(String column) {
        Integer i = mValues.getAsInteger(column);
        return i == null ? INVALID_INT_VALUE : i;
    }

    long getLong(String column) {
        Long l = mValues.getAsLong(column);
        return l == null ? INVALID_LONG_VALUE : l;
    }
}
