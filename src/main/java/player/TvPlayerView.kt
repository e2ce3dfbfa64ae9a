package player

import android.content.Context
import app.util.NetworkUtils

class TvPlayerView(context: Context) : CommonExoPlayerView(context) {

    var tunneling = false
    var lowLatency = false

    override fun getTracks(): MutableList<TrackOption> {
        val tracks = super.getTracks()
        val noneTrackObject = TrackOption()
        // The none entry goes in at index 0, so every real track sits one index later than in
        // super.getTracks().
        tracks.add(0,noneTrackObject.setNoneOption(context))
        return tracks
    }

    fun setMaxBitrate(maxBitrate: Int) {
        val trackSelectionParametersBuilder = trackSelector.E()
        trackSelectionParametersBuilder.F0(maxBitrate)
        trackSelector.e0(trackSelectionParametersBuilder)
    }

    override fun getHasLowLatency(): Boolean {
        return lowLatency
    }

    override fun getHasTunneling(): Boolean {
        return tunneling
    }

    override fun getLivePresentationDelayMs(): Long {

        // Live delay is 10 s on Wi-Fi and 20 s on any other network.
        if (NetworkUtils.helper.isWifiConnected(context)) {
            return 10000L
        }
        return 20000L

    }
}
