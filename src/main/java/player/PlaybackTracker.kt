/*
 * Holds the quality-of-experience values of the current playback and logs every change through
 * Logger. Each setter stores its value and writes one debug line. The Product argument appears
 * only in that line and is never stored. Anyone can read the fields, but only these setters write
 * them, and the shared companion instance is the one the player reports to.
 */
package player

import app.logging.Logger
import ch.talronor.tv.entities.local.MediaAsset

/**
 * Quality-of-experience record of the current playback: the media, its state and the startup
 * metrics the player reports once the first frame is ready. Each change is logged. The player only
 * reports while an instance is set.
 */
class PlaybackTracker {

    enum class Product { OTT }

    enum class State { PLAYING, PAUSED, STOPPED, SEEK, STALLED, NO_ACCESS, FAILED }

    var mediaId: String? = null
        private set
    var title: String? = null
        private set
    var isLive: Boolean = false
        private set
    /**
     * A new tracker starts STOPPED and has no media.
     */
    var state: State = State.STOPPED
        private set
    var streamUrl: String? = null
        private set
    var failedUrl: String? = null
        private set
    var retryCount: Int = 0
        private set
    /**
     * -1 marks the video index and the bitrate as not yet reported.
     */
    var videoIndex: Int = -1
        private set
    var isATV: Boolean = false
        private set
    var bitrate: Int = -1
        private set
    /**
     * The startup time is kept as the string it was given, and setElapsed logs it with an ms
     * suffix.
     */
    var elapsed: String? = null
        private set

    /**
     * setMedia leaves the other fields untouched, so the state, URLs and metrics of an earlier
     * media stay until they are set again.
     */
    fun setMedia(mediaId: String, title: String, isLive: Boolean) {
        this.mediaId = mediaId
        this.title = title
        this.isLive = isLive
        Logger.debug("PlaybackTracker: media $mediaId ($title, live=$isLive)")
    }

    fun setState(product: Product, state: State) {
        this.state = state
        Logger.debug("PlaybackTracker: $product $mediaId state $state")
    }

    fun setStreamUrl(url: String, product: Product) {
        streamUrl = url
        Logger.debug("PlaybackTracker: $product stream url $url")
    }

    fun setFailedUrl(url: String, product: Product) {
        failedUrl = url
        Logger.debug("PlaybackTracker: $product manifest url $url")
    }

    fun setRetryCount(count: Int, product: Product) {
        retryCount = count
        Logger.debug("PlaybackTracker: $product retry count $count")
    }

    fun setVideoIndex(index: Int, product: Product) {
        videoIndex = index
        Logger.debug("PlaybackTracker: $product video index $index")
    }

    fun setDevice(isATV: Boolean, bitrate: Int, product: Product) {
        this.isATV = isATV
        this.bitrate = bitrate
        Logger.debug("PlaybackTracker: $product device atv=$isATV, $bitrate kb/s")
    }

    fun setElapsed(elapsed: String) {
        this.elapsed = elapsed
        Logger.debug("PlaybackTracker: startup took $elapsed ms")
    }

    companion object {
        var instance: PlaybackTracker? = null

        /**
         * Live playback is identified by its channel, anything else by its show.
         */
        fun toMediaId(asset: MediaAsset): String {
            return if (asset.isLive) asset.channelEpg else asset.id
        }
    }
}
