/*
 * Exercises RecordingRepository after a login: each test reloads the recorded shows, picks a guide
 * show by title and time, then adds, archives or removes recordings. Results are checked both on
 * the live shows value and on a fresh loadShows. In these asserts 0 means accepted and 2 means
 * refused for quota; the erin account is the one whose quotas refuse.
 */
package app.repository

import app.util.Clock
import ch.talronor.tv.entities.remote.Show
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.Host
import testing.await
import testing.freshLogin
import testing.logOut

/** Recordings: add, serial with retention, archive, delete, unschedule; the 509 quota path. */
@RunWith(RobolectricTestRunner::class)
class RecordingRepositoryTest {
    /**
     * A getter, so each use calls getInstance again instead of keeping one instance across tests.
     */
    private val repository get() = RecordingRepository.getInstance(Host.app)

    @Before
    fun startBackend() {
        Host.backend()
    }

    private fun logIn(user: String) {
        freshLogin(user, "$user-pass")
        // Loads this account's recordings before any assert reads shows.value.
        await { repository.reloadShows(false) }
    }

    /** A show of the guide of [channel], the first titled [title] that starts after now (or ended before, with [past]). */
    private fun show(channel: String, title: String, past: Boolean = false): Show =
        await { GuideTVRepository.getInstance(Host.app).getAllShowsForChannel(channel) }!!
            .first { it.showTitle == title && if (past) it.showEndTime < Clock.timer.now() else it.showStartTime > Clock.timer.now() }

    @After
    fun leave() = logOut()

    @Test
    fun aRecordingAddedShowsInTheRecordings() {
        logIn("alice")
        val show = show("ch-kids", "Star Sailors")
        assertEquals(0, await { repository.addRecording(show) })
        // The live value holds the new recording without a reload, and the server list agrees.
        assertTrue(repository.shows.value!!.any { it.id == show.id })
        assertTrue(await { repository.loadShows() }!!.any { it.id == show.id })
    }

    @Test
    fun aRecordingPastTheQuotaIsRefused() {
        logIn("erin")
        assertEquals(0, await { repository.addRecording(show("ch-news", "World Report")) })
        val refused = show("ch-news", "Market Square")
        // A second recording for this account is refused with 2 and never reaches the server list.
        assertEquals(2, await { repository.addRecording(refused) })
        assertFalse(await { repository.loadShows() }!!.any { it.id == refused.id })
    }

    @Test
    fun aSerialRecordingKeepsAsManyEpisodesAsItsRetention() {
        logIn("alice")
        assertEquals(0, await { repository.addSerialRecording("serie-fox", 2) })
        // A serie entry counts its episodes and a plain show counts as one; retention 2 gives a
        // total of 2.
        assertEquals(2, repository.shows.value!!.filter { it.showSerieId == "serie-fox" }
            .sumOf { (it as? ch.talronor.tv.entities.remote.ShowSerie)?.shows?.size ?: 1 })
    }

    @Test
    fun aSerialRecordingPastTheQuotaIsRefused() {
        logIn("erin")
        assertEquals(2, await { repository.addSerialRecording("serie-planet", 2) })
    }

    @Test
    fun anEndedRecordingIsArchivedAndTheArchiveQuotaRefusesMore() {
        logIn("erin")
        // past = true picks a showing that has already ended.
        val show = show("ch-news", "World Report", past = true)
        assertEquals(0, await { repository.addRecording(show) })
        assertEquals(2, await { repository.archive(show.id) })
        // A new login switches to an account whose archive quota accepts, using a recording it
        // already has.
        logIn("alice")
        val recorded = await { repository.loadShows() }!!.first { it.channelEpg == "ch-movies" }
        assertEquals(0, await { repository.archive(recorded.id) })
    }

    @Test
    fun aRecordingIsDeletedAndASerialUnscheduled() {
        logIn("alice")
        val recorded = await { repository.loadShows() }!!.first { it.channelEpg == "ch-movies" }
        assertTrue(await { repository.removeRecording(recorded.id) })
        assertFalse(repository.shows.value!!.any { it.id == recorded.id })
        assertTrue(await { repository.unscheduleSerialRecording("serie-kitchen") })
        // Unscheduling the same serie twice: the second call returns false because nothing is left
        // to unschedule.
        assertFalse(await { repository.unscheduleSerialRecording("serie-kitchen") })
    }
}
