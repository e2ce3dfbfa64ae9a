package soldevik

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.epg.EpgIndex
import ch.talronor.tv.entities.remote.Channel
import ch.talronor.tv.entities.remote.Show
import ch.talronor.tv.ui.MainActivity
import ch.talronor.tv.ui.epg.EPGView
import com.talronor.player.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testing.Host

/** The TV guide as the bottom navigation opens it, over the stand-in's FlatBuffers parts. */
@RunWith(RobolectricTestRunner::class)
class GuideTVFragmentTest {
    private lateinit var activity: MainActivity
    private lateinit var epg: EPGView

    @Before
    fun openGuide() {
        Host.backend()
        Host.login("alice", "alice-pass")
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Host.runUntil { true }
        activity.bottomNav!!.selectedItemId = R.id.navigation_guidetv
        Host.runUntil { activity.supportFragmentManager.findFragmentByTag("MOBILE_MENU_GUIDETV")?.view != null }
        epg = activity.findViewById(R.id.guidetv_epg)
        Host.runUntil { channels().isNotEmpty() }
        frames { loaded().any { it.findProgramIndex("ch-news", System.currentTimeMillis()) != -1 } }
    }

    /** The host draws nothing by itself: frames are drawn (scrolling, requesting parts) until [done]. */
    private fun frames(done: () -> Boolean) {
        val canvas = android.graphics.Canvas()
        Host.runUntil {
            // As the parent draws it: translated by the view's scroll.
            canvas.save(); canvas.translate(-epg.scrollX.toFloat(), -epg.scrollY.toFloat()); epg.draw(canvas); canvas.restore()
            done()
        }
    }

    private fun <T> field(name: String): T =
        EPGView::class.java.getDeclaredField(name).apply { isAccessible = true }.get(epg) as T

    private fun channels(): List<Channel> = field("channels")
    private fun loaded(): List<EpgIndex> = field<List<EpgIndex>>("chunkHelpers").filter { it.isLoaded() }

    /** Where time t lies on the row of a channel, in view coordinates. */
    private fun touch(channel: Int, t: Long, action: Int, downTime: Long): MotionEvent {
        val msPerPixel: Long = field("msPerPixel")
        val startTime: Long = field("startTime")
        val left = EPGView::class.java.getDeclaredMethod("calculateShowsHitArea").apply { isAccessible = true }
            .invoke(epg) as android.graphics.Rect
        val x = ((t - startTime) / msPerPixel - epg.scrollX + left.left).toFloat()
        val rowHeight: Int = field("rowHeight"); val rowGap: Int = field("rowGap"); val header: Int = field("headerHeight")
        val y = (header + channel * (rowHeight + rowGap) + rowHeight / 2 - epg.scrollY).toFloat()
        return MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0)
    }

    private fun longPress(channel: Int, t: Long) {
        val down = SystemClock.uptimeMillis()
        epg.dispatchTouchEvent(touch(channel, t, MotionEvent.ACTION_DOWN, down))
        // Task by task up to the long press, before the details fragment it commits runs.
        repeat(100) { if (activity.showLiveData.value == null) shadowOf(Looper.getMainLooper()).runOneTask() }
        epg.dispatchTouchEvent(touch(channel, t, MotionEvent.ACTION_UP, down))
    }

    @Test
    fun guideOpensOnNowWithTheChannelsAndTheirCurrentShows() {
        val now = System.currentTimeMillis()
        val visibleStart: Long = field("visibleStart"); val visibleEnd: Long = field("visibleEnd")
        // Readable channels only by default: ch-premium has no live stream for mobiles.
        assertEquals(listOf("ch-news", "ch-movies", "ch-kids", "ch-sport", "ch-docu"), channels().map { it.channelEpg })
        val chunk = loaded().first { it.findProgramIndex("ch-news", now) != -1 }
        val program = chunk.getProgram("ch-news", chunk.findProgramIndex("ch-news", now))
        assertTrue(program.start <= now && now <= program.stop)
        assertTrue(now in visibleStart..visibleEnd)
    }

    @Test
    fun longPressOnAShowOpensItsDetails() {
        val now = System.currentTimeMillis()
        longPress(1, now)
        // MainActivity.showDetails sets the sheet's show, then commits the DetailsFragment, which
        // SheetsTest covers.
        val show = activity.showLiveData.value!!
        assertEquals("ch-movies", show.channelEpg)
        assertTrue(show.isCurrent())
    }

    @Test
    fun tapOnTheShowOnAirPlaysItsChannelLive() {
        // The last row: its whole height takes taps, below the header as it is drawn.
        val down = SystemClock.uptimeMillis()
        epg.dispatchTouchEvent(touch(4, System.currentTimeMillis(), MotionEvent.ACTION_DOWN, down))
        epg.dispatchTouchEvent(touch(4, System.currentTimeMillis(), MotionEvent.ACTION_UP, down))
        assertEquals(4, field<Int?>("highlightedChannel"))
        Host.runUntil { activity.currentAsset != null }
        assertEquals("ch-docu", activity.currentAsset!!.channelEpg)
        assertTrue(activity.currentAsset!!.isLive)
    }

    @Test
    fun readableChannelsOnlyOffShowsTheChannelsWithoutLiveStream() {
        val settings = app.repository.SettingsRepository.getInstance(activity)
        testing.await { settings.getSettings(); settings.saveReadableChannelOnly(false) }
        Host.runUntil { channels().size == 6 }
        assertEquals("ch-premium", channels().last().channelEpg)
    }

    @Test
    fun tomorrowOnTheDateStripMovesTheGuideToTomorrow() {
        val strip = activity.findViewById<RecyclerView>(R.id.guidetv_recyclerview_datepicker)
        Host.runUntil { strip.findViewHolderForAdapterPosition(8) != null }
        strip.findViewHolderForAdapterPosition(8)!!.itemView.performClick()
        // The guide keeps the time of day that it shows (just after midnight, that of the day before).
        val zurich = java.time.ZoneId.of("Europe/Zurich")
        val tomorrow = java.time.LocalDate.now(zurich).plusDays(1)
        val day = { t: Long -> java.time.Instant.ofEpochMilli(t).atZone(zurich).toLocalDate() }
        val shown = { start: Long -> day(start) == tomorrow && loaded().any { it.findProgramIndex("ch-news", start) != -1 } }
        frames { shown(field("visibleStart")) }
        assertTrue(shown(field("visibleStart")))
    }
}
