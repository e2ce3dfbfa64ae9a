// Stand-in for androidx.tvprovider (the TV provider library, which no registry here serves): a
// program of a preview channel, read from a cursor.
package androidx.tvprovider.media.tv;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

public final class PreviewProgram extends BasePreviewProgram {
    private PreviewProgram(ContentValues values) {
        super(values);
    }

    /** Builds a program from the cursor's current row, whatever columns it holds. */
    public static PreviewProgram fromCursor(Cursor cursor) {
        ContentValues values = new ContentValues();
        DatabaseUtils.cursorRowToContentValues(cursor, values);
        return new PreviewProgram(values);
    }
}
