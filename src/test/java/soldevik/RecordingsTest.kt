package soldevik

import android.app.AlertDialog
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
    private lateinit var activity: MainActivity

    private fun start(user: String = "alice", pass: String = "alice-pass") {
        activity = LiveScreens.mainActivity(user, pass)
        val extras = ExtrasRepository.getInstance(Host.app)
        extras.loadExtrasFromServer()
        Host.runUntil { extras.recordingsLiveData.value != null }
    }

    private fun guide(epg: String): List<Show> = runBlocking { GuideTVRepository.getInstance(Host.app).getAllShowsForChannel(epg)!! }

    private fun recorded(): Set<String> = runBlocking { LiveScreens.service.getEpgRecordings().body()!!.map { it.id }.toSet() }

    private fun extras() = LiveScreens.service.getExtras().execute()

    private fun recordings(): List<Show> {
        val repository = RecordingRepository.getInstance(Host.app)
        runBlocking { repository.loadShowsIfStale() }
        return repository.shows.value!!
    }

    /** Opens the recording choice for [show] as the details sheet does; returns its toast. */
    private fun choose(show: Show, button: Int? = null): String? {
        ShadowToast.reset()
        activity.showRecChoice(show)
        if (button != null) {
            Host.runUntil { sheet()?.view?.findViewById<View>(button)?.visibility == View.VISIBLE }
            sheet()!!.view!!.findViewById<Button>(button).performClick()
        }
        Host.runUntil { ShadowToast.shownToastCount() > 0 || ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }?.let {
            it.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        Host.runUntil { ShadowToast.shownToastCount() > 0 }
        return ShadowToast.getTextOfLatestToast()
    }

    private fun sheet() = activity.supportFragmentManager.findFragmentByTag("FRAGMENT_RECCHOICE")

    @Test
    fun recordingPastTheQuotaShowsTheQuotaMessage() {
        start("erin", "erin-pass")
        // erin may record 90 minutes: fill them, then ask for one more show.
        val shows = listOf("ch-docu", "ch-news", "ch-kids").flatMap { guide(it) }.filter { it.isNotStarted() && it.showSerieId.isNullOrEmpty() }
        val refused = shows.first { runBlocking { LiveScreens.service.cancelRecording(it.id).code() } == 509 }
        assertEquals(activity.getString(R.string.recquota_exceeded), choose(refused))
        assertFalse(refused.id in recorded())
    }

}
