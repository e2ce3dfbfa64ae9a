/*
 * Fetches the channel list from the backend and sends lineup order changes or resets, using the
 * BackendSettings held by one process-wide instance. getInstance must have run once with a
 * non-null context before any request, because every request reads settings. loadChannels records
 * its outcome in loadState and channelsHash, and failures come back as null or false.
 */
package app.channel

import android.content.Context
import app.common.CommonApplication
import app.backend.BackendClient
import app.logging.Logger
import app.profile.ProfileRepository
import ch.talronor.tv.entities.local.BackendSettings
import ch.talronor.tv.entities.remote.Channel

class ChannelRemoteRepository {

    companion object {
        @Volatile
        private var instance: ChannelRemoteRepository? = null

        /**
         * Double-checked locking creates the single instance; a call with a null context keeps
         * whatever settings were set before.
         */
        fun getInstance(context: Context?): ChannelRemoteRepository {
            if (instance == null) {
                synchronized(ChannelRemoteRepository::class.java) {
                    if (instance == null) {
                        instance = ChannelRemoteRepository()
                    }
                }
            }
            context?.let {
                instance?.settings = (it.applicationContext as CommonApplication).backendSettings
            }
            return instance!!
        }
    }

    lateinit var settings: BackendSettings

    var channelsHash = ""
        private set

    // 0 = not loaded from server, 1 = loaded from server, 2 = rejected by server (401/409)
    var loadState = 0
        private set

    suspend fun loadChannels(): List<Channel>? {
        Logger.info("ChannelRemoteRepository: Load channels")
        try {
            val profile = ProfileRepository.getInstanceWithSettings(settings).getProfile()
            // With a profile that has boxes, the request is sent as "stb" with the first box's MAC
            // address; otherwise both query values are null.
            val channelsResponse = if (profile != null && profile.hasBoxes()) {
                BackendClient.Factory.obtain(settings).service.getChannels(
                    "stb",
                    ProfileRepository.getInstanceWithSettings(settings).getProfile()!!.boxes[0].macAddress
                )
            } else {
                BackendClient.Factory.obtain(settings).service.getChannels(null, null)
            }
            var channels: List<Channel>? = channelsResponse.body()
            // Reset before the response is checked, so an error other than 401/409 or an empty
            // list leaves 0, while an exception thrown earlier keeps the previous value.
            loadState = 0
            if (channelsResponse.isSuccessful && channels != null && channels.isNotEmpty()) {
                // A missing header stores an empty string.
                channelsHash = channelsResponse.headers()["Channels-Hash"].orEmpty()
                for (c in channels) {
                    val tt = c.transportTypes
                    if (tt != null) {
                        val i = tt.indexOf("dvb")
                        if (i != -1) {
                            val dvbSr = c.dvbCSymbolRate
                            // Example: types [ip, dvb] with symbol rate 6900 become [ip, dvb-c],
                            // and a null or 0 rate gives dvb-t. Only the first "dvb" entry is
                            // changed, in place.
                            tt[i] = if (dvbSr == null || dvbSr == 0) "dvb-t" else "dvb-c"
                        }
                    }
                }
                loadState = 1
                Logger.info("ChannelRemoteRepository: Channels loaded from server ${channels.size}")
            } else if (channelsResponse.code() == 401 || channelsResponse.code() == 409) {
                Logger.info("ChannelRemoteRepository: Incorrect")
                loadState = 2
                channels = null
            } else {
                channels = null
            }
            return channels
        } catch (e: Exception) {
            Logger.error("ChannelRemoteRepository: ${e.message}")
            return null
        }
    }

    suspend fun orderChannels(channelOrder: Map<String, Int>): Boolean {
        var result = false
        try {
            val response = BackendClient.Factory.obtain(settings).service.updateLineup(channelOrder)
            result = response.isSuccessful
        } catch (e: Exception) {
            Logger.error("ChannelRemoteRepository: ${e.message}")
        }
        return result
    }

    suspend fun resetChannels(): Boolean {
        var result = false
        try {
            val response = BackendClient.Factory.obtain(settings).service.deleteLineup()
            result = response.isSuccessful
        } catch (e: Exception) {
            Logger.error("ChannelRemoteRepository: ${e.message}")
        }
        return result
    }

}
