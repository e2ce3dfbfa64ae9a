package app.download.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import ch.talronor.tv.entities.db.ShowDownloadDb

/**
 * Downloaded shows kept in the ShowDownloadDb table.
 */
@Dao
interface ShowDownloadDao {
    @Update
    suspend fun updateAll(vararg shows: ShowDownloadDb)

    @Insert
    suspend fun insertAll(vararg shows: ShowDownloadDb)

    /**
     * Runs insertInTransaction as one transaction.
     */
    @Transaction
    suspend fun insert(show: ShowDownloadDb) {
        insertInTransaction(show)
    }

    /**
     * Replaces any stored row with the same id: insertAll alone aborts on an existing id.
     */
    suspend fun insertInTransaction(show: ShowDownloadDb) {
        deleteById(show.id)
        insertAll(show)
    }

    @Query("DELETE FROM showdownloaddb WHERE id = ?")
    suspend fun deleteById(id: String)

    @Query("SELECT * FROM showdownloaddb WHERE id = ?")
    suspend fun findById(id: String): ShowDownloadDb?
}
