// Stand-in for androidx.tvprovider (the TV provider library, which no registry here serves): the
// fields every program of the TV provider has, kept as the provider's column values.
package androidx.tvprovider.media.tv;

import android.content.ContentValues;
import android.media.tv.TvContract;
import android.net.Uri;
import android.provider.BaseColumns;

public abstract class BaseProgram {
    /** What an unset int or long field reads as. */
    public static final int INVALID_INT_VALUE = -1;
    public static final long INVALID_LONG_VALUE = -1;

    protected ContentValues mValues;

    BaseProgram(ContentValues values) {
        mValues = values;
    }

    public long getId() {
        Long l = mValues.getAsLong(BaseColumns._ID);
        return l == null ? INVALID_LONG_VALUE : l;
    }

    public String getPackageName() {
        return mValues.getAsString(TvContract.PreviewPrograms.COLUMN_PACKAGE_NAME);
    }

    public String getTitle() {
        return mValues.getAsString(TvContract.PreviewPrograms.COLUMN_TITLE);
    }

    public String getEpisodeTitle() {
        return mValues.getAsString(TvContract.PreviewPrograms.COLUMN_EPISODE_TITLE);
    }

    public String getDescription() {
        return mValues.getAsString(TvContract.PreviewPrograms.COLUMN_SHORT_DESCRIPTION);
    }

    public String getLongDescription() {
        return mValues.getAsString(TvContract.PreviewPrograms.COLUMN_LONG_DESCRIPTION);
    }

    public Uri getPosterArtUri() {
        return toUri(mValues.getAsString(TvContract.PreviewPrograms.COLUMN_POSTER_ART_URI));
    }

    public Uri getThumbnailUri() {
        return toUri(mValues.getAsString(TvContract.PreviewPrograms.COLUMN_THUMBNAIL_URI));
    }

    public Long getInternalProviderFlag1() {
        return mValues.getAsLong(TvContract.PreviewPrograms.COLUMN_INTERNAL_PROVIDER_FLAG1);
    }

    public Long getInternalProviderFlag2() {
        return mValues.getAsLong(TvContract.PreviewPrograms.COLUMN_INTERNAL_PROVIDER_FLAG2);
    }

    static Uri toUri(String uri) {
        return uri == null ? null : Uri.parse(uri);
    }
}
