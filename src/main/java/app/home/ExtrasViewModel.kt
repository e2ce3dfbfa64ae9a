/*
 * Exposes extras LiveData from the ExtrasRepository obtained with the application's backend
 * settings; the cast requires the Application to be a CommonApplication.
 */
package app.home

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.common.CommonApplication
import app.repository.ExtrasRepository
import ch.talronor.tv.entities.remote.Extras

class ExtrasViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = ExtrasRepository.getInstanceWithSettings((getApplication<Application>() as CommonApplication).backendSettings)
    val extras: LiveData<Extras> = repository.extrasLiveData
}
