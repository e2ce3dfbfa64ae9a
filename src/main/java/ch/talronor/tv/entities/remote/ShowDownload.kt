/*
 * Tracks one show's download: state, size, progress, media item, cached images and last bookmark,
 * with the numeric download fields starting at -1.
 */
package ch.talronor.tv.entities.remote

import com.google.android.exoplayer2.MediaItem

class ShowDownload {
    var show = Show()
    var downloadState = -1
    var downloadSizeMb = -1
    var downloadPercentage = -1
    var mediaItem: MediaItem? = null
    var showImageByteArray: ByteArray? = null
    var channelImageByteArray: ByteArray? = null
    var lastBookmark: Int = 0

    /**
     * Reads through to the wrapped show, so it follows any reassignment of show.
     */
    val id: String
        get() = show.id

    companion object {
        /**
         * Wraps a show with every download field at its default.
         */
        fun toShowDownload(show: Show) = ShowDownload().apply { this.show = show }
    }

    /**
     * Copies field by field; the show, media item and byte arrays are shared references, so
     * changing them affects both copies.
     */
    public fun clone(): ShowDownload {
        val sd = ShowDownload()
        sd.downloadState = downloadState
        sd.downloadSizeMb = downloadSizeMb
        sd.downloadPercentage = downloadPercentage
        sd.mediaItem = mediaItem
        sd.showImageByteArray = showImageByteArray
        sd.channelImageByteArray = channelImageByteArray
        sd.lastBookmark = lastBookmark
        sd.show = show
        return sd
    }
}
