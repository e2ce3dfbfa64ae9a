/*
 * Mutable holder for one playable program or stream, filled field by field by callers, with EPG
 * timing, channel, DRM, subtitle and playback-position data. The time checks compare startTime and
 * endTime against Clock.timer.now(), and the padding fields are multiplied by 1000 before being
 * combined with those times. Seekability and start-over build on isFromEpg and on
 * ExtrasRepository's recording state for this id.
 */
package ch.talronor.tv.entities.local

import android.content.Context
import app.repository.ExtrasRepository
import app.util.Clock
import com.google.android.exoplayer2.MediaItem
import java.util.UUID

class MediaAsset {

    var id: String   = ""
    var serieId: String   = ""
    var title: String   = ""
    var subtitle: String   = ""
    var startTime: Long   = 0
    var endTime: Long   = 0
    var startTimeFormatted: String   = ""
    var endTimeFormatted: String   = ""
    var url: String   = ""
    var mediaItem: MediaItem? = null


    var isCastable: Boolean   = false
    var isRecordable: Boolean   = false
    var isStartoverable: Boolean   = false
    var isVod: Boolean   = false

    var isOTT: Boolean   = true
    var minAge: Int   = 0

    var channelId: Int   = 0
    var channelName: String   = ""
    var channelNumber: Int   = 0
    var channelEpg: String   = ""
    var channelImageUrl: String   = ""
    var channelLanguage: String   = ""
    var channelEncrypted: Boolean   = false

    var categoryId: Int   = 0
    var showImageUrl: String   = ""

    var lastBookmark: Int   = 0
    var currentTime: Int   = 0
    var streamDuration: Int   = 0
    var isLive: Boolean   = false

    var isPiP: Boolean   = false
    var isRadio: Boolean   = false
    var fromCache: Boolean   = false

    var drmSchemeUUID: UUID? = null
    var drmUrl: String? = null

    var subtitleUrl: String? = null
    var subtitleLang: String? = null
    var channelPadIn: Int   = 0
    var channelPadOut: Int   = 0
    var inputId: String   = ""
    var isInReplayRange: Boolean = true
    var streamVodId: String   = ""
    var serieEpNum: Int   = 0
    var serieSeason: Int   = 0

    /**
     * Values of channelEpg that isLL treats as low latency, but only when the caller reports the
     * matrix codepath.
     */
    val llChannels = arrayListOf("rts2hd")

    /**
     * Requires isRecordable; an asset that has not ended qualifies, and an ended one qualifies
     * only while isInReplayRange is true.
     */
    fun isRecordableAsset(): Boolean {
        if(!isRecordable) return false
        if(!isEnded()) return true
        if(isInReplayRange) return true
        return false
    }

    private fun isFromEpg(): Boolean {
        return id.isNotBlank()
    }

    /**
     * Truncates the Long difference to Int, e.g. start 1000 and end 4000 give 3000.
     */
    fun getEpgDuration(): Int {
        return (endTime - startTime).toInt()
    }

    /**
     * Example: an EPG duration of 3_600_000 with padIn 60 and padOut 120 gives 3_600_000 + 60_000
     * + 120_000 = 3_780_000.
     */
    fun getEstimatedStreamDuration() = getEpgDuration().toLong() + channelPadIn * 1000 + channelPadOut * 1000

    fun hasStartOver(context: Context): Boolean {
        return !isVod && isSeekable(context)
    }

    fun isCurrent(): Boolean {
        val now = Clock.timer.now()
        return startTime <= now && now <= endTime
    }

    fun isCurrentWithPadding(): Boolean {
        val paddedStartTime = startTime - channelPadIn * 1000L
        val paddedEndTime   = endTime + channelPadOut * 1000L
        val now             = Clock.timer.now()
        return paddedStartTime <= now && now <= paddedEndTime
    }

    /**
     * Strict comparison: at now == endTime, isCurrent is still true and isEnded is false.
     */
    fun isEnded(): Boolean {
        val now = Clock.timer.now()
        return now > endTime
    }

    /**
     * Checks if this media asset is a low latency one or not.
     */
    fun isLL(usesMatrixCodepath: Boolean): Boolean {
        return isLive && (
                (usesMatrixCodepath && llChannels.contains(channelEpg)) || url.contains("/box-dash-ll/")
                )
    }

    /**
     * A blank id makes the asset unseekable whatever the flags say; otherwise VOD, start-over,
     * recordable or an ExtrasRepository recording for this id each suffice.
     */
    fun isSeekable(context: Context): Boolean {
        return isFromEpg() && (isVod || isStartoverable || isRecordable || ExtrasRepository.getInstance(context).isRecording(id))
    }

    fun isTv(): Boolean {
        return !isVod && !isRadio
    }
}
