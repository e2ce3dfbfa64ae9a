package ch.talronor.tv.player

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import app.logging.Logger
import app.repository.DownloadRepository
import app.repository.ExtrasRepository
import app.repository.PlayerRepository
import app.services.PrefSettingsManager
import app.util.Clock
import app.util.NetworkUtils
import ch.talronor.tv.entities.local.MediaAsset
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.StyledPlayerControlView
import com.google.android.exoplayer2.upstream.cache.CacheDataSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import player.EventService
import player.PipHelper
import player.PlayerListener
import player.TrackOption
import player.TvPlayerView

/**
 * MainActivity's player (R.id.main_fragment_player): a TvPlayerView with a control overlay on top.
 * The player engine is created by initialize(). Bookmarks go to the extras (and to the download
 * store for downloaded assets), viewing time to EventService.
 */
class UIPlayerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs), PlayerListener {

    private var playerView: TvPlayerView? = null
    private var controlView: StyledPlayerControlView? = null
    private var downloadCache: CacheDataSource.Factory? = null
    private var pausedByFocusLoss = false
    /**
     * When the current asset started playing; 0 while nothing plays.
     */
    private var playStartMillis = 0L
    var isRemoteEnabled = false
        private set

    fun isInitialized(): Boolean {
        return playerView?.player != null
    }

    fun initialize() {
        val view = playerView ?: TvPlayerView(context).also {
            addView(it, 0, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
            playerView = it
        }
        view.initPlayer(this)
        view.cacheDataSourceFactory = downloadCache
        val controls = controlView ?: StyledPlayerControlView(context).also {
            addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
            controlView = it
        }
        controls.player = view.player
        controls.hide()
    }

    fun play(asset: MediaAsset) {
        val view = playerView ?: return
        val events = EventService.getInstance(context)
        // The asset that played until now is reported before it is replaced.
        events.stopStream(context, view.currentMediaAsset)
        applyBitrateCap(view)
        view.play(asset)
        view.resumePlayback()
        events.startStream(asset)
        events.streamStarted = true
        playStartMillis = Clock.timer.now()
        removeCallbacks(playPing)
        postDelayed(playPing, PING_MS)
    }

    /**
     * The video cap chosen in the settings for the network in use, Wi-Fi or mobile, in the bit/s
     * that the downloads give the same choices (0 low, 3 medium, 1 high, 2 best).
     */
    private fun applyBitrateCap(view: TvPlayerView) {
        val settings = PrefSettingsManager(context)
        CoroutineScope(Dispatchers.Main).launch {
            val choice = if (NetworkUtils.isWifiConnected(context)) settings.bitrateWifiMax.first() else settings.bitrateMobileMax.first()
            view.setMaxBitrate(when (choice) { 0 -> 1_000_000; 3 -> 1_500_000; 1 -> 2_900_000; else -> 20_000_000 })
        }
    }

    /**
     * Each minute of viewing is told to the backend, which counts it towards the channel's playtime.
     */
    private val playPing = object : Runnable {
        override fun run() {
            val view = playerView ?: return
            val asset = view.currentMediaAsset ?: return
            if (view.isPlaying()) PlayerRepository.obtain(context).pingShow(asset.id)
            postDelayed(this, PING_MS)
        }
    }

    fun stop() {
        val view = playerView ?: return
        EventService.getInstance(context).stopStream(context, view.currentMediaAsset)
        view.stopPlayback()
        removeCallbacks(playPing)
        playStartMillis = 0L
        hideControls()
    }

    fun getCurrentMediaAsset(): MediaAsset? {
        return playerView?.currentMediaAsset
    }

    /**
     * The playback position in seconds.
     */
    fun getBookmark(): Int {
        return ((playerView?.position ?: 0L) / 1000).toInt()
    }

    fun getPlayedSeconds(): Int {
        if (playStartMillis == 0L) return 0
        return ((Clock.timer.now() - playStartMillis) / 1000).toInt()
    }

    /**
     * Live assets have no bookmark. The playing asset is saved at the current position, any other
     * at its own last bookmark; sync also sends it to the backend.
     */
    fun saveBookmark(asset: MediaAsset?, sync: Boolean) {
        if (asset == null || asset.isLive) return
        val bookmark = if (asset === playerView?.currentMediaAsset) getBookmark() else asset.lastBookmark
        asset.lastBookmark = bookmark
        ExtrasRepository.getInstance(context).setBookmark(asset.id, bookmark, sync)
        if (asset.fromCache) {
            val appContext = context.applicationContext
            CoroutineScope(Dispatchers.IO).launch {
                DownloadRepository.getInstance(appContext).updateBookmark(asset.id, bookmark)
            }
        }
    }

    fun setDownloadCache(cacheDataSourceFactory: CacheDataSource.Factory) {
        downloadCache = cacheDataSourceFactory
        playerView?.cacheDataSourceFactory = cacheDataSourceFactory
    }

    fun togglePlayPause() {
        togglePlayPause(true)
    }

    fun togglePlayPause(showControls: Boolean) {
        val view = playerView ?: return
        if (view.isPlaying()) view.pausePlayback() else view.resumePlayback()
        if (showControls) showControls()
    }

    /**
     * Jumps SEEK_STEP_MS back or forward.
     */
    fun seek(forward: Boolean, play: Boolean) {
        val view = playerView ?: return
        val target = if (forward) view.position + SEEK_STEP_MS else maxOf(0L, view.position - SEEK_STEP_MS)
        view.seekTo(target, play)
    }

    fun showControls() {
        controlView?.show()
    }

    fun hideControls() {
        controlView?.hide()
    }

    fun toggleControls() {
        if (controlView?.isVisible == true) hideControls() else showControls()
    }

    /**
     * Pinching out fills the screen with the picture, pinching in fits it again.
     */
    fun applyScale(scaleFactor: Float) {
        playerView?.resizeMode = if (scaleFactor > 1f) AspectRatioFrameLayout.RESIZE_MODE_ZOOM else AspectRatioFrameLayout.RESIZE_MODE_FIT
    }

    fun setRemoteEnabled(enabled: Boolean) {
        isRemoteEnabled = enabled
    }

    /**
     * The bitrate cap follows the network; a playback that failed while it was down is loaded again.
     */
    fun onNetworkChanged(context: Context) {
        val view = playerView ?: return
        applyBitrateCap(view)
        if (view.player?.playerError != null) {
            Logger.debug("UIPlayerView: network changed, reloading ${view.currentMediaAsset?.id}")
            CoroutineScope(Dispatchers.Main).launch { view.reload() }
        }
    }

    fun onAudioFocusLost() {
        val view = playerView ?: return
        pausedByFocusLoss = view.isPlaying()
        view.pausePlayback()
    }

    fun onAudioFocusGained() {
        if (pausedByFocusLoss) {
            pausedByFocusLoss = false
            playerView?.resumePlayback()
        }
    }

    fun onEnterPip() {
        hideControls()
    }

    fun onActivityStart() {
        // Playback is started again by MainActivity (playMediaAsset); the player is kept.
    }

    fun onActivityStop() {
        playerView?.pausePlayback()
    }

    fun onActivityDestroy() {
        val view = playerView ?: return
        EventService.getInstance(context).stopStream(context, view.currentMediaAsset)
        view.release(true)
    }

    // PlayerListener: CommonExoPlayerView.PlayerEventListener passes these on under the names below.

    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
        // Receives the playback state; the controls come up at the end of the stream.
        if (reason == Player.STATE_ENDED) showControls()
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        // A position discontinuity: nothing to show.
    }

    override fun onPlayerError(message: Timeline?, errorCode: Int) {
        // A timeline change: nothing to show.
    }

    override fun onTracksChanged(trackNames: List<TrackOption>) {
        Logger.debug("UIPlayerView: ${trackNames.size} audio and text tracks")
    }

    /**
     * The error title and message after repeated playback errors.
     */
    override fun onTrackSelected(trackType: String, trackName: String) {
        Logger.error("UIPlayerView: $trackType")
        Toast.makeText(context, trackName, Toast.LENGTH_LONG).show()
    }

    /**
     * Playing or not: the picture-in-picture action follows it.
     */
    override fun onAudioOnlyChanged(audioOnly: Boolean) {
        (context as? AppCompatActivity)?.let { PipHelper.setPipParams(it, if (audioOnly) 1 else 2) }
    }

    override fun onPositionChanged(position: Long?) {
        showControls()
    }

    companion object {
        private const val SEEK_STEP_MS = 10_000L
        private const val PING_MS = 60_000L
    }
}
