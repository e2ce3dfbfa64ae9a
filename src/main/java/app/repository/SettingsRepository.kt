/*
 * Reads the stored user preferences into one observable Settings object, writes single preferences
 * back, and fetches recording quotas from the backend into a second observable. Callers obtain the
 * repository through getInstance, which sets backendSettings; every other method reads that field,
 * so it must be called first. Each save method stores its value first, then changes the current
 * Settings object in place and re-posts it. Those in-memory changes only take effect once
 * getSettings has filled settingsLive.
 */
package app.repository

import android.content.Context
import androidx.lifecycle.MutableLiveData
import app.common.CommonApplication
import app.backend.BackendClient
import app.logging.Logger
import ch.talronor.tv.entities.local.BackendSettings
import ch.talronor.tv.entities.local.Settings
import ch.talronor.tv.entities.remote.Quotas
import kotlinx.coroutines.flow.first

/**
 * Repository to query and update user settings
 */
class SettingsRepository {
    /**
     * Lateinit: reading it before getInstance has assigned it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var backendSettings: BackendSettings

    /**
     * Observable for the user settings
     */
    val settingsLive = MutableLiveData<Settings>()
    /**
     * Holds the last quotas loaded by loadQuotas; it stays empty until a successful call returns a
     * body.
     */
    val quotasLive = MutableLiveData<Quotas>()

    /**
     * Takes the first value of each stored preference flow in turn, suspending until each emits,
     * and publishes them together as one new Settings object.
     */
    suspend fun getSettings() {
        val readableChannelOnly = backendSettings.getPsm().channelReadableOnly.first()
        val mobileBitrateIndex = backendSettings.getPsm().bitrateMobileMax.first()
        val wifiBitrateIndex = backendSettings.getPsm().bitrateWifiMax.first()
        val downloadBitrateIndex = backendSettings.getPsm().downloadSpeed.first()
        val downloadWifiOnly = backendSettings.getPsm().downloadWifiOnly.first()
        val playerAudio = backendSettings.getPsm().defaultLanguage.first()
        val playerSubtitles = backendSettings.getPsm().defaultSubtitle.first()
        val privacyBookmarkLive = backendSettings.getPsm().privacyBookmarkLive.first()
        val privacyBookmarkReplay = backendSettings.getPsm().privacyBookmarkReplay.first()
        val privacyUsage = backendSettings.getPsm().privacyUsage.first()
        val keepScreenOn = backendSettings.getPsm().keepScreenOn.first()

        // Arguments are positional, so their order must match the Settings constructor;
        // keepScreenOn comes before the three privacy flags here, unlike the read order above.
        settingsLive.value = Settings(
            readableChannelOnly,
            mobileBitrateIndex,
            wifiBitrateIndex,
            downloadBitrateIndex,
            downloadWifiOnly,
            playerAudio,
            playerSubtitles,
            keepScreenOn,
            privacyBookmarkLive,
            privacyBookmarkReplay,
            privacyUsage
        )
    }

    /**
     * On a non-successful response nothing is logged and quotasLive keeps its old value; any
     * exception is logged by message only.
     */
    suspend fun loadQuotas() {
        try {
            val api = BackendClient.Factory.obtain(backendSettings).service
            val response = api.getRecordingQuotas()
            val quotas = response.body()
            if (response.isSuccessful) {
                // A successful response with an empty body keeps the previous quotas, which are
                // then logged as loaded.
                if (quotas != null) {
                    quotasLive.value = quotas
                }
                Logger.debug("SettingsRepository: ${quotasLive.value} loaded")
            }
        } catch (e: Exception) {
            // catch any exception
            Logger.error("SettingsRepository: ${e.message}")
        }
    }

    /**
     * Store whether only readable channels are shown
     */
    suspend fun saveReadableChannelOnly(value: Boolean) {
        val psm = backendSettings.getPsm()
        // The store is written even when settingsLive is still empty, so the value persists
        // although no in-memory Settings changes.
        psm.updateChannelReadableOnly(value)
        val settings = settingsLive.value
        settings?.readableChannelOnly = value
        // Assigning the same object again makes LiveData notify its observers of the in-place
        // change; setValue must run on the main thread.
        settingsLive.value = settingsLive.value
    }

    suspend fun saveMobileBitrate(value: Int) {
        val psm = backendSettings.getPsm()
        psm.updateBitrateMobileMax(value)
        val settings = settingsLive.value
        settings?.mobileBitrateIndex = value
        // Same re-post as in saveReadableChannelOnly; the in-memory update is skipped when
        // getSettings has not run yet.
        settingsLive.value = settingsLive.value
    }

    suspend fun saveWifiBitrate(value: Int) {
        val psm = backendSettings.getPsm()
        psm.updateBitrateWifiMax(value)
        val settings = settingsLive.value
        settings?.wifiBitrateIndex = value
        settingsLive.value = settingsLive.value
    }

    suspend fun saveDownloadBitrate(value: Int) {
        val psm = backendSettings.getPsm()
        psm.updateDownloadSpeed(value)
        val settings = settingsLive.value
        settings?.downloadBitrateIndex = value
        settingsLive.value = settingsLive.value
    }

    suspend fun saveDownloadWifiOnly(value: Boolean) {
        val psm = backendSettings.getPsm()
        psm.updateDownloadWifiOnly(value)
        val settings = settingsLive.value
        settings?.downloadWifiOnly = value
        settingsLive.value = settingsLive.value
    }

    suspend fun savePlayerAudio(value: String) {
        val psm = backendSettings.getPsm()
        psm.updateDefaultLanguage(value)
        val settings = settingsLive.value
        settings?.playerAudio = value
        settingsLive.value = settingsLive.value
    }

    suspend fun savePlayerSubtitle(value: String) {
        val psm = backendSettings.getPsm()
        psm.updateDefaultSubtitle(value)
        val settings = settingsLive.value
        settings?.playerSubtitles = value
        settingsLive.value = settingsLive.value
    }

    suspend fun savePrivacyBookmarkLive(value: Boolean) {
        val psm = backendSettings.getPsm()
        psm.updatePrivacyBookmarkLive(value)
        val settings = settingsLive.value
        settings?.privacyBookmarkLive = value
        settingsLive.value = settingsLive.value
    }

    suspend fun savePrivacyBookmarkReplay(value: Boolean) {
        val psm = backendSettings.getPsm()
        psm.updatePrivacyBookmarkReplay(value)
        val settings = settingsLive.value
        settings?.privacyBookmarkReplay = value
        settingsLive.value = settingsLive.value
    }

    suspend fun savePrivacyUsage(value: Boolean) {
        val psm = backendSettings.getPsm()
        psm.updatePrivacyUsage(value)
        val settings = settingsLive.value
        // When settingsLive is empty, only the stored value changes.
        settings?.privacyUsage = value
        settingsLive.value = settingsLive.value
    }

    /**
     * companion object to define static methods similar to java
     */
    companion object {
        /**
         * Singleton instance
         */
        private var instance: SettingsRepository? = null

        /**
         * Use this instead of the constructor to get an instance of the repository
         *
         * @param[context] The context used to get the backend settings of the application
         */
        fun getInstance(context: Context): SettingsRepository {
            // Only the creation is synchronized; later calls skip the lock entirely.
            if (instance == null) {
                synchronized(SettingsRepository::class.java) {
                    val newInstance = SettingsRepository()
                    instance = newInstance
                }
            }
            // instance is guaranteed to be not null here
            instance?.backendSettings = (context.applicationContext as CommonApplication).backendSettings
            // The instance is never cleared after creation, so the non-null assertion holds on
            // every call.
            return instance!!
        }
    }
}
