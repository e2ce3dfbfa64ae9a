/*
 * Checks the catalogue repositories against the test backend with alice logged in, and logs out
 * after each test. Loads run through await, and values that LiveData publishes later are polled
 * with Host.runUntil.
 */
package app.repository

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.Host
import testing.await
import testing.freshLogin
import testing.logOut

/** Radios, the VOD menu and streams, people suggestions, bookmarks: what the home and people screens list. */
@RunWith(RobolectricTestRunner::class)
class CatalogueRepositoriesTest {
    @Before
    fun logIn() {
        Host.backend()
        freshLogin("alice", "alice-pass")
    }

    @After
    fun leave() = logOut()

    @Test
    fun favouriteRadiosAreTheRestoredOnes() {
        val radios = RadioRepository.getInstance(Host.app)
        await {
            // "radio-gone" is restored next to a known radio, and the check below expects only
            // "radio-pop" among the favourites.
            radios.restoreRadios(listOf("radio-pop", "radio-gone"))
            radios.loadFreshFavoriteRadios()
        }
        assertEquals(listOf("radio-pop"), radios.favoriteRadios.value!!.map { it.showId })
    }

    @Test
    fun theVodMenuStartsWithSearchAndTheLibrary() {
        val vod = VodExtrasRepository.getInstance(Host.app)
        await { vod.refresh(Host.app) }
        assertTrue(Host.runUntil { vod.extras.value!!.menu.isNotEmpty() })
        // SEARCH and VIDEO_LIBRARY come first, followed by the three categories in the expected
        // order.
        assertEquals(listOf("SEARCH", "VIDEO_LIBRARY", "films", "series", "kids"), vod.extras.value!!.menu.map { it.menuId })
    }

    @Test
    fun aStoppedVodStreamKeepsItsBookmark() {
        val vod = VodExtrasRepository.getInstance(Host.app)
        assertTrue(await { VodRepository.getInstance(Host.app).stopStream(Host.app, "vod-202", 300) })
        // The stop position, 300, must show up as the bookmark of vod-202 in the VOD extras.
        assertTrue(Host.runUntil { vod.extras.value!!.bookmarks["vod-202"] == 300 })
    }

    @Test
    fun peopleSuggestionsLeaveOutTheFavourites() {
        val people = PeopleRepository.obtain(Host.app)
        await {
            people.restorePeople(Host.app, listOf("Tom Keller"))
            people.resetPeopleTimestamp()
            people.loadPeopleSuggestions()
        }
        assertTrue(Host.runUntil { people.people.value != null })
        assertEquals(5, people.people.value!!.size)
        assertFalse(people.people.value!!.any { it.name == "Tom Keller" })
    }

    @Test
    fun aBookmarkIsSentAndComesBackWithTheExtras() {
        val extras = ExtrasRepository.getInstance(Host.app)
        extras.invalidateCache()
        // Waits until the extras load with their single bookmark, whose id is used again below.
        assertTrue(Host.runUntil { extras.bookmarksLiveData.value?.size == 1 })
        val id = extras.bookmarksLiveData.value!!.keys.single()
        val local = extras.extrasLiveData.value
        extras.setBookmark(id, 600)
        // A poll passes only when a new extras object holds 600. Otherwise it invalidates the
        // cache and returns false, so each round asks for a reload.
        assertTrue(Host.runUntil {
            (extras.extrasLiveData.value !== local && extras.extrasLiveData.value!!.bookmarks[id] == 600) ||
                run { extras.invalidateCache(); false }
        })
    }
}
