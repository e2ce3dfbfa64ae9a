/*
 * Builds a fresh MainActivity for each test through LiveScreens. It starts the backend, logs in,
 * clears the process-wide repository caches and runs an optional hook that can change backend data
 * before anything reloads. It then refreshes the home feeds, removes the fragments of the activity
 * the last call built and sets up a new one. LiveScreens also reads the private list a grid page
 * shows, waits for a grid's first card and opens a tagged fragment. LiveScreensTest uses these
 * helpers on the live screen (order and usage tabs, card click and long press) and on the channels
 * screen.
 */
package soldevik

import app.repository.HomeFeedRepository
import android.os.Looper
import android.view.View
import androidx.fragment.app.Fragment
import androidx.leanback.widget.VerticalGridView
import app.backend.BackendClient
import app.channel.ChannelRepository
import app.repository.ExtrasRepository
import app.repository.LiveRepository
import app.repository.RecordingRepository
import ch.talronor.tv.entities.remote.Show
import fragments.ChannelUniverseFragment
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertNotNull
import ch.talronor.tv.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testing.Host

/** MainActivity as the app builds it. */
object LiveScreens {
    /**
     * Runs every task on the main looper that is due now.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Kept across tests, since the object lives for the whole process; the next mainActivity call
     * uses it to strip the old screen's fragments.
     */
    private var previous: org.robolectric.android.controller.ActivityController<MainActivity>? = null

    /**
     * before runs after the caches are cleared but before the home feeds reload and the activity
     * is built, so data it writes is what the new screen loads.
     */
    fun mainActivity(user: String, pass: String, before: () -> Unit = {}): MainActivity {
        Host.backend()
        Host.login(user, pass)
        // The repositories are process-wide; a previous test's cache must not answer this one.
        val app = Host.app
        LiveRepository.get(app).invalidateCache()
        // runBlocking because these two calls are suspend functions.
        runBlocking { ChannelRepository.getInstance(app).invalidateCache(true); RecordingRepository.getInstance(app).reloadShows(false) }
        ExtrasRepository.getInstance(app).invalidateCache()
        before()
        MainScreen.await { HomeFeedRepository.getInstance(app).invalidate(app, false) }
        // The previous test's screens go (its stop needs Crashlytics, which the host lacks), so their observers don't run on.
        previous?.get()?.supportFragmentManager?.let { fm -> fm.fragments.forEach { runCatching { fm.beginTransaction().remove(it).commitNowAllowingStateLoss() } } }
        // setup() brings the activity through create, start and resume.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        previous = controller
        idle()
        return controller.get()
    }

    /** What a grid page shows now (the list the screen handed it last). */
    fun displayed(page: Any): List<Show> {
        // getDeclaredField only searches the page's own class, not its superclasses; a page
        // without a shows field throws NoSuchFieldException.
        val field = page.javaClass.getDeclaredField("shows").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        return (field.get(page) as List<Show>?) ?: emptyList()
    }

    fun card(grid: VerticalGridView?): View? {
        // With a null grid the count stays 0, the wait runs until runUntil stops, and null is
        // returned.
        Host.runUntil { (grid?.childCount ?: 0) > 0 }
        return grid?.getChildAt(0)
    }

    /**
     * Builds the service from the app's backend settings on each access.
     */
    val service get() = BackendClient.Factory.obtain(Host.app.backendSettings).service

    /**
     * inline with reified T so the found fragment can be cast to T; a fragment of another type
     * throws ClassCastException.
     */
    inline fun <reified T : Fragment> open(activity: MainActivity, tag: String, show: ch.talronor.tv.entities.remote.Show? = null): T {
        activity.navigateTo(tag, show)
        Host.runUntil { activity.supportFragmentManager.findFragmentByTag(tag)?.view != null }
        return activity.supportFragmentManager.findFragmentByTag(tag) as T
    }
}

@RunWith(RobolectricTestRunner::class)
class LiveScreensTest {
    private lateinit var activity: MainActivity

    private fun live(): ChildLiveFragment {
        val live = LiveScreens.open<ChildLiveFragment>(activity, "MOBILE_MENU_LIVE")
        // Waits on the last page only, before returning the live fragment.
        Host.runUntil { LiveScreens.displayed(live.allFragments.last()).isNotEmpty() }
        return live
    }

    @Test
    fun liveScreenListsEveryChannelWithTheShowOnAir() {
        activity = LiveScreens.mainActivity("alice", "alice-pass")
        val order = LiveScreens.displayed(live().allFragments[0])
        // ch-premium is neither mobile-playable nor readable: the readable-only filter drops it.
        assertEquals(listOf("ch-news", "ch-movies", "ch-kids", "ch-sport", "ch-docu"), order.map { it.channelEpg })
        // Every entry is the show on air now.
        assertTrue(order.all { it.isCurrent() })
    }

    @Test
    fun orderTabFollowsTheSavedLineup() {
        activity = LiveScreens.mainActivity("alice", "alice-pass") {
            // Lineup positions 1 to 6; the expected order follows them, with ch-premium dropped by
            // the readable-only filter.
            runBlocking { LiveScreens.service.updateLineup(mapOf("ch-docu" to 1, "ch-sport" to 2, "ch-kids" to 3, "ch-movies" to 4, "ch-news" to 5, "ch-premium" to 6)) }
        }
        val order = LiveScreens.displayed(live().allFragments[0])
        assertEquals(listOf("ch-docu", "ch-sport", "ch-kids", "ch-movies", "ch-news"), order.map { it.channelEpg })
    }

    @Test
    fun usageTabPutsTheMostWatchedChannelFirst() {
        activity = LiveScreens.mainActivity("alice", "alice-pass")
        val live = live()
        // Two periods: the order tab at index 0 and the usage tab at index 1.
        assertEquals(2, live.periodNames.size)
        // alice's playtime: ch-movies 12600, ch-news 5400, ch-sport 3600, the others 0.
        assertEquals(listOf("ch-movies", "ch-news", "ch-sport"), LiveScreens.displayed(live.allFragments[1]).take(3).map { it.channelEpg })
    }

    @Test
    fun clickOnALiveCardOpensTheShowSheet() {
        activity = LiveScreens.mainActivity("alice", "alice-pass")
        // The first card of the order tab, which is ch-news per the first test.
        val card = LiveScreens.card(live().allFragments[0].gridView)
        assertNotNull(card)
        card!!.performClick()
        Host.runUntil { activity.supportFragmentManager.findFragmentByTag("FRAGMENT_DETAILS") != null }
        assertTrue(activity.supportFragmentManager.findFragmentByTag("FRAGMENT_DETAILS") is DetailsFragment)
    }

    @Test
    fun longPressOnALiveCardPlaysTheChannelLive() {
        activity = LiveScreens.mainActivity("alice", "alice-pass")
        val card = LiveScreens.card(live().allFragments[0].gridView)
        card!!.performLongClick()
        Host.runUntil { activity.currentAsset != null }
        // A long press plays the channel, so currentAsset becomes set.
        assertEquals("ch-news", activity.currentAsset?.channelEpg)
    }

    /** The channels screen of alice's main screen, once its channels are shown. */
    private fun channels(): ChildChannelFragment {
        // Builds its own activity and stores it in the activity field, so tests calling channels()
        // need no other setup.
        activity = LiveScreens.mainActivity("alice", "alice-pass")
        val channels = LiveScreens.open<ChildChannelFragment>(activity, "MOBILE_MENU_CHANNELS")
        Host.runUntil { LiveScreens.displayed(channels.allFragments[0]).isNotEmpty() }
        return channels
    }

    @Test
    fun clickOnAChannelOpensItsUniverseWithItsShows() {
        val channels = channels()
        LiveScreens.card(channels.allFragments[0].gridView)!!.performClick()
        Host.runUntil { activity.supportFragmentManager.findFragmentByTag("MOBILE_MENU_CHANNEL_UNIVERSE")?.view != null }
        val universe = activity.supportFragmentManager.findFragmentByTag("MOBILE_MENU_CHANNEL_UNIVERSE") as ChannelUniverseFragment
        // single() throws unless the universe holds exactly one ChannelPageFragment.
        val page = universe.childFragmentManager.fragments.filterIsInstance<ChannelPageFragment>().single()
        Host.runUntil { LiveScreens.displayed(page).isNotEmpty() }
        val shows = LiveScreens.displayed(page)
        // The show on air now, on the channel clicked.
        assertEquals(1, shows.size)
        assertTrue(shows.all { it.channelEpg == "ch-news" && it.isCurrent() })
    }

    @Test
    fun longPressOnAChannelPlaysIt() {
        val channels = channels()
        LiveScreens.card(channels.allFragments[0].gridView)!!.performLongClick()
        Host.runUntil { activity.currentAsset != null }
        // The first channel card is ch-news, as on the live screen.
        assertEquals("ch-news", activity.currentAsset?.channelEpg)
    }
}
