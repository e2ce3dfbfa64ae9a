/*
 * Creates each home view model directly on the application, as its screen would, with alice logged
 * in to the test backend and her recordings loaded. Most data arrives through LiveData, so the
 * tests start a load and then poll with Host.runUntil until the values appear before asserting on
 * them. Suspend calls go through await. Repositories that cache in LiveData are cleared first
 * wherever a test needs a fresh load.
 */
package app.home

import app.channel.ChannelRepository
import app.repository.ExtrasRepository
import app.repository.LiveRepository
import app.services.PrefSettingsManager
import app.repository.RecordingRepository
import ch.talronor.tv.entities.local.HomeFeed
import ch.talronor.tv.entities.remote.ShowSerie
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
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

/** Each view model of app/home, created as its screen creates it, for alice logged in. */
@RunWith(RobolectricTestRunner::class)
class ViewModelsTest {
    @Before
    fun logIn() {
        Host.backend()
        freshLogin("alice", "alice-pass")
        // Recordings are loaded up front, so the recordings and details tests start from them.
        await { RecordingRepository.getInstance(Host.app).reloadShows(false) }
    }

    @After
    fun leave() = logOut()

    @Test
    fun homeFillsItsRowsForTheFeeds() {
        val viewModel = HomeViewModel(Host.app)
        // The last feed carries category "2", the key looked up later in showsByCategory.
        val feeds = listOf(HomeFeed(104, 1), HomeFeed(106, 2), HomeFeed(115, 3), HomeFeed(105, 4, "2"))
        await { viewModel.loadData(feeds, true) }
        // Polls until all five rows have a value, the category row under key "2".
        assertTrue(Host.runUntil {
            viewModel.mySports.value != null && viewModel.events.value != null &&
                viewModel.exploreCategories.value != null && viewModel.getWatchNextShows().value != null &&
                viewModel.showsByCategory.value?.get("2") != null
        })
        assertEquals(3, viewModel.events.value!!.size)
        assertEquals(listOf("Movies", "Series", "Documentaries", "Sport"), viewModel.exploreCategories.value!!.map { it.name })
        assertTrue(viewModel.showsByCategory.value!!["2"]!!.isNotEmpty())
        assertTrue(viewModel.mySports.value!!.mysportsPackage)
    }

    @Test
    fun liveListsTheShowOnEachChannelWithItsPlaytime() {
        PrefSettingsManager(Host.app).setUserLogin("alice") // as the login screen does
        // Dropping the cache and the last value makes runUntil wait for a load made by this test
        // rather than a value left by another.
        LiveRepository.get(Host.app).apply { invalidateCache(); showsLiveData.value = null }
        val viewModel = LiveViewModel(Host.app)
        viewModel.startAutoRefresh(true)
        assertTrue(Host.runUntil { viewModel.liveShows.value != null })
        // Stopping the refresh keeps it from running on after the test.
        viewModel.stopAutoRefresh()
        assertEquals(listOf("ch-news", "ch-movies", "ch-kids", "ch-sport", "ch-docu", "ch-premium"),
            viewModel.liveShows.value!!.map { it.channelEpg })
        assertEquals(12600, viewModel.liveShows.value!![1].channelPlaytime)
    }

    @Test
    fun recordingsScreenLoadsRecordingsAndQuotas() {
        val viewModel = RecordingViewModel(Host.app)
        viewModel.loadRecordings()
        viewModel.loadQuotas()
        assertTrue(Host.runUntil { viewModel.shows.value != null && viewModel.quotas.value != null })
        assertEquals(3, viewModel.shows.value!!.size)
        assertEquals(600 * 60, viewModel.quotas.value!!.recQuotaMax)
    }

    @Test
    fun serieScreenGetsTheEpisodesOfTheSerie() {
        val serie = await { SerieViewModel(Host.app).getSerie("serie-kitchen") }
        assertTrue(serie.shows.isNotEmpty())
        assertTrue(serie.shows.all { it.showSerieId == "serie-kitchen" })
    }

    @Test
    fun detailsScreenGetsTheShowItsPeopleAndSuggestions() {
        val viewModel = DetailsViewModel(Host.app)
        val channels = await { ChannelRepository.getInstance(Host.app).getChannels() }!!
        // The id comes from alice's recordings: the first plain show on ch-movies, not a serie.
        val id = await { RecordingRepository.getInstance(Host.app).loadShows() }!!
            .first { it !is ShowSerie && it.channelEpg == "ch-movies" }.id
        val show = await { viewModel.getShow(id, null) }!!
        assertEquals("The Quiet Harbour", show.showTitle)
        val people = await { viewModel.getShowPeople(id) }!!
        assertTrue(people.any { it.name == "Jonas Berger" })
        assertNotNull(await { viewModel.getContentToContent(show) })
        assertTrue(channels.isNotEmpty())
    }

    @Test
    fun mySportsScreenLoadsTheEvents() {
        val viewModel = EventViewModel(Host.app)
        viewModel.loadData()
        assertTrue(Host.runUntil { viewModel.events.value != null })
        // The events are compared as a set, so their order does not matter.
        assertEquals(setOf("ev-1", "ev-2", "ev-3"), viewModel.events.value!!.map { it.id }.toSet())
    }

    @Test
    fun exploreScreenLoadsCategoriesAndSearches() {
        val viewModel = ExploreCategoryViewModel(Host.app)
        viewModel.loadData()
        assertTrue(Host.runUntil { viewModel.categories.value?.isNotEmpty() == true })
        // The lowercase query must find a title that starts with a capital letter.
        val found = await { viewModel.search(Host.app, "harbour") }
        assertTrue(found.shows.any { it.showTitle == "The Quiet Harbour" })
    }

    @Test
    fun exploreDetailsScreenLoadsTheShowsOfACategory() {
        val viewModel = ExploreDetailsViewModel(Host.app)
        val channels = await { ChannelRepository.getInstance(Host.app).getChannels() }!!
        // Category "5" is both the argument of the load and the key read back.
        await { viewModel.loadData(channels, "5") }
        assertTrue(Host.runUntil { viewModel.showsByCategory.value?.get("5") != null })
        assertTrue(viewModel.showsByCategory.value!!["5"]!!.isNotEmpty())
    }

    @Test
    fun peopleScreenAddsAFavouriteAndShowsItsShows() {
        val viewModel = PeopleViewModel(Host.app)
        // The favourite is added, checked and then removed again at the end of the test.
        await { viewModel.addFavoritePerson(Host.app, "Tom Keller") }
        assertTrue(viewModel.isFavorite("Tom Keller"))
        val people = await { viewModel.getFavoritePeople("Tom Keller") }!!
        assertEquals("Known for crime series.", people.biography)
        viewModel.loadPeopleShows(Host.app)
        assertTrue(Host.runUntil { viewModel.shows.value != null })
        await { viewModel.removeFavoritePerson(Host.app, "Tom Keller") }
        assertFalse(viewModel.isFavorite("Tom Keller"))
    }

    @Test
    fun extrasViewModelsShowTheUsersExtras() {
        val extras = ExtrasViewModel(Host.app)
        val recordings = ExtrasRecordingsViewModel(Host.app)
        // Both LiveData values are cleared before the reload, so the poll below waits for fresh
        // data rather than earlier values.
        ExtrasRepository.getInstance(Host.app).apply {
            extrasLiveData.value = null
            recordingsLiveData.value = null
            invalidateCache()
        }
        assertTrue(Host.runUntil { extras.extras.value != null && recordings.recordings.value != null })
        assertEquals(3, recordings.recordings.value!!.recordings!!.size)
        // alice has a single bookmark, and its value is 1830.
        assertEquals(1830, extras.extras.value!!.bookmarks!!.values.single())
    }
}
