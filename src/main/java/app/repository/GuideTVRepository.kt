/*
 * Fetches EPG show lists for one channel from the backend in suspend functions. Each returned show
 * is tagged with the channel id and its formatted time before the list is handed back. A single
 * shared instance is obtained through getInstance, which also sets the backend settings both
 * fetches use.
 */
package app.repository

import android.content.Context
import app.common.CommonApplication
import app.backend.BackendClient
import app.logging.Logger
import app.util.ShowFormatter
import ch.talronor.tv.entities.local.BackendSettings
import ch.talronor.tv.entities.remote.Show

class GuideTVRepository {

    lateinit var settings: BackendSettings

    /**
     * Returns the response body, which may itself be null, and returns null on any exception.
     * Callers therefore cannot tell an error apart from a missing body.
     */
    suspend fun getAllShowsForChannel(channelId: String): List<Show>? {

        Logger.info("GuideTVRepository: LOAD EPG for channel $channelId")

        try {
            val backend = BackendClient.Factory.obtain(settings).service
            val response = backend.getChannelEpg(channelId)

            for (i in response.body() ?: emptyList()) {
                i.channelEpg = channelId
                i.prepareFormattedTime(ShowFormatter.timeFormat)
            }
            return response.body()

        } catch (e: Exception) {
            Logger.error("GuideTVRepository: ${e.message}")
        }

        return null

    }

    /**
     * Follows the same flow as getAllShowsForChannel but calls the channel-extra endpoint.
     */
    suspend fun getAllShowsForChannelWithExtra(channelId: String): List<Show>? {

        Logger.info("GuideTVRepository: LOAD EPG for channel $channelId with extras")

        try {
            val backend = BackendClient.Factory.obtain(settings).service
            val response = backend.getChannelExtra(channelId)

            for (i in response.body() ?: emptyList()) {
                i.channelEpg = channelId
                i.prepareFormattedTime(ShowFormatter.timeFormat)
            }
            return response.body()

        } catch (e: Exception) {
            Logger.error("GuideTVRepository: ${e.message}")
        }

        return null

    }

    companion object {

        @Volatile
        private var instance: GuideTVRepository? = null

        /**
         * Any non-null context replaces settings with its application's backendSettings; a null
         * context keeps the last ones.
         */
        fun getInstance(context: Context?): GuideTVRepository {

            if (instance == null) {
                synchronized(GuideTVRepository::class.java) {
                    if (instance == null) instance = GuideTVRepository()
                }
            }

            if (context != null) {
                instance?.settings =
                    (context.applicationContext as CommonApplication).backendSettings
            }

            return instance!!

        }

    }

}
