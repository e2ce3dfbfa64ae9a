/*
 * Exposes favourite people and extras as LiveData, and offers suspend lookups for a show, its
 * people and related shows through DetailsRepository. Each call resolves its repository singletons
 * from the application context again. The CommonApplication cast in the initializers throws if the
 * Application is of another type.
 */
package app.home

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.channel.ChannelRepository
import app.common.CommonApplication
import app.repository.DetailsRepository
import app.repository.ExtrasRepository
import app.repository.PeopleRepository
import app.repository.RadioRepository
import app.repository.RecordingRepository
import ch.talronor.tv.entities.remote.Extras
import ch.talronor.tv.entities.remote.Show
import ch.talronor.tv.entities.remote.ShowPeople

class DetailsViewModel(application: Application) : AndroidViewModel(application) {

    private val radioRepository = RadioRepository.getInstance((getApplication<Application>() as CommonApplication).backendSettings)
    private val tags: LiveData<List<String>> = radioRepository.favoriteIds

    val labels: LiveData<MutableList<String>> = PeopleRepository.obtain(application.applicationContext).favoritePeople

    val extras: LiveData<Extras> = ExtrasRepository.getInstanceWithSettings((getApplication<Application>() as CommonApplication).backendSettings).extrasLiveData

    suspend fun getShow(episodeId: String, channelId: String?): Show? {
        val detailsRepository = DetailsRepository.getInstance(getApplication<Application>().applicationContext)
        return detailsRepository.getShow(episodeId, channelId)
    }

    suspend fun getShowPeople(showId: String): List<ShowPeople>? {
        val peopleRepository = PeopleRepository.obtain(getApplication<Application>().applicationContext)
        // Runs before the people fetch, so favourite-people state is requested every time a show's
        // people are asked for.
        peopleRepository.loadFavoritePeople()
        val detailsRepository = DetailsRepository.getInstance(getApplication<Application>().applicationContext)
        return detailsRepository.getShowPeople(showId)
    }

    suspend fun getContentToContent(show: Show): List<Show>? {
        val recordingRepository = RecordingRepository.getInstance(getApplication<Application>().applicationContext)
        // Takes only the current value, not a subscription, so recordings posted after this point
        // are not seen by this call.
        val recordings = recordingRepository.shows.getValue()
        val channelRepository = ChannelRepository.getInstance(getApplication<Application>().applicationContext)
        val channels = channelRepository.getChannels()
        val detailsRepository = DetailsRepository.getInstance(getApplication<Application>().applicationContext)
        // Related shows are computed from the channel list and recordings gathered above, together
        // with the given show.
        return detailsRepository.getContentToContent(channels, recordings, show)
    }
}
