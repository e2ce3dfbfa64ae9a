/*
 * Exposes home-screen data to the UI as LiveData taken from many repository singletons, and
 * triggers the loads that fill them. loadData reads the feed ids it is given and starts, in
 * parallel, only the repository loads those ids select, so results reach the UI through the
 * repositories' LiveData rather than through return values. A separate loop reloads live shows
 * shortly after each full minute. autoRefreshing and autoRefreshJob are shared by
 * startLiveAutoRefresh and stopAutoRefresh, so a second start or a stop while idle does nothing.
 * All launched work runs in viewModelScope.
 */
package app.home

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.viewModelScope
import app.common.CommonApplication
import app.channel.ChannelRepository
import app.profile.ProfileRepository
import app.repository.BookmarkRepository
import app.repository.EventRepository
import app.repository.ExploreCategoryRepository
import app.repository.ExploreDetailsRepository
import app.repository.ExtrasRepository
import app.repository.LiveRepository
import app.repository.MySportsRepository
import app.repository.PeopleRepository
import app.repository.RadioRepository
import app.repository.RecChannelRepository
import app.repository.RecordingRepository
import app.repository.SettingsRepository
import app.repository.VodExtrasRepository
import app.util.Clock
import app.logging.Logger
import ch.talronor.tv.entities.local.HomeFeed
import ch.talronor.tv.entities.remote.Profile
import ch.talronor.tv.entities.remote.ShowWatchNext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HomeViewModel(application: Application) :
    AndroidViewModel(application) {
    /**
     * Guards both start and stop, and is also the loop condition, so clearing it ends the loop at
     * its next check.
     */
    private var autoRefreshing = false
    private var autoRefreshJob: Job? = null

    /**
     * Each field below is read once, at construction, from a repository; the UI observes them
     * while loadData and loadLiveShows trigger the loads.
     */
    val profile: LiveData<Profile?> =
        ProfileRepository.getInstance(getApplication<CommonApplication>().applicationContext).getProfileLiveData()
    /**
     * Declared nullable, so observers must handle a null LiveData here.
     */
    val notificationCount: LiveData<Int>? =
        ProfileRepository.getInstance(getApplication<CommonApplication>().applicationContext).getStatus()
    /**
     * Built from backendSettings and used only for the radios field, while loadData calls
     * RadioRepository.getInstance with a context.
     */
    private val repository =
        RadioRepository.getInstance(getApplication<CommonApplication>().backendSettings)
    val liveShows =
        LiveRepository.get(application.applicationContext).showsLiveData
    val showsByCategory =
        ExploreDetailsRepository.get(application.applicationContext).showsByCategory
    val shows =
        RecordingRepository.getInstance(application.applicationContext).shows
    val favoriteShows =
        PeopleRepository.obtain(application.applicationContext).shows
    val genres =
        PeopleRepository.obtain(application.applicationContext).favoritePeople
    val events =
        EventRepository.get(application.applicationContext).events
    val extras =
        ExtrasRepository.getInstance(application.applicationContext).extrasLiveData
    val counts =
        ExtrasRepository.getInstance(application.applicationContext).bookmarksLiveData
    val recordings =
        ExtrasRepository.getInstance(application.applicationContext).recordingsLiveData
    private val vodExtras =
        VodExtrasRepository.getInstance(application.applicationContext).extras
    val mySports =
        MySportsRepository.get(application.applicationContext).sportsLiveData
    private val recChannels =
        RecChannelRepository.getOrCreate().getRecChannels()
    private val radios =
        repository.favoriteRadios
    private val watchNextShows =
        BookmarkRepository.getInstance(application.applicationContext).shows
    val exploreCategories =
        ExploreCategoryRepository.get(application.applicationContext).categories
    private val settings =
        SettingsRepository.getInstance(application.applicationContext).settingsLive

    /**
     * Cancelling the job and clearing the flag together lets a later startLiveAutoRefresh launch a
     * fresh loop.
     */
    fun stopAutoRefresh() {
        if (!autoRefreshing) {
            return
        }
        Logger.info("HomeViewModel: Stop autorefresh")

        autoRefreshJob?.cancel()
        autoRefreshing = false
    }

    /**
     * With now true the first load happens immediately; otherwise the first load waits for the
     * loop's first wake-up.
     */
    fun startLiveAutoRefresh(now: Boolean) {
        if (autoRefreshing) {
            return
        }

        Logger.info("HomeViewModel: Start autorefresh ($now)")

        if (now) {
            loadLiveShows()
        }

        autoRefreshing = true
        autoRefreshJob = viewModelScope.launch {
            while (autoRefreshing) {
                Logger.debug("HomeViewModel: autorefresh !")

                // wake up 3 s after the next full minute
                val millisUntilFinished: Long = 63_000 - (Clock.timer.now() % 60_000)
                delay(millisUntilFinished)
                // loadLiveShows launches its own coroutine, so the loop does not wait for the
                // load, and cancelling autoRefreshJob does not cancel a load already launched.
                loadLiveShows()
            }
        }
    }

    /**
     * Fetches the channel list first because LiveRepository.loadShows needs it; the result
     * surfaces through liveShows.
     */
    private fun loadLiveShows() {
        viewModelScope.launch {
            val context = getApplication<CommonApplication>().applicationContext
            val repository = LiveRepository.get(context)
            val channels = ChannelRepository.getInstance(context).getChannels()
            repository.loadShows(context, channels)
        }
    }

    suspend fun syncProfile() {
        val profileRepository =
            ProfileRepository.getInstance(getApplication<CommonApplication>().applicationContext)
        // Passes true to refreshProfile; the caller suspends until it returns.
        profileRepository.refreshProfile(true)
    }

    fun getWatchNextShows(): LiveData<MutableList<ShowWatchNext>> {
        return watchNextShows
    }

    /**
     * Suspends until every selected load has finished, because coroutineScope waits for all its
     * children; channels and recordings are fetched once and shared by the explore and people
     * loads.
     */
    suspend fun loadData(feeds: List<HomeFeed>, forceReload: Boolean) {
        withContext(Dispatchers.IO) {
            val context = getApplication<CommonApplication>().applicationContext

            val channels =
                ChannelRepository.getInstance(context).getChannels()
            val recordings =
                withContext(Dispatchers.Main) { RecordingRepository.getInstance(context).loadShows() }

            coroutineScope {
                val feedIds = feeds.mapTo(ArrayList(feeds.size)) {
                    it.feedId
                }
                val exploreJob = async {
                    if (feedIds.contains(105)) {
                        // Each feed with id 105 loads its own category in turn, using "0" when the
                        // feed has no arg.
                        feeds.filter { it.feedId == 105 }.forEach { feed ->
                            val categoryId = feed.arg ?: "0"
                            ExploreDetailsRepository.get(context)
                                .loadShows(channels, recordings, categoryId)
                        }
                    }
                }

                val peopleJob = async {
                    // Favourite people load for id 110 or 111; id 110 then also loads their shows,
                    // after the favourites, within the same job.
                    if (feedIds.contains(110) || feedIds.contains(111)) {
                        PeopleRepository.obtain(context).loadFavoritePeople()
                    }
                    if (feedIds.contains(110)) {
                        PeopleRepository.obtain(context)
                            .loadPeopleShows(context, channels, recordings)
                    }
                }

                val watchNextJob = async {
                    if (feedIds.contains(104)) {
                        BookmarkRepository.getInstance(context).loadShows(context)
                    }
                }
                val eventJob = async {
                    if (feedIds.contains(106)) {
                        EventRepository.get(context).loadEvents()
                    }
                }
                val exploreCategoryJob = async {
                    if (feedIds.contains(115)) {
                        ExploreCategoryRepository.get(context).loadCategories()
                    }
                }
                // Depends only on forceReload, not on the feed list.
                val vodExtrasJob = async {
                    if (forceReload) {
                        VodExtrasRepository.getInstance(context).loadVodExtras(context)
                    }
                }
                val mySportsJob = async {
                    // Id 106 triggers both this load and the events load above.
                    if (feedIds.contains(106)) {
                        MySportsRepository.get(context).loadMySports()
                    }
                }
                val radioJob = async {
                    if (feedIds.contains(107)) {
                        RadioRepository.getInstance(context).loadFreshFavoriteRadios()
                    }
                }

                exploreJob.start()
                peopleJob.start()
                watchNextJob.start()
                eventJob.start()
                exploreCategoryJob.start()
                vodExtrasJob.start()
                mySportsJob.start()
                radioJob.start()

                // Runs on the main thread while the async jobs run; if any job throws, the scope
                // cancels the rest and the exception leaves loadData.
                withContext(Dispatchers.Main) {
                    SettingsRepository.getInstance(context).getSettings()
                }
            }
        }
    }
}
