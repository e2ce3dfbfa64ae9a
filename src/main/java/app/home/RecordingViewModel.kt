/*
 * Gives the recordings screen observable data and refresh actions backed by shared repository
 * instances. The public fields hand out repository LiveData directly, so screens observe them
 * while the load methods only start refreshes. Each load method launches in viewModelScope and
 * returns nothing, so results arrive through the observed fields and are cancelled once the
 * ViewModel is cleared. The download manager is created once at construction and reused by every
 * download refresh.
 */
package app.home

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.viewModelScope
import ch.talronor.tv.entities.remote.Show
import ch.talronor.tv.services.MyDownloadService
import app.repository.DownloadRepository
import app.repository.ExtrasRepository
import app.repository.RecordingRepository
import app.repository.SettingsRepository
import app.common.CommonApplication
import kotlinx.coroutines.launch

class RecordingViewModel(application: Application) : AndroidViewModel(application) {

    val shows : LiveData<List<Show>> = RecordingRepository.getInstance(application.applicationContext).shows

    private val recordingCount : LiveData<Int> = RecordingRepository.getInstance(application.applicationContext).loadState

    val extras = ExtrasRepository.getInstanceWithSettings(getApplication<CommonApplication>().backendSettings).extrasLiveData
    /**
     * Fetched once here so that each loadDownloads call passes the same manager to the repository.
     */
    private val downloadManager = MyDownloadService.getDownloadManager(application.applicationContext)
    val downloads = DownloadRepository.getInstance(application.applicationContext).getDownloads()
    val settings = SettingsRepository.getInstance(application.applicationContext).settingsLive
    val quotas = SettingsRepository.getInstance(application.applicationContext).quotasLive

    /**
     * Results reach the UI through shows rather than a return value.
     */
    fun loadRecordings() {
        viewModelScope.launch {
            RecordingRepository.getInstance(getApplication<CommonApplication>().applicationContext).loadShowsIfStale()
        }
    }

    /**
     * Uses the manager captured at construction instead of asking the service again.
     */
    fun loadDownloads() {
        viewModelScope.launch {
            DownloadRepository.getInstance(getApplication<CommonApplication>().applicationContext).loadShows(downloadManager)
        }
    }

    /**
     * Refreshed values surface through quotas, which reads the same SettingsRepository.
     */
    fun loadQuotas() {
        viewModelScope.launch {
            SettingsRepository.getInstance(getApplication<CommonApplication>().applicationContext).loadQuotas()
        }
    }

}
