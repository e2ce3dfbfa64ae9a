package soldevik

import androidx.leanback.widget.HorizontalGridView
import app.repository.HomeFeedRepository
import com.talronor.player.R
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.Host

@RunWith(RobolectricTestRunner::class)
class HomeFragmentTest {
    private lateinit var activity: ch.talronor.tv.ui.MainActivity
    private val home get() = MainScreen.home(activity)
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
        // The recordings row's cards carry the titles of alice's recordings at the stand-in.
        assertTrue(titles.toString(), Host.runUntil { titles.containsAll(listOf("The Quiet Harbour", "Morning News")) })
    }

    @Test
    fun feedSwitchedOffDisappearsAndComesBackWhenSwitchedOn() {
        val repository = HomeFeedRepository.getInstance(Host.app)
        val feed = repository.getFeeds().first()
        val title = feed.getTitle(activity)
        MainScreen.await { repository.toggleFeed(Host.app, feed.feedId, feed.arg) }
        home.onShown()
        assertTrue(Host.runUntil { !titles.contains(title) })
        MainScreen.await { repository.toggleFeed(Host.app, feed.feedId, feed.arg) }
        home.onShown()
        assertTrue(Host.runUntil { titles.contains(title) })
        assertFalse(repository.needsReload)
    }
}
