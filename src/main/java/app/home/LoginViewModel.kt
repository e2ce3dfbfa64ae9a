/*
 * Forwards a login attempt to ProfileRepository and republishes its profile and status LiveData.
 * authenticate returns immediately, so the view learns the outcome only by observing profile or
 * profileCount.
 */
package app.home

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.viewModelScope
import ch.talronor.tv.entities.remote.Profile
import ch.talronor.tv.entities.remote.User
import app.profile.ProfileRepository
import app.common.CommonApplication
import kotlinx.coroutines.launch

class LoginViewModel(
    application: Application
) : AndroidViewModel(application) {

    val profile: LiveData<Profile?> = ProfileRepository.getInstance(getApplication<CommonApplication>().applicationContext).getProfileLiveData()

    val profileCount: LiveData<Int>? = ProfileRepository.getInstance(getApplication<CommonApplication>().applicationContext).getStatus()

    /**
     * The launch runs in viewModelScope, so clearing the view model cancels an authentication
     * still in progress.
     */
    fun authenticate(user: User) {
        viewModelScope.launch {

            ProfileRepository.getInstance(getApplication<CommonApplication>().applicationContext).authenticate(
                    user
                )
        }
    }
}
