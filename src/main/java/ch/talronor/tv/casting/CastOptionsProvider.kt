/*
 * Builds the Cast configuration for the app: notification controls, the expanded controller
 * screen, how the receiver is launched, and the receiver application id. getCastOptions builds the
 * notification options first and places them inside the media options. It then joins those with
 * the launch options into one CastOptions.
 */
package ch.talronor.tv.casting

import android.content.Context
import ch.talronor.tv.ui.ExpandedControlsActivity
import ch.talronor.tv.ui.MainActivity
import com.google.android.gms.cast.LaunchOptions
import com.google.android.gms.cast.framework.CastOptions
import com.google.android.gms.cast.framework.OptionsProvider
import com.google.android.gms.cast.framework.SessionProvider
import com.google.android.gms.cast.framework.media.CastMediaOptions
import com.google.android.gms.cast.framework.media.NotificationOptions
import com.talronor.player.R

class CastOptionsProvider : OptionsProvider {
    /**
     * Builds fresh option objects on each call. Indices 1 and 3 select TOGGLE_PLAYBACK and
     * STOP_CASTING from the four listed actions for the compact view. The 30000 ms skip step makes
     * REWIND and FORWARD jump 30 seconds, and tapping the notification opens MainActivity.
     */
    override fun getCastOptions(context: Context): CastOptions {
        // the int array selects the actions shown in the compact notification
        val adBreakConfig = NotificationOptions.Builder()
            .setActions(listOf("com.google.android.gms.cast.framework.action.REWIND",
                "com.google.android.gms.cast.framework.action.TOGGLE_PLAYBACK",
                "com.google.android.gms.cast.framework.action.FORWARD",
                "com.google.android.gms.cast.framework.action.STOP_CASTING"), intArrayOf(1, 3))
            .setSkipStepMs(30000L)
            .setPauseDrawableResId(R.drawable.cast_ic_notification_pause)
            .setTargetActivityClassName(MainActivity::class.java.name)
            .build()

            // Reuses the notification options built above and names the activity to open for
            // full-screen controls.
            val mediaControlsConfig = CastMediaOptions.Builder()
            .setNotificationOptions(adBreakConfig)
            .setExpandedControllerActivityClassName(ExpandedControlsActivity::class.java.name)
            .build()

        // With setRelaunchIfRunning(true), the receiver app is relaunched even when it is already
        // running on the device.
        val launchOptions = LaunchOptions.Builder()
            .setRelaunchIfRunning(true)
            .build()

        // The receiver id comes from a string resource, so pointing at another receiver means
        // changing that resource rather than this code.
        val castOptions = CastOptions.Builder()
            .setLaunchOptions(launchOptions)
            .setReceiverApplicationId(context.getString(R.string.cast_id))
            .setCastMediaOptions(mediaControlsConfig)
            .build()

        return castOptions
    }

    /**
     * Returning null adds no session providers beyond the Cast one.
     */
    override fun getAdditionalSessionProviders(context: Context): List<SessionProvider>? {
        return null
    }
}
