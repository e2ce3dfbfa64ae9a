/*
 * Keeps one shared cache of recorded shows fetched from the backend and publishes it through
 * LiveData, merging episodes of the same series into one ShowSerie entry. loadShows stores the
 * flat server list in rawShows and posts the grouped form in shows. Mutating calls either edit
 * rawShows and regroup it, or reset the cache timestamp and reload. getInstance must have received
 * a non-null context before any backend call, because settings is assigned only there. Progress is
 * reported on loadState, and each mutation returns an integer or boolean result.
 */
package app.repository

import android.content.Context
import androidx.lifecycle.MutableLiveData
import app.backend.BackendClient
import app.util.Clock
import app.logging.Logger
import app.util.ShowFormatter
import app.common.CommonApplication
import ch.talronor.tv.entities.local.BackendSettings
import ch.talronor.tv.entities.local.MediaAsset
import ch.talronor.tv.entities.remote.Show
import ch.talronor.tv.entities.remote.ShowSerie

class RecordingRepository {

    companion object {
        /**
         * The volatile field and the second null check inside the lock ensure that racing first
         * calls build only one instance.
         */
        @Volatile
        private var instance: RecordingRepository? = null

        fun getInstance(context: Context?): RecordingRepository {
            if (instance == null) {
                synchronized(RecordingRepository::class.java) {
                    if (instance == null) instance = RecordingRepository()
                }
            }
            // Each call with a non-null context overwrites settings from the application. A null
            // context leaves it unchanged, and reading the lateinit settings before any such call
            // throws.
            if (context != null) {
                instance?.apply {
                    settings = (context.applicationContext as CommonApplication).backendSettings
                }
            }
            return instance!!
        }
    }

    lateinit var settings: BackendSettings

    private var lastLoadedAt = 0L

    val loadState = MutableLiveData<Int>() // 1 : loading, 2 : loaded, 3 : error
    val shows = MutableLiveData<List<Show>>()
    /**
     * Flat copy of the last server list; shows is always derived from it through
     * groupShowsBySerie.
     */
    private val rawShows = mutableListOf<Show>()

    /**
     * Buckets shows by non-blank showSerieId, in order of first appearance; a show with a null or
     * blank serie id gets its own bucket keyed by its id. Example: A(s1), B(null), C(s1) gives
     * [ShowSerie of A and C, B]. The passed list is cleared and refilled, so callers hand in a
     * copy.
     */
    private fun groupShowsBySerie(shows : MutableList<Show>) : MutableList<Show> {

        val showsBySeries = mutableListOf<MutableList<Show>>()
        val idList = mutableListOf<String?>()
        shows.forEach { show ->
            show.showSerieId?.let { serieId ->
                if (serieId.isNotBlank()) {
                    if (idList.contains(serieId)) {
                        showsBySeries[idList.indexOf(serieId)].add(show)
                    } else {
                        idList.add(serieId)
                        showsBySeries.add(mutableListOf(show))
                    }
                } else {
                    idList.add(show.id)
                    showsBySeries.add(mutableListOf(show))
                }
            } ?: run {
                idList.add(show.id)
                showsBySeries.add(mutableListOf(show))
            }
        }

        shows.clear()
        showsBySeries.forEach { showSeries ->
            val show =
                if (showSeries.size > 1) {
                // Buckets of two or more become a ShowSerie whose header fields come from the
                // first episode; single shows pass through unchanged.
                var show = ShowSerie()
                show.shows.addAll(showSeries)
                show.refreshReferenceBroadcastedValues()
                show.apply {
                    channelEpg = showSeries.first().channelEpg
                    showSerieId = showSeries.first().showSerieId
                    showTitle = showSeries.first().showTitle
                    showCategoryId = showSeries.first().showCategoryId
                    showCredits = showSeries.first().showCredits
                }
            } else showSeries.first()
            shows.add(show)
        }
        return shows
    }

    /**
     * Returns 0 on a 2xx code, 2 on 509, and 1 otherwise or on any exception. Only on 2xx is the
     * show appended to rawShows and the grouped list republished.
     */
    suspend fun addRecording(show: Show): Int {
        var result = 1
        try {
            val response = BackendClient.Factory.obtain(settings).service.cancelRecording(show.id)
            result = try {
                if (response.code() in 200..299) {
                    rawShows.add(show)
                    shows.value = groupShowsBySerie(rawShows.toMutableList())
                    0
                } else if (response.code() == 509) 2 else 1
            } catch (e: Exception) {
                1
            }
        }catch (e: Exception){
            return result

        }
        return result
    }

    suspend fun addSerialRecording(serieId: String, retention: Int): Int {
        var result = 1
        val map = HashMap<String, Int>()
        map["retention"] = retention
        try {
            val response =
                BackendClient.Factory.obtain(settings).service.updateSerieRecording(serieId, map)
            result = try {
                // On success the whole list is fetched again rather than patched, because
                // reloadShows zeroes the timestamp.
                if (response.code() in 200..299 ) {
                    reloadShows()
                    0
                } else if (response.code() == 509) 2 else 1
            } catch (e: Exception) {
                1
            }
        }catch(e: Exception ){
            return result
        }
        return result
    }

    suspend fun archive(recordingId: String): Int
    {
        var result = 1
        try{
            val response = BackendClient.Factory.obtain(settings).service.archiveRecording(recordingId)
        result = try {
            // On success, shows re-posts its current value so observers refresh, while the result
            // uses the same 0/2/1 mapping.
            if(response.isSuccessful) {
                shows.postValue(shows.value)
            }
            if (response.code() in 200..299) 0
            else if (response.code() == 509) 2 else 1
        } catch (e: Exception) {
            1
        }
    } catch (e: Exception) {
        return result
    }
        return result
    }

    fun findShowForAsset(mediaAsset: MediaAsset): Show? {
        if(mediaAsset.serieId.isEmpty()) return null
        val show = shows.value?.firstOrNull { it.showSerieId == mediaAsset.serieId }
        if(show is ShowSerie) {
            // An episode matches when the asset's end time plus one lies within its start..end
            // range; for example, endTime 999 picks the episode spanning 1000..2000.
            val time = mediaAsset.endTime + 1
            return show.shows.firstOrNull { time in it.showStartTime..it.showEndTime }
        }
        return null
    }

    suspend fun getShowsForPeople(name: String) : List<Show> {
        // When the cache is fresh, loadShows returns early, so this filters the cached flat list
        // rather than the grouped one.
        loadShows()
        return rawShows.filter {
            it.showCredits?.contains(name) == true
        }
    }

    suspend public fun reloadShows(force: Boolean = true) {
        // Zeroing lastLoadedAt makes the cache stale; with force false, the fetch waits for the
        // next loadShowsIfStale or loadShows call.
        lastLoadedAt = 0
        if(force) {
            loadShowsIfStale()
        }
    }

    suspend fun loadShowsIfStale() {
        if (isCacheStale()) {
            // Avoids starting a second fetch while loadState still reports loading.
            if(loadState.value != 1) {
                loadShows()
            }
        }
    }

    suspend fun loadShows() : List<Show>? {
        if(!isCacheStale()){
            return shows.value
        }
        Logger.info("RecordingRepository: Load recordings shows from server")
        loadState.value = 1
        try {
            val response = BackendClient.Factory.obtain(settings).service.getEpgRecordings()
            response.body()?.run {
                if (response.isSuccessful) {
                    // The timestamp moves only when a body arrived with a successful status;
                    // otherwise the cache stays stale and the next call retries.
                    lastLoadedAt =  Clock.timer.now()
                    // Prepare the formatted time of the recordings
                    this.forEach { it.prepareFormattedTime(ShowFormatter.timeFormat) }
                    rawShows.clear()
                    rawShows.addAll(this)
                    val result = groupShowsBySerie(this.toMutableList())
                    shows.value = result
                    Logger.info("RecordingRepository: " + result.size + " grouped recordings shows loaded")

                }
            }
            loadState.value = if (response.isSuccessful) 2 else 3
        } catch (e: Exception) {
            Logger.error("RecordingRepository: " + e.message)
            loadState.value = 3
            shows.value = shows.value // re-emit the current value to notify observers
        }
        // Any error leaves observers with an empty list.
        if(loadState.value == 3) {
            shows.value = ArrayList()
        }
        return shows.value
    }

    suspend fun removeRecording(recordingId: String): Boolean {
        return try {
            val response = BackendClient.Factory.obtain(settings).service.deleteRecording(recordingId)
            // The local list is pruned whatever the response status; only the return value
            // reflects the status.
            rawShows.removeAll { it.id == recordingId }
            shows.value = groupShowsBySerie(rawShows.toMutableList())
            response.isSuccessful
        } catch (e: Exception) {
            false
        }
    }

    suspend fun removeSerialRecording(recordingId: String): Boolean {
        return try {
            val response = BackendClient.Factory.obtain(settings).service.deleteSerieEpisodes(recordingId)
            // Locally, only episodes of that series for which isStarted() is true are dropped.
            rawShows.removeAll { it.showSerieId == recordingId && it.isStarted() }
            shows.value = groupShowsBySerie(rawShows.toMutableList())
            response.isSuccessful
        } catch (e: Exception) {
            false
        }
    }

    suspend fun unscheduleSerialRecording(serieId: String?): Boolean {
        // A null serie id returns false without any request.
        serieId?.apply {
            try {
                val response =
                    BackendClient.Factory.obtain(settings).service.cancelSerieScheduler(this)
                reloadShows()
                return response.isSuccessful
            } catch (e: Exception) {
                return false
            }
        }
        return false
    }

    private fun isCacheStale(): Boolean {
        // Stale when lastLoadedAt plus 3600000 is below the current Clock.timer.now() value. For
        // example, lastLoadedAt 1000 and now 3601001 compares 3601000 < 3601001, so the cache is
        // stale.
        return lastLoadedAt + 3600000 < Clock.timer.now()
    }

}
