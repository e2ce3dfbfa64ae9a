/*
 * Checks that recommendation rows are built from the TV provider's preview channels, using a
 * content provider registered under TvContract.AUTHORITY in place of the device's. The provider
 * answers the channel query with two preview channels and every other query with one program built
 * from the first selection argument. The repository must therefore query programs per channel,
 * passing the channel id as that argument, or args!! throws.
 */
package app.repository

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.media.tv.TvContract
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import testing.Host
import testing.await

/** The TV launcher's preview channels (the home's recommendation rows), read from the TV provider. */
@RunWith(RobolectricTestRunner::class)
class RecChannelRepositoryTest {
    /** The device's TV provider: a film app's preview channel and the launcher's own, each with a browsable program. */
    class LauncherTvProvider : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
            if (uri == TvContract.Channels.CONTENT_URI) {
                // Two preview channels: one from another package and one from the launcher's own
                // package, which must not become a row.
                MatrixCursor(arrayOf("_id", "type", "package_name", "display_name")).apply {
                    addRow(arrayOf(7L, TvContract.Channels.TYPE_PREVIEW, "com.example.films", "Films"))
                    addRow(arrayOf(8L, TvContract.Channels.TYPE_PREVIEW, "com.google.android.tvrecommendations", "For you"))
                }
            } else {
                // For channel 7 this gives program id 70, channel_id 7, title "Premiere 7" and
                // browsable 1.
                MatrixCursor(arrayOf("_id", "channel_id", "title", "browsable")).apply { addRow(arrayOf(args!![0].toLong() * 10, args[0].toLong(), "Premiere " + args[0], 1)) }
            }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    @Test
    fun eachPreviewChannelOfAnotherAppBecomesARowWithItsPrograms() {
        // Registered before the repository runs, so its queries reach this provider.
        Robolectric.setupContentProvider(LauncherTvProvider::class.java, TvContract.AUTHORITY)
        val rows = await { RecChannelRepository.getOrCreate().loadRecChannels(Host.app) }
        // Only the other package's channel remains, so the launcher's own channel is filtered out.
        assertEquals(listOf("Films"), rows.map { it.displayName })
        assertEquals(listOf("Premiere 7"), rows[0].programs.map { it.showTitle })
    }
}
