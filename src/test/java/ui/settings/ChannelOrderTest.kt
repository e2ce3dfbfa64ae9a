/*
 * Drives the channel order screen inside the real MainActivity and checks its effect on the
 * backend's lineup and on ChannelRepository's live list. The @Before step logs in, waits for the
 * repository's channels, then opens my account and taps its channel order row, so each test starts
 * on a shown ChannelOrderFragment. lineup() is the reference: it reads the backend's channels,
 * sorts them by number and keeps their EPG ids, and each test compares it before and after an
 * action. Leaving with a changed order asks for confirmation; leaving unchanged does not.
 */
package ui.settings

import android.app.AlertDialog
import testing.await
import android.content.DialogInterface
import androidx.recyclerview.widget.RecyclerView
import app.backend.BackendClient
import app.channel.ChannelRepository
import ch.talronor.tv.ui.MainActivity
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils
import com.talronor.player.R
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.fakes.RoboMenuItem
import testing.Host

/** The channel order (my account → channel order): drag, save to the stand-in, reset. */
@RunWith(RobolectricTestRunner::class)
class ChannelOrderTest {
    private lateinit var activity: MainActivity
    private val service get() = BackendClient.Factory.obtain(Host.app.backendSettings).service
    /**
     * await blocks until the call returns, and the !! fails the test at once if the backend
     * answers without a body.
     */
    private fun lineup() = await { service.getChannels(null, null).body()!!.sortedBy { it.number }.map { it.channelEpg } }

    @Before
    fun openChannelOrder() {
        Host.backend()
        Host.login("alice", "alice-pass")
        activity = Screens.main()
        // The channels must be loaded before the account screen opens, so that later reads of
        // channelsLive through peekInstance do not meet a missing instance.
        Host.runUntil { ChannelRepository.peekInstance()?.channelsLive?.value != null }
        val account = Screens.open<MyAccountFragment>(activity, "MOBILE_MENU_MYACCOUNT")
        account.requireView().findViewById<android.view.View>(R.id.myaccount_textview_channelorder).performClick()
        Host.runUntil { activity.supportFragmentManager.findFragmentByTag("MOBILE_MENU_CHANNELORDER")?.view != null }
    }

    /**
     * This gives null once the fragment has been removed, which is the condition the tests poll
     * for after leaving.
     */
    private fun screen() = activity.supportFragmentManager.findFragmentByTag("MOBILE_MENU_CHANNELORDER") as ChannelOrderFragment?

    @Test
    fun aDraggedChannelIsSavedAndTheLiveListFollows() {
        val before = lineup()
        val recycler = screen()!!.requireView().findViewById<RecyclerView>(R.id.recycler_view)
        @Suppress("UNCHECKED_CAST")
        val adapter = WrapperAdapterUtils.findWrappedAdapter(recycler.adapter, DraggableItemAdapter::class.java) as DraggableItemAdapter<RecyclerView.ViewHolder>
        // What the drag manager calls when the first row is dropped on the third.
        adapter.onMoveItem(0, 2)
        // Together with onMoveItem(0, 2), this leaves the screen's list in the order the expected
        // value below describes.
        adapter.onItemDragFinished(0, 2, true)
        // Back with a changed order opens a confirmation dialog, and its positive button saves the
        // order.
        activity.onBackPressed()
        (Screens.dialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.runUntil { screen() == null }
        // For example, channels A, B, C, D become B, C, A, D: the first one moves to third place,
        // and channels from the fourth on keep their places.
        val expected = listOf(before[1], before[2], before[0]) + before.drop(3)
        assertEquals(expected, lineup())
        // The live list follows the save later than the backend does, so the test waits until its
        // lowest-numbered channel is the former second before comparing the whole list.
        Host.runUntil { ChannelRepository.peekInstance()?.channelsLive?.value?.minByOrNull { it.number }?.channelEpg == before[1] }
        assertEquals(expected, ChannelRepository.peekInstance()!!.channelsLive.value!!.sortedBy { it.number }.map { it.channelEpg })
    }

    @Test
    fun resetRestoresTheOperatorsOrder() {
        val before = lineup()
        // This swaps the first two channels directly through the repository (before[1] at position
        // 1, before[0] at 2), so the reset has an order to undo.
        await { ChannelRepository.getInstance(Host.app).orderChannels(mapOf(before[0] to 2, before[1] to 1)) }
        screen()!!.onOptionsItemSelected(RoboMenuItem(R.id.action_reset))
        (Screens.dialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The reset request completes asynchronously, so the backend is polled until its lineup
        // equals the starting one.
        Host.runUntil { lineup() == before }
        assertEquals(before, lineup())
    }

    @Test
    fun anUnchangedOrderLeavesWithoutAsking() {
        // No drag was made, so back removes the screen straight away, with no dialog to answer.
        activity.onBackPressed()
        Host.runUntil { screen() == null }
        assertEquals(null, screen())
        assertEquals(null, Screens.dialog())
    }
}
