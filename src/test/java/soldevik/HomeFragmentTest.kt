/*
 * Checks MainActivity's home screen, started for alice through MainScreen.start. Each row is read
 * straight from the children of the home constraint layout: a title TextView, followed later by a
 * HorizontalGridView. Tests cover one row per feed and its contents, a card click, a row's "see
 * all", a row reorder kept across a simulated restart, and switching a feed off and on again.
 */
package soldevik

import androidx.leanback.widget.HorizontalGridView
import androidx.recyclerview.widget.RecyclerView
import app.repository.HomeFeedRepository
import ch.talronor.tv.ui.MainActivity
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils
import com.talronor.player.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ui.settings.HomeOrderFragment
import testing.Host

@RunWith(RobolectricTestRunner::class)
class HomeFragmentTest {
    private lateinit var activity: MainActivity
    /**
     * home and titles are getters, so after activity is replaced in aReorderSurvivesARestart they
     * read the new screen.
     */
    private val home get() = MainScreen.home(activity)
    /**
     * Every text under the home view, including card texts, not only row titles.
     */
    private val titles get() = MainScreen.texts(home.view)

    @Before
    fun start() {
        activity = MainScreen.start()
    }

    @Test
    fun homeShowsOneTitledRowPerFeedWithTheStandInsShows() {
        val feeds = HomeFeedRepository.getInstance(Host.app).getFeeds()
        assertTrue(feeds.isNotEmpty())
        feeds.forEach { assertTrue(it.getTitle(activity), titles.contains(it.getTitle(activity))) }
        // The layout's children, in the order they appear in the layout.
        val rows = home.view!!.findViewById<android.view.ViewGroup>(R.id.home_constraintlayout).let { root -> (0 until root.childCount).map { root.getChildAt(it) } }
        // Skips the children before the TextView titled title and takes the next
        // HorizontalGridView. If no TextView has that title, indexOfFirst gives -1 and drop
        // throws.
        val grid = { title: String -> rows.drop(rows.indexOfFirst { it is android.widget.TextView && it.text == title }).first { it is HorizontalGridView } as HorizontalGridView }
        // The recordings row holds alice's started recordings at the stand-in, also those scrolled off screen.
        val recordings = { (androidx.leanback.widget.ItemBridgeAdapter::class.java.getDeclaredField("mAdapter").apply { isAccessible = true }
            .get(grid(feeds.first { it.feedId == 103 }.getTitle(activity)).adapter) as androidx.leanback.widget.ObjectAdapter).let { a -> (0 until a.size()).mapNotNull { (a.get(it) as? ch.talronor.tv.entities.remote.Show)?.title } } }
        // Reads the private mAdapter of the leanback ItemBridgeAdapter, so the check covers every
        // item in the row, not only the views that are bound. Feed 103's row must hold both
        // titles.
        assertTrue(Host.runUntil { recordings().containsAll(listOf("The Quiet Harbour", "Morning News")) })
        // The explore rows show the stand-in's shows of their category: all ("0") and documentaries ("5").
        val cards = { title: String -> MainScreen.texts(grid(title)) }
        // Only feeds with id 105 are checked, and each needs at least one non-empty card text. If
        // there are no such feeds, all() is true.
        assertTrue(Host.runUntil { feeds.filter { it.feedId == 105 }.all { cards(it.getTitle(activity)).any(String::isNotEmpty) } })
    }

    @Test
    fun cardClickOpensThatShowsDetails() {
        // The first row's grid in layout order.
        val grid = home.view!!.findViewById<android.view.ViewGroup>(R.id.home_constraintlayout)
            .let { root -> (0 until root.childCount).map { root.getChildAt(it) } }
            .filterIsInstance<HorizontalGridView>().first()
        // Until the row's data is in, its cards are loading placeholders that ignore a click.
        Host.runUntil { MainScreen.texts(grid.getChildAt(0)).any { it.isNotEmpty() } }
        // Clicks the grid's first card once it carries text.
        grid.getChildAt(0).performClick()
        Host.runUntil { activity.supportFragmentManager.findFragmentByTag("FRAGMENT_DETAILS") != null }
        assertNotNull(activity.supportFragmentManager.findFragmentByTag("FRAGMENT_DETAILS"))
    }

    @Test
    fun seeAllOpensTheRowsTab() {
        // The first row is the live audience row; its "see all" opens the live tab.
        val seeAll = home.view!!.findViewById<android.view.ViewGroup>(R.id.home_constraintlayout).let { root -> (0 until root.childCount).map { root.getChildAt(it) } }
            .first { it is android.widget.TextView && it.text == activity.getString(R.string.home_see_all) }
        seeAll.performClick()
        // Screens.shown returns the fragment under the live tab; it must be a ChildLiveFragment.
        assertTrue(Screens.shown<androidx.fragment.app.Fragment>(activity, "MOBILE_MENU_LIVE") is ChildLiveFragment)
    }

    @Test
    fun aReorderSurvivesARestart() {
        // A lambda, so each call fetches the instance again: after forgetSingletons it returns a
        // new repository that must load the saved order.
        val repository = { HomeFeedRepository.getInstance(Host.app) }
        val before = repository().getFeeds().map { it.getTitle(activity) }
        activity.navigateTo("MOBILE_MENU_HOMEORDER")
        val order: HomeOrderFragment = Screens.shown(activity, "MOBILE_MENU_HOMEORDER")
        val recycler = order.requireView().findViewById<RecyclerView>(R.id.recycler_view)
        // The reorder list holds one item per feed.
        assertEquals(before.size, recycler.adapter!!.itemCount)
        // What the drag manager calls when the first row is dropped on the third.
        (WrapperAdapterUtils.findWrappedAdapter(recycler.adapter, DraggableItemAdapter::class.java) as DraggableItemAdapter<*>).onMoveItem(0, 2)
        // The condition never holds, so this runs the host for its full time and lets the move be
        // saved.
        Host.runUntil { false }
        // A restart: a new process holds none of the app's singletons, and the main screen starts again.
        Screens.forgetSingletons()
        activity = MainScreen.open()
        // Moving item 0 onto item 2 turns [a, b, c, d, …] into [b, c, a, d, …].
        val expected = listOf(before[1], before[2], before[0]) + before.drop(3)
        assertEquals(expected, repository().getFeeds().map { it.getTitle(activity) })
        // Filtering by before keeps only the row titles, dropping card texts, and they must appear
        // in the new order.
        assertEquals(expected, titles.filter { it in before })
    }

    @Test
    fun feedSwitchedOffDisappearsAndComesBackWhenSwitchedOn() {
        val repository = HomeFeedRepository.getInstance(Host.app)
        val feed = repository.getFeeds().first()
        val title = feed.getTitle(activity)
        // toggleFeed runs on the main dispatcher through MainScreen.await; onShown then makes home
        // rebuild its rows.
        MainScreen.await { repository.toggleFeed(Host.app, feed.feedId, feed.arg) }
        home.onShown()
        assertTrue(Host.runUntil { !titles.contains(title) })
        MainScreen.await { repository.toggleFeed(Host.app, feed.feedId, feed.arg) }
        home.onShown()
        assertTrue(Host.runUntil { titles.contains(title) })
        // needsReload is false once home has been shown after the change.
        assertFalse(repository.needsReload)
    }
}
