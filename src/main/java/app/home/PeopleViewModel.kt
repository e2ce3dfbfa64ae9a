/*
 * Connects a people screen to PeopleRepository: favourite people, the shows they appear in, and
 * adding or removing favourites. Loading shows needs channels and recordings, which the view model
 * fetches first and passes to the repository. Most methods suspend and leave the coroutine scope
 * to the caller, while loadPeopleShows launches its own. Results mostly surface through the
 * exposed LiveData. Only getFavoritePeople and isFavorite return values directly.
 */
package app.home

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.viewModelScope
import ch.talronor.tv.entities.local.Settings
import ch.talronor.tv.entities.remote.Extras
import ch.talronor.tv.entities.remote.People
import ch.talronor.tv.entities.remote.Show
import ch.talronor.tv.entities.remote.ShowPeople
import ch.talronor.tv.entities.remote.VodExtras
import app.channel.ChannelRepository
import app.repository.ExtrasRepository
import app.repository.PeopleRepository
import app.repository.RecordingRepository
import app.repository.SettingsRepository
import app.repository.VodExtrasRepository
import app.common.CommonApplication
import kotlinx.coroutines.launch

class PeopleViewModel(
    application: Application
) : AndroidViewModel(application) {

    /**
     * Bound to the repository's people list. The names field below is bound to the repository's
     * favoritePeople.
     */
    val favoritePeople: LiveData<MutableList<ShowPeople>> = PeopleRepository.obtain(application.applicationContext).people

    val shows: LiveData<List<Show>> = PeopleRepository.obtain(application.applicationContext).shows

    val names: LiveData<MutableList<String>> = PeopleRepository.obtain(application.applicationContext).favoritePeople

    val extras: LiveData<Extras> = ExtrasRepository.getInstance(application.applicationContext).extrasLiveData

    private val vodExtras: LiveData<VodExtras> = VodExtrasRepository.getInstance(application.applicationContext).extras

    val settings: LiveData<Settings> = SettingsRepository.getInstance(application.applicationContext).settingsLive

    fun loadPeopleShows(context: Context) {
        // A null value (not yet loaded) gives null == false, which is false, so both an unset and
        // an empty list skip the load.
        if (names.value?.isEmpty() == false) {
            viewModelScope.launch {
                val recordings = RecordingRepository.getInstance(context).loadShows(

                    )
                val channels = ChannelRepository.getInstance(context).getChannels(

                    )
                PeopleRepository.obtain(getApplication<CommonApplication>().applicationContext).loadPeopleShows(

                    context,
                    channels,
                    recordings
                )
            }
        }
    }

    /**
     * The given context selects the repository, while the Application itself is what addPeople
     * receives.
     */
    suspend fun addFavoritePerson(context: Context, peopleName: String) {
        PeopleRepository.obtain(context).addPeople(getApplication<Application>(), peopleName)
    }

    suspend fun getFavoritePeople(peopleName: String): People? {
        // Uses whatever recordings the repository already holds instead of loading them, unlike
        // loadPeopleShows. The value is null until that LiveData has been set.
        val recordings = RecordingRepository.getInstance(getApplication<Application>().applicationContext).shows.value
        val channels = ChannelRepository.getInstance(getApplication<CommonApplication>().applicationContext).getChannels(

            )
        return PeopleRepository.obtain(getApplication<CommonApplication>().applicationContext).getPeopleDetails(
            getApplication<CommonApplication>().applicationContext,
            channels,
            recordings,
            peopleName
        )
    }

    /**
     * Runs sequentially: favourites are loaded before suggestions.
     */
    suspend fun refreshFavorites(context: Context) {
        PeopleRepository.obtain(context).loadFavoritePeople()
        PeopleRepository.obtain(context).loadPeopleSuggestions()
    }

    fun isFavorite(peopleName: String): Boolean {
        return PeopleRepository.obtain(getApplication<CommonApplication>().applicationContext).isFavorite(peopleName)
    }

    /**
     * Mirrors addFavoritePerson: the context picks the repository, and the Application is passed
     * on to removePeople.
     */
    suspend fun removeFavoritePerson(context: Context, peopleName: String) {
        PeopleRepository.obtain(context).removePeople(getApplication<Application>(), peopleName)
    }

    /**
     * Calls the repository's refreshFavorites, which is a separate path from this class's
     * refreshFavorites and its two load calls.
     */
    suspend fun syncFavorites() {
        PeopleRepository.obtain(getApplication<CommonApplication>().applicationContext).refreshFavorites()
    }
}
