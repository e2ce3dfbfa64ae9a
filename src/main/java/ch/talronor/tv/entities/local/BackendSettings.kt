/*
 * Builds the backend connection settings once from an Android context and a set of device flags.
 * The constructor fills in the user agent, app name, device id, package name, TechnicolorIds and
 * PrefSettingsManager. It then picks the API host and socket endpoint from isATV and isLauncher,
 * and loads a PKCS12 keystore from the raw resource certResId. After construction, every value is
 * plain mutable state read and replaced through getter/setter pairs. mannyToken is not stored:
 * each read asks ProfileRepository for a token, passing this settings object.
 */
package ch.talronor.tv.entities.local

import android.content.Context
import app.backend.EmptyInterceptor
import app.profile.ProfileRepository
import com.talronor.player.R.string as RecordingStringIds
import app.services.PrefSettingsManager
import app.util.CommonUtils
import java.io.File
import java.security.KeyStore

/**
 * certResId is read only during construction. It must name a raw PKCS12 resource whose password
 * matches buildKeystorePassword() for this flavorName, otherwise the constructor throws.
 */
class BackendSettings(context: Context, val isATV: Boolean, val isLauncher: Boolean, private val flavorName: String, certResId: Int) {
    private var cacheDir: File? = null
    private var userAgent: String
    private var appname: String
    private var packagename: String
    private var technicolorIds: TechnicolorIds
    private var garfieldHost: String
    private var socketEndpoint: String
    private var deviceId: String?
    private var keystore: KeyStore? = null
    private var psm: PrefSettingsManager

    fun getCacheDir(): File? {
        return cacheDir
    }

    fun setCacheDir(cachedir: File?) {
        cacheDir = cachedir
    }

    fun getUserAgent(): String {
        return userAgent
    }

    fun setUserAgent(ua: String) {
        userAgent = ua
    }

    fun getAppname(): String {
        return appname
    }

    fun setAppname(appname: String) {
        this.appname = appname
    }

    fun getPackagename(): String {
        return packagename
    }

    fun setPackagename(packagename: String) {
        this.packagename = packagename
    }

    fun getTechnicolorIds(): TechnicolorIds {
        return technicolorIds
    }

    fun setTechnicolorIds(technicolorIds: TechnicolorIds) {
        this.technicolorIds = technicolorIds
    }

    fun getGarfieldHost(): String {
        return garfieldHost
    }

    fun setGarfieldHost(garfieldHost: String) {
        this.garfieldHost = garfieldHost
    }

    fun getSocketEndpoint(): String {
        return socketEndpoint
    }

    fun setSocketEndpoint(socketEndpoint: String) {
        this.socketEndpoint = socketEndpoint
    }

    fun getDeviceId(): String? {
        return deviceId
    }

    /**
     * Computed on every read and never cached, so it returns whatever token ProfileRepository
     * holds at that moment.
     */
    val mannyToken: String?
        get() = ProfileRepository.getInstanceWithSettings(this).getToken()

    fun getPsm(): PrefSettingsManager {
        return psm
    }

    fun setPsm(psm: PrefSettingsManager) {
        this.psm = psm
    }

    companion object {
        private const val IS_MOCKED = false
        const val ATV_GARFIELD_URL = "https://atv-api.acmevision.example/"
        const val ATV_SOCKET_URL = "https://atv-live.acmevision.example/"
        const val COMPANION_GARFIELD_URL = "https://companion-api.acmevision.example/"
        const val COMPANION_SOCKET_URL = "https://companion-live.acmevision.example/"
        const val TVMOBILE_GARFIELD_URL = "https://android-api.acmevision.example/"
        const val TVMOBILE_SOCKET_URL = "https://android-live.acmevision.example/"
    }

    init {
        cacheDir = context.cacheDir
        userAgent = computeUA(context)
        // Any flavor whose name contains "brightview" gets that app name; every other flavor gets
        // "acmevision".
        appname = if (!flavorName.contains("brightview")) "acmevision" else "brightview"
        deviceId = CommonUtils.getAndroidId(context)
        packagename = context.packageName
        technicolorIds = TechnicolorIds(context, isLauncher)
        garfieldHost = ATV_GARFIELD_URL
        socketEndpoint = ""
        psm = PrefSettingsManager(context)

        // isATV with isLauncher selects the ATV pair, and isATV without isLauncher selects the
        // companion pair. Any non-ATV device gets the mobile pair whatever isLauncher is, so
        // socketEndpoint never stays at its blank initial value after init.
        if (isATV && isLauncher) {
            garfieldHost = ATV_GARFIELD_URL
            socketEndpoint = ATV_SOCKET_URL
        } else if (isATV && !isLauncher) {
            garfieldHost = COMPANION_GARFIELD_URL
            socketEndpoint = COMPANION_SOCKET_URL
        } else {
            garfieldHost = TVMOBILE_GARFIELD_URL
            socketEndpoint = TVMOBILE_SOCKET_URL
        }
        if (keystore == null) {
            val r = context.resources
            val certIS = r.openRawResource(certResId)
            // accessing certification keystore
            keystore = KeyStore.getInstance("PKCS12")
            if (keystore != null) {
                keystore!!.load(certIS, buildKeystorePassword())
            }
            certIS.close()
        }

    }

    /**
     * Example: a platform agent "Dalvik/2.1.0 (Linux; U)" becomes "<lbl_app_name>/<versionName>
     * (Linux; U)". The substring keeps the leading space, so only the first token is swapped. An
     * agent with no space is returned unchanged, and a null agent yields an empty string.
     */
    private fun computeUA(context: Context): String {
        var ua = System.getProperty("http.agent")
        if (ua != null && ua.contains(" ")) {
            // replace the first token of the platform User-Agent
            // with app name/version
            ua = ua.substring(ua.indexOf(" "))
            ua = context.getString(RecordingStringIds.lbl_app_name) + "/" + CommonUtils.getVersionName(context) + ua
        }
        return ua ?: ""
    }

    // keystore password: every step-th character from '!' up to 'z'
    fun buildKeystorePassword(): CharArray {
        val start = 0x21
        val end = 0x7a
        var step = 0x3
        // Flavors whose name contains "brightview" use the larger step and so get a shorter
        // password. Each flavor's bundled certificate store must therefore be readable with its
        // own variant.
        if (flavorName.contains("brightview")) {
            step = 0x4
        }
        var password = ""
        var i = start
        while (i <= end) {
            password += i.toChar()
            i += step
        }
        return password.toCharArray()
    }

    fun getKeystore(): KeyStore? {
        return keystore
    }

    fun setKeystore(keystore: KeyStore?) {
        this.keystore = keystore
    }


    var mockInterceptor: EmptyInterceptor?
        get() = null
        set(value) {}
}
