/*
 * Converts between an Android TV Watch Next program and the app's Show model, in both directions.
 * The secondary constructor copies a WatchNextProgram into fields. toWatchNextProgram rebuilds a
 * program from those fields, so the age, category, episode title and bookmark survive a round
 * trip. updateWatchNextField prepares a show for insertion by setting its package, type and intent
 * URI, and it must run before toWatchNextProgram. That order matters because toWatchNextProgram
 * parses intentUrl. compareTo sorts entries by most recent engagement first.
 */
package ch.talronor.tv.entities.remote

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import app.profile.ProfileRepository
import androidx.tvprovider.media.tv.WatchNextProgram
import com.talronor.player.R.string as RecordingStringIds
import java.net.URISyntaxException

class ShowWatchNext() : Show() {

    /**
     * Row id copied from the provider; toWatchNextProgram does not write it back.
     */
    var programId: Long = 0
    var watchNextType: Int = 0
    var type: Int = 0
    var bookmarkTime: Int = 0
    var lastUpdateTime: Long = 0

    var image: String? = null
        set(value) {
            field = value?.replace("http://", "https://")
        }
    var intentUrl: String? = null
    @Transient var intent: Intent? = null // built on the device, never read from JSON
    var aspectRatio: Int = 0
    var packageName: String? = null

    @SuppressLint("RestrictedApi")
    constructor(watchNextProgram: WatchNextProgram) : this() {
        showId = watchNextProgram.contentId ?: ""
        programId = watchNextProgram.id

        showTitle = watchNextProgram.title ?: ""
        showSubTitle = watchNextProgram.episodeTitle
        // The episode title doubles as the formatted date, and toWatchNextProgram writes it back
        // as the episode title.
        showDateTimeFormatted = watchNextProgram.episodeTitle ?: ""
        showDescription = watchNextProgram.longDescription ?: watchNextProgram.description

        // Poster art wins over the thumbnail; if neither is set, image stays null and
        // toWatchNextProgram falls back to the profile image.
        when {
            watchNextProgram.posterArtUri != null -> image = watchNextProgram.posterArtUri.toString()
            watchNextProgram.thumbnailUri != null -> image = watchNextProgram.thumbnailUri.toString()
        }

        // A zero start or duration counts as unset and leaves the inherited value. For example,
        // start 1000 with duration 500 gives end 1500.
        if (watchNextProgram.startTimeUtcMillis != 0L)
            showStartTime = watchNextProgram.startTimeUtcMillis
        if (watchNextProgram.durationMillis != 0)
            showEndTime = showStartTime + watchNextProgram.durationMillis

        channelEpg = watchNextProgram.internalProviderId ?: ""
        // The Long flag is narrowed to Int. Flag1 and flag2 carry the age and the category, and
        // toWatchNextProgram sets them again.
        showCategoryId = watchNextProgram.internalProviderFlag2?.toInt() ?: 0
        watchNextType = watchNextProgram.watchNextType
        type = watchNextProgram.type
        // Integer division drops milliseconds, so 90500 ms becomes 90 s and is rebuilt as 90000
        // ms.
        bookmarkTime = watchNextProgram.lastPlaybackPositionMillis / 1000
        lastUpdateTime = watchNextProgram.lastEngagementTimeUtcMillis
        intentUrl = watchNextProgram.intentUri.toString()

        // -1 marks an undefined aspect ratio
        if (watchNextProgram.posterArtAspectRatio != -1)
            aspectRatio = watchNextProgram.posterArtAspectRatio
        else if (watchNextProgram.thumbnailAspectRatio != -1)
            aspectRatio = watchNextProgram.thumbnailAspectRatio

        packageName = watchNextProgram.packageName

        // WATCH NEXT Show other property
        if (watchNextProgram.internalProviderFlag1 != null) {
            showAge = watchNextProgram.internalProviderFlag1!!.toInt()
        }
    }

    override fun compareTo(other: Show): Int {
        // Compares other against this, giving descending order by lastUpdateTime; other must be a
        // ShowWatchNext or the cast throws.
        return (other as ShowWatchNext).lastUpdateTime.compareTo(lastUpdateTime)
    }

    @Throws(URISyntaxException::class)
    fun toWatchNextProgram(context: Context): WatchNextProgram {
        // A malformed intentUrl throws URISyntaxException to the caller.
        val intent = Intent.parseUri(intentUrl, 0)
        // The bookmark extra is in seconds, not milliseconds.
        intent.putExtra("EXTRA_BOOKMARK", bookmarkTime)

        val internal = WatchNextProgram.Builder()
                .setType(type)
                .setContentId(id)
                .setWatchNextType(watchNextType) // WATCH_NEXT
                .setTitle(title)
                .setEpisodeTitle(showDateTimeFormatted)
                .setLastPlaybackPositionMillis(bookmarkTime * 1000)
                .setLastEngagementTimeUtcMillis(lastUpdateTime)
                .setDurationMillis((showEndTime - showStartTime).toInt())
                .setDescription(showDescription)
                .setIntent(intent)
                .setPosterArtAspectRatio(aspectRatio)
                .setInternalProviderId(channelEpg)
                .setInternalProviderFlag1(showAge.toLong())
                .setInternalProviderFlag2(showCategoryId.toLong())
                .setStartTimeUtcMillis(showStartTime)

        // A local copy lets the null check smart-cast the mutable property.
        val image = this.image
        if (image != null) {
            internal.setPosterArtUri(Uri.parse(image))
        } else {
            // If there is no profile or no URL for this id, no poster is set.
            ProfileRepository.getInstance(context).getProfile()?.getShowImageUrl(id)?.let {
                internal.setPosterArtUri(Uri.parse(it))
            }
        }
        return internal
                .build()
    }

    fun updateWatchNextField(context: Context, packageName: String) {
        this.packageName = packageName
        // 1 for a series, 0 for a movie
        type = when (showSerieId != null) {
            true -> 1
            else -> 0
        }
        watchNextType = 0
        // The intent URI comes from a string resource formatted with showId.
        intentUrl = context.getString(RecordingStringIds.showIntentUri, showId)
        aspectRatio = 0
    }

    /**
     * The map is ignored; the stored bookmark is returned in seconds.
     */
    override fun getBookmarkInSeconds(map: HashMap<String, Int>?) = bookmarkTime

}
