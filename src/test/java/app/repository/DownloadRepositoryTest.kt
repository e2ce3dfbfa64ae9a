/*
 * Writes ShowDownload rows into Room through DownloadRepository and checks them. It also runs one
 * download through the app's download manager into RecordingViewModel's downloads list, then
 * deletes it. The backend is started before each test, and no login or logout happens here.
 */
package app.repository

import android.net.Uri
import app.home.RecordingViewModel
import ch.talronor.tv.entities.remote.Show
import ch.talronor.tv.entities.remote.ShowCredits
import ch.talronor.tv.entities.remote.ShowDownload
import ch.talronor.tv.services.MyDownloadService
import com.google.android.exoplayer2.offline.DownloadRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.Host
import testing.await

/** Downloaded shows: the row in Room, the downloads list, the delete. */
@RunWith(RobolectricTestRunner::class)
class DownloadRepositoryTest {
    private val repository get() = DownloadRepository.getInstance(Host.app)

    @Before
    fun startBackend() {
        Host.backend()
    }

    /**
     * Builds a download row from a show with a fixed title and two actors, so that only the id and
     * the last bookmark vary.
     */
    private fun download(id: String, bookmark: Int) = ShowDownload.toShowDownload(Show().apply {
        showId = id
        showTitle = "The Quiet Harbour"
        showCredits = ShowCredits().apply { actor = arrayListOf("Jonas Berger", "Tom Keller") }
    }).apply { lastBookmark = bookmark }

    @Test
    fun aShowDownloadRowIsWrittenReadAndReplaced() {
        val dao = repository.database!!.showDownloadDao
        await { repository.insertShow(download("ch-movies-1", 10)) }
        // Inserting the same id twice must leave one row holding the second bookmark, 20.
        await { repository.insertShow(download("ch-movies-1", 20)) }
        val row = await { dao.findById("ch-movies-1") }!!
        assertEquals(20, row.lastBookmark)
        // The actor list must come back from Room unchanged and in order.
        assertEquals(listOf("Jonas Berger", "Tom Keller"), row.toShow().show.showCredits!!.actor)
    }

    @Test
    fun aQueuedDownloadIsListedWithItsShowAndDeleted() {
        val manager = MyDownloadService.getDownloadManager(Host.app)
        await { repository.insertShow(download("ch-movies-2", 0)) }
        // The request uses the show's id, the same id as the row inserted above.
        manager.addDownload(DownloadRequest.Builder("ch-movies-2", Uri.parse(Host.app.getString(com.talronor.player.R.string.backend_host) + "stream/x.m3u8"))
            .setData("ch-movies-2".toByteArray()).build())
        val viewModel = RecordingViewModel(Host.app)
        assertTrue(Host.runUntil { manager.currentDownloads.isNotEmpty() })
        // Downloads are loaded only after the manager lists the request.
        viewModel.loadDownloads()
        assertTrue(Host.runUntil { viewModel.downloads.value?.any { it.id == "ch-movies-2" } == true })
        await { repository.deleteShow(manager, "ch-movies-2") }
        assertNull(await { repository.database!!.showDownloadDao.findById("ch-movies-2") })
    }
}
