// Stand-in for androidx.tvprovider (the TV provider library, which no registry here serves): a
// channel row of the TV provider, read from a cursor.
package androidx.tvprovider.media.tv;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.media.tv.TvContract;
import android.provider.BaseColumns;
import java.net.URISyntaxException;

public final class Channel {
    private final ContentValues mValues;

    private Channel(ContentValues values) {
        mValues = values;
    }

    /** Builds a channel from the cursor's current row, whatever columns it holds. */
    public static Channel fromCursor(Cursor cursor) {
        ContentValues values = new ContentValues();
        DatabaseUtils.cursorRowToContentValues(cursor, values);
        return new Channel(values);
    }

    /** The row id, or -1 when the row has none. */
    public long getId() {
        Long id = mValues.getAsLong(BaseColumns._ID);
        return id == null ? -1 : id;
    }

    public String getPackageName() {
        return mValues.getAsString(TvContract.Channels.COLUMN_PACKAGE_NAME);
    }

    public String getDisplayName() {
        return mValues.getAsString(TvContract.Channels.COLUMN_DISPLAY_NAME);
    }

    /** The app link intent parsed from its URI, or null when the channel has none. */
    public Intent getAppLinkIntent() throws URISyntaxException {
        String uri = mValues.getAsString(TvContract.Channels.COLUMN_APP_LINK_INTENT_URI);
        return uri == null ? null : Intent.parseUri(uri, Intent.URI_INTENT_SCHEME);
    }
}
