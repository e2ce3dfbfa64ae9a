/*
 * Holds one process-wide cache of per-user extras (bookmarks, seen shows, recordings, serials and
 * archives) fetched from the backend and exposed through LiveData. loadExtrasFromServer fills all
 * four public LiveData from a single Extras response. The mutators then edit the cached
 * collections in place, in both extrasLiveData and the matching split LiveData, and finish with a
 * refresh helper that re-dispatches the same values so observers fire. settings must be assigned
 * through one of the getInstance functions before any backend call succeeds.
 */
package app.repository

import android.content.Context
import androidx.lifecycle.MutableLiveData
import app.common.CommonApplication
import app.backend.BackendClient
import app.logging.Logger
import app.util.Clock
import ch.talronor.tv.entities.local.BackendSettings
import ch.talronor.tv.entities.local.ExtrasRecordings
import ch.talronor.tv.entities.remote.Archive
import ch.talronor.tv.entities.remote.Bookmark
import ch.talronor.tv.entities.remote.Extras
import ch.talronor.tv.entities.remote.ShowSerie
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ExtrasRepository {

    /**
     * loading stops overlapping fetches; loadedAt is the Clock.timer time of the last successful
     * fetch, where 0 means never loaded or invalidated.
     */
    class CacheState {
        var loading = false
        var loadedAt = 0L
    }

    /**
     * Replaced by each getInstance call that can supply it. Reading it before any assignment
     * throws, and the backend calls below catch and log that.
     */
    lateinit var settings: BackendSettings
    private var cacheState = MutableLiveData<CacheState>(CacheState())
    var extrasLiveData: MutableLiveData<Extras> = MutableLiveData<Extras>(Extras())
        private set
    var bookmarksLiveData: MutableLiveData<HashMap<String, Int>> = MutableLiveData<HashMap<String, Int>>()
        private set
    var seenLiveData: MutableLiveData<ArrayList<String>> = MutableLiveData<ArrayList<String>>()
        private set
    var recordingsLiveData: MutableLiveData<ExtrasRecordings> = MutableLiveData<ExtrasRecordings>()
        private set

    companion object {

        @Volatile
        private var instance: ExtrasRepository? = null

        /**
         * Creates the singleton with double-checked locking on the class object. Settings are
         * taken from the application only when it is a CommonApplication; a null or other context
         * leaves the previous settings in place.
         */
        fun getInstance(context: Context?): ExtrasRepository {

            if (instance == null) {
                synchronized(ExtrasRepository::class.java) {
                    if (instance == null) instance = ExtrasRepository()
                }
            }

            if (context != null && context.applicationContext is CommonApplication) {
                instance?.settings =
                    (context.applicationContext as CommonApplication).backendSettings
            }

            return instance!!

        }

        /**
         * Uses the same singleton but always overwrites settings with the given ones.
         */
        fun getInstanceWithSettings(backendSettings: BackendSettings): ExtrasRepository {

            if (instance == null) {
                synchronized(ExtrasRepository::class.java) {
                    if (instance == null) instance = ExtrasRepository()
                }
            }

            instance?.settings = backendSettings

            return instance!!

        }

    }

    /**
     * Assigning a LiveData its own current value dispatches it again. This is how in-place
     * collection edits reach observers; without it, observers keep showing the old state.
     */
    private fun refreshExtrasAndBookmarks() {
        extrasLiveData.value = extrasLiveData.value
        bookmarksLiveData.value = bookmarksLiveData.value
    }

    private fun refreshExtrasAndRecordings() {
        extrasLiveData.value = extrasLiveData.value
        recordingsLiveData.value = recordingsLiveData.value
    }

    private fun refreshExtrasAndSeen() {
        extrasLiveData.value = extrasLiveData.value
        seenLiveData.value = seenLiveData.value
    }

    fun removeRecording(showId: String) {

        extrasLiveData.value?.recordings?.remove(showId)
        recordingsLiveData.value?.recordings?.remove(showId)

        // removeArchive does not notify, so the refresh below covers both the recording removal
        // and the archive removal.
        removeArchive(showId)

        refreshExtrasAndRecordings()

    }

    /**
     * Edits in place without refreshing observers. Callers that need a notification refresh
     * afterwards, as removeRecording and removeSerieRecordings do.
     */
    fun removeArchive(showId: String) {

        extrasLiveData.value?.archives?.remove(showId)
        recordingsLiveData.value?.archives?.remove(showId)

    }

    fun removeSerial(serieId: String?) {

        if (serieId == null) {
            return
        }

        extrasLiveData.value?.serials?.remove(serieId)
        recordingsLiveData.value?.serials?.remove(serieId)

        refreshExtrasAndRecordings()

    }

    /**
     * Removes every show of the series from recordings and archives, then notifies once at the
     * end.
     */
    fun removeSerieRecordings(serieShow: ShowSerie) {

        for (i in serieShow.shows) {

            extrasLiveData.value?.recordings?.remove(i.id)
            recordingsLiveData.value?.recordings?.remove(i.id)

            removeArchive(i.id)

        }

        refreshExtrasAndRecordings()

    }

    fun addRecording(showId: String) {

        extrasLiveData.value?.recordings?.add(showId)
        recordingsLiveData.value?.recordings?.add(showId)

        refreshExtrasAndRecordings()

    }

    /**
     * put overwrites any existing priority for the same series id.
     */
    fun setSerial(serieId: String, priority: Int) {

        extrasLiveData.value?.serials?.put(serieId, priority)
        recordingsLiveData.value?.serials?.put(serieId, priority)

        refreshExtrasAndRecordings()

    }

    /**
     * Keeps the key with a null value instead of removing it. Afterwards hasArchive still returns
     * true while getArchive returns null. The casts widen the value type so that null is allowed.
     */
    fun clearArchive(showId: String) {

        (extrasLiveData.value?.archives as HashMap<String, Archive?>?)?.put(showId, null)
        (recordingsLiveData.value?.archives as HashMap<String, Archive?>?)?.put(showId, null)

        refreshExtrasAndRecordings()

    }

    /**
     * Values -1 and 0 clear the bookmark; any other value is stored, e.g. setBookmark("x", 120)
     * stores 120 for show "x". Local state changes and observers are notified before the backend
     * update is enqueued; with backend false, only local state changes. Backend outcomes are only
     * logged, so a failed save leaves local and server state differing until the next load.
     */
    fun setBookmark(showId: String, bookmark: Int, backend: Boolean = true) {

        if (bookmark == -1 || bookmark == 0) {

            // A cleared bookmark marks the show as seen
            extrasLiveData.value?.bookmarks?.remove(showId)
            bookmarksLiveData.value?.remove(showId)

            // Avoids adding a duplicate id to the seen list.
            if (seenLiveData.value?.indexOf(showId) == -1) {
                seenLiveData.value?.add(showId)
            }

            refreshExtrasAndSeen()

        } else {

            extrasLiveData.value?.bookmarks?.put(showId, bookmark)
            bookmarksLiveData.value?.put(showId, bookmark)

        }

        // In the cleared branch, extrasLiveData is dispatched twice, once here and once by
        // refreshExtrasAndSeen.
        refreshExtrasAndBookmarks()

        if (backend) {
            try {
                val backend = BackendClient.Factory.obtain(settings).service
                val call = backend.updateBookmark(showId, Bookmark(bookmark))
                call.enqueue(object : Callback<ResponseBody> {

                    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                        Logger.info("ExtrasRepository: Bookmark $bookmark saved for show id $showId")
                    }

                    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                        Logger.exception(t)
                    }
                })
            } catch (e: Exception) {
                Logger.error("ExtrasRepository: ${e.message}")
            }

        }

    }

    /**
     * An absent bookmark reads as 0, the same as a cleared one.
     */
    fun getBookmark(showId: String): Int = bookmarksLiveData.value?.get(showId) ?: 0

    fun getArchive(showId: String): Archive? = recordingsLiveData.value?.archives?.get(showId)

    /**
     * Also returns true for archives that clearArchive has set to null.
     */
    fun hasArchive(showId: String): Boolean = recordingsLiveData.value?.archives?.containsKey(showId) ?: false

    fun isRecording(showId: String): Boolean = recordingsLiveData.value?.recordings?.contains(showId) ?: false

    fun hasSerial(serieId: String?): Boolean {
        if (serieId == null) {
            return false
        }
        return recordingsLiveData.value?.serials?.containsKey(serieId) ?: false
    }

    fun isSeen(showId: String): Boolean = seenLiveData.value?.contains(showId) ?: false

    /**
     * The cache is stale once more than 10000 clock units have passed since loadedAt. For example,
     * loadedAt 5000 is stale at now 15001 but not at 15000. With loadedAt 0, only the clock value
     * decides.
     */
    private fun isCacheStale(): Boolean {
        return (cacheState.value?.loadedAt ?: 0L) + 10000 < Clock.timer.now()
    }

    fun loadExtrasFromServer() {

        // Skips when a fetch is in flight or the cache is still fresh; loading is reset on every
        // exit path below.
        if (cacheState.value!!.loading || !isCacheStale()) {
            return
        }

        cacheState.value?.loading = true

        Logger.info("ExtrasRepository: Load extras from server")

        try {
            val backend = BackendClient.Factory.obtain(settings).service

            val call = backend.getExtras()
            call.enqueue(object : Callback<Extras> {

                override fun onResponse(call: Call<Extras>, response: Response<Extras>) {

                    val extras = response.body()

                    // loading is cleared before the success check, so an unsuccessful or empty
                    // response also allows a retry. Because loadedAt stays unchanged in that case,
                    // the next call fetches again.
                    cacheState.value?.loading = false

                    if (response.isSuccessful && extras != null) {
                        cacheState.value?.loadedAt = Clock.timer.now()
                        extrasLiveData.value = extras
                        bookmarksLiveData.value = extras.bookmarks
                        seenLiveData.value = extras.seen

                        // The recordings LiveData is built from the same response fields, so both
                        // views start with matching contents.
                        val rec = ExtrasRecordings()
                        rec.recordings = extras.recordings
                        rec.serials = extras.serials
                        rec.archives = extras.archives

                        recordingsLiveData.value = rec

                        Logger.info(
                            "ExtrasRepository: ${recordingsLiveData.value?.recordings?.size} recordings, ${recordingsLiveData.value?.serials?.size} serials, ${recordingsLiveData.value?.archives?.size} archives, ${bookmarksLiveData.value?.size} bookmarks and ${seenLiveData.value?.size} seen loaded"
                        )
                    }

                }

                override fun onFailure(call: Call<Extras>, t: Throwable) {
                    Logger.exception(t)
                    cacheState.value?.loading = false
                }
            })
        } catch (e: Exception) {
            Logger.error("ExtrasRepository: ${e.message}")
            cacheState.value?.loading = false
        }

    }

    /**
     * Resetting loadedAt makes isCacheStale true. The reload still does nothing if a fetch is
     * already running.
     */
    fun invalidateCache() {

        cacheState.value?.loadedAt = 0

        Logger.info("ExtrasRepository: Invalidate cache")
        loadExtrasFromServer()
    }

    /**
     * Empties collections in place without re-dispatching any LiveData and without touching
     * cacheState. Observers therefore see the change only on their next dispatch, and a load
     * within the freshness window is skipped.
     */
    fun clearAll() {

        extrasLiveData.value?.bookmarks?.clear()
        extrasLiveData.value?.seen?.clear()
        extrasLiveData.value?.recordings?.clear()
        extrasLiveData.value?.serials?.clear()
        extrasLiveData.value?.archives?.clear()

        seenLiveData.value?.clear()
        bookmarksLiveData.value?.clear()
        recordingsLiveData.value?.recordings?.clear()
        recordingsLiveData.value?.serials?.clear()
        recordingsLiveData.value?.archives?.clear()

    }

}
