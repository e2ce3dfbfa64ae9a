/*
 * Exposes settings, explore categories and extras as LiveData, and runs searches over the current
 * channels and recordings. loadData refreshes the categories in the view model's scope.
 */
package app.home

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.viewModelScope
import app.channel.ChannelRepository
import app.common.CommonApplication
import app.repository.ExploreCategoryRepository
import app.repository.ExtrasRepository
import app.repository.RecordingRepository
import app.repository.SearchRepository
import app.repository.SettingsRepository
import ch.talronor.tv.entities.local.Settings
import ch.talronor.tv.entities.remote.Extras
import ch.talronor.tv.entities.remote.Search
import ch.talronor.tv.entities.remote.ShowExploreCategory
import kotlinx.coroutines.launch

class ExploreCategoryViewModel(application: Application) : AndroidViewModel(application) {

    val settings: LiveData<Settings> = SettingsRepository.getInstance(application.applicationContext).settingsLive
    val categories: LiveData<List<ShowExploreCategory>> = ExploreCategoryRepository.get(application.applicationContext).categories
    val extras: LiveData<Extras> = ExtrasRepository.getInstanceWithSettings((getApplication<Application>() as CommonApplication).backendSettings).extrasLiveData

    suspend fun search(context: Context, query: String): Search {
        // Recordings are read as the current value only, so a search uses whatever was loaded
        // before the call.
        val recordings = RecordingRepository.getInstance(context).shows.getValue()
        val channels = ChannelRepository.getInstance(context).getChannels()
        val searchRepository = SearchRepository.getInstance(context)
        val result = searchRepository.search(context, channels, recordings, query)
        // A null result is replaced by a default-constructed Search, so callers always get a
        // non-null value.
        if (result == null) return Search()
        else return result
    }

    fun loadData() {
        viewModelScope.launch {
            // Launched in viewModelScope, so the load is cancelled if the view model is cleared
            // before it finishes.
            ExploreCategoryRepository.get(getApplication<CommonApplication>().applicationContext).loadCategories()
        }
    }
}
