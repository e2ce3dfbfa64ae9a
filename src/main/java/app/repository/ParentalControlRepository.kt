/*
 * Keeps the parental-control state in one shared instance: the age limit stored with the PIN, and
 * a temporary unlock age that expires. checkPin and createOrUpdatePin call the backend with
 * backendSettings and publish the outcome through LiveData; a correct PIN goes through unlock,
 * which records the time, schedules relockTask and informs ParentalControlService. isAgeAllowed
 * combines ageLimit, unlockedAge and lastUnlockTime, and lock clears the unlock. obtain must get a
 * non-null context once before any backend call, since backendSettings is lateinit.
 */
package app.repository

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.MutableLiveData
import app.backend.BackendClient
import app.util.Clock
import app.common.CommonApplication
import ch.talronor.tv.entities.local.BackendSettings
import ch.talronor.tv.entities.remote.ParentalControl
import app.logging.Logger
import app.services.ParentalControlService

class ParentalControlRepository {

    lateinit var backendSettings: BackendSettings
    /**
     * Zero means nothing is unlocked. isAgeAllowed reads it with !!, which holds because it starts
     * at 0 and only receives Ints.
     */
    val unlockedAge = MutableLiveData(0)
    val ageLimit: MutableLiveData<Int> = MutableLiveData()
    // 1 = correct PIN, 2 = wrong PIN, 3 = failure
    private val pinStatus = MutableLiveData<Int>()
    // Clears the temporary unlock once the timeout has passed
    private val relockTask: Runnable = Runnable { unlockedAge.value = 0 }
    private val relockHandler = Handler(Looper.getMainLooper())
    /**
     * lock sets this to 0, so the 300000 ms window check in isAgeAllowed fails even before
     * relockTask runs.
     */
    private var lastUnlockTime: Long = 0

    /**
     * An age of 99 changes nothing. Removing the pending relockTask before posting restarts the
     * 300000 ms countdown, so a second unlock extends the first rather than leaving an earlier
     * relock pending.
     */
    private fun unlock(age: Int) {
        if (age == 99)
            return
        lastUnlockTime = Clock.timer.now()
        unlockedAge.value = age
        relockHandler.removeCallbacks(relockTask)
        relockHandler.postDelayed(relockTask, (5 * 60 * 1000).toLong())
        ParentalControlService.getInstance().authorize(age)
    }

    suspend fun checkPin(pin: String, age: Int): Int {
        Logger.info("ParentalControlRepository: Check pin **** for age $age")
        try {
            // Only the PIN is sent, with null and 0 for the other values; the age argument is not
            // part of the request.
            val response = BackendClient.Factory.obtain(backendSettings).service.checkParentalControl(ParentalControl(null, pin, 0))
            if (response.isSuccessful) {
                Logger.info("ParentalControlRepository: Correct PIN")
                pinStatus.value = 1
                // For ages 99 and 999 the PIN is reported correct but nothing is unlocked.
                if (age != 99 && age != 999) {
                    unlock(age)
                }
            } else if (response.code() == 401) {
                Logger.info("ParentalControlRepository: Wrong PIN")
                pinStatus.value = 2
            } else {
                Logger.info("ParentalControlRepository: Failure")
                pinStatus.value = 3
            }
        } catch (e: Exception) {
            Logger.error("ParentalControlRepository: " + e.message)
            pinStatus.value = 3
        }
        return pinStatus.value ?: 3
    }

    suspend fun createOrUpdatePin(old: String?, pin: String, age: Int): Boolean {
        val parentalControl = ParentalControl(old, pin, age)
        try {
            val response = if (old != null) {
                Logger.info("ParentalControlRepository: Update PIN")
                BackendClient.Factory.obtain(backendSettings).service.updateParentalControl(parentalControl)
            } else {
                Logger.info("ParentalControlRepository: Create PIN")
                BackendClient.Factory.obtain(backendSettings).service.createParentalControl(parentalControl)
            }
            if (response.isSuccessful) {
                // ageLimit changes only after a successful response; failures and exceptions
                // return false and leave it as it was.
                ageLimit.value = age
                Logger.info("ParentalControlRepository: PIN created/updated")
                return true
            }
        } catch (e: Exception) {
            Logger.error("ParentalControlRepository: " + e.message)
        }
        return false
    }

    fun lock() {
        unlockedAge.value = 0
        lastUnlockTime = 0
    }

    /**
     * An age below the limit passes directly. With limit 16, age 12 passes, while age 16 needs an
     * unlock of at least 16 made less than 300000 ms ago. With no limit set, the limit is 999.
     */
    fun isAgeAllowed(age: Int): Boolean {
        if (age < getCurrentAgeLimit())
            return true
        if (Clock.timer.now() - (5 * 60 * 1000) < lastUnlockTime && age <= unlockedAge.value!!)
            return true
        return false
    }

    fun getCurrentAgeLimit() = ageLimit.value ?: 999

    companion object {

        @Volatile
        private var instance: ParentalControlRepository? = null

        /**
         * Double-checked locking on the volatile field creates exactly one instance; a null
         * context keeps the previous backendSettings.
         */
        fun obtain(context: Context?): ParentalControlRepository {

            if (instance == null) {
                synchronized(ParentalControlRepository::class.java) {
                    if (instance == null) instance = ParentalControlRepository()
                }
            }

            if (context != null) {
                instance?.backendSettings =
                    (context.applicationContext as CommonApplication).backendSettings
            }

            return instance!!
        }
    }
}
