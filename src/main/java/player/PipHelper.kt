/*
 * Builds the system picture-in-picture parameters for a player activity. enterPictureInPicture
 * derives an aspect ratio clamped to the range the code allows, then asks the activity to enter
 * picture-in-picture. setPipParams updates the parameters from a playback state. It sets one
 * remote action whose broadcast toggles between play and pause and, on Android 12 and later,
 * automatic entry. Errors from the platform calls are logged at debug level rather than thrown.
 */
package player

import timber.log.Timber
import android.app.Activity
import android.app.PendingIntent
import android.app.PictureInPictureParams
import android.app.RemoteAction
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Icon
import android.os.Build
import android.util.Rational
import androidx.appcompat.app.AppCompatActivity
import com.talronor.player.R

class PipHelper {
    companion object {
        fun enterPictureInPicture(activity: Activity,screenWidth:Int,screenHeight: Int) {

            val builder = PictureInPictureParams.Builder()

            // A zero dimension would divide by zero or give a degenerate ratio, so no
            // picture-in-picture is attempted.
            if (screenWidth == 0 || screenHeight == 0){
                Timber.e("Wrong screenWidth=$screenWidth and/or screenHeight=$screenHeight")
                return
            }

            try {
                val ratio = screenWidth / screenHeight.toDouble()

                var minHeight = screenHeight
                var minWidth = screenWidth

                // keep the aspect ratio between 0.42 and 2.35
                if (ratio <= 0.42) { //portrait vertical video
                    // Lowers the height to reach the limit: 400 by 1200 gives ratio 0.33, so
                    // minHeight becomes 952, and 400/952 is about 0.42.
                    minHeight = (screenWidth / 0.42).toInt()
                } else
                    if (ratio >= 2.35) { //landscape video
                        // Narrows the width to the limit: 3000 by 1000 gives ratio 3.0, so
                        // minWidth becomes 2350 and the ratio becomes 2.35.
                        minWidth = (screenHeight * 2.35).toInt()
                    }

                // If the platform rejects the ratio, the builder keeps no aspect ratio, and entry
                // is still attempted below.
                builder.setAspectRatio(Rational(minWidth, minHeight)).build()
            } catch (e: IllegalArgumentException) {
                Timber.d(e)
            }

            try {
                activity.enterPictureInPictureMode(builder.build())
            } catch (e: Exception) {
                Timber.d(e)
            }
        }

        fun setPipParams(activity: AppCompatActivity, playbackState: Int, requestCode: Int = 0) {

            val iconId: Int = if (playbackState == 1) R.drawable.ic_player_pause else R.drawable.ic_player_play

            // Content description of the PiP action.
            val actionTitle: String = with(activity) {
                getString(if (playbackState == 1) R.string.player_pip_pause else R.string.player_pip_play)
            }

            // PiP is only available from Android Oreo (API 26).
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                activity.packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)
            ) {
                val builder = PictureInPictureParams.Builder()

                // on Android 12+ auto-enter is enabled only in state 1
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    builder.setAutoEnterEnabled(playbackState == 1)
                }else{
                    // Before Android 12, state 3 leaves the activity's current parameters
                    // untouched.
                    if (playbackState == 3) return
                }

                // In state 3 on Android 12 and later, the parameters carry auto-enter off and no
                // actions.
                if (playbackState != 3) {

                    val actions = java.util.ArrayList<RemoteAction>()

                    // 2 asks to pause, 1 asks to play
                    val controlType =
                        if (playbackState == 1) 2 else 1

                    // The broadcast carries the control type chosen above, and a distinct
                    // requestCode yields a distinct pending intent.
                    val remotePendingIntent = PendingIntent.getBroadcast(
                        activity,
                        requestCode,
                        Intent("media_control").putExtra("control_type", controlType),
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0
                    )

                    val icon = Icon.createWithResource(activity, iconId)
                    actions.add(RemoteAction(icon, actionTitle, actionTitle, remotePendingIntent))

                    builder.setActions(actions)
                }

                try {
                    activity.setPictureInPictureParams(builder.build())
                } catch (e: Exception) {
                    Timber.d(e)
                }
            }
        }
    }
}
