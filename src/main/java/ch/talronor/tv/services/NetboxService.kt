/*
 * Sends remote-control commands to the selected box over HTTP with Retrofit: zap, app launch, keys
 * and volume. Only one instance exists per process, and settings passed after the first
 * getInstance call are ignored. The constructor builds the API for the profile repository's
 * selected box. updateIpAddress rebuilds it, so after the box changes callers must call it and
 * then fetch the new API with getNetBoxService. The status code of every response is written to
 * the selected box as lastStatusCode.
 */
package ch.talronor.tv.services

import ch.talronor.tv.entities.local.BackendSettings
import ch.talronor.tv.entities.remote.Box
import ch.talronor.tv.entities.remote.Volume
import app.profile.ProfileRepository
import app.services.DigestAuthInterceptor
import com.google.gson.GsonBuilder
import okhttp3.OkHttpClient
import retrofit2.Call
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Query
import java.util.concurrent.TimeUnit

/**
 * Control in network Zap.
 *
 * The NetBox will do the zap for us if we just tell it the channelId.
 *
 */
class NetboxService private constructor(settings: BackendSettings) {

    interface NetboxApi {
        @GET("Live/Channels/zap")
        fun zapChannel(@Query("channelId") channelId: String): Call<Void>

        /***
         * Call replay proxy with the given param
         * @param param: The replay parameter passed to the proxy.
         *
         * @return Call<Void>
         */
        @GET("Applications/Lifecycle/open?appId=replay_proxy")
        fun openReplayProxy(@Query("param") param: String): Call<Void>

        /**
         * @param appId Which application you wish to open
         * @return Call as Void
         */
        @GET("Applications/Lifecycle/open")
        fun openApplication(@Query("appId") appId: String): Call<Void>

        @GET("RemoteControl/KeyHandling/sendKBKey")
        fun sendKeyboardKey(@Query("charCode") charCode: String): Call<Void>

        @GET("RemoteControl/Volume/get")
        suspend fun getVolume(): Response<Volume>

        @GET("RemoteControl/Volume/set")
        suspend fun setVolume(
            @Query("volume") volume: Int,
            @Query("muted") muted: Int
        ): Response<Void>

        /**
         * avoidLongPress=1 is fixed in the path, and Retrofit appends the key query after it.
         */
        @GET("RemoteControl/KeyHandling/sendKey?avoidLongPress=1")
        suspend fun sendKey(@Query("key") key: String): Response<Void>

    }

    private val profileRepository = ProfileRepository.getInstanceWithSettings(settings)
    private var netBoxService: NetboxService.NetboxApi? = null

    init {
        updateIpAddress(profileRepository.getSelectedBox())
    }

    /**
     * Digest authentication runs before the status-recording interceptor. Connect and read each
     * time out after 2 seconds.
     */
    private fun getHttpClient(
        username: String,
        password: String): OkHttpClient {
        val client = OkHttpClient.Builder()
        client.addInterceptor(DigestAuthInterceptor(username, password))
        client.addInterceptor { chain ->
            val response = chain.proceed(chain.request())
            // The code is written to whichever box is selected when the response arrives, which
            // may not be the box this client was built for.
            profileRepository.getSelectedBox()?.lastStatusCode = response.code
            response
        }
        client.connectTimeout(2, TimeUnit.SECONDS)
        client.readTimeout(2, TimeUnit.SECONDS)
        return client.build()
    }

    fun updateIpAddress(box: Box?) {
        val ipAddress = box?.ipAddress ?: "0.0.0.0"
        val username = box?.username ?: ""
        val password = box?.password ?: ""
        // The whole API object and its OkHttpClient are replaced. References taken earlier from
        // getNetBoxService still target the old address.
        netBoxService = Retrofit.Builder()
            .baseUrl(PROTOCOL + "://" + ipAddress + "/")
            .client(getHttpClient(username, password))
            .addConverterFactory(GsonConverterFactory.create(GsonBuilder().create()))
            .build()
            .create(NetboxService.NetboxApi::class.java)
    }

    fun getNetBoxService(): NetboxApi? {
        return netBoxService
    }


    companion object {
        private const val PROTOCOL: String = "http"
        private var cm: NetboxService? = null
        private val mLock = Object()

        /**
         * The lock ensures that only one instance is created even when threads call this at the
         * same time.
         */
        fun getInstance(settings: BackendSettings): NetboxService {
            synchronized(mLock) {
                if (cm == null) {
                    cm = NetboxService(settings)
                }
                return cm!!
            }
        }

    }
}
