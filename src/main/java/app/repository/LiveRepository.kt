/*
 * Caches the shows currently on air and the user's per-channel playtimes, and refetches both from
 * the backend only when they are stale. loadShows and loadShowsSync first check isShowsStale. That
 * check compares the earliest show end and the last load time against server time, which is
 * estimated from the HTTP Date header. New shows are tagged with their channel, filtered, sorted
 * by channel number, joined with playtimes and posted to showsLiveData. The shared instance comes
 * from get, which also sets the lateinit settings that every load needs.
 */
package app.repository

import android.content.Context
import androidx.lifecycle.MutableLiveData
import app.backend.BackendClient
import app.logging.Logger
import app.services.PrefSettingsManager
import app.util.Clock
import app.util.CommonUtils
import app.util.NotificationConfig
import app.util.ShowFormatter
import app.common.CommonApplication
import ch.talronor.tv.entities.local.BackendSettings
import ch.talronor.tv.entities.remote.Channel
import ch.talronor.tv.entities.remote.ShowLive
import kotlinx.coroutines.flow.first
import java.util.Calendar

class LiveRepository {

    private var lastChannelPlaytimeLoadedTime: Long = 0
    private var lastServerLoadedTime: Long = 0
    /**
     * Device clock minus server clock in ms, set on each load; a device at 10:00:05 and a server
     * at 10:00:00 give 5000.
     */
    private var serverTimeOffset: Long = 0
    /**
     * Earliest end time among the last loaded shows; the shows are reloaded once it has passed.
     */
    private var nextShowEndTime: Long = 0

    lateinit var settings: BackendSettings

    val showsLiveData = MutableLiveData<List<ShowLive>?>()

    private var channelPlaytimes = HashMap<String,Int>()

    // Current loading state
    val loadingLiveData = MutableLiveData<Boolean>(false)

    /**
     * Stale when the last playtime load was before the start of the current hour in Zurich time:
     * loaded at 13:58 and checked at 14:05, the hour starts at 14:00, so it is stale.
     */
    private fun isChannelPlaytimeStale(): Boolean {
        val calendar = Calendar.getInstance(NotificationConfig.zurichTimeZone)
        calendar[Calendar.MINUTE] = 0
        calendar[Calendar.SECOND] = 0
        calendar[Calendar.MILLISECOND] = 0
        val stale = calendar.timeInMillis

        val isStale = lastChannelPlaytimeLoadedTime < stale
        Logger.debug("$TAG: isChannelPlaytimeStaled() ? ($isStale lastChannelPlaytimeServerLoadedTime=$lastChannelPlaytimeLoadedTime - lastFullHour=$stale ")

        return isStale
    }

    private fun isShowsStale() : Boolean {
        // Subtracting the offset turns device time into server time, matching the server-based
        // timestamps it is compared with.
        val t = Clock.timer.now() - serverTimeOffset
        // Shows are reloaded at the latest one hour (in ms) after the last server load
        return (nextShowEndTime < t || lastServerLoadedTime + 3600000 < t)
    }

    private suspend fun loadChannelPlaytime(context: Context) {

        if (!isChannelPlaytimeStale())
            return

        val uuid = PrefSettingsManager(context).userLogin.first()

        val playtimeResponse = BackendClient.Factory.obtain(settings).service.getChannelPlaytime(uuid)

        // The map is replaced even when the request fails, with an empty map if there is no body,
        // but the timestamp only moves on success, so a failed load is retried next time.
        channelPlaytimes = playtimeResponse.body() ?: HashMap()

        if (playtimeResponse.isSuccessful)
            lastChannelPlaytimeLoadedTime = Clock.timer.now()

        Logger.debug("$TAG: Channel playtime loaded (${channelPlaytimes.size})")
    }

    /**
     * With both timestamps at zero, the next staleness checks for shows and playtimes both return
     * true.
     */
    fun invalidateCache() {
        lastServerLoadedTime = 0
        lastChannelPlaytimeLoadedTime = 0
    }

    /**
     * Load shows from server and public them to live data object
     */
    suspend fun loadShows(context: Context, channels: List<Channel>?) {
        Logger.debug("$TAG: Load live shows from server" +
                " isLoading=" + loadingLiveData.value +
                " - nextShowEndTime=" + nextShowEndTime +
                " - lastServerLoadedTime=" + lastServerLoadedTime)

        // The loading flag stops a second load while one runs; it is cleared again after
        // loadShowsSync returns, including when that returns null.
        if(!isShowsStale() || loadingLiveData.value == true)
            return

        loadingLiveData.value = true

        loadShowsSync(context, channels)

        loadingLiveData.value = false
    }

    /**
     * Load shows synchronously
     */
    suspend fun loadShowsSync(context: Context, channels: List<Channel>?) : List<ShowLive>? {
        if(!isShowsStale())
            return showsLiveData.value

        try {

            val response = BackendClient.Factory.obtain(settings).service.getLiveEpg()

            // A missing Date header or a date that cannot be parsed throws here, and the catch
            // turns that into a null result.
            val serverTimeISO = response.headers()["Date"]!!

            val serverTime = CommonUtils.parseHttpDate(serverTimeISO)!!.time

            var showList = response.body()

            if(!response.isSuccessful || showList == null)
                return null

            loadChannelPlaytime(context)

            // Channel EPG is only in map key, ensure to have it in object too.
            val finalShowList = showList.mapTo(mutableListOf()) {
                it.value.channelEpg = it.key
                return@mapTo it.value
            }.filter {
                // With a channel list, only shows on listed channels with a non-zero start time
                // are kept; a null list keeps every show.
                channels == null || channels.find { channel -> channel.channelEpg == it.channelEpg } != null
            }.filter {
                (channels == null || it.showStartTime != 0L)
            }.run {
                val channelPositions = channels?.associate{ (it.channelEpg to it.number) }
                // Shows sort by their channel's number, and channels missing from the map count as
                // 1000; the sort is stable, so equal numbers keep server order.
                sortedWith(ShowOrderComparator(channelPositions))
            }

            for(show in finalShowList) {
                show.prepareFormattedTime(ShowFormatter.timeFormat)
                show.channelPlaytime = channelPlaytimes[show.channelEpg] ?: 0
            }

            lastServerLoadedTime = serverTime

            serverTimeOffset = Clock.timer.now() - serverTime

            Logger.debug("$TAG: Offset=$serverTimeOffset - lastServerLoadTime=$lastServerLoadedTime - ${channelPlaytimes.size}")

            if(finalShowList.isNotEmpty())
                // An end time of 0 counts as Long.MAX_VALUE, so if all end times are 0 only the
                // one-hour rule triggers reloads; an empty list keeps the previous value.
                nextShowEndTime = finalShowList.minOfOrNull { if(it.showEndTime == 0L) Long.MAX_VALUE else it.showEndTime  }!!

            showsLiveData.postValue(finalShowList)

            Logger.debug("$TAG: ${finalShowList.size} live shows loaded")

            return finalShowList

        } catch (e: Exception) {
            Logger.error("$TAG: " + e.message)
        }

        return null
    }

    class ShowOrderComparator(val map: Map<String, Int>?) : Comparator<ShowLive> {
        override fun compare(a : ShowLive, b : ShowLive): Int {
            val c1 = map?.get(a.channelEpg) ?: 1000
            val c2 = map?.get(b.channelEpg) ?: 1000
            return compareValues(c1, c2)
        }
    }

    companion object {
        private const val TAG = "LiveRepository"

        @Volatile
        private var instance: LiveRepository? = null

        /**
         * Creates the instance once under a lock and refreshes settings from the application on
         * every call.
         */
        fun get(context: Context?): LiveRepository {

            if (instance == null) {
                synchronized(LiveRepository::class.java) { if (instance == null) instance = LiveRepository() }
            }

            instance?.settings = (context?.applicationContext as CommonApplication).backendSettings

            return instance!!
        }
    }
}
