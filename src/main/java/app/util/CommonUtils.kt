package app.util

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.provider.Settings
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Helpers shared across the app: device identity, dates and formatting.
 */
object CommonUtils {
    /**
     * The token of the ATV header: the SHA-256 of the timestamp followed by the Google id, in hex.
     */
    fun computeToken(timestamp: String, googleId: String): String =
        MessageDigest.getInstance("SHA-256").digest((timestamp + googleId).toByteArray())
            .joinToString("") { "%02x".format(it) }

    /**
     * Parses an HTTP date such as "Tue, 15 Nov 1994 08:12:31 GMT"; null when it can't be read.
     */
    fun parseHttpDate(date: String): Date? = try {
        SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US).parse(date)
    } catch (e: java.text.ParseException) {
        null
    }

    fun getDeviceName(): String = Build.MANUFACTURER + " " + Build.MODEL

    @SuppressLint("HardwareIds")
    fun getAndroidId(context: Context): String =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""

    fun getVersionName(context: Context): String =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
}
