package app.download.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import ch.talronor.tv.entities.db.ChannelDb

/**
 * The stored channel list, kept in the ChannelDb table.
 */
@Dao
interface ChannelDao {
    @Query("SELECT * FROM ChannelDb")
    suspend fun getAll(): List<ChannelDb>

    @Insert
    suspend fun insertAll(channels: List<ChannelDb>)

    @Query("DELETE FROM ChannelDb")
    suspend fun deleteAll()
}
