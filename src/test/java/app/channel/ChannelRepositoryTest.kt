/*
 * Runs ChannelRepository against the test backend from Host. Each test starts with a fresh login
 * and a cleared channel cache and ends with a logout. The tests cover the default channel order
 * and its Room copy, a saved order and its reset, a refused token that sends the app back to
 * LoginActivity, and a user whose reorder is refused.
 */
package app.channel

import app.repository.DownloadRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testing.Host
import testing.await
import testing.freshLogin
import testing.logOut

/** Channels: the list for the first box, its copy in Room, the user's order saved and reset. */
@RunWith(RobolectricTestRunner::class)
class ChannelRepositoryTest {
    /**
     * This is a getter, so each use goes through await and getInstance again.
     */
    private val repository get() = await { ChannelRepository.getInstance(Host.app) }

    @Before
    fun logIn() {
        Host.backend()
        freshLogin("alice", "alice-pass")
        repository.invalidateCache(true)
    }

    @After
    fun leave() = logOut()

    @Test
    fun channelsLoadAndAreKeptInTheDatabase() {
        val channels = await { repository.getChannels() }!!
        assertEquals(listOf("ch-news", "ch-movies", "ch-kids", "ch-sport", "ch-docu", "ch-premium"), channels.map { it.channelEpg })
        assertEquals(listOf("ott", "dvb-c"), channels[1].transportTypes)
        val stored = await { DownloadRepository.getInstance(Host.app).database!!.channelDao.getAll() }
        assertEquals(channels.map { it.channelEpg }, stored.map { it.epgId })
    }

    @Test
    fun aSavedOrderComesBackAndAResetRestoresTheDefault() {
        // mapOf keeps insertion order, so keys lists the channels by their new rank, 1 to 6, which
        // is the order expected back.
        val order = mapOf("ch-docu" to 1, "ch-news" to 2, "ch-kids" to 3, "ch-movies" to 4, "ch-sport" to 5, "ch-premium" to 6)
        assertTrue(await { repository.orderChannels(order) })
        assertEquals(order.keys.toList(), await { repository.getChannels() }!!.map { it.channelEpg })
        assertTrue(await { repository.resetChannels() })
        assertEquals(listOf("ch-news", "ch-movies", "ch-kids", "ch-sport", "ch-docu", "ch-premium"),
            await { repository.getChannels() }!!.map { it.channelEpg })
    }

    @Test
    fun aRefusedTokenDropsTheChannelsAndReturnsToTheLogin() {
        Host.backend()
        // Earlier started activities are cleared so that the final check sees only the activity
        // this request starts.
        shadowOf(Host.app).clearNextStartedActivities()
        await { repository.getChannels() }
        assertEquals(2, ChannelRemoteRepository.getInstance(Host.app).loadState)
        assertEquals(null, repository.channelsLive.value)
        assertEquals("ch.talronor.tv.ui.LoginActivity", shadowOf(Host.app).nextStartedActivity?.component?.className)
    }

    @Test
    fun aUserWithoutTheLineupPermissionCannotReorder() {
        freshLogin("carol", "carol-pass")
        // Without this, the channels cached for alice's login could answer carol's requests.
        repository.invalidateCache(true)
        assertFalse(await { repository.orderChannels(mapOf("ch-docu" to 1, "ch-news" to 2)) })
        // ch-news still comes first, so the refused order left the default untouched.
        assertEquals("ch-news", await { repository.getChannels() }!!.first().channelEpg)
    }
}
