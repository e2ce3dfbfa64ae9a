/*
 * Decides whether content of a given age level may be shown. A level passes when it is below the
 * parental-control age in the backend settings, or when a PIN grant made within the last five
 * minutes covers it. authorize records such a grant and schedules a reset of the granted level to
 * 0 on the main looper. checkAuthorized lets callers that cannot suspend get the answer through a
 * callback on the main thread.
 */
package app.services

import android.content.Context
import android.os.Handler
import android.os.Looper

import androidx.lifecycle.MutableLiveData

import app.common.CommonApplication

import app.util.Clock

import kotlinx.coroutines.flow.first

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers

class ParentalControlService {

    companion object {
        @Volatile
        private var instance: ParentalControlService? = null

        fun getInstance(): ParentalControlService {
            if (instance == null) {
                synchronized(ParentalControlService::class.java) {
                    if (instance == null) instance = ParentalControlService()
                }
            }
            return instance!!
        }
    }

    private var lastCheckTime: Long = 0
    /**
     * Assigning value requires the main thread, so authorize must be called there; the reset
     * runnable uses postValue instead.
     */
    private var authorizedLevel: MutableLiveData<Int> = MutableLiveData(0)
    private val resetRunnable = Runnable { authorizedLevel.postValue(0) }
    private val resetHandler = Handler(Looper.getMainLooper())

    suspend fun isAuthorized(context: Context, level: Int): Boolean
    {
        var psm = (context.applicationContext as CommonApplication)
            .backendSettings
            .getPsm()

        // first() suspends until the settings flow emits, then takes that value. "none" becomes
        // 20, so every level up to 19 passes. With "16", level 12 passes, while level 18 needs a
        // grant of at least 18 made within the last 300 s.
        val levels = psm.parentalControlAge.first()
        // within five minutes of the last check, levels up to authorizedLevel are allowed as well
        return level < (levels.let { if (it == "none") "20" else it }).toInt()
            || Clock.timer.now() - (300*1000) < lastCheckTime && level <= authorizedLevel.value!!
    }

    /** A correct PIN for [level]: it is allowed as well until the reset, five minutes later. */
    fun authorize(level: Int) {
        lastCheckTime = Clock.timer.now()
        authorizedLevel.value = level
        // Any pending reset is removed, so a new grant gets the full five minutes.
        resetHandler.removeCallbacks(resetRunnable)
        resetHandler.postDelayed(resetRunnable, 300 * 1000L)
    }

    fun checkAuthorized(context: Context, level: Int, then: (Boolean) -> Unit)
    {
        // The then callback runs on the main thread once the settings have been read.
        CoroutineScope(Dispatchers.Main)
            .launch {
                then(isAuthorized(context, level))
            }
    }
}
