/*
 * Shows one shared video preview on a card once that card has kept focus for a short time. A focus
 * call records the focused id, cancels any pending delayed job and starts a new one on the main
 * dispatcher. When the job fires it checks focus and id again, and for shows it also checks start
 * time, playability and parental age. Then addPipView inserts the preview into the given container
 * and starts playback. removePipView stops and detaches the preview. All of this state lives in
 * the one instance returned by getInstance.
 */
package app.services

import android.content.Context
import android.util.Log
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import app.util.CommonUtils
import ch.talronor.tv.entities.local.MediaAsset
import ch.talronor.tv.entities.remote.Channel
import ch.talronor.tv.entities.remote.Show
import ch.talronor.tv.entities.remote.ShowSerie
import app.common.CommonApplication
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import app.logging.Logger
import player2.PreviewPlayerView
import kotlin.math.min

class PipService {

    private var pipEnabled: Boolean = false
    /**
     * Reused from card to card, and rebuilt only when the caller's context differs from the
     * context it was created with.
     */
    private var previewPlayer: PreviewPlayerView? = null
    /**
     * Holds the delayed job from the latest focus event, which the next focus event cancels so
     * only the newest focus can show a preview.
     */
    private var coroutineScope: Job? = null
    val channels = mutableMapOf<String, Channel>() // keyed by channelEpg
    /**
     * Holds the id of the asset shown in the preview, and is blank after removal; the delayed info
     * job compares against it.
     */
    private var currentAssetId: String = ""
    /**
     * Starts at -1, so the first info message stores 0 through updateNbMorePip; no reset happens
     * in this class.
     */
    private var retryCount = -1
    private var focusedAssetId: String = ""

    private fun addPipView(context: Context, it: View?, asset: MediaAsset, loadingInfo: String?) {
        if(!asset.isOTT) return
        // One preview view at a time, made in the screen that shows the cards.
        if (previewPlayer?.context != context) previewPlayer = PreviewPlayerView(context)
        // The view is inserted at index min(1, childCount): index 0 in an empty container,
        // otherwise index 1, just above the first child.
        val constraint = ConstraintLayout.LayoutParams(
            ConstraintLayout.LayoutParams.MATCH_PARENT,
            ConstraintLayout.LayoutParams.MATCH_PARENT
        )
        (it as ViewGroup).addView(previewPlayer, min(1, it.childCount), constraint)

        // Set before playback starts so the info job below can tell whether this asset is still on
        // screen ten seconds later.
        currentAssetId = asset.id
        // The limit is checked when the job is scheduled, but retryCount only grows after the
        // delay, so several quick schedules can all pass it.
        if(loadingInfo != null && retryCount < 10) {
            CoroutineScope(Dispatchers.Main).launch {
                delay(10000)
                if(asset.id != currentAssetId) return@launch
                retryCount++
                val app = context.applicationContext as CommonApplication
                app.backendSettings.getPsm().updateNbMorePip(retryCount)
                previewPlayer?.showInfo(loadingInfo, 10000)
            }
        }

        previewPlayer?.play(asset) {
            removePipView(it)
        }
        previewPlayer?.setClipToOutline(true)
    }

    /**
     * Shows the PIP preview for a media asset once the focused view kept the focus for a short delay.
     */
    fun startPipForAsset(
        context: Context, focusedView: View, pipView: View,
        mediaAsset: MediaAsset,
        loadingInfo: String? = null,
    ) {
        if(!(context.applicationContext as CommonApplication).isPipAllowed) return
        focusedAssetId = mediaAsset.id
        coroutineScope?.cancel()
        coroutineScope = CoroutineScope(Dispatchers.Main).launch {
            delay(800)
            // After 800 ms, nothing is shown if the card lost focus or another asset took focus.
            if(!focusedView.hasFocus() || focusedAssetId != mediaAsset.id) return@launch
            addPipView(context, pipView, mediaAsset, loadingInfo)
        }
        coroutineScope?.start()
    }

    /**
     * Shows the PIP preview for a started, playable and authorized show once the focused view kept the focus.
     */
    fun onFocusGained(
        context: Context, focusedView: View, pipView: View,
        show: Show?,
        loadingInfo: String? = null,
    ) {
        if(!(context.applicationContext as CommonApplication).isPipAllowed) return
        if (show == null || show is ShowSerie) return
        focusedAssetId = show.id

        coroutineScope?.cancel()
        coroutineScope = CoroutineScope(Dispatchers.Main).launch {
            val channel = channels[show.channelEpg]
            // Encrypted channels wait 300 ms; other channels, and channels not yet in the map,
            // wait 800 ms.
            if(channel?.encrypted == true) delay(300)
            else delay(800)
            if(!focusedView.hasFocus() || focusedAssetId != show.id) return@launch
            if(!show.isStarted()) return@launch
            val currentChannel = channels[show.channelEpg]
            // When the channel is known, playability is checked against it; otherwise the check
            // uses the show alone and a warning is logged.
            val playable = if (currentChannel != null) {
                CommonUtils.canPlayShow(context, pipEnabled, show, currentChannel)
            } else {
                Logger.warn("PipService: Channel is null at this time, check why")
                CommonUtils.isShowPlayableAsync(context, pipEnabled, show)
            }
            if(!playable) return@launch
            if(!ParentalControlService.getInstance().isAuthorized(context, show.showAge)) return@launch
            val asset = MediaAssetFactory(context).buildPiP(show, show.channelEpg, show.isCurrent())
            // Focus is checked again because it may have moved while the playability, parental and
            // asset steps ran.
            if (!focusedView.hasFocus() || focusedAssetId != show.id) return@launch
            try {
                addPipView(context, pipView, asset, loadingInfo)
            } catch (e: Exception) {
                Logger.error("PipService: Stack: ${Log.getStackTraceString(Exception())} \n ${e}")
            }
        }
        coroutineScope?.start()
    }

    fun removePipView(pipView: View) {
        previewPlayer?.stop()

        (pipView as ViewGroup).removeView(previewPlayer)
        // Clearing the id makes a pending info job for the removed asset skip its message.
        currentAssetId = ""
    }

    companion object {
        private var instance: PipService? = null
        private val lock = Any()

        /**
         * Creates the instance on the first call while holding the lock, so every caller shares
         * its fields, including channels.
         */
        fun getInstance(): PipService {
            synchronized(lock) {
                if (instance == null) {
                    instance = PipService()
                }

                return instance!!
            }
        }
    }
}
