/*
 * Builds a show from a TV provider preview program, preferring poster art over thumbnail for both
 * image and aspect ratio, and taking timing from start and end or else from duration. The stored
 * aspect ratio code then picks matching width and height dimension resources.
 */
package ch.talronor.tv.entities.remote

import android.annotation.SuppressLint
import android.net.Uri
import androidx.tvprovider.media.tv.PreviewProgram as RecordingProgram

class ShowRecProgram() : Show() {

    var programId: Long = 0
    var type: Int = 0

    // Stored with https instead of http
    var image: String? = null
        set(value) {
            field = value?.replace("http://", "https://", false)
        }
    var previewVideoUrl: Uri? = null

    var intentUrl: String? = null
    var packageName: String? = null

    private var aspectRatio: Int = 0

    // In seconds
    var bookmarkTime: Int = 0

    /**
     * Codes 0 to 5 select a dimension; any other code, such as -1, falls back to 16:9, the same as
     * code 0.
     */
    val heightResId: Int
        get() = when (aspectRatio) {
            0 -> app.common.R.dimen.ideal_height_aspect_ratio_16_9
            1 -> app.common.R.dimen.ideal_height_aspect_ratio_3_2
            2 -> app.common.R.dimen.ideal_height_aspect_ratio_4_3
            3 -> app.common.R.dimen.ideal_height_aspect_ratio_1_1
            4 -> app.common.R.dimen.ideal_height_aspect_ratio_2_3
            5 -> app.common.R.dimen.ideal_height_aspect_ratio_movie_poster
            else -> app.common.R.dimen.ideal_height_aspect_ratio_16_9
        }

    /**
     * Mirrors heightResId so width and height always come from the same code.
     */
    val widthResId: Int
        get() = when (aspectRatio) {
            0 -> app.common.R.dimen.ideal_width_aspect_ratio_16_9
            1 -> app.common.R.dimen.ideal_width_aspect_ratio_3_2
            2 -> app.common.R.dimen.ideal_width_aspect_ratio_4_3
            3 -> app.common.R.dimen.ideal_width_aspect_ratio_1_1
            4 -> app.common.R.dimen.ideal_width_aspect_ratio_2_3
            5 -> app.common.R.dimen.ideal_width_aspect_ratio_movie_poster
            else -> app.common.R.dimen.ideal_width_aspect_ratio_16_9
        }


    @SuppressLint("RestrictedApi")
    constructor(pp: RecordingProgram) : this() {
        showId = (pp.contentId ?: "")
        programId = pp.id
        showTitle = (pp.title ?: "")
        showSubTitle = pp.episodeTitle
        showDescription = pp.description ?: pp.longDescription
        type = pp.type
        // Poster art wins over thumbnail; with neither, image stays null.
        if (pp.posterArtUri != null) image = pp.posterArtUri.toString() else if (pp.thumbnailUri != null) image = pp.thumbnailUri.toString()
        previewVideoUrl = pp.previewVideoUri
        intentUrl = pp.intentUri?.toString()
        packageName = pp.packageName
        // A value of -1 is skipped; if both are -1, the code stays 0, which maps to 16:9.
        if (pp.posterArtAspectRatio != -1) aspectRatio = pp.posterArtAspectRatio else if (pp.thumbnailAspectRatio != -1) aspectRatio = pp.thumbnailAspectRatio
        // Both times must be nonzero to be used; otherwise a nonzero duration becomes a range from
        // 0, e.g. 1800000 ms gives 0 to 1800000, and with neither the times keep their defaults.
        if (pp.startTimeUtcMillis != 0L && pp.endTimeUtcMillis != 0L) {
            showStartTime = pp.startTimeUtcMillis
            showEndTime = pp.endTimeUtcMillis
        } else if (pp.durationMillis != 0) {
            showStartTime = 0
            showEndTime = pp.durationMillis.toLong()
        }
        // Integer division truncates: 90500 ms becomes 90 seconds.
        bookmarkTime = pp.lastPlaybackPositionMillis / 1000
        // The flag is narrowed to Int for the age and is applied only when present.
        pp.internalProviderFlag1?.let { showAge = it.toInt() }
    }

}
