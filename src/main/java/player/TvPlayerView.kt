/*
 * Adapts the shared ExoPlayer view for TV. It prepends a none option to the track list and caps
 * video bitrate through the track selector. It also exposes tunneling, low-latency and live delay
 * settings to the base view.
 */
package player

import android.content.Context
import app.util.NetworkUtils

class TvPlayerView(context: Context) : CommonExoPlayerView(context) {

    var tunneling = false
    var lowLatency = false

    override fun getTracks(): MutableList<TrackOption> {
        val tracks = super.getTracks()
        val noneTrackObject = TrackOption()
        // Index 0 is the none option, so every real track sits one position later than in the base
        // list.
        tracks.add(0,noneTrackObject.setNoneOption(context))
        return tracks
    }

    fun setMaxBitrate(maxBitrate: Int) {
        val trackSelectionParametersBuilder = trackSelector.buildUponParameters()
        trackSelectionParametersBuilder.setMaxVideoBitrate(maxBitrate)
        trackSelector.setParameters(trackSelectionParametersBuilder)
    }

    override val hasLowLatency: Boolean
        get() = lowLatency

    override val hasTunneling: Boolean
        get() = tunneling

    override val livePresentationDelayMs: Long
        get() {
            // Live playback stays 10 seconds behind the live edge on Wi-Fi and 20 seconds on any
            // other connection.
            if (NetworkUtils.isWifiConnected(context)) {
                return 10000L
            }
            return 20000L
        }
}
