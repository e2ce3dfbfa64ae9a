package repository

import android.content.Context
import app.backend.BackendClient
import app.common.CommonApplication
import app.logging.Logger
import app.util.ShowFormatter
import ch.talronor.tv.entities.local.BackendSettings
import ch.talronor.tv.entities.remote.Channel
import ch.talronor.tv.entities.remote.ShowSerie
import kotlin.coroutines.cancellation.CancellationException

class SerieRepository {

    lateinit var settings: BackendSettings

    /**
     * Loads the serie [name] (its serie id) from the server and keeps only the episodes broadcast
     * on [channels]; a null channel list keeps them all. A null name, a failed request or an empty
     * body give an empty serie.
     */
    suspend fun saveSerie(name: String?, channels: List<Channel>?): ShowSerie {
        if (name == null) return ShowSerie()
        try {
            val response = BackendClient.Factory.obtain(settings).service.getSerie(name)
            val serie = response.body()
            if (response.isSuccessful && serie != null) {
                // apply channels
                if (channels != null) {
                    serie.shows.retainAll { show -> channels.any { it.channelEpg == show.channelEpg } }
                }
                serie.prepareFormattedTime(ShowFormatter.timeFormat)
                serie.refreshReferenceBroadcastedValues()
                return serie
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Logger.error("SerieRepository: " + e.message)
        }
        return ShowSerie()
    }

    companion object {
        @Volatile
        private var instance: SerieRepository? = null

        fun getInstance(context: Context): SerieRepository {
            if (instance == null) {
                synchronized(SerieRepository::class.java) {
                    if (instance == null) {
                        instance = SerieRepository()
                    }
                }
            }
            instance?.settings = (context.applicationContext as CommonApplication).backendSettings
            return instance!!
        }
    }
}
