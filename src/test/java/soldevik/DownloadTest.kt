/*
 * Downloads a recording the way a user does and checks what follows. online sets up the shadow
 * network and download opens the details sheet, taps download and confirms the dialog.
 * startService then starts MyDownloadService from the ADD intent the app asked the system to
 * start. Before each test the static download manager, the cache and ExoPlayer's DownloadService
 * helper map are cleared, so the next service start builds a manager on that test's network. One
 * test follows a completed download into the database, the recordings list, a notification and
 * offline playback; the other shows a download held back on a metered network.
 */
package soldevik

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.view.ViewGroup
import android.widget.Button
import app.home.RecordingViewModel
import app.repository.DownloadRepository
import ch.talronor.tv.services.MyDownloadService
import ch.talronor.tv.ui.MainActivity
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadManager
import com.google.android.exoplayer2.offline.DownloadService
import com.google.android.exoplayer2.scheduler.Requirements
import com.talronor.player.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast
import player.TvPlayerView
import stubs.backend.StandInBackend
import testing.Host
import testing.await

/** A recording downloaded from its details sheet, as the user does it. */
@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    private val network get() = Host.app.getSystemService(ConnectivityManager::class.java)

    /** The device on Wi-Fi, or on a mobile (metered) network, with internet access checked. */
    private fun online(wifi: Boolean) {
        val type = if (wifi) ConnectivityManager.TYPE_WIFI else ConnectivityManager.TYPE_MOBILE
        // Both the legacy NetworkInfo and the capabilities of the same active network are set, so
        // code reading either sees the same connection.
        shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED))
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(network).setNetworkCapabilities(network.activeNetwork, capabilities)
    }

    /** Taps the download button of [show]'s details sheet and OK in the dialog that follows; returns the sheet. */
    private fun download(activity: MainActivity, show: ch.talronor.tv.entities.remote.Show): DetailsFragment {
        // Notification permission is granted up front, so the download notification can be posted
        // and later read back.
        shadowOf(Host.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        activity.showDetails(show)
        val details = Screens.shown<DetailsFragment>(activity, "FRAGMENT_DETAILS")
        val button = { details.view?.findViewById<Button>(R.id.details_button_download) }
        // The dialog's OK stores the channel's logo: the sheet must have loaded it.
        Host.runUntil { button()?.isShown == true && details.channelImageView.drawable != null }
        button()!!.performClick()
        // The OK button is only clicked once the dialog is actually showing, not merely created.
        Host.runUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        return details
    }

    /** Starts the download service as the system does on the app's request (the host leaves that to the test). */
    private fun startService(): DownloadManager {
        var add: Intent? = null
        // nextStartedService removes each intent it returns. The found ADD intent is therefore
        // kept in add across polls, and other started services taken on the way are dropped.
        Host.runUntil { add = add ?: generateSequence { shadowOf(Host.app).nextStartedService }.firstOrNull { it.action == DownloadService.ACTION_ADD_DOWNLOAD }; add != null }
        // startCommand(0, 1) passes no flags and start id 1, which delivers the ADD request to the
        // freshly created service.
        Robolectric.buildService(MyDownloadService::class.java, add).create().startCommand(0, 1)
        return MyDownloadService.getDownloadManager(Host.app)
    }

    @Before
    fun forgetTheDownloadManager() {
        // The app makes one download manager per process, on the first test's network; each test gets its own.
        MyDownloadService::class.java.getDeclaredField("downloadManager").apply { isAccessible = true }.set(null, null)
        MyDownloadService.setCache(null)
        (DownloadService::class.java.getDeclaredField("downloadManagerHelpers").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    @Test
    fun aPastShowDownloadedFromItsSheetIsStoredListedNotifiedAndPlaysOffline() {
        online(wifi = true)
        val activity = MainScreen.start()
        // The two tests use different shows (1 here, 2 below), so each download has its own id.
        val show = MainScreen.show("ch-kids", -1, 1)
        val details = download(activity, show)
        val manager = startService()
        // A larger limit is passed here than to the other waits, since the whole download has to
        // finish.
        assertTrue(Host.runUntil(30_000) { manager.downloadIndex.getDownload(show.id)?.state == Download.STATE_COMPLETED })
        // Stored with its show, listed as done in the recordings tab's downloads, and notified.
        assertEquals(show.title, await { DownloadRepository.getInstance(Host.app).database!!.showDownloadDao.findById(show.id) }!!.toShow().show.title)
        val downloads = RecordingViewModel(Host.app).downloads
        // The downloads list must hold exactly one entry for this show, in the completed state.
        assertTrue(Host.runUntil { downloads.value?.singleOrNull { it.id == show.id }?.downloadState == Download.STATE_COMPLETED })
        val notifications = shadowOf(Host.app.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals(activity.getString(R.string.download_notification_downloaded, show.title),
            notifications.single { it.smallIcon.resId == R.drawable.ic_details_download_done }.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString())
        // The sheet now plays the download from the device, with the stand-in gone.
        StandInBackend.startOnce().stop()
        val play = details.view!!.findViewById<Button>(R.id.details_button_play)
        Host.runUntil { play.isShown }
        play.performClick()
        val player = { ((activity.findViewById<ViewGroup>(R.id.main_fragment_player).getChildAt(0) as? TvPlayerView)?.player as? ExoPlayer) }
        // The wait accepts ready or an error, then ready is asserted, so an offline read failure
        // shows as a failed assertion instead of a hang.
        Host.runUntil { player()?.let { it.playbackState == Player.STATE_READY || it.playerError != null } == true }
        assertEquals(Player.STATE_READY, player()!!.playbackState)
        // The media URI ends in the show id's own index.m3u8.
        assertTrue(player()!!.currentMediaItem!!.localConfiguration!!.uri.toString().endsWith("/${show.id}/index.m3u8"))
    }

    @Test
    fun onAMobileNetworkAWifiOnlyDownloadWaitsAndSaysSo() {
        online(wifi = false)
        val activity = MainScreen.start()
        val show = MainScreen.show("ch-kids", -1, 2)
        download(activity, show)
        // On the mobile network the warning toast appears when the download is confirmed, before
        // the service is started.
        Host.runUntil { ShadowToast.shownToastCount() > 0 }
        assertEquals(Host.app.getString(R.string.download_warning_no_wifi), ShadowToast.getTextOfLatestToast())
        val manager = startService()
        Host.runUntil { manager.currentDownloads.isNotEmpty() }
        // NETWORK_UNMETERED must be the only unmet requirement. The download stays queued rather
        // than failing.
        assertEquals(Requirements.NETWORK_UNMETERED, manager.notMetRequirements)
        assertEquals(Download.STATE_QUEUED, manager.currentDownloads.single { it.request.id == show.id }.state)
    }
}
