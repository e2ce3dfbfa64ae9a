/*
 * Loads and caches the shows of each explore category separately, keyed by category name, each
 * with its own hourly staleness. loadShows() fetches a category's series and shows. When channels
 * are given, it narrows them to replayable ones. It then merges series, sorts by descending
 * suggestionRank, formats times and posts the updated map. loadStatus marks each category 1, 2 or
 * 3 so observers can follow progress or failure. clearCache() forgets only the load times, which
 * makes every category stale again while its cached list stays in place.
 */
package app.repository

import android.content.Context
import androidx.lifecycle.MutableLiveData
import app.backend.BackendClient
import app.logging.Logger
import app.util.Clock
import app.util.CommonUtils
import app.util.ShowFilters
import app.util.ShowFormatter
import app.common.CommonApplication
import ch.talronor.tv.entities.local.BackendSettings
import ch.talronor.tv.entities.remote.Channel
import ch.talronor.tv.entities.remote.Show
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ExploreDetailsRepository {

    companion object Factory {

        @Volatile
        private var instance: ExploreDetailsRepository? = null

        fun get(context: Context?): ExploreDetailsRepository {
            if (instance == null) {
                synchronized(ExploreDetailsRepository::class.java) {
                    if (instance == null) instance = ExploreDetailsRepository()
                }
            }
            instance?.settings = (context?.applicationContext as CommonApplication).backendSettings
            return instance!!
        }
    }

    lateinit var settings: BackendSettings

    val showsByCategory: MutableLiveData<MutableMap<String, List<Show>>> = MutableLiveData()
    /**
     * A category missing from this map counts as loaded at time 0, so it is always stale.
     */
    private val lastLoadTimes = mutableMapOf<String, Long>()

    // 1 loading, 2 loaded, 3 error
    val loadStatus = MutableLiveData<MutableMap<String, Int>>()

    /**
     * Both maps are made non-null here because loadShows() mutates these same map objects in place
     * through value.
     */
    init {
        showsByCategory.value = mutableMapOf()
        loadStatus.value = mutableMapOf()
    }

    /*
     * public interface
     */

    suspend fun loadShows(channels: List<Channel>?, shows: List<Show>?, category: String) {
        // Status 1 means a load for this category is already in progress, so the call returns
        // without fetching.
        var loadOnlyWatched = loadStatus.value?.get(category) == 1
        if (loadOnlyWatched) return

        val isStale = isStale(category)
        if (!isStale) return

        Logger.debug("ExploreDetailsRepository: Load Explorer category " + category)
        val newShows: MutableList<Show> = ArrayList()
        // This goes straight into the held map without posting, so observers are not told about
        // the change.
        loadStatus.value?.put(category, 1)
        try {
            val response = BackendClient.Factory.obtain(settings).service.getExploreCategory(category)
            val explorerShows = response.body()
            if (response.isSuccessful && explorerShows != null) {
                lastLoadTimes[category] = Clock.timer.now()
                // Series are added before plain shows, and this order only survives the sort
                // between equal ranks.
                newShows.addAll(explorerShows.series as Collection<Show>)
                newShows.addAll(explorerShows.shows as Collection<Show>)
                var show: MutableList<Show> = newShows

                // Merge with the given channels and shows
                if (channels != null) {
                    // Without channels, every fetched show is kept.
                    show = CommonUtils.filterReplayableShows(show, channels, shows).toMutableList()
                }

                ShowFilters.mergeSeries(shows, show)
                show.sortWith { show1: Show, show2: Show -> compareSuggestionRank(show1, show2) }
                for (s in show) {
                    s.prepareFormattedTime(ShowFormatter.timeFormat)
                }
                Logger.debug("ExploreDetailsRepository: " + show.size + " shows loaded for category " + category)
                showsByCategory.value?.put(category, show)
                // Re-posting the same mutated map object is what notifies observers.
                showsByCategory.postValue(showsByCategory.value)
            }
            // An unsuccessful response becomes 3. A successful response with a null body becomes 2
            // without storing any shows.
            loadStatus.value?.put(category, if (response.isSuccessful) 2 else 3);
        } catch (e: Exception) {
            Logger.error("ExploreDetailsRepository: " + e.message)
            loadStatus.value?.put(category, 3);
        }
        if (loadStatus.value?.get(category) == 3) {
            // A failed category gets an empty list, set on the main thread without posting.
            withContext(Dispatchers.Main) {
                showsByCategory.value?.put(category, ArrayList())
            }
        }
    }

    /*
     * private
     */

    // A category is reloaded at most once an hour
    private fun isStale(category: String): Boolean {
        return (lastLoadTimes.get(category) ?: 0L) + 3600000 < Clock.timer.now()
    }

    private fun compareSuggestionRank(show1: Show, show2: Show): Int {
        // Higher ranks sort first. For ranks 5 and 2, comparing gives 2 − 5 = −3, so 5 comes
        // before 2.
        return show2.suggestionRank - show1.suggestionRank
    }

    fun clearCache() {
        lastLoadTimes.clear()
    }
}
