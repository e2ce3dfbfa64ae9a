/*
 * Keeps one shared cache of favorite people names, people suggestions and the shows that feature
 * the favorites, each exposed as LiveData. The favorites list is read lazily from the persistent
 * store returned by settings.getPsm(). Add, remove and restore change that list in place and write
 * it back to the store. Add and remove also run a backup, and all three then go through
 * notifyChange, which reposts the favorites and reloads the shows. Show and suggestion loads are
 * throttled by one-hour timestamps that the reset methods zero. obtain must run first, because it
 * sets settings.
 */
package app.repository

import android.content.Context
import androidx.lifecycle.MutableLiveData
import app.backend.BackendClient
import app.channel.ChannelRepository
import app.logging.Logger
import app.profile.ProfileRepository
import app.util.BackupHelper
import app.util.Clock
import app.util.CommonUtils
import app.util.ShowFilters
import app.util.ShowFormatter
import app.common.CommonApplication
import ch.talronor.tv.entities.local.BackendSettings
import ch.talronor.tv.entities.remote.Channel
import ch.talronor.tv.entities.remote.People
import ch.talronor.tv.entities.remote.Show
import ch.talronor.tv.entities.remote.ShowPeople
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

class PeopleRepository {

    // LiveData
    val shows = MutableLiveData<List<Show>>()
    /**
     * Suggestions from the server, minus current favorites; addPeople removes entries from this
     * list in place and then reposts it.
     */
    val people = MutableLiveData<MutableList<ShowPeople>>()
    /**
     * Set to 1 while a suggestion request runs and to 3 when it ends; loadPeopleSuggestions
     * returns early while the value is 1.
     */
    private val peopleLoadState = MutableLiveData<Int>()
    /**
     * Stays null until loadFavoritePeople fills it; addPeople inserts at index 0, so the newest
     * favorite comes first.
     */
    val favoritePeople = MutableLiveData<MutableList<String>>()

    // variable
    private var loadingShows = false
    /**
     * Set to Clock.timer.now() only after a successful show load; zeroed by resetShowsTimestamp.
     */
    private var showsLoadedAt: Long = 0
    private var peopleLoadedAt: Long = 0
    /**
     * Assigned on every obtain call; any backend or store access before the first obtain throws
     * UninitializedPropertyAccessException.
     */
    lateinit var settings: BackendSettings

    companion object {

        /**
         * Volatile plus the synchronized double check creates at most one instance, even with
         * concurrent first calls.
         */
        @Volatile
        private var instance: PeopleRepository? = null

        fun obtain(context: Context?): PeopleRepository {
            if (instance == null) {
                synchronized(PeopleRepository::class.java) {
                    if (instance == null) instance = PeopleRepository()
                }
            }
            // Every call replaces settings, so the latest context wins. A null context, or an
            // application that is not a CommonApplication, makes this cast throw.
            instance?.settings = (context?.applicationContext as CommonApplication).backendSettings
            return instance!!
        }
    }

    /**
     * Empties the list in place without posting, so observers are not told; the next
     * loadFavoritePeople sees an empty list and reads the store again.
     */
    fun clearFavorites() {
        favoritePeople.value?.clear()
    }

    /**
     * Runs on Dispatchers.Main because LiveData.value may only be set on the main thread. A null
     * or empty list triggers a fresh read from the store. The returned list is the same object the
     * LiveData holds, not a copy.
     */
    suspend fun loadFavoritePeople(): List<String> {
        return withContext(Dispatchers.Main) {
            if (favoritePeople.value.isNullOrEmpty()) {
                val persistentStore = settings.getPsm()
                val people: MutableList<String> = persistentStore.people.first().toMutableList()
                favoritePeople.value = people
            }
            return@withContext favoritePeople.value!!
        }
    }

    /**
     * Add people to favorite list
     */
    suspend fun addPeople(context: Context, peopleName: String) {
        // load
        loadFavoritePeople()
        if (favoritePeople.value == null) return

        // remove people from suggestions
        people.value?.removeAll {
            // The name leaves the suggestions even when it is already a favorite.
            it.name == peopleName
        }

        // notify
        people.postValue(people.value)

        // already favorite ?
        if (isFavorite(peopleName)) return

        // update
        favoritePeople.value?.apply {
            // Persisted with toSet(), so duplicate names collapse to one entry in the store.
            add(0, peopleName)
            settings.getPsm().updatePeople(this.toSet())
        }

        // save
        val backupHelper = BackupHelper.getInstance()
        // The backup runs as begin, put, end, in that order.
        backupHelper.beginBackup(context)
        backupHelper.putPeople(context)
        backupHelper.endBackup(context)

        // notify
        notifyChange(context)
    }

    /**
     * Remove people from favorite list
     */
    suspend fun removePeople(context: Context, peopleName: String) {
        // load
        loadFavoritePeople()

        // update favorite list
        favoritePeople.value?.apply {
            // Removes only the first occurrence. A name that is not in the list changes nothing,
            // yet the backup and notifyChange still run.
            remove(peopleName)
            settings.getPsm().updatePeople(this.toSet())
        }

        // save
        val backupHelper = BackupHelper.getInstance()
        backupHelper.beginBackup(context)
        backupHelper.putPeople(context)
        backupHelper.endBackup(context)

        // notify
        notifyChange(context)
    }

    /**
     * Replace favorite list
     */
    suspend fun restorePeople(context: Context, names: List<String>) {
        // load
        loadFavoritePeople()

        // update favorite list
        favoritePeople.value?.apply {
            // Replaces the contents wholesale. Unlike add and remove, restore runs no backup.
            clear()
            addAll(names)
            settings.getPsm().updatePeople(this.toSet())
        }

        // notify
        notifyChange(context)
    }

    /**
     * Detect if favorite
     */
    fun isFavorite(peopleName: String): Boolean {
        return favoritePeople.value?.contains(peopleName) ?: false
    }

    /**
     * Load shows of favorite people from server
     */
    suspend fun loadPeopleShows(context: Context, channels: List<Channel>?, allShows: List<Show>?) {
        // need update ?
        if (!isShowsCacheExpired() || loadingShows)
            // Skips the load while the cache is fresh or another load is in progress.
            return

        // load
        Logger.info("PeopleRepository: Load people shows from server " + favoritePeople.value.toString())
        loadingShows = true
        val result = mutableListOf<Show>()

        // invoke backend
        if (!favoritePeople.value.isNullOrEmpty()) {
            try {
                // prepare
                val backendService = BackendClient.Factory.obtain(settings).service

                // query
                val response = backendService.getPeople(favoritePeople.value!!.joinToString(","))
                val data = response.body()
                if (response.isSuccessful && data != null) {

                    // format time
                    data.shows.forEach { item -> item.prepareFormattedTime(ShowFormatter.timeFormat) }

                    // add to list
                    val resultWithoutFilter = mutableListOf<Show>()
                    resultWithoutFilter.addAll(data.series)
                    resultWithoutFilter.addAll(data.shows)

                    // internal recordings
                    favoritePeople.value?.forEach { fav ->
                        val recordingShows = RecordingRepository.getInstance(context).getShowsForPeople(fav)
                        // A recording is added only if no show with the same id is already in the
                        // growing list, so a recording shared by two favorites is added once.
                        resultWithoutFilter.addAll(recordingShows.filter { !resultWithoutFilter.any { s -> s.id == it.id } })
                    }

                    // apply channel filter
                    if (channels != null) {
                        result.addAll(CommonUtils.filterReplayableShows(resultWithoutFilter, channels, allShows))
                    } else {
                        result.addAll(resultWithoutFilter)
                    }

                    // apply show filters
                    ShowFilters.mergeSeries(allShows, result)

                    // apply suggestion rank sorting
                    result.sortWith { s1, s2 -> compareBySuggestionRank(s1, s2) }

                    // operation was successful
                    showsLoadedAt = Clock.timer.now()
                }
            } catch (ex: Exception) {
                Logger.error("PeopleRepository: " + ex.message)
            }
        }

        // notify changes
        Logger.info("PeopleRepository: " + result.size + " people shows loaded")
        // Posted in every case, so a failed load replaces the previous shows with an empty list.
        shows.postValue(result)
        loadingShows = false
    }

    /**
     * Reset timer to enforce refresh
     */
    fun resetShowsTimestamp() {
        showsLoadedAt = 0
    }

    /**
     * Detect state of cache (valid for one hour)
     */
    private fun isShowsCacheExpired(): Boolean {
        // The cache expires once more than 3,600,000 ms have passed. For example, loaded at 1,000
        // and checked at 3,601,001: 3,601,000 >= 3,601,001 is false, so the cache is expired.
        return !((showsLoadedAt + 3600000) >= Clock.timer.now())
    }

    /**
     * Compare by descending suggestion rank
     */
    private fun compareBySuggestionRank(show1: Show, show2: Show): Int {
        val rank1 = show1.suggestionRank
        val rank2 = show2.suggestionRank
        // For ranks 5 and 2 this gives 2 - 5 = -3, so the show with rank 5 sorts first.
        return rank2 - rank1
    }

    /**
     * Reload people suggestions from server
     */
    suspend fun loadPeopleSuggestions() {
        // need update ?
        if (!isPeopleCacheExpired())
            return

        // already loading ?
        if (peopleLoadState.value == 1)
            return

        // load
        Logger.info("PeopleRepository: Load people from server")
        // postValue applies the state later on the main thread.
        peopleLoadState.postValue(1)

        // load data
        try {
            // prepare
            val backendService = BackendClient.Factory.obtain(settings).service

            // query
            val response = backendService.getPeopleSuggestions()
            val allItems = response.body()?.toMutableList()
            if (allItems != null && response.isSuccessful) {
                // operation was successful
                peopleLoadedAt = Clock.timer.now()

                // skip favorites
                allItems.removeAll { favoritePeople.value?.contains(it.name) ?: false }

                // notify changes
                people.postValue(allItems)
                Logger.info("PeopleRepository: " + allItems.size + " people loaded")
            }
        } catch (ex: Exception) {
            Logger.error("PeopleRepository: " + ex.message)
        }

        // finished
        peopleLoadState.postValue(3)
    }

    /**
     * Reset timer to enforce refresh
     */
    fun resetPeopleTimestamp() {
        peopleLoadedAt = 0
    }

    /**
     * Detect state of cache (valid for one hour)
     */
    private fun isPeopleCacheExpired(): Boolean {
        // Same one-hour rule as isShowsCacheExpired, applied to peopleLoadedAt.
        return !((peopleLoadedAt + 3600000) >= Clock.timer.now())
    }

    /**
     * Load detail page data
     */
    suspend fun getPeopleDetails(context: Context, channels: List<Channel>?, allShows: List<Show>?, peopleName: String): People? {
        try {
            // prepare
            val backendService = BackendClient.Factory.obtain(settings).service

            // query
            val response = backendService.getPeople(peopleName)
            val data = response.body()
            // A failed response or an empty body yields null rather than partial data.
            if (!response.isSuccessful || data == null) {
                return null
            }

            // format time
            data.shows.forEach { item -> item.prepareFormattedTime(ShowFormatter.timeFormat) }

            // query internal recordings and add
            val list = mutableListOf<Show>()
            list.addAll(data.series)
            list.addAll(data.shows)
            val recordingShows = RecordingRepository.getInstance(context).getShowsForPeople(peopleName)
            // Recordings whose id is already in the list are skipped, as in loadPeopleShows.
            list.addAll(recordingShows.filter { !list.any { s -> s.id == it.id } })

            // apply channel filter
            var filteredShows = list
            if (channels != null) {
                filteredShows = CommonUtils.filterReplayableShows(list, channels, allShows)
            }

            // apply show filters
            ShowFilters.mergeSeries(allShows, filteredShows)

            // apply special sorting
            val orderedShows = filteredShows.sortedWith(compareBy<Show>({ it.isStarted() }, { it.suggestionRank })).distinct()

            // replace shows
            if (orderedShows.isNotEmpty()) {
                // If filtering removed every show, the server's original shows stay in place.
                data.shows = orderedShows.toMutableList()
            }

            // helper: series flag
            data.vod?.seasons?.forEach { it.showIsSerie = true }

            // return
            val profile = ProfileRepository.getInstance(context).getProfile()
            // A missing profile counts as permitted. Without permission the VOD shows and seasons
            // are emptied, but the rest of the data is still returned.
            if (profile == null || profile.hasVodPermission()) {
                return data
            } else {
                data.vod?.shows?.clear()
                data.vod?.seasons?.clear()
                return data
            }
        } catch (ex: Exception) {
            // Any exception is logged, and the method falls through to return null.
            Logger.error("PeopleRepository: " + ex.message)
        }
        return null
    }

    /**
     * Re-add to notify observers
     */
    fun refreshFavorites() {
        // Reposts the same list object so observers run after in-place changes.
        favoritePeople.postValue(favoritePeople.value)
    }

    /**
     * Notify observers and reload the shows of favorite people
     */
    private suspend fun notifyChange(context: Context) {
        // get data
        val favoritePeople = favoritePeople.value
        // Null means the favorites were never loaded, so nothing is posted.
        if (favoritePeople == null) {
            return
        }

        // no more people ?
        if (favoritePeople.size <= 0) {
            // With no favorites left, the shows are cleared without a server request.
            refreshFavorites()
            shows.postValue(listOf())
            return
        }

        // invoke operations
        val allShows = RecordingRepository.getInstance(context).loadShows()
        val channels = ChannelRepository.getInstance(context).getChannels()
        refreshFavorites()
        resetShowsTimestamp()
        loadPeopleShows(context, channels, allShows)
    }
}
