/*
 * Shows a silent, low-bitrate video preview with a fading line of text over it. The constructor
 * builds the views and an OkHttp client from the application's backend settings. play() builds an
 * ExoPlayer on its first call and reuses it afterwards, picking a media source by the stream type
 * inferred from the URI. A private listener reacts to player states: on ready it prepares the
 * view, and on end it releases the player through stop() and runs the caller's callback, which
 * also runs on any player error. showInfo() and hideInfo() share one main-thread handler, so at
 * most one auto-hide is pending at a time.
 */
package player2

import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.os.Looper
import app.backend.BackendClient
import app.common.CommonApplication
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import ch.talronor.tv.entities.local.BackendSettings
import ch.talronor.tv.entities.local.MediaAsset
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SeekParameters
import com.google.android.exoplayer2.analytics.AnalyticsListener
import com.google.android.exoplayer2.drm.DefaultDrmSessionManagerProvider
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSource
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource
import com.google.android.exoplayer2.source.smoothstreaming.manifest.SsManifestParser
import com.google.android.exoplayer2.offline.FilteringManifestParser
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.dash.manifest.DashManifestParser
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.StyledPlayerView
import com.google.android.exoplayer2.util.Util
import okhttp3.OkHttpClient

class PreviewPlayerView
constructor(context: Context) : FrameLayout(context) {

    private lateinit var playerView: StyledPlayerView
    // Null before the first play() and again after stop(), which makes the next play() build a
    // fresh player.
    private var player: ExoPlayer? = null

    private lateinit var layout: FrameLayout

    private lateinit var infoLayout: LinearLayout
    private lateinit var infoTextView: TextView

    private lateinit var settings: BackendSettings
    private lateinit var okHttpClient: OkHttpClient
    private lateinit var handler: Handler
    // Posted by showInfo() when a timeout is given, and removed by both showInfo() and hideInfo().
    private lateinit var hideInfoRunnable: Runnable

    init {
        // The card's preview: the picture, with a line of information over it.
        settings = (context.applicationContext as CommonApplication).backendSettings
        okHttpClient = BackendClient.Factory.obtain(settings).createTlsClient()
        handler = Handler(Looper.getMainLooper())
        hideInfoRunnable = Runnable { hideInfo() }
        playerView = StyledPlayerView(context).apply { useController = false }
        infoTextView = TextView(context).apply { setTextColor(Color.WHITE) }
        // Starts fully transparent, so the text stays unseen until showInfo() fades it in.
        infoLayout = LinearLayout(context).apply { alpha = 0f; addView(infoTextView) }
        // playerView is not added here; play() inserts it beneath infoLayout.
        layout = FrameLayout(context).apply { addView(infoLayout) }
        addView(layout)
    }

    // Turns off the renderers of ExoPlayer track types 1 (audio) and 3 (text), leaving video. It
    // reads player!!, so it must run only after player is assigned, as play() does.
    private fun selectTracks(trackSelector: DefaultTrackSelector) {
        val parametersBuilder = trackSelector.buildUponParameters()
        for (index in 0 until player!!.rendererCount) {
            if (player?.getRendererType(index) == 1) {
                parametersBuilder.setRendererDisabled(index, true)
            }
            if (player?.getRendererType(index) == 3) {
                parametersBuilder.setRendererDisabled(index, true)
            }
        }
        // Changes made on the builder take effect only once they are set back on the selector.
        trackSelector.setParameters(parametersBuilder)
    }

    // Builds the player on the first call and only swaps the stream on later calls. The callback
    // is kept only by the listener of the player built on that first call.
    fun play(mediaAsset: MediaAsset, callback: () -> Unit) {
        // The info line stays hidden until the first video frame is rendered.
        infoLayout.setVisibility(View.GONE)

        if (player == null) {
            // SETTING UP THE PLAYER
            val trackSelector =
                DefaultTrackSelector(context, AdaptiveTrackSelection.Factory()).apply {
                    // Always picks the lowest-bitrate variant, which keeps the preview's network
                    // and decoding cost down.
                    setParameters(
                        DefaultTrackSelector.Parameters
                            .Builder(this@PreviewPlayerView.context)
                            .setForceLowestBitrate(true)
                            .build()
                    )
                }
            val renderersFactory =
                DefaultRenderersFactory(context).apply {
                    // Decides which decoders a renderer may use for a given format.
                    setMediaCodecSelector { mimeType, requiresSecureDecoder, requiresTunnelingDecoder ->
                        val decoders =
                            MediaCodecUtil.getDecoderInfos(
                                mimeType,
                                requiresSecureDecoder,
                                requiresTunnelingDecoder
                            )

                        // No decoders for audio streams or where a secure or tunneling decoder is required
                        if (mimeType.startsWith("audio/") || requiresSecureDecoder || requiresTunnelingDecoder) {
                            // With an empty list, no decoder is offered for the format, so audio
                            // and any content that needs a secure or tunneling decoder cannot be
                            // decoded here.
                            emptyList()
                        } else if (decoders.any { it.softwareOnly }) {
                            // Keep only the flagged decoders if there are any
                            decoders.filter { it.softwareOnly }
                        } else {
                            // When no decoder is software-only, the platform's list is used
                            // unchanged.
                            decoders
                        }
                    }
                }
            // The listeners are added once, together with the player, and live until it is
            // released.
            player =
                ExoPlayer
                    .Builder(context, renderersFactory)
                    .setTrackSelector(trackSelector)
                    .build()
                    .apply {
                        addAnalyticsListener(
                            object : AnalyticsListener {
                                override fun onRenderedFirstFrame(
                                    eventTime: AnalyticsListener.EventTime,
                                    output: Any,
                                    renderTimeMs: Long
                                ) {
                                    infoLayout.visibility = View.VISIBLE
                                    playerView.alpha = 1F
                                }
                            }
                        )
                        // Passes this view so the listener can reach playerView and stop().
                        addListener(PlayerStateListener(callback, this@PreviewPlayerView))
                    }
            selectTracks(trackSelector)
            playerView.player = player
            // Mode 3 is the fill mode of ExoPlayer's aspect-ratio layout, which stretches the
            // video to the view's size.
            playerView.resizeMode = 3

            playerView.setShutterBackgroundColor(Color.BLACK)
        } // else: Reuse existing instance, only change the stream
        // Removing and re-adding at index 0 puts the video beneath infoLayout. On the first call,
        // playerView has no parent yet, so the removal does nothing.
        layout.removeView(playerView)
        layout.addView(playerView, 0)
        player?.apply {
            // Licence requests use the same OkHttp data source and user agent as the media
            // requests.
            val drmSessionManager = DefaultDrmSessionManagerProvider()
            val dataSourceFactory = OkHttpDataSource.Factory(okHttpClient).setUserAgent(settings.getUserAgent())
            drmSessionManager.setDrmHttpDataSourceFactory(dataSourceFactory)

            val mediaUri = Uri.parse(mediaAsset.url)

            // Live streams aim to play 9000 ms behind the live edge. A DRM configuration is
            // attached only when the asset has a scheme UUID; otherwise it is null and the stream
            // plays without DRM.
            val mediaItem =
                MediaItem
                    .Builder()
                    .setUri(mediaUri)
                    .setLiveConfiguration(
                        MediaItem.LiveConfiguration.Builder().setTargetOffsetMs(9000).build()
                    ).setDrmConfiguration(
                        mediaAsset.drmSchemeUUID?.let {
                            MediaItem.DrmConfiguration
                                .Builder(it)
                                .setLicenseUri(mediaAsset.drmUrl)
                                .setMultiSession(false)
                                .setForceDefaultLicenseUri(true)
                                .build()
                        }
                    ).build()

            // The branches follow ExoPlayer's content types: 0 is DASH, 1 is SmoothStreaming, 2 is
            // HLS and 4 is any other (progressive) file. Every other value throws.
            @Suppress("DEPRECATION")
            val mediaSource =
                when (val contentType = Util.inferContentType(mediaUri)) {
                    0 ->
                        DashMediaSource
                            .Factory(dataSourceFactory)
                            .setDrmSessionManagerProvider(drmSessionManager)
                            .setManifestParser(FilteringManifestParser(DashManifestParser(), emptyList()))
                            .createMediaSource(mediaItem)

                    2 ->
                        HlsMediaSource
                            .Factory(dataSourceFactory)
                            .setDrmSessionManagerProvider(drmSessionManager)
                            .createMediaSource(mediaItem)

                    1 ->
                        SsMediaSource
                            .Factory(dataSourceFactory)
                            .setDrmSessionManagerProvider(drmSessionManager)
                            .setManifestParser(
                                FilteringManifestParser(SsManifestParser(), emptyList())
                            ).createMediaSource(mediaItem)

                    4 ->
                        ProgressiveMediaSource
                            .Factory(dataSourceFactory)
                            .setDrmSessionManagerProvider(drmSessionManager)
                            .createMediaSource(mediaItem)

                    else -> error("Unsupported type: $contentType")
                }

            // Both tolerances at their maximum let a seek snap to the nearest sync frame rather
            // than decode up to the exact time.
            setSeekParameters(SeekParameters(Long.MAX_VALUE, Long.MAX_VALUE))
            // Passing true resets the position, so the seek below is applied to the new stream.
            setMediaSource(mediaSource, true)
            prepare()
            setPlayWhenReady(true)
            // The bookmark is in seconds, so 90 becomes 90000 ms. Live assets skip this and keep
            // the live offset.
            if (!mediaAsset.isLive) seekTo(0, mediaAsset.lastBookmark * 1000L)
        }
    }

    // Does nothing when no player exists, so repeated calls are harmless.
    fun stop() {
        if (player != null) {
            hideInfo()
            player?.release()
            player = null
            playerView.visibility = View.GONE
        }
    }

    // A null timeout keeps the text shown until hideInfo() is called. Any earlier pending hide is
    // cancelled first, so the latest call's timeout wins.
    fun showInfo(text: String, timeout: Long?) {
        infoTextView.text = text

        infoLayout.animate()?.alpha(1.0F)?.setDuration(500L)?.start()

        handler.removeCallbacks(hideInfoRunnable)
        timeout?.let { handler.postDelayed(hideInfoRunnable, it) }
    }

    fun hideInfo() {
        handler.removeCallbacks(hideInfoRunnable)
        infoLayout.animate()?.alpha(0.0F)?.setDuration(500)?.start()
    }

    fun getPosition(): Long? {
        // Null when no player exists; otherwise the position in milliseconds.
        return player?.currentPosition
    }

    private class PlayerStateListener(
        private val callback: () -> Unit,
        private val previewPlayerView: PreviewPlayerView
    ) : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            when (playbackState) {
                // Hide the layout to not make the black background visible
                3 -> {
                    previewPlayerView.playerView.alpha = 0F
                    previewPlayerView.playerView.visibility = View.VISIBLE
                }

                // State 4 is ENDED. The player is released before the caller is notified.
                4 -> {
                    previewPlayerView.stop()
                    callback()
                }
            }
        }

        /**
         * Unlike the ended case, this branch only notifies the caller and leaves the player as it
         * is.
         */
        override fun onPlayerError(error: PlaybackException) {
            callback()
        }
    }
}
