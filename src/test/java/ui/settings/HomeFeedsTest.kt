/*
 * Checks that tapping a row of the manage-home feed list adds or removes that feed in
 * HomeFeedRepository. Each test logs in and starts the main screen. recycler() then navigates to a
 * screen by tag and lays out its list so that rows exist to tap.
 */
package ui.settings

import androidx.recyclerview.widget.RecyclerView
import app.repository.HomeFeedRepository
import ch.talronor.tv.ui.MainActivity
import com.talronor.player.R
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.Host

/** The home feeds, from my account → manage home: which feeds show. */
@RunWith(RobolectricTestRunner::class)
class HomeFeedsTest {
    private lateinit var activity: MainActivity
    private val feeds get() = HomeFeedRepository.getInstance(Host.app)

    @Before
    fun login() {
        Host.backend()
        Host.login("alice", "alice-pass")
        activity = Screens.main()
    }

    private fun recycler(tag: String): RecyclerView {
        val screen = Screens.open<androidx.fragment.app.Fragment>(activity, tag)
        val recycler = screen.requireView().findViewById<RecyclerView>(R.id.recycler_view)
        // The main screen is never made visible, so the list is measured and given a 1080 by 5000
        // pixel frame by hand, which lets it create its rows.
        recycler.measure(0, 0); recycler.layout(0, 0, 1080, 5000)
        Host.runUntil { recycler.childCount > 0 }
        return recycler
    }

    @Test
    fun tappingAFeedRowTogglesTheFeed() {
        val row = recycler("MOBILE_MENU_HOMECHOICE").getChildAt(0)
        val feedId = recycler("MOBILE_MENU_HOMECHOICE").adapter!!.getItemId(0).toInt()
        val before = feeds.indexOfFeedId(feedId)
        row.findViewById<android.view.View>(R.id.homechoice_item_layout_root).performClick()
        // indexOfFeedId gives -1 for a feed that is not shown. The test waits until that state
        // flips: for example, a feed that was absent (-1) must reach some index.
        Host.runUntil { (feeds.indexOfFeedId(feedId) == -1) != (before == -1) }
        assertNotEquals(before == -1, feeds.indexOfFeedId(feedId) == -1)
    }
}
