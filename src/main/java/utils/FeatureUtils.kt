package utils

import android.content.Context

/**
 * Switches of the phone app's behaviour.
 */
object FeatureUtils {
    /**
     * Whether playback goes on in the activity when its picture-in-picture window is expanded
     * again; otherwise it stops. The phone app keeps it.
     */
    fun isPlaybackKeptAfterPip(context: Context): Boolean {
        return true
    }
}
