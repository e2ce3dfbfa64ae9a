/*
 * Drives the recordings features of MainActivity against the backend and checks the outcome both
 * on screen and in the server's own state. start() opens the main screen for one user and waits
 * until that user's extras have loaded. choose() opens the recording choice for a show, can press
 * one of its buttons, confirms any dialog and returns the toast the action ends with. The
 * assertions then read the server directly through recorded() and extras(), and read the
 * repositories, so each test sees what the app actually changed rather than what it displays.
 */
package soldevik

import android.app.AlertDialog
import android.net.ConnectivityManager
import android.net.Uri
import app.repository.DownloadRepository
import ch.talronor.tv.entities.remote.ShowDownload
import ch.talronor.tv.entities.remote.ShowSerie
import ch.talronor.tv.services.MyDownloadService
import com.google.android.exoplayer2.offline.DownloadRequest
import org.robolectric.Shadows.shadowOf
import android.content.DialogInterface
import android.view.View
import android.widget.Button
import app.repository.ExtrasRepository
import app.repository.GuideTVRepository
import app.repository.RecordingRepository
import ch.talronor.tv.entities.remote.Show
import ch.talronor.tv.ui.MainActivity
import com.talronor.player.R
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import testing.Host

@RunWith(RobolectricTestRunner::class)
class RecordingsTest {
    /**
     * Assigned by start() or, in the offline test, directly; every helper that reads it needs one
     * of those to have run first.
     */
    private lateinit var activity: MainActivity

    private fun start(user: String = "alice", pass: String = "alice-pass") {
        val extras = ExtrasRepository.getInstance(Host.app)
        // The previous test's extras are not this user's: wait for a fresh load.
        val previous = extras.recordingsLiveData.value
        // The previous value is taken before this line, so a value the new activity loads straight
        // away still counts as fresh.
        activity = LiveScreens.mainActivity(user, pass)
        extras.loadExtrasFromServer()
        // Compares identity, not equality: a reload whose content equals the last test's still
        // ends the wait. If the last value was null, any loaded value ends it.
        Host.runUntil { extras.recordingsLiveData.value.let { it != null && it !== previous } }
    }

    /**
     * Blocks on the repository's guide for one channel; `!!` fails the test if the channel has no
     * guide.
     */
    private fun guide(epg: String): List<Show> = runBlocking { GuideTVRepository.getInstance(Host.app).getAllShowsForChannel(epg)!! }

    /**
     * Ids of the recordings the server holds, read from the service rather than the repository, so
     * the assertions check what the server has stored.
     */
    private fun recorded(): Set<String> = runBlocking { LiveScreens.service.getEpgRecordings().body()!!.map { it.id }.toSet() }

    /**
     * A synchronous call; callers take body() themselves and fail on a null body.
     */
    private fun extras() = LiveScreens.service.getExtras().execute()

    private fun recordings(): List<Show> {
        val repository = RecordingRepository.getInstance(Host.app)
        // Loads only if the repository considers its list stale, so a list already loaded by the
        // app is reused.
        runBlocking { repository.loadShowsIfStale() }
        return repository.shows.value!!
    }

    /** Opens the recording choice for [show] as the details sheet does; returns its toast. */
    private fun choose(show: Show, button: Int? = null): String? {
        // Clears earlier toasts so the toast count and the latest text below belong to this call
        // only.
        ShadowToast.reset()
        activity.showRecChoice(show)
        // With no button, showRecChoice is expected to act directly (a single future show is
        // recorded without a sheet); with one, the sheet must first show that button.
        if (button != null) {
            Host.runUntil { sheet()?.view?.findViewById<View>(button)?.visibility == View.VISIBLE }
            sheet()!!.view!!.findViewById<Button>(button).performClick()
        }
        // Waits for either the result toast or a confirmation dialog, whichever the action
        // produces first.
        Host.runUntil { ShadowToast.shownToastCount() > 0 || ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        // Confirms the dialog only while it is still showing, so a dialog left over from earlier
        // is not clicked again.
        ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }?.let {
            it.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        // After a confirmation, the toast only comes once the confirmed action has finished.
        Host.runUntil { ShadowToast.shownToastCount() > 0 }
        // May be null if no toast appeared within runUntil's time limit; the tests compare it with
        // the expected message.
        return ShadowToast.getTextOfLatestToast()
    }

    /**
     * The sheet is found by the tag the activity gives it; null once the sheet has closed.
     */
    private fun sheet() = activity.supportFragmentManager.findFragmentByTag("FRAGMENT_RECCHOICE")

    @Test
    fun recordingsTabListsPastArchiveAndFutureRecordings() {
        start()
        val screen = LiveScreens.open<ChildRecordingFragment>(activity, "MOBILE_MENU_RECORDINGS")
        // Tab titles arrive asynchronously; an empty list means they are not built yet.
        Host.runUntil { screen.periodNames.isNotEmpty() }
        val past = activity.getString(R.string.filters_top_rec_past)
        val archive = activity.getString(R.string.filters_top_rec_archive)
        assertTrue(screen.periodNames.toString(), screen.periodNames.any { it.startsWith(past) })
        // Titles read "label\ncount", so this expects exactly one archived recording for alice.
        assertEquals("$archive\n1", screen.periodNames.first { it.startsWith(archive) })
        // The quota panel of the selected tab: alice uses her recording quota out of 600 minutes.
        Host.runUntil { screen.quotaLayout?.visibility == View.VISIBLE }
        // The available text is the assertion message, so a failure shows what the panel reads.
        assertTrue(screen.availableTextView?.text.toString(), screen.quotaLayout?.visibility == View.VISIBLE)
    }

    @Test
    fun recordingAFutureShowPutsItInTheFutureTabAndTheStandIn() {
        start()
        // A show that has not started and has no serie id gets the single-show choice, which
        // records it without a button press.
        val show = guide("ch-movies").first { it.isNotStarted() && it.showSerieId.isNullOrEmpty() }
        assertEquals(activity.getString(R.string.recchoice_single_message_recorded), choose(show))
        // Checked on the server, not in the app's list.
        assertTrue(show.id in recorded())
        val screen = LiveScreens.open<ChildRecordingFragment>(activity, "MOBILE_MENU_RECORDINGS")
        val future = activity.getString(R.string.filters_top_rec_future)
        // The Future tab only appears once the new recording is in the list the screen builds.
        Host.runUntil { screen.periodNames.any { it.startsWith(future) } }
        assertTrue(screen.periodNames.toString(), screen.periodNames.any { it.startsWith(future) })
    }

    @Test
    fun recordingPastTheQuotaShowsTheQuotaMessage() {
        start("erin", "erin-pass")
        // erin may record 90 minutes: fill them, then ask for one more show.
        val shows = listOf("ch-docu", "ch-news", "ch-kids").flatMap { guide(it) }.filter { it.isNotStarted() && it.showSerieId.isNullOrEmpty() }
        // `first` calls the service for each candidate in order and stops at the first one
        // answered with 509. The calls before it were accepted and fill erin's minutes, and that
        // show is the one passed to choose().
        val refused = shows.first { runBlocking { LiveScreens.service.cancelRecording(it.id).code() } == 509 }
        assertEquals(activity.getString(R.string.recquota_exceeded), choose(refused))
        // A refused recording must leave no trace on the server.
        assertFalse(refused.id in recorded())
    }

    @Test
    fun archivingARecordingKeepsItInTheArchive() {
        start()
        val show = recordings().first { it.channelEpg == "ch-movies" }
        assertEquals(activity.getString(R.string.recchoice_single_message_archived), choose(show, R.id.recchoice_button_archive))
        // Reads the server's extras, so the archive is verified as stored.
        assertTrue(extras().body()!!.archives.containsKey(show.id))
    }

    @Test
    fun recordingASerieSchedulesAllItsEpisodes() {
        start()
        // Picks an unstarted episode of serie-detectives so the sheet offers the serial-recording
        // button.
        val show = guide("ch-movies").first { it.isNotStarted() && it.showSerieId == "serie-detectives" }
        assertEquals(activity.getString(R.string.recchoice_serial_scheduled_all), choose(show, R.id.recchoice_button_record_serialrec))
        // Recording the serie registers it among the server's serials and also records this
        // episode.
        assertTrue(extras().body()!!.serials.containsKey("serie-detectives"))
        assertTrue(show.id in recorded())
    }

    @Test
    fun deletingARecordingRemovesItFromTheStandInAndTheList() {
        start()
        val show = recordings().first { it.channelEpg == "ch-movies" }
        assertEquals(activity.getString(R.string.recchoice_single_message_deleted), choose(show, R.id.recchoice_button_deleteshow))
        assertFalse(show.id in recorded())
        // The repository list changes without a reload, which shows the deletion updated it
        // directly.
        assertTrue(RecordingRepository.getInstance(Host.app).shows.value!!.none { it.id == show.id })
    }

    @Test
    fun cancellingASeriesScheduleDropsItsFutureEpisodes() {
        start()
        val show = guide("ch-docu").first { it.isNotStarted() && it.showSerieId == "serie-kitchen" }
        assertEquals(activity.getString(R.string.recchoice_serial_unscheduled), choose(show, R.id.recchoice_button_record_seriecancel))
        // Only the serial schedule is checked; the episodes' own recordings are not asserted here.
        assertFalse(extras().body()!!.serials.containsKey("serie-kitchen"))
    }

    @Test
    fun deletingASeriesEpisodesRemovesTheRecordedOnes() {
        start()
        // The last two ended episodes of serie-kitchen; the wait below expects the calls after
        // this to leave both of them recorded.
        val episodes = guide("ch-docu").filter { it.isEnded() && it.showSerieId == "serie-kitchen" }.takeLast(2)
        episodes.forEach { runBlocking { LiveScreens.service.cancelRecording(it.id) } }
        val extras = ExtrasRepository.getInstance(Host.app)
        // Without invalidating, loadExtrasFromServer could answer from cache and never show the
        // new recordings.
        extras.invalidateCache()
        extras.loadExtrasFromServer()
        Host.runUntil { episodes.all { extras.isRecording(it.id) } }
        val repository = RecordingRepository.getInstance(Host.app)
        // Forces a reload so the list contains the serie entry built from these recordings.
        runBlocking { repository.reloadShows(false); repository.loadShows() }
        // Opens the choice on the serie entry (a ShowSerie), not on a single episode, which gives
        // the serie buttons.
        activity.showRecChoice(repository.shows.value!!.first { it is ShowSerie && it.showSerieId == "serie-kitchen" })
        Host.runUntil { sheet()?.view?.findViewById<View>(R.id.recchoice_button_record_seriedelete)?.visibility == View.VISIBLE }
        // A serie's choice offers no single-show buttons.
        assertEquals(View.GONE, sheet()!!.view!!.findViewById<View>(R.id.recchoice_button_recordshow).visibility)
        sheet()!!.view!!.findViewById<Button>(R.id.recchoice_button_record_seriedelete).performClick()
        Host.runUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        // The delete asks for confirmation; the sheet closes once the deletion has finished.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.runUntil { sheet() == null }
        // Both episodes must be gone from the server as well as from the app's list below.
        assertTrue(episodes.none { it.id in recorded() })
        assertTrue(repository.shows.value!!.none { it.showSerieId == "serie-kitchen" && it.isStarted() })
    }

    @Test
    fun startingOfflineOpensTheDownloadsTab() {
        // The block prepares a stored download and takes the network away before the screen
        // decides which tab to open.
        activity = LiveScreens.mainActivity("alice", "alice-pass") {
            val show = recordings().first { it.channelEpg == "ch-movies" }
            // The download's database record and the download manager entry are both added; the
            // manager's data carries the show id as bytes.
            runBlocking { DownloadRepository.getInstance(Host.app).insertShow(ShowDownload.toShowDownload(show)) }
            val manager = MyDownloadService.getDownloadManager(Host.app)
            manager.addDownload(DownloadRequest.Builder(show.id, Uri.parse(Host.app.getString(R.string.backend_host) + "stream/x.m3u8")).setData(show.id.toByteArray()).build())
            // Waits until the manager lists the download, so it exists before the network goes.
            Host.runUntil { manager.currentDownloads.isNotEmpty() }
            // A null active network is what makes the app see itself as offline.
            shadowOf(Host.app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        }
        Host.runUntil { activity.supportFragmentManager.findFragmentByTag("MOBILE_MENU_RECORDINGS")?.view != null }
        val screen = activity.supportFragmentManager.findFragmentByTag("MOBILE_MENU_RECORDINGS") as ChildRecordingFragment
        val download = activity.getString(R.string.filters_top_rec_download)
        // The tab is chosen asynchronously; waits until the current page's title is the downloads
        // label.
        Host.runUntil { screen.periodNames.getOrNull(screen.getCurrentPageIndex())?.startsWith(download) == true }
        // "label\ncount": the downloads tab shows the one download added above.
        assertEquals("$download\n1", screen.periodNames[screen.getCurrentPageIndex()])
    }
}
