/*
 * Gives the series screen recorded shows, bookmark and recording extras, and settings as
 * repository LiveData. It also builds a series for a name. loadRecordings starts a refresh in
 * viewModelScope and returns nothing, while getSerie suspends in the caller's coroutine and
 * returns its result directly.
 */
package app.home

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import ch.talronor.tv.entities.remote.ShowSerie
import app.channel.ChannelRepository
import app.repository.ExtrasRepository
import app.repository.RecordingRepository
import repository.SerieRepository
import app.repository.SettingsRepository
import app.common.CommonApplication
import kotlinx.coroutines.launch

class SerieViewModel(application: Application) : AndroidViewModel(application) {

    val shows = RecordingRepository.getInstance(application.applicationContext).shows

    /**
     * Built from the application's backendSettings, like recordings below.
     */
    val episodeCounts = ExtrasRepository.getInstanceWithSettings(getApplication<CommonApplication>().backendSettings).bookmarksLiveData
    val recordings = ExtrasRepository.getInstanceWithSettings(getApplication<CommonApplication>().backendSettings).recordingsLiveData

    val settings = SettingsRepository.getInstance(application.applicationContext).settingsLive

    fun loadRecordings() {
        viewModelScope.launch {
            RecordingRepository.getInstance(getApplication<CommonApplication>().applicationContext).loadShowsIfStale()
        }
    }

    /**
     * Channels are loaded first because saveSerie needs them. The name, even null, is passed
     * through unchanged. With no viewModelScope here, cancellation follows the caller's coroutine.
     */
    suspend fun getSerie(name : String?) : ShowSerie {
        val channelRepository = ChannelRepository.getInstance(getApplication<Application>().applicationContext)
        val channels = channelRepository.getChannels()
        return SerieRepository.getInstance(getApplication<Application>().applicationContext).saveSerie(name, channels)
    }

}
