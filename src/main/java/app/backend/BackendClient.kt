/*
 * Builds one shared Retrofit client for the backend's REST endpoints and exposes them through
 * BackendService. The constructor creates a Gson converter and an OkHttp client. That client
 * stacks a cache-error retry, per-request client and auth headers, and a 401 hook that calls the
 * registered TokenRefreshListener. Callers go through Factory.createOrUpdate or obtain, which keep
 * a single instance under a lock. Later calls only replace settings, so header values follow the
 * newest settings, while the base URL, cache directory and client key store stay as first built.
 */
package app.backend

import timber.log.Timber
import ch.talronor.tv.entities.local.BackendSettings
import ch.talronor.tv.entities.local.BoxRename
import ch.talronor.tv.entities.remote.BackupConfig
import ch.talronor.tv.entities.remote.Bookmark
import ch.talronor.tv.entities.remote.Channel
import ch.talronor.tv.entities.remote.Contact
import ch.talronor.tv.entities.remote.Event
import ch.talronor.tv.entities.remote.Extras
import ch.talronor.tv.entities.remote.Login
import ch.talronor.tv.entities.remote.MySports
import ch.talronor.tv.entities.remote.OtpTokenValidate
import ch.talronor.tv.entities.remote.ParentalControl
import ch.talronor.tv.entities.remote.People
import ch.talronor.tv.entities.remote.PingShow
import ch.talronor.tv.entities.remote.Profile
import ch.talronor.tv.entities.remote.Quotas
import ch.talronor.tv.entities.remote.Rights
import ch.talronor.tv.entities.remote.Search
import ch.talronor.tv.entities.remote.Show
import ch.talronor.tv.entities.remote.ShowEvent
import ch.talronor.tv.entities.remote.ShowExploreCategory
import ch.talronor.tv.entities.remote.ShowLive
import ch.talronor.tv.entities.remote.ShowPeople
import ch.talronor.tv.entities.remote.ShowRadio
import ch.talronor.tv.entities.remote.ShowRecording
import ch.talronor.tv.entities.remote.ShowSerie
import ch.talronor.tv.entities.remote.ShowSeries
import ch.talronor.tv.entities.remote.ShowWatchNext
import ch.talronor.tv.entities.remote.User
import ch.talronor.tv.entities.remote.VodExtras
import app.util.Clock
import app.util.CommonUtils
import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder
import java.security.KeyStore
import java.security.SecureRandom
import java.util.Locale
import java.util.concurrent.TimeUnit
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import com.google.gson.JsonObject
import okhttp3.Cache
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.Headers
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * The constructor is private, so the companion Factory is the only place that creates an instance.
 */
class BackendClient private constructor(settings: BackendSettings, listener: TokenRefreshListener?) {
    /**
     * The header interceptor reads this on every request, so replacing it changes headers and
     * tokens without rebuilding the client.
     */
    var settings: BackendSettings
    /**
     * Told of 401 responses. It is set at first creation or through addTokenRefreshListener, and
     * later createOrUpdate calls leave it unchanged.
     */
    private var listener: TokenRefreshListener?

    val service: BackendService

    /**
     * Called synchronously on the request's thread before the 401 response is handed back. The
     * failed request itself is not retried here.
     */
    interface TokenRefreshListener {
        fun refreshToken()
    }

    /**
     * Paths are relative to the base URL from settings. The suspend methods return Response, so an
     * HTTP error arrives as a non-successful Response rather than an exception. The Call methods
     * send nothing until the caller executes or enqueues them.
     */
    interface BackendService {
        @POST("mobile/auth/")
        suspend fun login(@Body user: User): Response<Login>

        @POST("mobile/auth/device/code/verify/")
        suspend fun verifyOtpCode(@Body otpTokenValidate: OtpTokenValidate): Response<Void>

        @GET("mobile/profile/")
        suspend fun getProfile(@Query("device_id") deviceId: String, @Query("device_alias") deviceAlias: String): Response<Profile>

        @POST("mobile/parentalcontrol/create/")
        suspend fun createParentalControl(@Body parentalControl: ParentalControl): Response<Void?>

        @DELETE("mobile/recordings/serial/{serie_id}/scheduler/")
        suspend fun cancelSerieScheduler(@Path("serie_id") serieId: String): Response<Void>

        @GET("mobile/channels/")
        suspend fun getChannels(@Query("lineupcontext") lineupContext: String?, @Query("lineupcontextdata") lineupContextData: String?): Response<List<Channel>>

        @GET("mobile/recordings/quotas/")
        suspend fun getRecordingQuotas(): Response<Quotas>

        @GET("mobile/mysports/")
        suspend fun getMySports(): Response<MySports>

        /**
         * Sent as a JSON object with each key mapped to its integer value.
         */
        @PUT("mobile/lineup/")
        suspend fun updateLineup(@Body lineup: Map<String, Int>): Response<Void>

        @GET("mobile/show/epgflat/explore/category/{category_id}/")
        suspend fun getExploreCategory(@Path("category_id") categoryId: String): Response<ShowSeries>

        @GET("mobile/mysports/events/")
        suspend fun getMySportsEvents(): Response<List<ShowEvent>>

        @GET("mobile/people/{people_names}/")
        suspend fun getPeople(@Path("people_names") names: String): Response<People>

        @GET("mobile/people/suggestions/")
        suspend fun getPeopleSuggestions(): Response<List<ShowPeople>>

        @GET("mobile/radios/")
        suspend fun getRadios(): Response<List<ShowRadio>>

        @GET("mobile/vod/")
        suspend fun getVod(): Response<VodExtras>

        @GET("mobile/show/epgflat/bookmarks/")
        suspend fun getBookmarks(): Response<List<ShowWatchNext>>

        /**
         * Not suspend: the caller gets a Call and reads the raw body itself.
         */
        @PUT("mobile/bookmark/{show_id}/")
        fun updateBookmark(@Path("show_id") showId: String, @Body bookmark: Bookmark?): Call<ResponseBody>

        /**
         * The JSON object is decoded into a map from each key to its ShowLive.
         */
        @GET("cache/epglive/")
        suspend fun getLiveEpg(): Response<HashMap<String, ShowLive>>

        @DELETE("mobile/recordings/{show_id}")
        suspend fun deleteRecording(@Path("show_id") id: String): Response<Void>

        @PUT("mobile/recordings/{show_id}/")
        suspend fun cancelRecording(@Path("show_id") id: String): Response<Void>

        @GET("mobile/show/serie/{serie_id}/")
        suspend fun getSerie(@Path("serie_id") id: String): Response<ShowSerie>

        @DELETE("mobile/recordings/serial/{serie_id}/episodes")
        suspend fun deleteSerieEpisodes(@Path("serie_id") id: String): Response<Void>

        @GET("mobile/show/rights/{show_id}/")
        suspend fun getShowRights(@Path("show_id") showId: String): Response<Rights>

        @GET("mobile/channel/rights/{channel_epg}/")
        suspend fun getChannelRights(@Path("channel_epg") channelEPG: String): Response<Rights>

        @DELETE("mobile/lineup/")
        suspend fun deleteLineup(): Response<Void>

        @PUT("mobile/stb/{box}/rename/")
        fun renameBox(@Path("box") box: String, @Body boxRename: BoxRename): Call<Void>

        @POST("mobile/contact/")
        fun postContact(@Body contact: Contact): Call<Void>

        @POST("mobile/logout/")
        fun logout(): Call<Void>

        @GET("mobile/show/extras/")
        fun getExtras(): Call<Extras>

        @GET("mobile/ping/")
        fun ping(): Call<Void>

        @GET("mobile/show/epgflat/explore/")
        suspend fun getExploreCategories(): Response<List<ShowExploreCategory>>

        @GET("mobile/show/details/{show_id}/")
        suspend fun getShowDetails(@Path("show_id") showId: String, @Query("next") next: String?): Response<Show>

        @GET("mobile/show/epgflat/recordings/")
        suspend fun getEpgRecordings(): Response<List<ShowRecording>>

        @GET("mobile/show/epgflat/search/")
        suspend fun search(@Query("query") query: String): Response<Search>

        @POST("mobile/event")
        suspend fun postEvent(@Body event: Event): Response<Void>

        @GET("mobile/backupconfig/")
        suspend fun getBackupConfig(): Response<JsonObject>

        /**
         * This Content-Type matches the one the interceptor sets on every request anyway.
         */
        @Headers("Content-Type: application/json")
        @PUT("mobile/backupconfig/")
        suspend fun updateBackupConfig(@Body config: JsonObject): Response<BackupConfig>

        /**
         * The format query is fixed in the path, and no-cache makes the HTTP cache revalidate with
         * the server rather than answer from storage. The body is returned raw for the caller to
         * decode; for example, part 2 gives cache/epg2d/<date>/2/?format=fbs.
         */
        @GET("cache/epg2d/{date}/{part}/?format=fbs")
        @Headers("Cache-Control: no-cache")
        suspend fun getEpg2d(@Path("date") date: String, @Path("part") part: Int): Response<ResponseBody>

        @GET("cache/epgchannelextra/{channel_epg}/")
        suspend fun getChannelExtra(@Path("channel_epg") channel: String): Response<List<Show>>

        @GET("cache/epgchannel/{channel_epg}/")
        suspend fun getChannelEpg(@Path("channel_epg") channel: String): Response<List<Show>>

        @PUT("mobile/recordings/serial/{show_id}/")
        suspend fun updateSerieRecording(@Path("show_id") id: String, @Body serieRecordingDetails: HashMap<String, Int>): Response<Void>

        @POST("mobile/play/")
        fun postPlay(@Body pingShowLive: PingShow): Call<Void>

        @GET("mobile/channels/playtime/")
        suspend fun getChannelPlaytime(@Query("username") username: String): Response<HashMap<String, Int>>

        @POST("mobile/parentalcontrol/check/")
        suspend fun checkParentalControl(@Body parentalControl: ParentalControl): Response<Void>

        @POST("mobile/parentalcontrol/update/")
        suspend fun updateParentalControl(@Body parentalControl: ParentalControl): Response<Void>

        @PUT("mobile/recordings/{show_id}/archive")
        suspend fun archiveRecording(@Path("show_id") id: String): Response<Void>

        @HTTP(method = "DELETE", path = "mobile/vod/stream/{stream_id}/", hasBody = true)
        suspend fun deleteVodStream(@Path("stream_id") id: String, @Body bookmark: Bookmark): Response<Void>

        @GET("mobile/show/details/{show_id}/c2c/")
        suspend fun getShowDetailsC2c(@Path("show_id") showId: String): Response<ShowSeries>

        @GET("mobile/show/details/{show_id}/persons/")
        suspend fun getShowPersons(@Path("show_id") showId: String): Response<List<ShowPeople>>
    }

    private fun buildHttpClient(): OkHttpClient {
        val builder = OkHttpClient.Builder()
        // getCacheDir() must not return null, or the !! throws. The cache holds up to 40 * 1024 *
        // 1024 = 41,943,040 bytes.
        val cache = Cache(settings.getCacheDir()!!, (40 * 1024 * 1024).toLong())

        builder.cache(cache)
        // Added first, so it wraps the header interceptor and the cache. Any retry it makes runs
        // the header step again with a fresh timestamp.
        builder.addInterceptor(CacheDeborkifier(cache))

        builder.addInterceptor(object : Interceptor {
            override fun intercept(chain: Interceptor.Chain): okhttp3.Response {
                val original = chain.request()

                // header() replaces any value already on the request, so these override per-method
                // @Headers of the same name. The method and body are copied unchanged.
                val requestBuilder = original.newBuilder()
                        .header("Accept", "application/json")
                        .header("Content-Type", "application/json")
                        .header("User-Agent", settings.getUserAgent())
                        .header("Accept-Language", Locale.getDefault().language)
                        .header("x-appname", settings.getAppname())
                        .header("Garfield-Version", "2.1.0")
                        .method(original.method, original.body)

                // The device token needs both ids to be non-empty. Otherwise the request falls
                // back to the mannyToken header, and with neither, no auth header is sent.
                if (settings.getTechnicolorIds().googleId.isNotEmpty() && settings.getTechnicolorIds().socId.isNotEmpty()) {
                    val googleId = settings.getTechnicolorIds().googleId
                    val timestamp: Long = Clock.timer.now()

                    // The hash comes from the current time and googleId, and the header joins
                    // hash, timestamp and socId with semicolons. For example, timestamp 1000 gives
                    // "<hash>;1000;<socId>".
                    val hash = CommonUtils.computeToken(timestamp.toString(), googleId)

                    requestBuilder.addHeader("x-atvtoken", "" + hash + ";" + timestamp + ";" + settings.getTechnicolorIds().socId)
                } else {
                    val mannyToken = settings.mannyToken
                    if (mannyToken != null) {
                        requestBuilder.addHeader("MannyToken", mannyToken)
                    }
                }

                val newRequest = requestBuilder.build()

                val response = chain.proceed(newRequest)

                // Login, device-code verification and parental-control check responses are
                // excluded, so a rejected login or PIN does not trigger a token refresh.
                if (response.code == 401 && !response.request.url.toString().contains("/auth") && !response.request.url.toString().contains("/parentalcontrol/check/")) {
                    // Locking on the builder makes concurrent 401s call refreshToken one at a
                    // time. The refresh runs only while a listener is set and a mannyToken exists,
                    // and the 401 response is still returned to the caller.
                    synchronized(builder) {
                        if (listener != null && settings.mannyToken != null) {
                            listener!!.refreshToken()
                        }
                    }
                }

                return response
            }
        })

        // Both waits are 30 seconds; the write and call timeouts keep OkHttp's defaults.
        builder.readTimeout(30, TimeUnit.SECONDS)
        builder.connectTimeout(30, TimeUnit.SECONDS)

        configureTls(builder)

        return builder.build()
    }

    /**
     * Presents the key store from settings as the client's key material and trusts servers through
     * the platform's default trust store. Any exception is only logged, which leaves the builder
     * with its default TLS setup and no client key.
     */
    private fun configureTls(builder: OkHttpClient.Builder) {
        try {
            val keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())

            keyManagerFactory.init(settings.getKeystore(), "".toCharArray())

            // Establish a TrustManager if needed, here using the system default
            val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            trustManagerFactory.init(null as KeyStore?)

            // Create an SSLContext that uses our KeyManager and the TrustManager
            val sslContext = SSLContext.getInstance("TLS")
            sslContext.init(keyManagerFactory.keyManagers, trustManagerFactory.trustManagers, SecureRandom())

            val sslSocketFactory = sslContext.socketFactory

            // The first trust manager from the default factory is cast to X509TrustManager, which
            // OkHttp takes alongside the socket factory.
            builder.sslSocketFactory(sslSocketFactory, trustManagerFactory.trustManagers[0] as X509TrustManager)
        } catch (e: Exception) {
            Timber.e("GarfieldDataSource: " + e.message)
        }
    }

    /**
     * Returns a client with only the TLS setup: no cache, headers, 401 hook or custom timeouts.
     */
    fun createTlsClient(): OkHttpClient {
        val builder = OkHttpClient.Builder()
        configureTls(builder)
        return builder.build()
    }

    /**
     * Built the same way as createTlsClient.
     */
    fun createFallbackTlsClient(): OkHttpClient {
        val builder = OkHttpClient.Builder()
        configureTls(builder)
        return builder.build()
    }

    init {
        this.settings = settings
        this.listener = listener

        // Maps camelCase fields to snake_case JSON keys, so showId is sent and read as show_id.
        val gson = GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .create()

        // The base URL comes from the constructor argument and must end with "/" for Retrofit to
        // accept it and resolve the relative paths.
        val retrofit: Retrofit = Retrofit.Builder()
                .baseUrl(settings.getGarfieldHost())
                .client(buildHttpClient())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build()

        service = retrofit.create(BackendService::class.java)
    }

    companion object Factory {
        private var instance: BackendClient? = null

        private val lock = Any()

        /**
         * Creates the instance on the first call. Later calls only swap in the new settings and
         * ignore the listener argument.
         */
        fun createOrUpdate(settings: BackendSettings, listener: TokenRefreshListener?): BackendClient {
            synchronized(lock) {
                if (instance == null) {
                    instance = BackendClient(settings, listener)
                } else {
                    instance!!.settings = settings
                }
                return instance!!
            }
        }

        /**
         * Passes no listener, so it never sets or clears one on an existing instance.
         */
        fun obtain(settings: BackendSettings): BackendClient {
            return createOrUpdate(settings, null)
        }

        /**
         * Sets the listener told of a 401 on the given client, replacing any earlier one.
         */
        fun addTokenRefreshListener(client: BackendClient, listener: TokenRefreshListener?) {
            synchronized(lock) {
                client.listener = listener
            }
        }
    }
}
