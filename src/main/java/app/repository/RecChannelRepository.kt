/*
 * Loads Android TV preview channels and their browsable preview programs from the TV provider, and
 * caches them in a LiveData list. loadRecChannels reloads only when the cache has expired, keeps
 * channels that have programs, drops excluded packages, sorts the result and posts it.
 * getChannelIcon and getChannelTitle look channels up by id in that cached list, so they depend on
 * an earlier load.
 */
package app.repository

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import androidx.tvprovider.media.tv.Channel
import androidx.tvprovider.media.tv.PreviewProgram
import androidx.tvprovider.media.tv.TvContractCompat
import app.R
import app.logging.Logger
import app.util.Clock
import ch.talronor.tv.entities.remote.ShowRecChannel
import ch.talronor.tv.entities.remote.ShowRecProgram
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class RecChannelRepository {

    /**
     * Holds the last posted sorted list. The icon and title lookups read it, and getRecChannels
     * exposes it to observers.
     */
    private val recChannels: MutableLiveData<List<ShowRecChannel>> = MutableLiveData()
    /**
     * Time of the last completed load, in Clock.timer units. Its starting value of 0 makes the
     * first call see an expired cache.
     */
    private var lastLoadTime: Long = 0
    /**
     * Set while a load runs, so an overlapping call returns the cached list instead of querying
     * again.
     */
    private var loading: Boolean = false

    suspend fun loadRecChannels(context: Context): List<ShowRecChannel> = withContext(Dispatchers.IO) {
        // Reload if the cache expired and no load is running
        if (isCacheExpired() && !loading) {
            Logger.info("RecChannelRepository: Load recommendation channels from server")
            loading = true
            // Fetch preview channels from the TV provider
            val rcChannels: MutableList<ShowRecChannel> = ArrayList()
            // Selects only preview channels. The type constant is embedded in the selection string
            // rather than passed as an argument.
            val cursorChannels = context.contentResolver.query(
                TvContractCompat.Channels.CONTENT_URI, null,
                "type='${TvContractCompat.Channels.TYPE_PREVIEW}'", null, null
            )
            if (cursorChannels != null) {
                if (cursorChannels.count == 0) {
                    Logger.info("RecChannelRepository: 0 recommended channels results")
                } else {
                    while (cursorChannels.moveToNext()) {
                        val channel = ShowRecChannel(Channel.fromCursor(cursorChannels))
                        Logger.info("RecChannelRepository: Channel ${channel.id} - ${channel.packageName} - ${channel.displayName}")
                        // Fetch recommendation items (programs) for each channel
                        val cursorPrograms = context.contentResolver.query(
                            TvContractCompat.PreviewPrograms.CONTENT_URI, null,
                            TvContractCompat.PreviewPrograms.COLUMN_CHANNEL_ID + "=? AND " + TvContractCompat.PreviewPrograms.COLUMN_BROWSABLE+"=1",
                            arrayOf(channel.id.toString()), null
                        )
                        if (cursorPrograms != null) {
                            if (cursorPrograms.count == 0) {
                                Logger.info("RecChannelRepository: 0 recommended channels results")
                            } else {
                                while (cursorPrograms.moveToNext()) {
                                    channel.programs.add(ShowRecProgram(PreviewProgram.fromCursor(cursorPrograms)))
                                }
                            }
                        }
                        cursorPrograms?.close()
                        // Add parent channel to list ONLY if it has program items
                        if (channel.programs.isNotEmpty()) rcChannels.add(channel)
                    }
                }
            }
            cursorChannels?.close()
            // Remove Google TV recommendations
            rcChannels.removeIf { it.packageName in recommendationPackages }
            // Update load timer
            lastLoadTime = Clock.timer.now()
            Logger.info("RecChannelRepository: ${rcChannels.size} recommendation channels loaded")
            // Sort channels by package name
            val sortedChannels = rcChannels.sortedWith(ChannelPackageComparator())
            // postValue is used because this code runs on an IO thread, and observers receive the
            // list on the main thread.
            recChannels.postValue(sortedChannels)
            loading = false
            sortedChannels
        } else {
            // When the cache is still fresh or a load is running, this returns the current
            // LiveData value, or an empty list if none was set yet.
            recChannels.value ?: emptyList()
        }
    }

    fun getChannelIcon(context: Context, selectedChannelId: String?): Drawable? {
        // The default channel drawable is returned below API level N, when the id is null, or when
        // the id is not in the cached list.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (selectedChannelId != null) {
                // Get appropriate drawable
                val packageName = recChannels.value?.find { it.id == selectedChannelId.toLong() }?.packageName
                if (packageName != null) {
                    return try {
                        context.packageManager?.getApplicationIcon(packageName)
                    } catch (e: Exception) {
                        // A failed icon lookup, such as for an uninstalled package, returns null
                        // rather than the default drawable.
                        null
                    }
                }
            }
        }
        return ContextCompat.getDrawable(context, R.drawable.default_channel)
    }

    fun getChannelTitle(context: Context, selectedChannelId: String?): String {
        var title = context.getString(R.string.home_menu_recchannels)
        if (selectedChannelId != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val channelName = recChannels.value?.find { it.id == selectedChannelId.toLong() }?.displayName
            // For example, a base title T becomes "T - News" for a channel named News.
            title += " - $channelName"
        }
        return title
    }

    fun getRecChannels(): MutableLiveData<List<ShowRecChannel>> {
        return recChannels
    }

    /**
     * The cache expires once now exceeds lastLoadTime by more than 3,600,000. For example, after a
     * load at 10,000,000, a call at 13,600,001 reloads, but a call at 13,600,000 does not.
     */
    private fun isCacheExpired(): Boolean {
        // Check if cache expired
        return lastLoadTime + (1000 * 3600) < Clock.timer.now()
    }

    companion object {

        @Volatile
        private var instance: RecChannelRepository? = null
        private val recommendationPackages = arrayOf(
            "com.google.android.tvrecommendations"
        )

        /**
         * Double-checked locking on the volatile instance yields one shared repository, even when
         * several first calls run concurrently.
         */
        fun getOrCreate(): RecChannelRepository {
            if (instance == null) {
                synchronized(RecChannelRepository::class.java) {
                    if (instance == null) instance = RecChannelRepository()
                }
            }
            return instance!!
        }

    }

}
