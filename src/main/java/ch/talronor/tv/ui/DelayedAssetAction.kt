/*
 * Invoking it posts a task on the main looper that replays the activity's current asset one second
 * later.
 */
package ch.talronor.tv.ui

import android.os.Handler
import android.os.Looper

internal class DelayedAssetAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        scheduleAction()
    }

    private fun scheduleAction() {
        Handler(Looper.getMainLooper())
            .postDelayed(this::delayedAction, 1000L)
    }

    private fun delayedAction() {
        // Throws if currentAsset is null when the delay expires.
        val asset = activity.currentAsset!!
        activity.playMediaAsset(asset)
    }
}
