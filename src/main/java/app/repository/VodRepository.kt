/*
 * Ends a VOD stream on the backend, sending the viewer's bookmark position, and on success
 * refreshes VOD extras in the background. getInstance sets the backend settings from the
 * application on each call and must run before stopStream.
 */
package app.repository

import android.content.Context
import androidx.lifecycle.MutableLiveData
import app.common.CommonApplication
import app.backend.BackendClient
import ch.talronor.tv.entities.local.BackendSettings
import ch.talronor.tv.entities.remote.Bookmark
import ch.talronor.tv.entities.remote.ShowVod
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import timber.log.Timber
import java.util.Locale

class VodRepository {

    lateinit var settings: BackendSettings

    private val vods = MutableLiveData<List<ShowVod>>()
    /**
     * Chosen once at construction: a German default locale gives "de", and any other locale gives
     * "fr".
     */
    private val language = if (Locale.getDefault().language == "de") "de" else "fr"

    companion object {
        @Volatile
        private var instance: VodRepository? = null

        /**
         * Double-checked locking gives one shared instance; the context must belong to a
         * CommonApplication, since its settings are copied on every call.
         */
        fun getInstance(context: Context?): VodRepository {
            if (instance == null) {
                synchronized(VodRepository::class.java) {
                    if (instance == null) {
                        instance = VodRepository()
                    }
                }
            }
            instance?.apply {
                this.settings = (context?.applicationContext as CommonApplication).backendSettings
            }
            return instance!!
        }
    }

    /**
     * Stops the VOD's streaming for a mediaAsset
     */
    suspend fun stopStream(context: Context, streamId: String, bookmarkTime: Int): Boolean {
        try {
            // The bookmark time travels in the body of the delete request.
            val bookmark = Bookmark(bookmarkTime)
            val response = BackendClient.Factory.obtain(settings).service.deleteVodStream(streamId, bookmark)
            if (response.isSuccessful) {
                // Launched on a new IO scope and not awaited, so true is returned before the
                // refresh finishes, and the refresh's outcome does not affect the result.
                CoroutineScope(Dispatchers.IO).launch {
                    VodExtrasRepository.getInstanceWithSettings(settings).refresh(context)
                }
                return true
            }
        } catch (e: Exception) {
            Timber.e("VodRepository: ${e.message}")
        }
        // Reached for a non-successful response or any exception.
        return false
    }
}
