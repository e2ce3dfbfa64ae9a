/*
 * Logs in and fetches the profile through a backend client built from settings, and reports each
 * outcome as an integer code in the status LiveData. Both calls map a successful body to 1 or 2 by
 * checking the server's clock, and map 401 or 409 to 3. authenticate also maps 403 to 4 and every
 * other failure or exception to 5. loadProfile only logs exceptions, which leaves status
 * unchanged. The providers share one lazy instance, and its settings follow the same rules as the
 * local repository.
 */
package app.profile

import android.content.Context
import androidx.lifecycle.MutableLiveData
import app.common.CommonApplication
import app.backend.BackendClient
import ch.talronor.tv.entities.local.BackendSettings
import ch.talronor.tv.entities.remote.Login
import ch.talronor.tv.entities.remote.Profile
import ch.talronor.tv.entities.remote.User
import okhttp3.Headers
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.Response
import timber.log.Timber
import app.util.CommonUtils
import java.util.Date
import kotlin.math.abs

class ProfileRemoteRepository {
    companion object Provider {
        @Volatile
        private var instance: ProfileRemoteRepository? = null

        fun getInstance(context: Context?): ProfileRemoteRepository {
            if (instance == null) {
                synchronized(ProfileRemoteRepository::class.java) {
                    if (instance == null) instance = ProfileRemoteRepository()
                }
            }
            // Settings are taken from the application when it provides them
            val ctx = context?.applicationContext
            if (ctx is CommonApplication) instance?.settings =
                ctx.backendSettings

            return instance!!
        }

        fun getInstanceWithSettings(backendSettings: BackendSettings): ProfileRemoteRepository {
            if (instance == null) {
                synchronized(ProfileRemoteRepository::class.java) {
                    if (instance == null) instance = ProfileRemoteRepository()
                }
            }
            instance?.settings = backendSettings

            return instance!!
        }
    }

    lateinit var settings: BackendSettings

    // 1 = ok, 2 = clock out of sync, 3 = incorrect, 4 = incompatible, 5 = failure
    var status: MutableLiveData<Int> = MutableLiveData<Int>()
        /**
         * Only this class sets status. authenticate sets its code on the main thread before the
         * call returns, as the login screen reads it when the profile changes.
         */
        private set

    /**
     * withContext suspends the caller until the assignment has run on the main thread, where
     * LiveData requires value to be set.
     */
    private suspend fun setStatusOnMain(code: Int) = withContext(Dispatchers.Main) { status.value = code }

    // Compares the server's Date header with the device clock
    private fun isServerTimeCorrect(h: Headers): Boolean {
        // A missing Date header or an unparseable date makes a !! throw, and the callers' catch
        // blocks then take over.
        val curDate: Date? = CommonUtils.parseHttpDate(
            h.get("Date")!!
        )
        // The tolerance is 30,000 ms on ATV and 1,800,000 ms otherwise. For example, a server 20
        // minutes ahead gives 1,200,000 ms, which passes off ATV and fails on ATV.
        val diff = 1000 * if (this.settings.isATV) 30 else 1800
        val correct = abs(
            (curDate!!.time - Date().time)
        ) < diff
        Timber.d("ProfileRemoteRepository: isCorrectTime: " + correct + " - " + curDate)
        return correct
    }

    suspend fun authenticate(u: User?): Login? {
        Timber.d("ProfileRemoteRepository: Authenticate")
        try {
            val res: Response<Login> = BackendClient.Factory.obtain(
                this.settings
            ).service.login(u!!)
            val l = res.body()
            // A 200 response whose body has success false matches none of the later code checks
            // and ends as 5.
            if (res.isSuccessful && l != null && l.success) {
                Timber.d("ProfileRemoteRepository: Authenticated")
                setStatusOnMain(if (this.isServerTimeCorrect(res.headers())) 1 else 2)
                return l
            } else if (res.code() in listOf(401, 409)) {
                Timber.d("ProfileRemoteRepository: Incorrect")
                setStatusOnMain(3)
            } else if (res.code() == 403) {
                Timber.d("ProfileRemoteRepository: Incompatible")
                setStatusOnMain(4)
            } else {
                Timber.d("ProfileRemoteRepository: Failure")
                setStatusOnMain(5)
            }
        } catch (e: java.lang.Exception) {
            // The exception is not logged, and the caller only gets null with status 5.
            setStatusOnMain(5)
        }
        return null
    }

    suspend fun loadProfile(): Profile? {
        Timber.d("ProfileRemoteRepository: Load profile")
        try {
            val res: Response<Profile> = BackendClient.Factory.obtain(
                this.settings
            ).service.getProfile(
                settings.getDeviceId()!!, CommonUtils.getDeviceName()
            )
            val p = res.body()
            if (res.isSuccessful && p != null) {
                Timber.d("ProfileRemoteRepository: Profile updated")
                // postValue hands the value to the main thread later, so observers may see it
                // after this method returns. Of several posts made before delivery, only the last
                // is delivered.
                status.postValue((if (this.isServerTimeCorrect(res.headers())) 1 else 2))
                return p
            } else if (res.code() in listOf(401, 409)) {
                Timber.d("ProfileRemoteRepository: Incorrect")
                // Unlike the posted codes, this one is set before the method returns.
                setStatusOnMain(3)
            } else {
                // A 403 also lands here, so this method reports it as 5, not 4.
                status.postValue(5)
            }
        } catch (e: Exception) {
            Timber.e("ProfileRemoteRepository: " + e.message)
        }
        return null
    }
}
