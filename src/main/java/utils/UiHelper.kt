package utils

import android.app.Activity
import android.content.Context
import android.os.Build
import app.util.NetworkUtils
import app.util.Utils
import com.talronor.player.R

/**
 * MainActivity's start-up and PIN checks.
 */
object UiHelper {
    /**
     * The oldest Android release the app keeps supporting: below it, picture-in-picture and audio
     * focus requests are skipped today, and the app is expected to stop starting there.
     */
    private const val MIN_SUPPORTED_SDK = Build.VERSION_CODES.O

    fun isDeviceSupported(activity: Activity): Boolean {
        return Build.VERSION.SDK_INT >= MIN_SUPPORTED_SDK
    }

    /**
     * Start-up data only arrives while the device is online; offline, the splash need not wait.
     */
    fun isWaitingForData(activity: Activity): Boolean {
        return NetworkUtils.isNetworkConnected(activity)
    }

    fun showPinError(context: Context) {
        Utils.showMessageResource(context, R.string.parentalcontrol_pin_error)
    }
}
