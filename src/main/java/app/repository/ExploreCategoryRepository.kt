/*
 * Caches the backend's explore categories in a process-wide singleton and publishes them through
 * LiveData, reloading at most once an hour. get() creates the instance under a class lock and
 * replaces its settings on every call. loadCategories() fetches the list, records the load time on
 * success and posts a list in every case. A plain loading flag stops a second fetch from starting
 * on this instance while one is still running.
 */
package app.repository

import android.content.Context
import androidx.lifecycle.MutableLiveData
import app.backend.BackendClient
import app.logging.Logger
import app.util.Clock
import app.common.CommonApplication
import ch.talronor.tv.entities.local.BackendSettings
import ch.talronor.tv.entities.remote.ShowExploreCategory

class ExploreCategoryRepository {

    companion object Factory {

        @Volatile
        private var instance: ExploreCategoryRepository? = null

        fun get(context: Context?): ExploreCategoryRepository {
            if (instance == null) {
                synchronized(ExploreCategoryRepository::class.java) {
                    if (instance == null) instance = ExploreCategoryRepository()
                }
            }
            // Every get() call replaces settings. The cast throws unless the context is non-null
            // and its application is a CommonApplication.
            instance?.settings = (context?.applicationContext as CommonApplication).backendSettings
            return instance!!
        }
    }

    lateinit var settings: BackendSettings
    /**
     * This is true only while loadCategories() runs, and any call that finds it true returns at
     * once.
     */
    private var loading = false

    val categories: MutableLiveData<List<ShowExploreCategory>> = MutableLiveData()
    private var lastLoadTime = 0L

    /*
     * public interface
     */

    suspend fun loadCategories() {
        if (!isStale() || loading) return
        Logger.debug("ExploreCategoryRepository: Load Explorer categories")
        loading = true
        // The list starts empty, so a failed or unsuccessful response posts an empty list and
        // replaces any categories posted earlier.
        val list = ArrayList<ShowExploreCategory>()
        try {
            val response = BackendClient.Factory.obtain(settings).service.getExploreCategories()
            val categories = response.body()
            if (response.isSuccessful && categories != null) {
                list.addAll(categories)
                // Only a successful load records the time, so after a failure isStale() stays true
                // and the next call retries.
                lastLoadTime = Clock.timer.now()
            }
        } catch (e : Exception) {
            Logger.error("ExploreCategoryRepository: " + e.message)
        }
        Logger.debug("ExploreCategoryRepository: " + list.size + " categories loaded")
        categories.postValue(list)
        loading = false
    }

    /*
     * private
     */

    // Categories are reloaded at most once an hour
    private fun isStale(): Boolean {
        return lastLoadTime + 3600000 < Clock.timer.now()
    }
}
