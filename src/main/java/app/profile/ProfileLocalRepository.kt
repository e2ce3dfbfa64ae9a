/*
 * Persists the current box's MAC address, a token and the user profile through the preference
 * manager that settings provides. Each load takes the first value of the matching flow, and
 * profiles round-trip as Gson JSON. One instance is shared per process and created lazily under a
 * lock. Settings must be assigned, by getInstance with a CommonApplication context or by
 * getInstanceWithSettings, before any method except loadProfile runs, since reading an unassigned
 * lateinit throws. loadProfile reads from the manager it is given.
 */
package app.profile

import android.content.Context
import app.common.CommonApplication
import ch.talronor.tv.entities.local.BackendSettings
import ch.talronor.tv.entities.remote.Box
import ch.talronor.tv.entities.remote.Profile
import com.google.gson.Gson
import kotlinx.coroutines.flow.first
import timber.log.Timber
import app.services.PrefSettingsManager

class ProfileLocalRepository {
    companion object Provider {
        @Volatile
        private var instance: ProfileLocalRepository? = null

        /**
         * Returns the shared instance. A context whose application is not CommonApplication
         * leaves settings unchanged, so a first call with such a context leaves them unset.
         */
        fun getInstance(context: Context?): ProfileLocalRepository {
            // The outer check skips locking once the instance exists; the inner check stops two
            // racing threads from each creating one.
            if (instance == null) {
                synchronized(ProfileLocalRepository::class.java) {
                    if (instance == null) instance = ProfileLocalRepository()
                }
            }
            // Settings are taken from the application when it provides them
            val ctx = context?.applicationContext
            if (ctx is CommonApplication) instance?.settings =
                ctx.backendSettings

            return instance!!
        }

        fun getInstanceWithSettings(backendSettings: BackendSettings): ProfileLocalRepository {
            if (instance == null) {
                synchronized(ProfileLocalRepository::class.java) {
                    if (instance == null) instance = ProfileLocalRepository()
                }
            }
            // Replaces settings on the shared instance, so every holder of it sees the new
            // settings.
            instance?.settings = backendSettings

            return instance!!
        }
    }

    /**
     * Reading this before either provider has assigned it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var settings: BackendSettings
    private val jsonMapper: Gson = Gson()

    suspend fun loadCurrentBox(): String? {
        Timber.d("ProfileLocalRepository: Load current box")
        // first() suspends until the flow emits and returns that value, which may be null when
        // nothing is stored.
        val value = this.settings.getPsm().currentBox.first()
        return value
    }

    suspend fun loadMannyToken(): String? {
        Timber.d("ProfileLocalRepository: Load MannyToken")
        val value = this.settings.getPsm().mannyTokenKey.first()
        return value
    }

    suspend fun loadProfile(psm: PrefSettingsManager?): Profile? {
        Timber.d("ProfileLocalRepository: Load profile")
        try {
            val json: String? = psm!!.profile.first()
            // Nothing stored means no profile, and storage is left as it is.
            if (json == null) return null
            val profile = this.jsonMapper.fromJson(json, Profile::class.java)
            return profile
        } catch (e: java.lang.Exception) {
            // An unreadable stored profile is dropped
            psm!!.updateProfile(null)
            Timber.e("ProfileLocalRepository: Profile loading error: Reset local storage")
        }
        // Null is returned both when nothing is stored and after a failed parse.
        return null
    }

    suspend fun clearProfile() {
        // In launcher mode the box and token keys survive, and only the profile is removed.
        if (this.settings.isLauncher) {
            Timber.d("ProfileLocalRepository: Clear local profile")
            this.settings.getPsm().updateProfile(null)
        } else {
            Timber.d("ProfileLocalRepository: Clear all")
            this.settings.getPsm().clearAll()
        }
    }

    suspend fun saveProfile(profile: Profile?) {
        Timber.d("ProfileLocalRepository: Save profile")
        // Gson turns a null profile into the text "null", which loadProfile parses back to null.
        this.settings.getPsm().updateProfile(this.jsonMapper.toJson(profile))
    }

    suspend fun saveCurrentBox(box: Box?) {
        Timber.d("ProfileLocalRepository: Save current box")
        // Only the MAC address is kept, and a null box passes null to the manager.
        val value = if (box != null) box.macAddress else null
        this.settings.getPsm().updateCurrentBox(value)
    }

    suspend fun saveMannyToken(mannyToken: String?) {
        Timber.d("ProfileLocalRepository: Save MannyToken")
        this.settings.getPsm().updateMannyTokenKey(mannyToken)
    }
}
