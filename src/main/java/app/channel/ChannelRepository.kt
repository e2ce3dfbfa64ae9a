/*
 * Keeps one shared, in-memory cache of channels, filled from a remote source and copied into a
 * local store, plus a lookup of TV input framework channels. On first creation with a context,
 * getInstance attaches both sources and loads the stored channels, so observers of channelsLive
 * can get data before any remote fetch. getChannels fetches again when the six-hour timestamp has
 * lapsed or no list is held, publishes the result, rebuilds the EPG index and saves it locally.
 * Order and reset calls go to the remote source and then force a fresh fetch through
 * invalidateCache.
 */
package app.channel

import android.content.Context
import android.media.tv.TvContract

import androidx.lifecycle.MutableLiveData

import app.common.CommonApplication
import app.logging.Logger
import app.util.Clock

import ch.talronor.tv.entities.local.BackendSettings
import ch.talronor.tv.entities.local.TifChannel
import ch.talronor.tv.entities.remote.Channel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ChannelRepository
{
    companion object
    {
        @Volatile
        private var INSTANCE: ChannelRepository? = null
        fun peekInstance() = INSTANCE
        fun setInstance(repo: ChannelRepository?)
        {
            INSTANCE = repo
        }
        // Uses double-checked creation under the class lock. Sources are attached only by a call
        // that finds no instance and passes a context; any later call sees the instance and skips
        // the whole block.
        suspend fun getInstance(context: Context?) : ChannelRepository
        {
            if (peekInstance() == null)
            {
                synchronized(ChannelRepository::class.java) {
                    if (peekInstance() == null) setInstance(ChannelRepository())
                }
                if (context != null)
                {
                    peekInstance()?.settings = (context.applicationContext as CommonApplication).backendSettings
                    if (peekInstance()?.localSource == null || peekInstance()?.remoteSource == null)
                    {
                        peekInstance()?.localSource = LocalChannelSource.create(context)
                        peekInstance()?.remoteSource = ChannelRemoteRepository.getInstance(context)
                        peekInstance()?.loadLocalChannels()
                    }
                }
            }
            return peekInstance()!!
        }
    }

    class CacheState
    {
        var timestamp = 0L
        var loaded = false
    }

    lateinit var settings : BackendSettings

    private var localSource : LocalChannelSource? = null
    private var remoteSource : ChannelRemoteRepository? = null

    private val cacheState = MutableLiveData(CacheState())
    private val channels = MutableLiveData<List<Channel>>()
    private val channelsByEpg = mutableMapOf<String, Channel>()
    private val tifChannels = HashMap<String, TifChannel>()
    private var sourceName = ""

    val channelsLive : MutableLiveData<List<Channel>> get() = channels
    val channelsByEpgMap : Map<String, Channel> get() = channelsByEpg

    // Rebuilds the index from scratch; if two channels share a channelEpg, the later one in the
    // list wins.
    private fun indexChannels(l : List<Channel>)
    {
        channelsByEpg.clear()
        l.forEach {
            channelsByEpg[it.channelEpg] = it
        }
    }

    suspend fun getChannelById(channelEpg: String) : Channel?
    {
        getChannels()
        return channelsByEpg[channelEpg]
    }

    suspend fun getChannels() : List<Channel>?
    {
        // && binds tighter than ||, so this fetches when (no fetch is marked in progress and the
        // cache has expired) or no list is held yet.
        if (!cacheState.value!!.loaded && isCacheExpired() || channels.value == null)
        {
            cacheState.value?.loaded = true

            val l = remoteSource?.loadChannels()
            if (l != null)
            {
                cacheState.value?.timestamp = Clock.timer.now()
                sourceName = remoteSource?.channelsHash ?: ""
                // postValue delivers later, so channels.value may still be old here; that is why
                // the method returns l directly.
                channels.postValue(l)
                indexChannels(l)

                coroutineScope {
                    localSource?.saveChannels(l)
                }
            }
            else if (remoteSource?.loadState == 2)
            {
                // invalidateCache(true) assigns LiveData.value, which must run on the main thread.
                withContext(Dispatchers.Main)
                {
                    invalidateCache(true)
                }
            }

            cacheState.value?.loaded = false
            // Falls back to the previously held list when the remote returned nothing.
            return l ?: channels.value
        }
        else
        {
            return channels.value
        }
    }

    suspend fun getTIFChannelById(context: Context, channelOld: String) : TifChannel?
    {
        // Filled lazily; if the query finds no rows, the map stays empty and the next call queries
        // again.
        if (tifChannels.size == 0)
        {
            refreshTIFChannels(context)
        }
        return tifChannels[channelOld]
    }

    fun invalidateCache(clear: Boolean = false)
    {
        cacheState.value?.timestamp = 0L
        if (clear)
        {
            // Setting value directly requires the caller to be on the main thread.
            channels.value = null
            channelsByEpg.clear()
            tifChannels.clear()
            CoroutineScope(Dispatchers.IO).launch {
                localSource?.clearChannels()
            }
        }
    }

    suspend fun loadLocalChannels()
    {
        val l = localSource?.loadChannels()
        // Stored channels are used only when nothing is indexed yet, so they never replace a list
        // already loaded.
        if (l != null && l.isNotEmpty() && channelsByEpg.isEmpty())
        {
            indexChannels(l)
            sourceName = localSource?.loadSourceName(settings.getPsm()) ?: ""
            channels.postValue(l)
        }
    }

    suspend fun orderChannels(orderMap: Map<String, Int>): Boolean
    {
        val result = remoteSource?.orderChannels(orderMap) ?: false
        if (result)
        {
            // Unlike resetChannels, this clears all in-memory and stored data before fetching.
            // Both then call getChannels, which fetches because the timestamp is now zero.
            invalidateCache(true)
            getChannels()
        }
        return result
    }

    suspend fun resetChannels(): Boolean
    {
        val result = remoteSource?.resetChannels() ?: false
        if (result)
        {
            invalidateCache()
            getChannels()
        }
        return result
    }

    // 6 * 60 * 60 * 1000 = 21,600,000 ms, or six hours. A timestamp of 0 counts as expired
    // whenever the clock reads more than that.
    private fun isCacheExpired() = cacheState.value!!.timestamp + 6 * 60 * 60 * 1000 < Clock.timer.now()

    suspend fun refreshTIFChannels(context: Context)
    {
        withContext(Dispatchers.IO)
        {
            val channelsUri = TvContract.buildChannelsUriForInput("com.technicolor.android.dtvinput/.DtvInputService")
            val projection = arrayOf(TvContract.Channels._ID, TvContract.Channels.COLUMN_INPUT_ID, TvContract.Channels.COLUMN_DESCRIPTION)
            val cursor = context.contentResolver.query(channelsUri, projection, null, null, null)
            Logger.log("ChannelRepository: refreshTIFChannels ${cursor?.count}")
            while (cursor?.moveToNext() == true)
            {
                val tifChannel = TifChannel()
                // The row's _ID is read as a Long and narrowed to Int.
                tifChannel.channelId = cursor.getLong(0).toInt()
                tifChannel.inputId = cursor.getString(1)
                // Rows are keyed by their description column; rows without one are skipped.
                cursor.getString(2)?.let {
                    tifChannels[it] = tifChannel
                    Logger.log("ChannelRepository: refreshTIFChannels: Found channel ${it}: ${tifChannel.inputId} - ${tifChannel.channelId}")
                }
            }
            // query may return null, so closing is null-safe as well.
            cursor?.close()
        }
    }
}
