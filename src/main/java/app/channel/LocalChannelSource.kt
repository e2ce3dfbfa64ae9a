package app.channel

import android.content.Context
import app.download.dao.ChannelDao
import app.repository.DownloadRepository
import app.services.PrefSettingsManager
import ch.talronor.tv.entities.db.ChannelDb
import ch.talronor.tv.entities.remote.Channel
import kotlinx.coroutines.flow.first

/**
 * The stored copy of the channel list, kept in the ChannelDb table of the app database.
 */
class LocalChannelSource(private val channelDao: ChannelDao) {

    companion object {
        /**
         * Uses the database that DownloadRepository builds, so the app opens one Room instance.
         */
        fun create(context: Context): LocalChannelSource {
            return LocalChannelSource(DownloadRepository.getInstance(context).database!!.channelDao)
        }
    }

    /**
     * Replaces the stored list with the given one.
     */
    suspend fun saveChannels(channels: List<Channel>) {
        channelDao.deleteAll()
        channelDao.insertAll(channels.map { ChannelDb().apply { fromChannel(it) } })
    }

    suspend fun loadChannels(): List<Channel>? {
        return channelDao.getAll().map { it.toChannel() }
    }

    suspend fun clearChannels() {
        channelDao.deleteAll()
    }

    /**
     * The version of the stored channel list, "" until one has been written.
     */
    suspend fun loadSourceName(psm: PrefSettingsManager): String? {
        return psm.channelTifVersion.first()
    }
}
