/*
 * Wraps the backend calls the player makes: rights lookups for a channel or a show, a rate-limit
 * ping and a play report. The rights methods are suspend calls that return the parsed body or null
 * and tell the RightsListener when the backend answers 451. checkRateLimit and pingShow enqueue
 * Retrofit calls and return at once, with results handled by the nested callbacks. Every call
 * builds its client from settings, which obtain replaces each time.
 */
package app.repository

import android.content.Context
import app.backend.BackendClient
import app.common.CommonApplication
import ch.talronor.tv.entities.local.BackendSettings
import ch.talronor.tv.entities.remote.PingShow
import ch.talronor.tv.entities.remote.Rights
import listeners.RateLimitListener
import listeners.RightsListener
import app.logging.Logger
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PlayerRepository {

    lateinit var settings: BackendSettings

    suspend fun getChannelRights(channelId: String, listener: RightsListener): Rights? {
        try {
            val response = BackendClient.Factory.obtain(settings).service.getChannelRights(channelId)

            // HTTP 451: unavailable for legal reasons
            if (response.code() == 451) {
                listener.onRestricted()
                return null
            }
            // For other codes, Retrofit's body() is null on unsuccessful responses, so those end
            // as null without any listener call.
            return response.body()
        } catch (e: Exception) {
            // Network or parsing exceptions are logged and fall through to return null.
            Logger.error("PlayerRepository: " + e.message)
        }

        return null
    }

    suspend fun getShowRights(showId: String, listener: RightsListener): Rights? {
        try {
            val response = BackendClient.Factory.obtain(settings).service.getShowRights(showId)
            if (response.code() == 451) {
                listener.onRestricted()
                return null
            }
            return response.body()
        } catch (e: Exception) {
            Logger.error("PlayerRepository: " + e.message)
        }

        return null
    }

    fun checkRateLimit(callback: RateLimitListener) {
        // The ping runs asynchronously; the listener hears only about HTTP 429 and gets nothing
        // for any other outcome.
        BackendClient.Factory.obtain(settings).service.ping().enqueue(RateLimitCallback(callback))
    }

    fun pingShow(showId: String) {
        val pingShow = PingShow(showId)
        // Fire-and-forget: EmptyCallback discards both the response and any failure.
        BackendClient.Factory.obtain(settings).service.postPlay(pingShow).enqueue(EmptyCallback())
    }

    private class RateLimitCallback(private val listener: RateLimitListener) : Callback<Void> {
        override fun onResponse(call: Call<Void>, response: Response<Void>) {
            // HTTP 429: too many requests
            if (response.code() == 429)
                listener.onRateLimited()
        }

        /**
         * Network failures are not reported to the listener.
         */
        override fun onFailure(call: Call<Void>, t: Throwable) {
        }

    }

    private class EmptyCallback : Callback<Void> {
        override fun onResponse(call: Call<Void>, response: Response<Void>) {
        }

        override fun onFailure(call: Call<Void>, t: Throwable) {
        }
    }

    companion object {

        @Volatile
        private var instance: PlayerRepository? = null

        /**
         * The volatile read skips the lock once the instance exists, and the second check inside
         * the lock stops two threads from each creating one.
         */
        fun obtain(context: Context?): PlayerRepository {

            if (instance == null) {
                synchronized(PlayerRepository::class.java) {
                    if (instance == null)
                        instance = PlayerRepository()
                }
            }

            // Settings are replaced on every call; the application context must be a
            // CommonApplication for the cast.
            instance?.settings =
                (context?.applicationContext as CommonApplication).backendSettings

            return instance!!
        }

    }
}
