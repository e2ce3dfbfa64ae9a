package app.services

import android.content.Context

import androidx.lifecycle.v_2

import app.common.CommonApplication

import app.util.Clock

import flow.a

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.z0_2

class ParentalControlService {

    companion object {
        private var instance: ParentalControlService? = null

        fun getInstance(): ParentalControlService {
            if (instance == null) {
                synchronized(ParentalControlService::class.java) {
                    instance = ParentalControlService()
                }
            }
            return instance!!
        }
    }

    private var lastCheckTime: Long = 0
    private var authorizedLevel: v_2<Int> = v_2(0)
    private val resetRunnable = Runnable { authorizedLevel.m(0) }

    suspend fun isAuthorized(context: Context, level: Int): Boolean
    {
        var psm = (context.applicationContext as CommonApplication)
            .component
            .psm

        // "none" counts as level 20 and a level passes only when it is strictly below the fetched
        // value. With "12", level 11 passes and level 12 does not. Any other non-numeric value
        // throws NumberFormatException.
        val levels = psm.fetchParentalLevel().a()
        // within five minutes of the last check, levels up to authorizedLevel are allowed as well
        return level < (levels.let { if (it == "none") "20" else it }).toInt()
            || Clock.timer.currentTimeMillis() - (300*1000) < lastCheckTime && level <= authorizedLevel.e()!!
    }

    fun checkAuthorized(context: Context, level: Int, then: (Boolean) -> Unit)
    {
        // The result is computed inside the coroutine, so then is invoked on that dispatcher and
        // never synchronously.
        CoroutineScope(z0_2.c())
            .launch {
                then(isAuthorized(context, level))
            }
    }
}
