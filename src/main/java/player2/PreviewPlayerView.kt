package player2

import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import ch.talronor.tv.entities.local.BackendSettings
import ch.talronor.tv.entities.local.MediaAsset
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.drm.g_2
import com.google.android.exoplayer2.k_2
import com.google.android.exoplayer2.m1_2
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource
import com.google.android.exoplayer2.source.smoothstreaming.manifest.SsManifestParser
import com.google.android.exoplayer2.source.w_2
import com.google.android.exoplayer2.ui.StyledPlayerView
import com.google.android.exoplayer2.z0_2
import kc.a0_2
import o3.d_2
import o3.n0_2
import p3.c_2
import p5.m_2
import s4.x_2
import t5.p0_2

class PreviewPlayerView
protected constructor() : FrameLayout(null) {

    private lateinit var playerView: StyledPlayerView
    private var player: k_2? = null

    private lateinit var layout: FrameLayout

    private lateinit var infoLayout: LinearLayout
    private lateinit var infoTextView: TextView

    private lateinit var settings: BackendSettings
    private lateinit var okHttpClient: a0_2
    private lateinit var handler: Handler
    private lateinit var hideInfoRunnable: Runnable

    private fun selectTracks(trackSelector: m_2) {
        val parametersBuilder = trackSelector.E()
        for (index in 0 until player!!.d() - 1) {
            if (player?.i0(index) == 1) {
                parametersBuilder.M0(index, true)
            }
            if (player?.i0(index) == 3) {
                parametersBuilder.M0(index, true)
            }
        }
        trackSelector.e0(parametersBuilder)
    }

    fun play(mediaAsset: MediaAsset, callback: () -> Unit) {
        infoLayout.setVisibility(View.GONE)

        // A new player is built only when none exists. Otherwise the existing one is reused and
        // only the media source changes.
        if (player == null) {
            // SETTING UP THE PLAYER
            val trackSelector =
                m_2(context, p5.a_2.b_2()).apply {
                    k(
                        m_2.d_2
                            .a_2(context)
                            .D0(true)
                            .B()
                    )
                }
            val renderersFactory =
                d_2(context).apply {
                    l { mimeType, requiresSecureDecoder, requiresTunnelingDecoder ->
                        val decoders =
                            MediaCodecUtil.s(
                                mimeType,
                                requiresSecureDecoder,
                                requiresTunnelingDecoder
                            )

                        // No decoders for audio streams or where a secure or tunneling decoder is required
                        if (mimeType.startsWith("audio/") || requiresSecureDecoder || requiresTunnelingDecoder) {
                            emptyList()
                        } else if (decoders.any { it.i }) {
                            // Keep only the flagged decoders if there are any
                            decoders.filter { it.i }
                        } else {
                            decoders
                        }
                    }
                }
            player =
                k_2
                    .b_2(context, renderersFactory)
                    .r(trackSelector)
                    .h()
                    .apply {
                        z(
                            object : c_2 {
                                override fun e0(
                                    eventTime: c_2.a_2,
                                    output: Any,
                                    renderTimeMs: Long
                                ) {
                                    // This undoes the zero alpha set when PlayerStateListener gets
                                    // state 3.
                                    infoLayout.visibility = View.VISIBLE
                                    playerView.alpha = 1F
                                }
                            }
                        )
                        K(PlayerStateListener(callback, this@PreviewPlayerView))
                    }
            // This runs only when the player is first built. Reused players keep the track choice
            // made at that point.
            selectTracks(trackSelector)
            playerView.player = player
            playerView.resizeMode = 3

            playerView.shutterBackgroundColor = Color.BLACK
        } // else: Reuse existing instance, only change the stream
        // Android throws if a view that already has a parent is added again, so it is detached
        // first. Re-adding it at index 0 places it beneath the layout's other children.
        layout.removeView(playerView)
        layout.addView(playerView, 0)
        player?.apply {
            val drmSessionManager = g_2()
            val dataSourceFactory = v3.a_2.b_2(okHttpClient).c(settings.userAgent)
            drmSessionManager.c(dataSourceFactory)

            val mediaUri = Uri.parse(mediaAsset.url)

            val mediaItem =
                z0_2
                    .c_2()
                    .j(mediaUri)
                    .d(
                        z0_2.g_2.a_2().k(9000).f()
                    ).c(
                        mediaAsset.drmSchemeUUID?.let {
                            z0_2.f_2
                                .a_2(it)
                                .k(mediaAsset.drmUrl)
                                .l(false)
                                .j(true)
                                .i()
                        }
                    ).a()

            @Suppress("DEPRECATION")
            val mediaSource =
                when (val contentType = p0_2.o0(mediaUri)) {
                    0 ->
                        DashMediaSource
                            .Factory(dataSourceFactory)
                            .b(drmSessionManager)
                            .g(x_2(y4.d_2(), emptyList()))
                            .a(mediaItem)

                    2 ->
                        HlsMediaSource
                            .Factory(dataSourceFactory)
                            .b(drmSessionManager)
                            .a(mediaItem)

                    1 ->
                        SsMediaSource
                            .Factory(dataSourceFactory)
                            .b(drmSessionManager)
                            .g(
                                x_2(SsManifestParser(), emptyList())
                            ).a(mediaItem)

                    4 ->
                        w_2
                            .b_2(dataSourceFactory)
                            .b(drmSessionManager)
                            .a(mediaItem)

                    else -> error("Unsupported type: $contentType")
                }

            B(n0_2(Long.MAX_VALUE, Long.MAX_VALUE))
            h0(mediaSource, true)
            q()
            E(true)
            // lastBookmark is scaled by 1000, so 90 becomes 90000. Live assets always skip this
            // seek.
            if (!mediaAsset.isLive) i(0, mediaAsset.lastBookmark * 1000L)
        }
    }

    // Calling stop with no player does nothing, so repeated calls are harmless.
    fun stop() {
        if (player != null) {
            hideInfo()
            player?.a()
            player = null
            playerView.visibility = View.GONE
        }
    }

    fun showInfo(text: String, timeout: Long?) {
        infoTextView.text = text

        infoLayout.animate()?.alpha(1.0F)?.setDuration(500L)?.start()

        // Any pending hide is cancelled first, so only the most recent timeout can hide the info.
        // A null timeout leaves it shown until hideInfo is called.
        handler.removeCallbacks(hideInfoRunnable)
        timeout?.let { handler.postDelayed(hideInfoRunnable, it) }
    }

    fun hideInfo() {
        handler.removeCallbacks(hideInfoRunnable)
        infoLayout.animate()?.alpha(0.0F)?.setDuration(500)?.start()
    }

    // This returns null before the first play and after stop.
    fun getPosition(): Long? {
        return player?.k0()
    }

    private class PlayerStateListener(
        private val callback: () -> Unit,
        private val previewPlayerView: PreviewPlayerView
    ) : m1_2.d_2 {
        override fun P(playbackState: Int) {
            when (playbackState) {
                // Hide the layout to not make the black background visible
                3 -> {
                    // The view becomes visible while fully transparent. The e0 callback in play
                    // sets alpha back to 1 and shows the info layout.
                    previewPlayerView.playerView.alpha = 0F
                    previewPlayerView.playerView.visibility = View.VISIBLE
                }

                4 -> {
                    // stop releases the player and nulls it before the callback runs. The next
                    // play call therefore builds a fresh player.
                    previewPlayerView.stop()
                    callback()
                }
            }
        }

        override fun M(error: PlaybackException) {
            // Unlike state 4, an error only notifies. The player is kept, so the caller must call
            // stop to release it.
            callback()
        }
    }
}
