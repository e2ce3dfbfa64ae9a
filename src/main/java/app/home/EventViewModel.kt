/*
 * Exposes events, settings and extras as LiveData taken from repository singletons. loadData
 * refreshes events and then sports data in the view model's scope.
 */
package app.home

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.viewModelScope
import app.common.CommonApplication
import app.repository.EventRepository
import app.repository.ExtrasRepository
import app.repository.MySportsRepository
import app.repository.SettingsRepository
import ch.talronor.tv.entities.local.Settings
import ch.talronor.tv.entities.remote.Extras
import ch.talronor.tv.entities.remote.MySports
import ch.talronor.tv.entities.remote.ShowEvent
import kotlinx.coroutines.launch

class EventViewModel(application: Application) : AndroidViewModel(application) {

    val events: LiveData<List<ShowEvent>> = EventRepository.get(application.applicationContext).events
    private val mySports: LiveData<MySports?> = MySportsRepository.get(application.applicationContext).sportsLiveData
    private val loading: LiveData<Boolean> = EventRepository.get(application.applicationContext).loading
    val settings: LiveData<Settings> = SettingsRepository.getInstance(application.applicationContext).settingsLive
    private val repository = ExtrasRepository.getInstanceWithSettings((getApplication<Application>() as CommonApplication).backendSettings)
    val extras: LiveData<Extras> = repository.extrasLiveData

    fun loadData() {
        // Both loads run one after another in a single coroutine, so sports data is requested only
        // after loadEvents returns. The coroutine is cancelled when the view model is cleared.
        viewModelScope.launch {
            EventRepository.get((getApplication<CommonApplication>() as CommonApplication).applicationContext).loadEvents()
            MySportsRepository.get((getApplication<CommonApplication>() as CommonApplication).applicationContext).loadMySports()
        }
    }
}
