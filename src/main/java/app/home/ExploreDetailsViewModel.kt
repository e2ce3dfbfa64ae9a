/*
 * Feeds a category detail screen by exposing LiveData owned by repository singletons and starting
 * loads that fill it. loadData first collects recorded shows from RecordingRepository, then hands
 * them to ExploreDetailsRepository together with the channels and the category. The result is not
 * returned: it arrives through showsByCategory, which the view observes. Extras and settings are
 * passed straight through from their own repositories.
 */
package app.home

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import ch.talronor.tv.entities.local.Settings
import ch.talronor.tv.entities.remote.Channel
import ch.talronor.tv.entities.remote.Extras
import ch.talronor.tv.entities.remote.Show
import app.repository.ExploreDetailsRepository
import app.repository.ExtrasRepository
import app.repository.RecordingRepository
import app.repository.SettingsRepository
import app.common.CommonApplication

class ExploreDetailsViewModel(
    application: Application
) : AndroidViewModel(application) {

    val showsByCategory: LiveData<MutableMap<String, List<Show>>> = ExploreDetailsRepository.get(application.applicationContext).showsByCategory

    private val channelCounts: LiveData<MutableMap<String, Int>> = ExploreDetailsRepository.get(application.applicationContext).loadStatus

    val extras: LiveData<Extras> = ExtrasRepository.getInstance(getApplication<CommonApplication>().applicationContext).extrasLiveData

    val settings: LiveData<Settings> = SettingsRepository.getInstance(application.applicationContext).settingsLive

    /**
     * Suspends until both loads finish, so callers need a coroutine. Recordings are fetched first
     * because the category load takes them as an argument.
     */
    suspend fun loadData(channels: List<Channel>, category: String) {

        val recordingShows = RecordingRepository.getInstance(getApplication<CommonApplication>().applicationContext).loadShows(
            )

        ExploreDetailsRepository.get(getApplication<CommonApplication>().applicationContext).loadShows(channels, recordingShows, category)
    }
}
