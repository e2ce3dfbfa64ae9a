/*
 * Keeps the list of downloaded shows by pairing entries from the player's download index with show
 * metadata stored in a Room database, and publishes that list as LiveData. insertShow and
 * deleteShow write the metadata, and deleteShow also removes the download from the manager.
 * loadShows rebuilds the published list on an IO coroutine, and updateBookmark changes both a
 * stored row and the matching published item. getInstance creates the single instance and opens
 * its database on first use, so that first call needs a context.
 */
package app.repository

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.room.Room
import app.logging.Logger
import app.serialization.ByteDeserializer
import app.common.CommonApplication
import ch.talronor.tv.db.Database
import ch.talronor.tv.entities.db.ShowDownloadDb
import ch.talronor.tv.entities.local.BackendSettings
import ch.talronor.tv.entities.remote.ShowDownload
import com.google.android.exoplayer2.offline.DownloadManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DownloadRepository {

    /**
     * Null until initDatabase runs. Every DAO call here is null-safe, so database work does
     * nothing before then.
     */
    var database: Database? = null
    /**
     * Only loadShows replaces this list, posting it from a background thread; updateBookmark edits
     * its items in place.
     */
    private val downloads = MutableLiveData<List<ShowDownload>>()

    lateinit var settings: BackendSettings

    fun initDatabase(context: Context) {
        // The listed migrations cover versions 1 to 3; any other version change drops and
        // recreates the tables, losing the stored show metadata.
        database = Room.databaseBuilder(context, Database::class.java, "talronor-db")
                .addMigrations(Database.migration1To2, Database.migration2To3)
                .fallbackToDestructiveMigration()
                .build()
    }

    suspend fun deleteShow(downloadManager: DownloadManager, id: String) {
        Logger.debug("DownloadRepository: Delete show $id")

        // The metadata row is deleted first, then the manager removes the download with the same
        // id.
        database?.showDownloadDao?.deleteById(id)
        downloadManager.removeDownload(id)
    }

    suspend fun insertShow(show: ShowDownload) {
        Logger.debug("DownloadRepository: Insert show ${show.id}")

        val showDb = ShowDownloadDb(show.id)
        showDb.fromShow(show)
        database?.showDownloadDao?.insert(showDb)
    }

    fun loadShows(downloadManager: DownloadManager) {
        Logger.debug("DownloadRepository: Load shows from downloadManager")

        // Runs on a new scope tied to no lifecycle, so the call returns at once and the result
        // arrives later through downloads.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // if not in list then query database with new data
                val cursor = downloadManager.downloadIndex.getDownloads()
                val list: MutableList<ShowDownload> = mutableListOf()
                try {
                while (cursor.moveToNext()) {
                    val download = cursor.download
                    var showId: String
                    try {
                        // The request data holds the show id, either serialized or as raw bytes;
                        // when deserialization fails the bytes are decoded as UTF-8 text.
                        showId = ByteDeserializer.deserialize(download.request.data) as String
                    } catch (t: Throwable) {
                        showId = download.request.data.decodeToString()
                    }

                    var item: ShowDownload?
                    if (downloads.value?.any { it.id == showId } != true) {
                        item = database?.showDownloadDao?.findById(showId)?.toShow()
                    } else {
                        item = downloads.value?.firstOrNull{ it.id == showId }?.clone()
                    }

                    if (item != null) {
                        // Integer division truncates, so 5,500,000 bytes becomes 5 MB.
                        item.downloadSizeMb = (download.bytesDownloaded / 1024L / 1024L).toInt()
                        item.downloadState = download.state
                        item.downloadPercentage = download.percentDownloaded.toInt()
                        item.mediaItem = download.request.toMediaItem()

                        list.add(item)
                    }
                }

                } finally {
                    // The cursor is closed even when a row throws; that error then reaches the
                    // outer catch and no list is posted.
                    cursor.close()
                }
                // postValue is used because this runs off the main thread.
                downloads.postValue(list)
            } catch (e: Exception) {
                Logger.error("DownloadRepository: " + e.message)
            }
        }
    }

    /**
     * Only shows in the published list are updated. A row rebuilt from that item with the new
     * bookmark is written, and the in-memory item is changed directly without posting a new list.
     */
    suspend fun updateBookmark(showId: String, bookmark: Int) {
        downloads.value?.firstOrNull { it.id == showId }?.let {
            val show = ShowDownloadDb(showId)
            show.fromShow(it)
            show.lastBookmark = bookmark
            database?.showDownloadDao?.updateAll(show)
            it.lastBookmark = bookmark
        }

    }

    fun getDownloads() = downloads

    companion object {
        @Volatile
        private var instance: DownloadRepository? = null

        /**
         * The first call creates the instance and opens the database, so the context must be
         * non-null then; every later call reassigns settings from the application context.
         */
        fun getInstance(context: Context?): DownloadRepository =
                instance ?: synchronized(DownloadRepository::class.java) {
                    instance ?: DownloadRepository().apply {
                        instance = this
                        this.initDatabase(context!!)
                    }
                }.also {
                    instance?.settings = (context?.applicationContext as CommonApplication).backendSettings
                }
    }

}
