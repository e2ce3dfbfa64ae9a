/*
 * Keeps one shared LiveData of VOD extras fetched from the backend, and fetches again only when
 * the last success is over an hour old and no fetch is running. A successful fetch puts a SEARCH
 * entry, and a VIDEO_LIBRARY entry when licences exist, ahead of the backend menus before posting.
 * refresh clears the timestamp so the next load fetches. Instances come from the companion, which
 * overwrites settings on every call, and settings must be assigned before any load.
 */
package app.repository

import android.content.Context
import androidx.lifecycle.MutableLiveData
import app.common.CommonApplication
import app.backend.BackendClient
import ch.talronor.tv.entities.local.BackendSettings
import ch.talronor.tv.entities.remote.VodExtras
import ch.talronor.tv.entities.remote.VodMenu
import common.R
import app.logging.Logger
import app.util.Clock

class VodExtrasRepository {
    lateinit var settings: BackendSettings

    /**
     * Zero makes isStale true once the clock reads over 3,600,000 ms.
     */
    private var lastRefreshMillis = 0L
    val extras = MutableLiveData(VodExtras())
    /**
     * Set while a request runs, so overlapping calls return the current extras instead of fetching
     * twice.
     */
    private var loading = false

    suspend fun refresh(context: Context, force: Boolean = true) {
        // Even with force false, this makes the next loadVodExtras call fetch.
        lastRefreshMillis = 0L
        if (force) loadVodExtras(context)
    }

    suspend fun loadVodExtras(context: Context): MutableLiveData<VodExtras> {
        if (isStale() && !loading) {
            loading = true
            try {
                val backendClient = BackendClient.Factory.obtain(settings)
                val response = backendClient.service.getVod()
                val result = response.body()
                if (response.isSuccessful && result != null) {
                    // Only success stamps the time, so a failed response leaves it stale and the
                    // next call retries.
                    lastRefreshMillis = Clock.timer.now()
                    if (!result.licences.isEmpty()) {
                        val videoLibrary = VodMenu().apply {
                            menuId = "VIDEO_LIBRARY"
                            isAdult = false
                            name = context.getString(R.string.atv_vod_video_library)
                        }
                        val menus = result.menu.toMutableList()
                        menus.add(0, videoLibrary)
                        result.menu = menus
                    }
                    val search = VodMenu().apply {
                        menuId = "SEARCH"
                        isAdult = false
                    }
                    val menus = result.menu.toMutableList()
                    // Insert order matters: with licences, menus [A, B] become [SEARCH,
                    // VIDEO_LIBRARY, A, B].
                    menus.add(0, search)
                    result.menu = menus
                    extras.postValue(result)
                }
            } catch (e: Exception) {
                // Failures leave extras and the timestamp unchanged.
                Logger.log("VodExtrasRepository: ${e.message}")
            }
            // Cleared after the catch, so a thrown exception does not block later fetches.
            loading = false
        }
        return extras
    }

    private fun isStale(): Boolean {
        // With a refresh at 1,000,000 ms, data counts as stale once now passes 4,600,000.
        return lastRefreshMillis + 60 * 60 * 1000 < Clock.timer.now()
    }

    companion object {

        @Volatile
        private var instance: VodExtrasRepository? = null

        /**
         * Each call replaces the shared instance's settings with the application's
         * backendSettings.
         */
        fun getInstance(context: Context?): VodExtrasRepository {
            if (instance == null) {
                synchronized(VodExtrasRepository::class.java) {
                    if (instance == null) instance = VodExtrasRepository()
                }
            }
            instance?.settings = (context?.applicationContext as CommonApplication).backendSettings
            return instance!!
        }

        /**
         * Same shared instance, but the caller's settings replace any set before.
         */
        fun getInstanceWithSettings(settings: BackendSettings): VodExtrasRepository {
            if (instance == null) {
                synchronized(VodExtrasRepository::class.java) {
                    if (instance == null) instance = VodExtrasRepository()
                }
            }
            instance?.settings = settings
            return instance!!
        }
    }
}
