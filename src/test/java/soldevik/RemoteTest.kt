package soldevik

import android.view.KeyEvent
import android.view.View
import android.widget.GridView
import android.widget.SeekBar
import androidx.viewpager.widget.ViewPager
import app.profile.ProfileRepository
import app.services.PrefSettingsManager
import ch.talronor.tv.ui.MainActivity
import com.google.android.material.appbar.MaterialToolbar
import com.talronor.player.R
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowToast
import stubs.box.StandInBox
import testing.Host

@RunWith(RobolectricTestRunner::class)
class RemoteTest {
    /**
     * Nullable so that stopBox() and startBox() stop only a box that was actually started.
     */
    private var box: StandInBox? = null
    private lateinit var activity: MainActivity

    @Before
    fun login() {
        // Resets the backend to its data before logging in, so the profile and selected box are
        // the same in every test.
        Host.backend()
        Host.login("alice", "alice-pass")
        // The phone is on the Wi-Fi of the box (Robolectric's default Wi-Fi is disconnected).
        val cm = Host.app.getSystemService(android.net.ConnectivityManager::class.java)
        // Marks the Wi-Fi network connected, since the remote is only used on the box's network.
        org.robolectric.Shadows.shadowOf(cm).setNetworkInfo(android.net.ConnectivityManager.TYPE_WIFI,
            org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED))
    }

    @After
    fun stopBox() {
        box?.stop()
    }

    /** The user's box, at the address and with the credentials its profile gives (or another password). */
    private fun startBox(password: String? = null): StandInBox {
        // Stops the earlier box first, so a test can restart the box with other credentials and
        // keep a single one running.
        box?.stop()
        val b = ProfileRepository.getInstance(Host.app).getSelectedBox()!!
        // Uses the profile's address, username and app ids; only the password can be replaced,
        // which lets a test make the box refuse the app.
        return StandInBox.start(b.ipAddress, b.username, password ?: b.password, b.applications!!.map { it.appId }).also { box = it }
    }

    private fun remoteItem() = activity.findViewById<MaterialToolbar>(R.id.main_toolbar).menu.findItem(R.id.action_remote)

    /** Leaves the remote with Back and opens it again. */
    private fun reopenRemote(): RemoteFragment {
        // Back pops the remote; the wait makes sure it is really gone before it is opened anew, so
        // the new fragment reads its state from scratch.
        activity.supportFragmentManager.popBackStack()
        Host.runUntil { activity.supportFragmentManager.findFragmentByTag("MOBILE_MENU_REMOTE") == null }
        return openRemote()
    }

    /** Opens the remote from the toolbar's button, once the box has answered and the button shows. */
    private fun openRemote(): RemoteFragment {
        // The remote button only shows after the box has answered, so opening it earlier would
        // select a hidden item.
        Host.runUntil { remoteItem()?.isVisible == true }
        activity.onOptionsItemSelected(remoteItem())
        val remote: RemoteFragment = Screens.shown(activity, "MOBILE_MENU_REMOTE")
        Host.runUntil { remote.view != null }
        return remote
    }

    private fun tap(remote: RemoteFragment, id: Int) {
        // Clicks the view as a user tap would, reaching the fragment's click listener.
        remote.requireView().findViewById<View>(id).performClick()
    }

    private fun commands(count: Int): List<String> {
        // Waits for at least [count] commands but returns all of them, so an unexpected extra
        // command makes the equality checks fail.
        Host.runUntil { box!!.commands().size >= count }
        return box!!.commands()
    }

    @Test
    fun pressedKeysReachTheBoxInOrder() {
        startBox()
        activity = Screens.main()
        val remote = openRemote()
        tap(remote, R.id.remote_button_5)
        // Waiting for the first command before the second tap keeps the order the box sees
        // deterministic.
        Host.runUntil { box!!.commands().size == 1 }
        tap(remote, R.id.remote_button_ok)
        assertEquals(listOf("key:5", "key:ok"), commands(2))
        // The box records the key before its answer reaches the app, which keeps the status then.
        Host.runUntil { ProfileRepository.getInstance(Host.app).getSelectedBox()!!.lastStatusCode == 200 }
        assertEquals(200, ProfileRepository.getInstance(Host.app).getSelectedBox()!!.lastStatusCode)
    }

    @Test
    fun typedCharactersReachTheBoxAsKeyboardKeys() {
        startBox()
        activity = Screens.main()
        openRemote()
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A))
        assertEquals(listOf("kbkey:0x61"), commands(1))
    }

    @Test
    fun theVolumeBarSetsTheBoxVolumeAndTheRemoteReadsItBack() {
        startBox()
        activity = Screens.main()
        var remote = openRemote()
        // Setting the progress fires the bar's change listener, as dragging it would.
        remote.requireView().findViewById<SeekBar>(R.id.remote_bottom_seekbar_volume).progress = 30
        assertEquals(listOf("volume:30:0"), commands(1))
        // Reopening makes the remote read the volume back from the box rather than keep its own
        // value.
        remote = reopenRemote()
        val bar = remote.requireView().findViewById<SeekBar>(R.id.remote_bottom_seekbar_volume)
        Host.runUntil { bar.progress == 30 }
        assertEquals(30, bar.progress)
    }

    @Test
    fun muteTogglesTheBoxAndTheRemoteReadsTheState() {
        startBox()
        activity = Screens.main()
        val remote = openRemote()
        tap(remote, R.id.remote_bottom_iv_mute)
        assertEquals(listOf("key:mute"), commands(1))
        // Checks the box's state, not only that the key was sent.
        assertEquals(true, box!!.muted())
    }

    @Test
    fun theLastPageOfTheRemoteIsKept() {
        startBox()
        activity = Screens.main()
        var remote = openRemote()
        tap(remote, R.id.remote_viewpager_next)
        // The page is kept in the preferences; the wait ensures it is stored before the remote is
        // closed.
        Host.runUntil { runBlocking { PrefSettingsManager(Host.app).lastRemotePage.first() } == 1 }
        remote = reopenRemote()
        val pager = remote.requireView().findViewById<ViewPager>(R.id.viewpager)
        Host.runUntil { pager.currentItem == 1 }
        assertEquals(1, pager.currentItem)
    }

    @Test
    fun aBoxThatRefusesItsPasswordHidesTheRemote() {
        startBox(password = "wrong")
        activity = Screens.main()
        // Zero means no answer yet; waits until the box has answered the app at all.
        Host.runUntil { ProfileRepository.getInstance(Host.app).getSelectedBox()!!.lastStatusCode != 0 }
        // The refused password leaves -1 as the status, and the remote button stays hidden.
        assertEquals(-1, ProfileRepository.getInstance(Host.app).getSelectedBox()!!.lastStatusCode)
        assertFalse(remoteItem().isVisible)
    }

    @Test
    fun anAppOpenedFromTheAppsPageReachesTheBox() {
        startBox()
        activity = Screens.main()
        val remote = openRemote()
        // A fake menu item is enough, since the fragment looks only at its id.
        remote.onOptionsItemSelected(RoboMenuItem(R.id.action_apps))
        val apps: AppsFragment = Screens.shown(activity, "MOBILE_MENU_REMOTE_APPS")
        Host.runUntil { apps.view != null }
        val grid = apps.requireView().findViewById<GridView>(R.id.apps_gridview)
        // Builds the first cell's view from the adapter and clicks it, as a tap on the first app.
        grid.performItemClick(grid.adapter.getView(0, null, grid), 0, 0)
        assertEquals(listOf("open:guide"), commands(1))
    }

    @Test
    fun aKeyTheBoxRefusesShowsTheRequestErrorAndKeepsTheStatus() {
        startBox()
        activity = Screens.main()
        val remote = openRemote()
        // Restarts the box with another password while the remote stays open, so the next key is
        // refused.
        startBox(password = "changed")
        tap(remote, R.id.remote_button_5)
        Host.runUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(activity.getString(R.string.error_request), ShadowToast.getTextOfLatestToast())
        // The refused request's status is kept, and the box recorded no command.
        assertEquals(401, ProfileRepository.getInstance(Host.app).getSelectedBox()!!.lastStatusCode)
        assertEquals(emptyList<String>(), box!!.commands())
    }
}
