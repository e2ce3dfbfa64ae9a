/*
 * Keeps the app's settings and counters in two SharedPreferences files and exposes them to
 * coroutine code. Each setting is a cold Flow that reads one key, with a fixed default, each time
 * it is collected. Most writers are suspend functions that commit a single key on Dispatchers.IO.
 * Only the literal key strings connect a reader to its writer, so renaming a key on one side loses
 * values already stored. clearAll empties the main file only.
 */
package app.services

import android.annotation.SuppressLint
import android.content.Context
import app.logging.Logger
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Turns off the lint warning about commit(), which the writers here use to write synchronously and
 * get a success result.
 */
@SuppressLint("ApplySharedPref")
class PrefSettingsManager(private val context: Context) {
    /**
     * Mode 0 is Context.MODE_PRIVATE. This file holds every setting except the channel TIF
     * version.
     */
    private val prefs = context.getSharedPreferences("PREFS_TV_MOBILE", 0)
    /**
     * A separate file that holds only the channel TIF version, so that value survives clearAll.
     */
    private val channelPrefs = context.getSharedPreferences("PREFS_CHANNEL_TIF_VERSION", 0)

    /**
     * Every Flow here reads its key once per collect, emits that value and completes. A later
     * write is seen only by collecting again. NOT_SET marks a login that was never stored.
     */
    val userLogin: Flow<String> = flow { emit(prefs.getString("PREFS_USER_LOGIN", "NOT_SET") ?: "NOT_SET") }
    val bitrateWifiMax: Flow<Int> = flow { emit(prefs.getInt("PREFS_BITRATE_WIFI_MAX", 2)) }
    val bitrateMobileMax: Flow<Int> = flow { emit(prefs.getInt("PREFS_BITRATE_MOBILE_MAX", 3)) }
    val maxVideoBitrate: Flow<Int> = flow { emit(prefs.getInt("PREFS_MAX_VIDEO_BITRATE", Int.MAX_VALUE)) }
    val playerBufferingTime: Flow<Long> = flow { emit(prefs.getLong("PREFS_PLAYER_BUFFERING_TIME", 10000L)) }
    val parentalControlBiometric: Flow<Boolean> = flow { emit(prefs.getBoolean("PREFS_IS_PARENTAL_CONTROL_BIOMETRIC", false)) }
    val channelReadableOnly: Flow<Boolean> = flow { emit(prefs.getBoolean("PREFS_CHANNEL_READABLE_ONLY", true)) }
    /**
     * When no language is stored, detectLanguage runs on each collect, so the default follows the
     * current device locale until a value is saved.
     */
    val defaultLanguage: Flow<String> = flow {
        emit(prefs.getString("PREFS_DEFAULT_LANGUAGE", detectLanguage()) ?: detectLanguage())
    }
    val defaultSubtitle: Flow<String> = flow { emit(prefs.getString("PREFS_DEFAULT_SUBTITLE", "none") ?: "none") }
    /**
     * Emits null when no code has been stored.
     */
    val parentalControlCode: Flow<String?> = flow { emit(prefs.getString("PREFS_PARENTAL_CONTROL_CODE", null)) }
    val parentalControlAge: Flow<String> = flow { emit(prefs.getString("PREFS_PARENTAL_CONTROL_AGE", "none") ?: "none") }
    val parentalControlForPurchase: Flow<Boolean> = flow { emit(prefs.getBoolean("PREFS_PARENTAL_CONTROL_FOR_PURCHASE", true)) }
    val hideAdultVod: Flow<Boolean> = flow { emit(prefs.getBoolean("PREFS_HIDE_ADULT_VOD", false)) }
    /**
     * Reads key PREFS_HIDE_ADULT_VOD_REC, which is separate from the key hideAdultVod uses.
     */
    val hideAdultRec: Flow<Boolean> = flow { emit(prefs.getBoolean("PREFS_HIDE_ADULT_VOD_REC", false)) }
    val keepScreenOn: Flow<Boolean> = flow { emit(prefs.getBoolean("PREFS_KEEP_SCREEN_ON", false)) }
    val homeStartup: Flow<Boolean> = flow { emit(prefs.getBoolean("PREFS_HOME_STARTUP", false)) }
    val home: Flow<String?> = flow { emit(prefs.getString("PREFS_HOME", null)) }
    /**
     * The set returned by getStringSet must not be changed in place. To change favorites, build a
     * new set and pass it to updateRadioFavorite.
     */
    val radioFavorites: Flow<Set<String>> = flow {
        emit(prefs.getStringSet("PREFS_RADIO_FAVORITES", emptySet()) ?: emptySet())
    }
    val people: Flow<Set<String>> = flow {
        emit(prefs.getStringSet("PREFS_PEOPLE", emptySet()) ?: emptySet())
    }
    val lastRemotePage: Flow<Int> = flow { emit(prefs.getInt("PREFS_LAST_REMOTE_PAGE", 0)) }
    val searchHistory: Flow<Set<String>> = flow {
        emit(prefs.getStringSet("PREFS_SEARCH_HISTORY", emptySet()) ?: emptySet())
    }
    val lastAtvBox: Flow<String?> = flow { emit(prefs.getString("PREFS_LAST_ATV_BOX", null)) }
    val lastChannelEpgidPlayed: Flow<String?> = flow {
        emit(prefs.getString("PREFS_LAST_CHANNEL_EPGID_PLAYED", null))
    }
    val nbMore: Flow<Int> = flow { emit(prefs.getInt("PREFS_NB_MORE", 0)) }
    val nbMorePip: Flow<Int> = flow { emit(prefs.getInt("PREFS_NB_MORE_PIP", 0)) }
    val nbPlay: Flow<Int> = flow { emit(prefs.getInt("PREFS_NB_PLAY", 0)) }
    val lastBackupSyncTimestamp: Flow<Int> = flow { emit(prefs.getInt("PREFS_LAST_SYNC_TIMESTAMP", 0)) }
    val channelTifVersion: Flow<String> = flow { emit(channelPrefs.getString("PREFS_CHANNEL_TIF_VERSION", "") ?: "") }
    val frsEnded: Flow<Boolean> = flow { emit(prefs.getBoolean("PREFS_FRS_ENDED", false)) }
    val numberOfDownload: Flow<Int> = flow { emit(prefs.getInt("PREFS_NUMBER_OF_DOWNLOAD", 0)) }
    val downloadSpeed: Flow<Int> = flow { emit(prefs.getInt("PREFS_DOWNLOADSPEED", 1)) }
    val downloadWifiOnly: Flow<Boolean> = flow { emit(prefs.getBoolean("PREFS_DOWNLOAD_WIFIONLY", true)) }
    /**
     * Key profile has no PREFS_ prefix, and neither do current_box and manny_token below. Their
     * writers use the same literal strings, so both sides must change together.
     */
    val profile: Flow<String?> = flow { emit(prefs.getString("profile", null)) }
    val privacyBookmarkLive: Flow<Boolean> = flow { emit(prefs.getBoolean("PREFS_PRIVACY_BOOKMARK_LIVE", true)) }
    val privacyBookmarkReplay: Flow<Boolean> = flow { emit(prefs.getBoolean("PREFS_PRIVACY_BOOKMARK_REPLAY", true)) }
    val privacyUsage: Flow<Boolean> = flow { emit(prefs.getBoolean("PREFS_PRIVACY_USAGE", true)) }
    val currentBox: Flow<String?> = flow { emit(prefs.getString("current_box", null)) }
    val mannyTokenKey: Flow<String?> = flow { emit(prefs.getString("manny_token", null)) }

    /**
     * The write moves to Dispatchers.IO because commit() blocks until the file is written; its
     * Boolean result is dropped.
     */
    suspend fun updateBitrateMobileMax(value: Int) {
        withContext(Dispatchers.IO) { prefs.edit().putInt("PREFS_BITRATE_MOBILE_MAX", value).commit() }
    }

    suspend fun updateBitrateWifiMax(value: Int) {
        withContext(Dispatchers.IO) { prefs.edit().putInt("PREFS_BITRATE_WIFI_MAX", value).commit() }
    }

    suspend fun updateChannelReadableOnly(value: Boolean) {
        withContext(Dispatchers.IO) { prefs.edit().putBoolean("PREFS_CHANNEL_READABLE_ONLY", value).commit() }
    }

    suspend fun updateProfile(value: String?) {
        withContext(Dispatchers.IO) { prefs.edit().putString("profile", value).commit() }
    }

    /**
     * Passing null removes the key, so defaultLanguage falls back to the device locale again.
     */
    suspend fun updateDefaultLanguage(value: String?) {
        withContext(Dispatchers.IO) { prefs.edit().putString("PREFS_DEFAULT_LANGUAGE", value).commit() }
    }

    suspend fun updateDefaultSubtitle(value: String?) {
        withContext(Dispatchers.IO) { prefs.edit().putString("PREFS_DEFAULT_SUBTITLE", value).commit() }
    }

    suspend fun updateDownloadSpeed(value: Int) {
        withContext(Dispatchers.IO) { prefs.edit().putInt("PREFS_DOWNLOADSPEED", value).commit() }
    }

    suspend fun updateDownloadWifiOnly(value: Boolean) {
        withContext(Dispatchers.IO) { prefs.edit().putBoolean("PREFS_DOWNLOAD_WIFIONLY", value).commit() }
    }

    suspend fun updateMannyTokenKey(value: String?) {
        withContext(Dispatchers.IO) { prefs.edit().putString("manny_token", value).commit() }
    }

    suspend fun updateHomeStartup(value: Boolean) {
        withContext(Dispatchers.IO) { prefs.edit().putBoolean("PREFS_HOME_STARTUP", value).commit() }
    }

    suspend fun updateParentalControlBiometric(value: Boolean) {
        withContext(Dispatchers.IO) { prefs.edit().putBoolean("PREFS_IS_PARENTAL_CONTROL_BIOMETRIC", value).commit() }
    }

    /**
     * This is not a suspend function, so it commits on the caller's thread and blocks it for the
     * disk write.
     */
    fun setUserLogin(userLogin: String) {
        prefs.edit().putString("PREFS_USER_LOGIN", userLogin).commit()
    }

    suspend fun updateLastBackupSyncTimestamp(value: Int) {
        withContext(Dispatchers.IO) { prefs.edit().putInt("PREFS_LAST_SYNC_TIMESTAMP", value).commit() }
    }

    suspend fun updateLastRemotePage(value: Int) {
        withContext(Dispatchers.IO) { prefs.edit().putInt("PREFS_LAST_REMOTE_PAGE", value).commit() }
    }

    suspend fun updateLastAtvBox(value: String?) {
        withContext(Dispatchers.IO) { prefs.edit().putString("PREFS_LAST_ATV_BOX", value).commit() }
    }

    /**
     * PipService calls this with its retry counter each time a preview info message is scheduled
     * to appear.
     */
    suspend fun updateNbMorePip(value: Int) {
        withContext(Dispatchers.IO) { prefs.edit().putInt("PREFS_NB_MORE_PIP", value).commit() }
    }

    suspend fun updateNbPlay(value: Int) {
        withContext(Dispatchers.IO) { prefs.edit().putInt("PREFS_NB_PLAY", value).commit() }
    }

    suspend fun updateNumberOfDownload(value: Int) {
        withContext(Dispatchers.IO) { prefs.edit().putInt("PREFS_NUMBER_OF_DOWNLOAD", value).commit() }
    }

    /**
     * A null set removes the key, and people then emits an empty set.
     */
    suspend fun updatePeople(value: Set<String>?) {
        withContext(Dispatchers.IO) { prefs.edit().putStringSet("PREFS_PEOPLE", value).commit() }
    }

    suspend fun updatePrivacyBookmarkLive(value: Boolean) {
        withContext(Dispatchers.IO) { prefs.edit().putBoolean("PREFS_PRIVACY_BOOKMARK_LIVE", value).commit() }
    }

    suspend fun updatePrivacyBookmarkReplay(value: Boolean) {
        withContext(Dispatchers.IO) { prefs.edit().putBoolean("PREFS_PRIVACY_BOOKMARK_REPLAY", value).commit() }
    }

    suspend fun updatePrivacyUsage(value: Boolean) {
        withContext(Dispatchers.IO) { prefs.edit().putBoolean("PREFS_PRIVACY_USAGE", value).commit() }
    }

    suspend fun updateLastChannelEpgidPlayed(value: String?) {
        withContext(Dispatchers.IO) { prefs.edit().putString("PREFS_LAST_CHANNEL_EPGID_PLAYED", value).commit() }
    }

    suspend fun updateRadioFavorite(value: Set<String>?) {
        withContext(Dispatchers.IO) { prefs.edit().putStringSet("PREFS_RADIO_FAVORITES", value).commit() }
    }

    suspend fun updateSearchHistory(value: Set<String>?) {
        withContext(Dispatchers.IO) { prefs.edit().putStringSet("PREFS_SEARCH_HISTORY", value).commit() }
    }

    /**
     * Unlike most writers, this stays on the caller's dispatcher and returns the result of
     * commit(). A null value removes the key, so currentBox then emits null.
     */
    suspend fun updateCurrentBox(currentBox: String?): Boolean {
        if (currentBox == null) {
            return prefs.edit().remove("current_box").commit()
        }
        return prefs.edit().putString("current_box", currentBox).commit()
    }

    /**
     * Works like updateCurrentBox: null removes PREFS_HOME, and true means the write reached
     * storage.
     */
    suspend fun updateHome(home: String?): Boolean {
        if (home == null) {
            return prefs.edit().remove("PREFS_HOME").commit()
        }
        return prefs.edit().putString("PREFS_HOME", home).commit()
    }

    /**
     * Clears only prefs, not channelPrefs. Because it uses apply(), reads in this process see the
     * cleared values at once, while the disk write finishes after this returns.
     */
    suspend fun clearAll() {
        withContext(Dispatchers.IO) {
            Logger.log("PrefSettingsManager: Clear all")
            prefs.edit().clear().apply()
        }
    }

    companion object {
        // Default audio language from the device locale: "de" or "en", otherwise "fr".
        fun detectLanguage(): String {
            return when (Locale.getDefault().language) {
                "de" -> "de"
                "en" -> "en"
                else -> "fr"
            }
        }
    }
}
