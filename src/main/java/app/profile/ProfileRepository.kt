/*
 * Keeps the signed-in profile, its token and the chosen box in one shared instance, loading from a
 * remote source and mirroring to a local store. authenticate or loadLocalProfile fill the profile
 * LiveData, token and selected MAC. refreshProfile reloads from the remote source unless a cached
 * copy is still fresh, and invalidateCache clears token, MAC and stored profile. getInstance or
 * getInstanceWithSettings must run first, since they attach both sources and settings; before that
 * the null-safe source calls do nothing and settings is uninitialised.
 */
package app.profile

import android.content.Context
import androidx.lifecycle.MutableLiveData
import app.logging.Logger
import app.util.Clock
import app.common.CommonApplication
import ch.talronor.tv.entities.local.BackendSettings
import ch.talronor.tv.entities.remote.Box
import ch.talronor.tv.entities.remote.Profile
import ch.talronor.tv.entities.remote.User

class ProfileRepository {
    private var localSource: ProfileLocalRepository? = null
    private var remoteSource: ProfileRemoteRepository? = null
    private var status: MutableLiveData<Int>? = null
    private var profile = MutableLiveData<Profile?>()
    private var cacheState = MutableLiveData(CacheState())
    private var token: String? = null

    private var selectedBoxMac: String? = null
    private var selectedBox: Box? = null
    lateinit var settings: BackendSettings

    /**
     * Only boxes with a null or empty name are numbered, and the counter counts just those: names
     * [null, "TV", ""] become "Box 1", "TV", "Box 2". Boxes are changed in place.
     */
    private fun nameUnnamedBoxes(current: Profile?) {
        if (current == null) {
            return
        }
        var boxCount = 1
        for (box in current.boxes) {
            if (box.name == null || box.name!!.isEmpty()) {
                box.name = "Box $boxCount"
                boxCount += 1
            }
        }
    }

    // Falls back to the first box when no MAC is given or none matches
    private fun findBoxByMac(mac: String?): Box? {
        // Returns null only when there is no profile or hasBoxes reports none; otherwise an absent
        // or unmatched MAC still yields boxes[0].
        if (profile.value == null || !profile.value!!.hasBoxes()) {
            return null
        }
        if (mac == null) {
            return profile.value!!.boxes[0]
        }
        for (box in profile.value!!.boxes) {
            if (mac == box.macAddress) {
                return box
            }
        }
        return profile.value!!.boxes[0]
    }

    /**
     * A null login clears token, selected MAC and stored profile without posting to status, then
     * sets the profile to null. On success the token and named profile are saved locally before
     * profile.value is set, so observers see data already stored. profile.value is assigned
     * directly, so this must run on the main thread.
     */
    suspend fun authenticate(user: User?) {
        Logger.debug("ProfileRepository: Authenticate")
        val login = remoteSource?.authenticate(user)
        if (login == null) {
            invalidateCache(false)
            profile.value = null
            return
        }
        token = login.token
        localSource?.saveMannyToken(token!!)
        nameUnnamedBoxes(login.profile)
        localSource?.saveProfile(login.profile!!)
        selectedBoxMac = localSource?.loadCurrentBox()
        profile.value = login.profile
    }

    /**
     * With resetProfile false, profile and status are left for the caller to set. postValue lets
     * this run off the main thread.
     */
    suspend fun invalidateCache(resetProfile: Boolean = true) {
        Logger.debug("ProfileRepository: Invalidate cache (resetProfile=" + resetProfile + ")")
        if (resetProfile) {
            remoteSource?.status?.postValue(null)
            profile.postValue(null)
        }
        localSource?.clearProfile()
        token = null
        selectedBoxMac = null
    }

    suspend fun loadLocalProfile() {
        Logger.debug("ProfileRepository: Load local profile")
        // Returns with nothing changed when no profile is stored. settings must already be
        // assigned, because getPsm is read first.
        val localProfile = localSource?.loadProfile(settings.getPsm()) ?: return

        profile.value = localProfile
        remoteSource?.status?.value = 1
        selectedBoxMac = localSource?.loadCurrentBox()
        token = localSource?.loadMannyToken()
    }

    suspend fun refreshProfile(forceRefresh: Boolean = false) {
        // Without force, the reload is skipped when a profile exists and either a refresh is
        // running or the cache is fresh. With no profile it always reloads. The initial timestamp
        // of 0 counts as expired.
        if (!forceRefresh) {
            if ((cacheState.value!!.isRefreshing || !isCacheExpired()) && profile.value != null) {
                return
            }
        }
        Logger.debug("ProfileRepository: Refresh profile")
        // isRefreshing lives on the CacheState object and is changed without posting to
        // cacheState, so its observers are not notified.
        cacheState.value?.isRefreshing = true
        val loadedProfile = remoteSource?.loadProfile()

        nameUnnamedBoxes(loadedProfile)

        cacheState.value?.isRefreshing = false

        if (loadedProfile == null) {
            // When status is 3, everything is cleared, including the profile. Any other status
            // re-posts the current profile so observers fire again without new data. Because the
            // timestamp is untouched, the next call retries.
            if (remoteSource?.status?.value == 3) {
                invalidateCache(true)
            } else {
                profile.postValue(profile.value)
            }

            return
        }
        // The timestamp advances only on a successful load.
        cacheState.value?.timestamp = Clock.timer.now()
        localSource?.saveProfile(loadedProfile)
        selectedBoxMac = localSource?.loadCurrentBox()
        profile.postValue(loadedProfile)
    }

    suspend fun saveBoxName(box: Box) {
        if (profile.value == null) {
            return
        }
        Logger.debug("ProfileRepository: Save box name")
        // Matching is by MAC only. An unknown MAC renames nothing, but the profile is still saved
        // again.
        val boxToUpdate = profile.value!!.boxes.firstOrNull { it.macAddress == box.macAddress }
        boxToUpdate?.name = box.name
        localSource?.saveProfile(profile.value!!)
    }

    suspend fun persistBox(box: Box?) {
        localSource?.saveCurrentBox(box)
    }

    fun setSelectedBox(box: Box?) {
        selectedBoxMac = box?.macAddress
        selectedBox = box
    }

    fun getSelectedBox(): Box? {
        // The box is looked up by MAC in the current profile on every call, not taken from
        // selectedBox. After a refresh this returns the new Box object, or the first box if no MAC
        // matches.
        return findBoxByMac(selectedBoxMac)
    }

    fun getToken(): String? {
        return token
    }

    fun getProfileLiveData(): MutableLiveData<Profile?> {
        return profile
    }

    fun getProfile(): Profile? {
        return profile.value
    }

    fun getStatus(): MutableLiveData<Int>? {
        return status
    }

    fun setStatus(value: MutableLiveData<Int>?) {
        status = value
    }

    fun isAuthenticated(): Boolean {
        // Authentication depends only on holding a token, which loadLocalProfile can restore from
        // local storage.
        return token != null
    }

    fun hasSubscription(): Boolean {
        return profile.value?.subscriptionId != null
    }

    private fun isCacheExpired(): Boolean {
        // With timestamp 1000000 and duration 300000 ms, the cache expires once now exceeds
        // 1300000.
        return cacheState.value!!.timestamp + CacheState.CACHE_DURATION < Clock.timer.now()
    }

    class CacheState {
        var timestamp: Long = 0
        var isRefreshing: Boolean = false

        companion object {
            const val CACHE_DURATION: Long = 5 * 60 * 1000 // 5 minutes
        }
    }

    companion object {
        @Volatile
        private var instance: ProfileRepository? = null
        /**
         * The instance is created with double-checked locking. On each call with a context,
         * settings are refreshed from CommonApplication, and the sources are attached only if
         * either is missing; status is then tied to the remote source's status. A null context
         * only logs an error.
         */
        fun getInstance(context: Context?): ProfileRepository {
            if (instance == null) {
                synchronized(ProfileRepository::class.java) {
                    if (instance == null) {
                        instance = ProfileRepository()
                    }
                }
            }
            if (context != null) {
                // Settings are assigned only when the application context is
                // CommonApplication.
                if (context.applicationContext is CommonApplication) {
                    if (instance != null) {
                        instance!!.settings =
                            (context.applicationContext as CommonApplication).backendSettings
                    }
                }
                if (instance == null || instance!!.localSource == null || instance!!.remoteSource == null) {
                    instance?.localSource = ProfileLocalRepository.getInstance(context)
                    instance?.remoteSource = ProfileRemoteRepository.getInstance(context)
                    instance?.setStatus(instance?.remoteSource?.status)
                }
            } else {
                Logger.error("ProfileRepository: Context is null")
            }
            return instance!!
        }

        /**
         * The sources are attached only when the instance was null on entry, while settings are
         * overwritten on every call.
         */
        fun getInstanceWithSettings(backendSettings: BackendSettings): ProfileRepository {
            if (instance == null) {
                synchronized(ProfileRepository::class.java) {
                    if (instance == null) instance = ProfileRepository()
                }
                instance?.localSource = ProfileLocalRepository.getInstanceWithSettings(backendSettings)
                instance?.remoteSource = ProfileRemoteRepository.getInstanceWithSettings(backendSettings)
                instance?.setStatus(instance?.remoteSource?.status)
            }
            instance?.settings = backendSettings
            return instance!!
        }
    }
}
