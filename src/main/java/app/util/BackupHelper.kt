/*
 * Keeps an in-memory JSON copy of the backed-up app settings and syncs it with the backend's
 * backup config. beginBackup or restoreIfNeeded loads the remote "config" into currentBackup. The
 * put and clear methods edit that shared object in place, and endBackup uploads it and stores the
 * timestamp the server returns. restoreIfNeeded writes radios, preferences, people and home feeds
 * into the repositories and settings only when the remote timestamp is newer than the stored one.
 * The touch flag picks the "tv" branch, with a top-level "home_feeds" fallback, or the "mobile"
 * branch.
 */
package app.util

import android.content.Context
import app.common.CommonApplication
import app.backend.BackendClient
import app.logging.Logger
import app.repository.HomeFeedRepository
import app.repository.PeopleRepository
import app.repository.RadioRepository
import app.services.PrefSettingsManager
import ch.talronor.tv.entities.local.HomeFeed
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

class BackupHelper {

    /**
     * Shared state for all put, clear and upload calls, which do nothing while it is null. It
     * becomes null again when getBackupJson gets a non-404 error, and keeps its old value when
     * loading throws.
     */
    private var currentBackup: JsonObject? = null

    companion object {
        @Volatile
        private var instance: BackupHelper? = null

        fun getInstance(): BackupHelper {
            if (instance == null) {
                synchronized(BackupHelper::class.java) {
                    if (instance == null) {
                        instance = BackupHelper()
                    }
                }
            }
            return instance!!
        }
    }

    /**
     * Must run before the put and clear calls, or they find no object to edit.
     */
    suspend fun beginBackup(context: Context) {
        try {
            currentBackup = getBackupJson(context)
        } catch (ex: Exception) {
            Logger.e("BackupHelper: Begin backup failed $ex")
        }
    }

    /**
     * currentBackup is not reset after the upload, so later puts keep building on the same object.
     */
    suspend fun endBackup(context: Context) {
        try {
            currentBackup?.let {
                backup(context, it)
            }
        } catch (ex: Exception) {
            Logger.e("BackupHelper: End backup failed $ex")
        }
    }

    suspend fun restoreIfNeeded(context: Context, touch: Boolean) {
        Logger.d("BackupHelper: Check if restore is needed")
        try {
            val backupService = BackendClient.Factory.obtain((context.applicationContext as CommonApplication).backendSettings).service
            val response = backupService.getBackupConfig()
            val jsonObject = response.body() as JsonObject?
            if (!response.isSuccessful || jsonObject == null) {
                Logger.d("BackupHelper: No need to restore")
                return
            }
            val remote = Gson().fromJson(jsonObject, JsonObject::class.java)
            val settings = (context.applicationContext as CommonApplication).backendSettings
            // Reads only the first value the preference flow emits, the timestamp saved by the
            // last upload or restore.
            val lastSync = settings.getPsm().lastBackupSyncTimestamp.first()
            val backupConfig = remote.getAsJsonObject("config")
            // Replaced even when no restore follows, so later puts edit the server's current state
            // rather than a stale local copy.
            currentBackup = backupConfig
            // Only restore when the remote backup is newer than the last sync
            val restore = remote.getAsJsonPrimitive("timestamp").asInt > lastSync
            // For example, a remote timestamp of 1700 with lastSync 1650 restores, while 1650
            // against 1650 skips. A missing "timestamp" throws and ends up in the catch below.
            if (restore) {
                Logger.d("BackupHelper: Restore $backupConfig")
                restoreBackup(context, backupConfig, touch)
                // This stores the remote timestamp. A later restore happens
                // only once the remote timestamp exceeds this value.
                saveTimestamp(settings.getPsm(), remote.getAsJsonPrimitive("timestamp").asInt)
            } else {
                Logger.d("BackupHelper: No need to restore")
            }
        } catch (ex: Exception) {
            Logger.e("BackupHelper: BACKUP RESTORE FAIL $ex")
        }
    }

    /**
     * Runs on the IO dispatcher. People are restored for both flag values, while radios and the
     * three preferences are restored only when touch is true.
     */
    private suspend fun restoreBackup(context: Context, backup: JsonObject?, touch: Boolean) {
        withContext(Dispatchers.IO) {
            if (touch) {
                val settings = (context.applicationContext as CommonApplication).backendSettings
                restoreRadios(context, backup?.getAsJsonArray("radios"))
                restoreHideHomeStartup(settings.getPsm(), backup?.getAsJsonPrimitive("hide_home_startup")?.asBoolean)
                restoreDefaultLanguage(settings.getPsm(), backup?.getAsJsonPrimitive("default_language")?.asString)
                restoreDefaultSubtitle(settings.getPsm(), backup?.getAsJsonPrimitive("default_subtitle")?.asString)
            }
            restorePeople(context, backup?.getAsJsonArray("people"))
            if (touch) {
                // Fall back to the top-level list when there is no TV-specific one
                val legacyFeeds = backup?.getAsJsonArray("home_feeds")
                val tvFeeds = backup?.getAsJsonObject("tv")?.getAsJsonArray("home_feeds")
                // If the "tv" object has its own "home_feeds", that list wins. Otherwise the
                // top-level list is used, and if both are missing nothing changes.
                restoreHomeFeeds(context, tvFeeds ?: legacyFeeds)
            } else {
                val homeFeeds = backup?.getAsJsonObject("mobile")?.getAsJsonArray("home_feeds")
                restoreHomeFeeds(context, homeFeeds)
            }
        }
    }

    /**
     * A null array leaves radios untouched, but an empty array still hands an empty list to the
     * repository. A non-string element throws and aborts the rest of the restore.
     */
    private suspend fun restoreRadios(context: Context, array: JsonArray?) {
        if (array == null) return
        val list = mutableListOf<String>()
        for (i in 0 until array.size()) {
            list.add(array[i].asString)
        }
        RadioRepository.getInstance(context).restoreRadios(list)
    }

    /**
     * A null timestamp, for example from a response body without one, keeps the previously stored
     * value.
     */
    private suspend fun saveTimestamp(psm: PrefSettingsManager, timestamp: Int?) {
        timestamp ?: return
        psm.updateLastBackupSyncTimestamp(timestamp)
    }

    private suspend fun restoreHideHomeStartup(psm: PrefSettingsManager, hideStartup: Boolean?) {
        hideStartup ?: return
        psm.updateHomeStartup(hideStartup)
    }

    private suspend fun restoreDefaultLanguage(psm: PrefSettingsManager, language: String?) {
        // Blank values are skipped, so an empty string in the backup never overwrites the current
        // language.
        if (language.isNullOrBlank()) return
        psm.updateDefaultLanguage(language)
    }

    private suspend fun restoreDefaultSubtitle(psm: PrefSettingsManager, subtitle: String?) {
        if (subtitle.isNullOrBlank()) return
        psm.updateDefaultSubtitle(subtitle)
    }

    private suspend fun restoreHomeFeeds(context: Context, array: JsonArray?) {
        array ?: return
        // An empty list is ignored, unlike radios and people, so a backup with no feeds leaves the
        // local feeds in place.
        if (array.size() == 0) return
        val list = mutableListOf<HomeFeed>()
        for (i in 0 until array.size()) {
            // Each element must be an object with numeric "feed_id" and "feed_position". Otherwise
            // this throws, and the catch in restoreIfNeeded ends the restore with the timestamp
            // unsaved, so it is retried next time.
            val item = array[i] as JsonObject
            val id = item.getAsJsonPrimitive("feed_id").asInt
            val arg = if (item.has("feed_arg")) item.getAsJsonPrimitive("feed_arg").asString else null
            val position = item.getAsJsonPrimitive("feed_position").asInt
            list.add(HomeFeed(id, position, arg))
        }
        HomeFeedRepository.getInstance(context).restoreFeeds(
            (context.applicationContext as CommonApplication).backendSettings.getPsm(), list
        )
    }

    /**
     * Same conversion as restoreRadios. A non-string element throws and stops the remaining
     * restore.
     */
    private suspend fun restorePeople(context: Context, array: JsonArray?) {
        if (array == null) return
        val list = mutableListOf<String>()
        for (i in 0 until array.size()) {
            list.add(array[i].asString)
        }
        PeopleRepository.obtain(context).restorePeople(context, list)
    }

    /**
     * Returns the remote "config" on success, which is null if the key is absent. A successful
     * empty body or a 404 yields a fresh empty object to build on, and any other error code
     * returns null.
     */
    private suspend fun getBackupJson(context: Context): JsonObject? {
        val response = BackendClient.Factory.obtain((context.applicationContext as CommonApplication).backendSettings).service.getBackupConfig()
        val content = response.body() as JsonObject?
        if (response.isSuccessful) {
            if (content != null) {
                val config = Gson().fromJson(content, JsonObject::class.java).getAsJsonObject("config")
                Logger.d("BackupHelper: Get current backup $config")
                return config
            }
        } else if (response.code() != 404) {
            return null
        }
        // No backup stored yet: start from an empty one
        return JsonObject()
    }

    /**
     * Saving the server's timestamp means the next restoreIfNeeded skips this device's own upload
     * until another upload makes the remote timestamp larger.
     */
    private suspend fun backup(context: Context, jsonObject: JsonObject) {
        Logger.d("BackupHelper: Backup $jsonObject")
        val appCommon = context.applicationContext as CommonApplication
        val response = BackendClient.Factory.obtain(appCommon.backendSettings).service.updateBackupConfig(jsonObject)
        if (!response.isSuccessful || response.body() == null) {
            Logger.e("BackupHelper: Backup failed")
            return
        }
        val settings = appCommon.backendSettings
        saveTimestamp(settings.getPsm(), response.body()?.timestamp)
    }

    /**
     * For touch, the top-level "home_feeds" is dropped as well, so only the "tv" copy remains and
     * the fallback in restoreBackup no longer applies.
     */
    fun putHomeFeeds(context: Context, touch: Boolean) {
        currentBackup?.let { backup ->
            val valueObj = JsonObject()
            valueObj.add("home_feeds", buildHomeFeeds(context))
            if (touch) {
                backup.remove("home_feeds")
                backup.remove("tv")
                backup.add("tv", valueObj)
            } else {
                backup.remove("mobile")
                backup.add("mobile", valueObj)
            }
        }
    }

    /**
     * Mirrors putHomeFeeds. Touch clears both the "tv" and legacy keys, so a later restore finds
     * no list for this mode and keeps the local feeds.
     */
    fun clearHomeFeeds(touch: Boolean) {
        currentBackup?.let {
            if (touch) {
                it.remove("tv")
                it.remove("home_feeds")
            } else {
                it.remove("mobile")
            }
        }
    }

    /**
     * The list is replaced as a whole rather than merged with what the backup already held.
     */
    fun putPeople(context: Context) {
        currentBackup?.let {
            it.remove("people")
            it.add("people", buildPeople(context))
        }
    }

    private fun buildHomeFeeds(context: Context): JsonArray {
        val homeFeedRepo = HomeFeedRepository.getInstance(context)
        val feeds = homeFeedRepo.getFeeds()
        val array = JsonArray()
        for (feed in feeds) {
            // Feeds with id 112 never reach the backup, so they are neither uploaded nor restored.
            if (feed.feedId != 112) {
                val obj = JsonObject()
                obj.addProperty("feed_id", feed.feedId)
                obj.addProperty("feed_arg", feed.arg)
                obj.addProperty("feed_position", feed.position)
                array.add(obj)
            }
        }
        return array
    }

    private fun buildPeople(context: Context): JsonArray {
        val peopleRepo = PeopleRepository.obtain(context)
        // When the value is null, an empty array is written, and a later restore passes an empty
        // list to restorePeople.
        val people = peopleRepo.favoritePeople.value
        val array = JsonArray()
        people?.forEach {
            array.add(it)
        }
        return array
    }
}
