/*
 * Fetches a show's details, the people linked to a show and related-content suggestions from the
 * backend, using a client built from the shared settings. Any unsuccessful response, empty body or
 * thrown exception is logged where it is an exception and turned into null. A single instance
 * comes from getInstance, which sets settings when given a context. Until that has happened,
 * reading the lateinit settings throws inside each try, so every fetch logs and returns null.
 */
package app.repository

import android.content.Context
import app.backend.BackendClient
import app.logging.Logger
import app.util.CommonUtils
import app.util.ShowFilters
import app.util.ShowFormatter
import app.common.CommonApplication
import ch.talronor.tv.entities.local.BackendSettings
import ch.talronor.tv.entities.remote.Channel
import ch.talronor.tv.entities.remote.Show
import ch.talronor.tv.entities.remote.ShowPeople
import ch.talronor.tv.entities.remote.ShowSeries

class DetailsRepository {

    /**
     * Set from the application's backend settings each time getInstance gets a non-null context,
     * and read on every request to obtain the client.
     */
    lateinit var settings: BackendSettings

    suspend fun getShow(showId: String, channelId: String?): Show? {
        return try {
            val response = BackendClient.Factory.obtain(settings).service.getShowDetails(showId, channelId)

            return if (response.isSuccessful && response.body() != null) {
                // The time is formatted in place on the body object before it is returned, so
                // callers get a show whose formatted time is already filled.
                response.body()!!.prepareFormattedTime(ShowFormatter.timeFormat)
                response.body()
            } else {
                null
            }
        } catch (e: Exception) {
            Logger.error("DetailsRepository: " + e.message)
            null
        }
    }

    suspend fun getShowPeople(showId: String): List<ShowPeople>? {
        return try {
            val response = BackendClient.Factory.obtain(settings).service.getShowPersons(showId)

            if (response.isSuccessful && response.body() != null) {
                response.body()
            } else {
                null
            }
        } catch (e: Exception) {
            Logger.error("DetailsRepository: " + e.message)
            null
        }
    }

    /**
     * Builds the suggestions for show. It takes the response's series followed by its shows,
     * removes show itself and sorts by suggestion rank. It keeps only replayable entries when
     * channels is given, then hands the list with shows to the series merge.
     */
    suspend fun getContentToContent(channels: List<Channel>?, shows: List<Show>?, show: Show): List<Show>? {
        return try {
            val response = BackendClient.Factory.obtain(settings).service.getShowDetailsC2c(show.id)

            if (response.isSuccessful && response.body() != null) {
                // Only the shows part gets formatted times; series entries are added as they
                // arrive.
                response.body()!!.shows.forEach { show ->
                    show.prepareFormattedTime(ShowFormatter.timeFormat)
                }

                val merged = mutableListOf<Show>()
                merged.addAll(response.body()!!.series)
                merged.addAll(response.body()!!.shows)
                // Drops every entry with the same id as the show being viewed, whether it came
                // from series or shows.
                merged.removeAll {
                    it.id == show.id
                }
                // The sort is stable, so entries with equal ranks keep series ahead of shows.
                merged.sortWith(kotlin.Comparator { show, show2 -> compareByRank(show, show2) })

                // With null channels the replay filter is skipped and the sorted merged list is
                // used as is.
                val result = channels?.let {
                    CommonUtils.filterReplayableShows(merged, it, shows)
                } ?: merged

                ShowFilters.mergeSeries(shows, result)
                result
            } else {
                null
            }
        } catch (e: Exception) {
            Logger.error("DetailsRepository: " + e.message)
            null
        }
    }

    companion object {
        @Volatile
        private var instance: DetailsRepository? = null

        /**
         * Creation is double-checked under the class lock. Settings is refreshed outside the lock
         * on every call with a non-null context, and a null context leaves the earlier settings
         * untouched.
         */
        fun getInstance(context: Context?): DetailsRepository =
                instance ?: synchronized(DetailsRepository::class.java) {
                    instance ?: DetailsRepository().apply {
                        instance = this
                    }
                }.also {
                    context?.let {
                        instance?.settings = (it.applicationContext as CommonApplication).backendSettings
                    }
                }

        /**
         * Higher suggestionRank sorts first: for ranks 7 and 3 the result is 3 - 7 = -4, so the
         * rank-7 show comes before the rank-3 one.
         */
        private fun compareByRank(show: Show, show2: Show) = show2.suggestionRank - show.suggestionRank
    }

}
