/*
 * Holds no logic of its own: it republishes the recordings LiveData from ExtrasRepository and the
 * settings LiveData from SettingsRepository, each reached through a singleton accessor given the
 * application context.
 */
package app.home

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import ch.talronor.tv.entities.local.ExtrasRecordings
import ch.talronor.tv.entities.local.Settings
import app.repository.ExtrasRepository
import app.repository.SettingsRepository
import app.common.CommonApplication

class ExtrasRecordingsViewModel(
    application: Application
) : AndroidViewModel(application) {

    val recordings: LiveData<ExtrasRecordings> = ExtrasRepository.getInstance(getApplication<CommonApplication>().applicationContext).recordingsLiveData

    val settings: LiveData<Settings> = SettingsRepository.getInstance(application.applicationContext).settingsLive
}
