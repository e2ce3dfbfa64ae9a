/*
 * Keeps one process-wide cache of show events fetched from the backend and publishes it through
 * LiveData. get() creates the shared instance lazily with double-checked locking and then replaces
 * its settings. loadEvents() fetches the events, formats their times and posts them. It skips the
 * fetch when the last successful load is under an hour old or when a load is already flagged.
 * refresh() zeroes the load time so that the hour limit no longer blocks the next load.
 */
package app.repository

import android.content.Context
import androidx.lifecycle.MutableLiveData
import app.backend.BackendClient
import app.logging.Logger
import app.util.Clock
import app.util.ShowFormatter
import app.common.CommonApplication
import ch.talronor.tv.entities.local.BackendSettings
import ch.talronor.tv.entities.remote.ShowEvent

class EventRepository {

    companion object Factory {

        @Volatile
        private var instance: EventRepository? = null

        fun get(context: Context?): EventRepository {
            if (instance == null) {
                synchronized(EventRepository::class.java) {
                    if (instance == null) instance = EventRepository()
                }
            }
            // Every get() call replaces settings with the application's backend settings. The
            // context must be non-null and its application a CommonApplication, or the cast
            // throws.
            instance?.settings = (context?.applicationContext as CommonApplication).backendSettings
            return instance!!
        }
    }

    lateinit var settings: BackendSettings
    val events: MutableLiveData<List<ShowEvent>> = MutableLiveData()

    val loading = MutableLiveData(false)
    private var lastLoadTime = 0L

    /*
     * public interface
     */

    suspend fun refresh(force: Boolean = true) {
        // Zeroing the timestamp makes isStale() true. With force false, the reload only happens on
        // the next loadEvents() call.
        lastLoadTime = 0L
        if (force) loadEvents()
    }

    suspend fun loadEvents() {
        // loading.value reflects the last value applied on the main thread, and postValue below
        // changes it later rather than immediately.
        if (!isStale() || loading.value == true) return
        Logger.debug( "EventRepository: Load events shows from server")
        loading.postValue(true)
        try {
            val response = BackendClient.Factory.obtain(settings).service.getMySportsEvents()
            val shows = response.body()
            if (shows != null && response.isSuccessful) {
                // The time is recorded only for a successful response with a body, so after a
                // failure the next call fetches again.
                lastLoadTime = Clock.timer.now()
                for (showEvent in shows) {
                    showEvent.prepareFormattedTime(ShowFormatter.timeFormat)
                }
                events.postValue(shows)
                Logger.debug( "EventRepository: " + shows.size + " events loaded")
            }
        } catch (e : Exception) {
            Logger.error("EventRepository: $e")
        }
        // This runs after both success and a caught exception, so the loading flag is always
        // cleared.
        loading.postValue(false)
    }

    /*
     * private
     */

    // Events are reloaded at most once an hour
    private fun isStale(): Boolean {
        return lastLoadTime + 3600000 < Clock.timer.now()
    }
}
