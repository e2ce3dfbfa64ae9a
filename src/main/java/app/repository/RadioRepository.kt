/*
 * Holds one shared repository that fetches the radio list from the backend at most once an hour
 * and publishes it, the stored favorite ids and the favorite subset through LiveData. Each
 * getInstance overload also replaces the instance's settings, so obtain it before loading. Loads
 * and favorite reads end in filterFavorites on the main thread.
 */
package app.repository

import android.content.Context
import androidx.lifecycle.MutableLiveData
import app.common.CommonApplication
import app.backend.BackendClient
import app.logging.Logger
import app.util.Clock
import ch.talronor.tv.entities.local.BackendSettings
import ch.talronor.tv.entities.remote.ShowRadio
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

class RadioRepository {
    companion object {
        @Volatile
        private var instance: RadioRepository? = null

        fun getInstance(context: Context?): RadioRepository {
            if (instance == null) {
                synchronized(RadioRepository::class.java) {
                    if (instance == null) instance = RadioRepository()
                }
            }
            // Every call overwrites the settings, so the latest caller's settings win. The context
            // must be non-null, and its application must be a CommonApplication.
            instance?.settings =
                (context?.applicationContext as CommonApplication).backendSettings
            return instance!!
        }

        fun getInstance(backendSettings: BackendSettings): RadioRepository {
            if (instance == null) {
                synchronized(RadioRepository::class.java) {
                    if (instance == null) instance = RadioRepository()
                }
            }
            instance?.settings = backendSettings
            return instance!!
        }
    }

    private lateinit var settings: BackendSettings
    private var loading: Boolean = false
    private var lastLoadedTime: Long = 0

    val radios = MutableLiveData<List<ShowRadio>>()
    val favoriteIds = MutableLiveData<List<String>>()
    val favoriteRadios = MutableLiveData<List<ShowRadio>>()

    /**
     * With lastLoadedTime at 0, the first check is always expired. After a load at time t, it
     * reloads only once now passes t + 3,600,000 ms.
     */
    private fun isCacheExpired(): Boolean {
        //Cache valid for 1 hour
        return lastLoadedTime + (60 * 60 * 1000) < Clock.timer.now()
    }

    private suspend fun loadFavoritesRadios() {
        // Only the first emitted favorites set is read.
        settings.getPsm().radioFavorites.first().toMutableList().also {
            withContext(Dispatchers.Main) {
                favoriteIds.value = it
                filterFavorites()
            }
        }
    }

    suspend fun loadFreshFavoriteRadios() {
        // Radios load first so the favorites filter sees the current list.
        loadRadios()
        loadFavoritesRadios()
    }

    suspend fun restoreRadios(list: List<String>) {
        settings.getPsm().updateRadioFavorite(list.toSet())
        loadFavoritesRadios()
    }

    private suspend fun loadRadios(): MutableLiveData<List<ShowRadio>> {
        return withContext(Dispatchers.Main) {
            // The flag is checked and set on Main, so a call made while a fetch is suspended
            // returns the current LiveData without fetching again.
            if (isCacheExpired() && !loading) {

                loading = true
                try {
                    val client =
                        BackendClient.Factory.obtain(settings).service
                    val response = client.getRadios()
                    val newList = response.body()
                    // On failure or a null body, lastLoadedTime is unchanged, so the next call
                    // retries.
                    if (response.isSuccessful && newList != null) {
                        // Reload all data
                        lastLoadedTime = Clock.timer.now()

                        for (show in newList) {
                            show.mapToShow()
                        }

                        radios.value = newList
                        filterFavorites()
                    }
                } catch (e: Exception) {
                    Logger.log("RadioRepository: ${e.message}")
                }
                loading = false
            }
            radios
        }

    }

    private fun filterFavorites() {
        // A null favoriteIds yields an empty favorites list.
        radios.value.orEmpty().filter { favoriteIds.value?.contains(it.showId) == true }.also {
            favoriteRadios.value = it
        }
    }
}
