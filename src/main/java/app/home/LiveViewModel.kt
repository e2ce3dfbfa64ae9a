/*
 * Keeps the live show list fresh on a schedule aligned to the minute. startAutoRefresh can load
 * once at once, then launches a loop in viewModelScope that sleeps until just after the next full
 * minute and reloads. stopAutoRefresh cancels that loop. Each load fetches channels and passes
 * them to LiveRepository, whose showsLiveData the UI observes as liveShows. The autoRefreshing
 * flag keeps a second loop from starting while one is active.
 */
package app.home

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.viewModelScope
import ch.talronor.tv.entities.local.Settings
import ch.talronor.tv.entities.remote.Extras
import ch.talronor.tv.entities.remote.ShowLive
import app.channel.ChannelRepository
import app.repository.ExtrasRepository
import app.repository.LiveRepository
import app.repository.SettingsRepository
import app.util.Clock
import app.common.CommonApplication
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import app.logging.Logger

class LiveViewModel(
    application: Application
) : AndroidViewModel(application) {

  private var refreshJob: Job? = null

  private var autoRefreshing: Boolean = false

  val liveShows: LiveData<List<ShowLive>?> = LiveRepository.get(getApplication<CommonApplication>().applicationContext).showsLiveData

  private val hasLiveShows: LiveData<Boolean> = LiveRepository.get(application.applicationContext).loadingLiveData

  private val repository = ExtrasRepository.getInstance(application.applicationContext)

  /**
   * Expose the LiveData Extras defined in the repo
   */
  val extras: LiveData<Extras> = repository.extrasLiveData

  val settings: LiveData<Settings> = SettingsRepository.getInstance(application.applicationContext).settingsLive

  /**
   * Launches and returns at once; the outcome is seen only through liveShows.
   */
  private fun loadLiveShows() {
    viewModelScope.launch {
      val context = getApplication<CommonApplication>().applicationContext
      LiveRepository.get(context).loadShows(

          context,
          ChannelRepository.getInstance(context).getChannels(

              )
      )
    }
  }

  fun startAutoRefresh(
      loadImmediately: Boolean
  ) {
    // A repeat call while a loop is active returns here, so even loadImmediately = true triggers
    // no load.
    if (autoRefreshing) {
      return
    }
    Logger.log("LiveViewModel: Start autorefresh (" + loadImmediately + ")")
    if (loadImmediately) {
      loadLiveShows()
    }
    autoRefreshing = true
    refreshJob = viewModelScope.launch {
      while (autoRefreshing) {
        Logger.trace("LiveViewModel: autorefresh !")

        // Wait until three seconds past the next full minute
        val remaining = 60 * 1_000 - (Clock.timer.now() % (60 * 1_000)) + 3_000
        delay(remaining)
        loadLiveShows()
      }
    }
  }

  fun stopAutoRefresh() {
    Logger.log("LiveViewModel: Stop autorefresh")
    // Cancelling interrupts the pending delay; clearing the flag lets a later startAutoRefresh
    // begin a new loop.
    refreshJob?.cancel()
    autoRefreshing = false
  }
}
