/*
 * Runs a backend search and prepares the result for display. search uses the settings that
 * getInstance refreshes on every call, hides VOD when the profile lacks permission, and orders
 * products by UI language. It merges series and shows by score and, when local channels are given,
 * filters replays and adds matching recordings and live shows. Any failure other than cancellation
 * yields null.
 */
package app.repository

import android.content.Context
import app.backend.BackendClient
import app.logging.Logger
import app.profile.ProfileRepository
import app.util.CommonUtils
import app.util.ShowFilters
import app.util.ShowFormatter
import app.common.CommonApplication
import ch.talronor.tv.entities.local.BackendSettings
import ch.talronor.tv.entities.remote.Channel
import ch.talronor.tv.entities.remote.Search
import ch.talronor.tv.entities.remote.Show
import java.util.Locale
import java.util.concurrent.CancellationException

class SearchRepository {

    /**
     * Read by search. If getInstance never set it, the lateinit access throws, and search catches
     * this and returns null.
     */
    lateinit var settings: BackendSettings

    companion object {

        @Volatile
        private var instance: SearchRepository? = null

        /**
         * Replaces settings on every call. The context must be non-null and its application a
         * CommonApplication, or the cast throws.
         */
        fun getInstance(context: Context?): SearchRepository {
            if (instance == null) {
                synchronized(SearchRepository::class.java) {
                    if (instance == null) instance = SearchRepository()
                }
            }
            instance?.settings = (context?.applicationContext as CommonApplication).backendSettings
            return instance!!
        }

    }

    suspend fun search(context: Context, localChannels: List<Channel>?, localRecSeries: List<Show>?, query: String): Search? {
        try {
            // A service is obtained from the current settings on every call.
            val service = BackendClient.Factory.obtain(settings).service
            val result = service.search(query)
            val search = result.body()
            if (result.isSuccessful && search != null) {
                // Filter VOD products by permissions
                val profile = ProfileRepository.getInstanceWithSettings(settings).getProfile()
                if (profile == null || profile.hasVodPermission()) {
                    // Sort VOD products according to language and set [showIsSerie] flag
                    val language = if (Locale.getDefault().language == "de") "de" else "fr"
                    search.vod?.shows?.forEach {
                        // Within each show's list, products offering the chosen language in audio
                        // or subtitles move to the front.
                        it.showProducts = it.showProducts.sortedWith(ProductLanguageComparator(language))
                    }
                    search.vod?.seasons?.forEach {
                        it.showIsSerie = true
                    }
                } else {
                    // VOD not allowed, remove VOD shows and VOD series
                    search.vod?.shows = ArrayList()
                    search.vod?.seasons = ArrayList()
                }
                // Pre-format show times
                search.shows.forEach {
                    it.prepareFormattedTime(ShowFormatter.timeFormat)
                }
                // Sort shows by search score, highest first
                val sortedShows = ArrayList<Show>()
                // Series are added before shows, and sortWith is stable, so at equal scores series
                // stay ahead of shows.
                sortedShows.addAll(search.series)
                sortedShows.addAll(search.shows)
                // Descending by searchScore.
                sortedShows.sortWith { a, b -> b.searchScore.compareTo(a.searchScore) }
                // Filter shows by the local channels
                search.shows = if (localChannels != null) CommonUtils.filterReplayableShows(sortedShows, localChannels, localRecSeries) else sortedShows
                // Apply show filters
                ShowFilters.mergeSeries(localRecSeries, search.shows)
                // Filter recorded shows
                search.recordings = if (localChannels == null) emptyList() else
                    CommonUtils.searchShowsSorted(RecordingRepository.getInstance(context).loadShows(), localChannels, query)
                // Filter live channels/shows
                search.channels = if (localChannels == null) emptyList() else
                    CommonUtils.filterShowsByQuery(LiveRepository.get(context).loadShowsSync(context, localChannels), localChannels, query)
                // Debugging
                val numShows = search.shows.size
                val numReplays = search.recordings.size
                // people and vod can be null, in which case the log shows null for those counts.
                val numPeople = search.people?.size
                val numVod = search.vod?.shows?.size
                Logger.info("SearchRepository: $numShows shows, $numReplays recordings, $numPeople people and $numVod VOD loaded")
                // Return result
                return search
            }
        } catch (ex: CancellationException) {
            // Cancellation is rethrown so the calling coroutine stops, instead of the search
            // returning null.
            throw ex
        } catch (ex: Exception) {
            Logger.error("SearchRepository: ${ex.message}")
        }
        // Reached for an unsuccessful response, an empty body, or any caught error.
        return null
    }

}
