/*
 * Keeps the user's sports data in sportsLiveData and refetches it from the backend only when it is
 * stale. Data is stale once its validityPass time, if non-zero, has passed, or an hour after the
 * last successful load. get hands out a shared instance and refreshes its settings, which
 * loadMySports needs.
 */
package app.repository

import android.content.Context
import androidx.lifecycle.MutableLiveData
import app.backend.BackendClient
import app.logging.Logger
import app.util.Clock
import app.common.CommonApplication
import ch.talronor.tv.entities.local.BackendSettings
import ch.talronor.tv.entities.remote.MySports

class MySportsRepository {
    private var lastLoadTime : Long = 0

    lateinit var settings: BackendSettings

    val sportsLiveData = MutableLiveData<MySports?>()

    /** Current loading state  */
    val loadingLiveData = MutableLiveData<Boolean>(false)

    private fun isMySportsStale() : Boolean {
        // A missing value or a zero validityPass skips the pass check and leaves only the hourly
        // rule.
        val validityPass = sportsLiveData.value?.validityPass ?: 0

        if(validityPass != 0L && validityPass < Clock.timer.now()) {
            return true
        }

        // Cached data is valid for one hour (in ms)
        return (lastLoadTime + 3600000 < Clock.timer.now())
    }

    /**
     * Load my sports from My Sports API endpoint
     */
    suspend fun loadMySports() {
        if (!isMySportsStale() || loadingLiveData.value == true)
            return

        // The flag is posted true before the request and false afterwards, whether the request
        // succeeded, failed or threw.
        loadingLiveData.postValue(true)

        try {
            val response = BackendClient.Factory.obtain(settings).service.getMySports()

            val mySports = response.body()

            // Only a non-null body with a 2xx code updates the load time, so a failed request is
            // retried on the next call.
            if (mySports != null && response.code() in 200..299) {
                lastLoadTime = Clock.timer.now()
                sportsLiveData.postValue(mySports)
            }

        } catch (e : Exception) {
            Logger.error("${TAG}: " + e.message)
        }

        loadingLiveData.postValue(false)
    }

    companion object {
        private const val TAG = "MySportsRepository"

        private var instance: MySportsRepository? = null

        fun get(context: Context?): MySportsRepository {
            if (instance == null) {
                synchronized(MySportsRepository::class.java) { instance = MySportsRepository() }
            }

            instance?.settings = (context?.applicationContext as CommonApplication).backendSettings

            return instance!!
        }
    }
}
