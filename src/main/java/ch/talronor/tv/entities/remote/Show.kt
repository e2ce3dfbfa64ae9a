/*
 * Models a programme from the remote API, a season or a serie with its episodes in a ShowSerie's
 * shows list, filled in by Gson through the alternate field names. Its formatted time strings are
 * built lazily from the start and end times, and the timing tests all read Clock.timer. The play,
 * record, archive, download and start-over checks combine these timing tests with Channel flags,
 * the profile from ProfileRepository and the recordings and archives in ExtrasRepository. Each
 * suspend overload first looks up the Channel by channelEpg in ChannelRepository, then calls the
 * overload that takes a Channel. Equality uses the runtime class and id, and sorting uses
 * suggestion rank and then start time.
 */
package ch.talronor.tv.entities.remote

import android.content.Context
import app.channel.ChannelRepository
import com.google.gson.annotations.SerializedName
import app.logging.Logger
import app.profile.ProfileRepository
import app.repository.ExtrasRepository
import com.talronor.player.R.string as RecordingStringIds
import app.util.Clock
import app.util.CommonUtils
import app.util.ShowFilters
import app.util.ShowFormatter
import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.HashMap
import java.util.NoSuchElementException
import java.util.concurrent.TimeUnit

/**
 * Corresponds to a media, it can be a ShowRecording, a ShowSerie
 * or an episode of a ShowSerie
 */
open class Show: Serializable, Cloneable, Comparable<Show> {
    /**
     * Gson sets fields by reflection and can write null into this non-null property, so the getter
     * turns that null into an empty string.
     */
    @SerializedName(value = "show_id", alternate = ["season_id", "id"])
    var showId = ""
        get() = field ?: ""
    /**
     * The alternate names let a show, a season or a serie payload fill the same field.
     */
    @SerializedName(value = "show_title", alternate = ["season_title", "serie_title"])
    var showTitle = ""
        get
    /**
     * The three formatted strings are filled lazily: an empty value makes the getter call
     * prepareFormattedTime, which sets all three at once. If the times are -1 or 0, the strings
     * stay empty, so each read calls it again.
     */
    var showDateTimeFormatted = ""
        get() {
            if (field.isEmpty()) {
                prepareFormattedTime(ShowFormatter.timeFormat)
            }
            return field
        }
    var showStartTimeFormatted = ""
        get() {
            if (field.isEmpty()) {
                prepareFormattedTime(ShowFormatter.timeFormat)
            }
            return field
        }
    var showEndTimeFormatted = ""
        get() {
            if (field.isEmpty()) {
                prepareFormattedTime(ShowFormatter.timeFormat)
            }
            return field
        }
    /**
     * The getter turns an empty id into null, so callers only need a null test.
     */
    @SerializedName(value = "show_serie_id", alternate = ["serie_id"])
    var showSerieId: String? = null
        // return null if string empty
        get() = if (field.isNullOrEmpty()) null else field
    @SerializedName(value = "show_year", alternate = ["season_year", "serie_year"])
    var showYear: String? = null

    /**
     * The channel id that the suspend overloads pass to ChannelRepository.getChannelById. The
     * serie form of merge copies it.
     */
    var channelEpg = ""

    /**
     * Times are epoch milliseconds, compared directly with Clock.timer.now(). A value of 0 means
     * unset, and isStarted and isNotStarted ignore it.
     */
    @SerializedName("show_start_date")
    var showStartTime: Long = 0

    @SerializedName("show_stop_date")
    var showEndTime: Long = 0

    @SerializedName(value = "show_description", alternate = ["season_description", "serie_description"])
    var showDescription: String? = null

    /**
     * Equality and the ExtrasRepository lookups use id, which subclasses may override.
     */
    open val id: String
        get() = showId

    open val title: String
        get() = showTitle

    open val showAudience: Float
        get() = 0f

    @SerializedName(value = "show_category_id", alternate = ["serie_category_id"])
    var showCategoryId: Int = 0

    @SerializedName("show_metacategory")
    var metacategory: String? = null

    @SerializedName(value = "show_age", alternate = ["season_age"])
    var showAge: Int = 0

    var showSubTitle: String? = null

    @SerializedName(value = "show_country", alternate = ["season_country", "serie_country"])
    var showCountry: String? = null

    @SerializedName(value = "show_credits", alternate = ["serie_credits"])
    var showCredits: ShowCredits? = null

    var showContentDuration: Int? = null

    var showShortDescription: String? = null

    var showSerieSeason: Int = 0

    var showSerieEpNum: Int = 0

    var suggestionRank = 0

    var searchScore: Float = 0f

    private var showUrlWikipedia: String? = null

    /**
     * Fills the formatted strings with the given format. A zero start or end time gives an empty
     * string for that end.
     */
    fun prepareFormattedTime(sdf: SimpleDateFormat) {
        if (showStartTime == -1L) {
            // static show for localization
            return
        }

        showStartTimeFormatted = if(showStartTime != 0L) {
            sdf.format(showStartTime)
        }
        else ""

        showEndTimeFormatted =
            if(showEndTime != 0L) {
                sdf.format(showEndTime)
            }
            else ""

        // This runs after the start and end strings are set, so the air time formatter sees them
        // filled.
        showDateTimeFormatted = ShowFormatter.formatAirTime(this)

        // Test here for garbage api response values
        if (showSerieSeason == 1 && showSerieEpNum > 100) {
            showSerieSeason = 0
            showSerieEpNum = 0
        }

        // A serie passes the same format on to every episode.
        if (this is ShowSerie && shows.isNotEmpty()) {
            for (e in shows) {
                e.prepareFormattedTime(sdf)
            }
        }
    }

    /**
     * Returns the bookmark position of the show in seconds
     * @param resumePoints Map of bookmarks by show id
     * @return the bookmark in seconds, or 0 if the show has none
     */
    open fun getBookmarkInSeconds(resumePoints: HashMap<String, Int>?): Int {
        // Returns 0 when the map is null or has no entry for showId. The containsKey test lets the
        // !! pass.
        return if (resumePoints != null && resumePoints.containsKey(showId)) {
            resumePoints[showId]!!
        }
        else 0
    }

    /**
     * Object.clone makes a shallow copy, so fields that hold objects, such as showCredits, are
     * shared with the copy.
     */
    @Throws(CloneNotSupportedException::class)
    override fun clone(): Any {
        return super.clone()
    }

    /**
     * Two shows are equal only if they have the same runtime class and an equal id.
     */
    override fun equals(other: Any?): Boolean {
        var result = false

        if (other != null) {
            if (other === this) {
                result = true
            }
            else if (javaClass == other.javaClass) {
                val otherItem = other as Show
                if (otherItem.id == this.id) {
                    result = true
                }
            }
        }

        return result
    }

    override fun hashCode(): Int {
        return showId.hashCode()
    }

    /**
     * Maps the filter code to one of the serie's counters. For example, filter 6 gives
     * countStarted(). Unknown codes give 0, and a plain show always counts as 1.
     */
    fun getNbEpisodes(context: Context, episodeFilter: Int): Int {
        @Suppress("NAME_SHADOWING")
        val episodeFilter = when (this) {
            is ShowSerie -> when (episodeFilter ) {
                1 -> countTotal()
                2, 6, 7 -> countStarted()
                10 -> countTonight()
                5, 8 -> countNotStarted()
                9 -> countArchived(context)
                else -> 0
            }
            else -> 1
        }

        return episodeFilter
    }

    fun isCurrent(): Boolean {
        val now = Clock.timer.now()
        return when (this) {
            // Both ends of the range are inclusive. A serie is current if any of its episodes is.
            !is ShowSerie -> showStartTime <= now && now <= showEndTime
            else -> this.isAnyCurrent()
        }
    }

    /**
     * @return true if the show, or any episode of the serie, has started
     */
    fun isStarted(): Boolean {
        val now = Clock.timer.now()
        // && binds tighter than ||, so a show with an unset start time counts as started only
        // through a serie's episodes.
        return showStartTime != 0L && showStartTime <= now || (this is ShowSerie && this.isAnyStarted())
    }

    fun isNotStarted(): Boolean {
        val now = Clock.timer.now()
        return  showStartTime != 0L && showStartTime > now || (this is ShowSerie && this.isAnyNotStarted())
    }

    fun isEnded(): Boolean {
        // An unset end time of 0 makes every show ended.
        return Clock.timer.now() > showEndTime
    }

    private fun dayBeforeExpiration(): Int {
        // toDays truncates. For example, a show that started 100.5 days ago gives 120 - 100 = 20.
        // The result turns negative after 120 days.
        return 120 - TimeUnit.MILLISECONDS.toDays(Clock.timer.now() - this.showStartTime).toInt()
    }

    /**
     * Indicates whether the show, or one of the serie's episodes,
     * is not archived and expires within 15 days
     */
    fun recordingSoonExpired(context: Context): Boolean {
        // A serie with no episodes gives false. Otherwise it is true when any unarchived episode
        // has 15 or fewer days left.
        return when (this) {
            is ShowSerie ->
                if (!this.shows.isEmpty()) this.shows.any {
                    !ExtrasRepository.getInstance(context).hasArchive(it.id) && it.dayBeforeExpiration() <= 15
                } else false
            else -> !ExtrasRepository.getInstance(context).hasArchive(this.id) && dayBeforeExpiration() <= 15
        }
    }

    /**
     * Text telling in how many days the recording expires
     */
    fun expirationString(context: Context): String {
        // 120 (days) - duration since record days (substract to get days)
        val days = dayBeforeExpiration()

        // Zero or negative days both use the last-day text.
        return if (days > 1) context.getString(RecordingStringIds.expiration, days)
        else if (days == 1) context.getString(RecordingStringIds.expirationOneDay)
        else context.getString(RecordingStringIds.expirationLastDay)
    }

    /**
     * The length in milliseconds, as an Int.
     */
    val duration: Int
        get() = (this.showEndTime - this.showStartTime).toInt()

    /**
     * Returns a plain Show built from the matching episode when the tabs
     * display series, otherwise the show itself
     */
    fun getCleanShow(episodeFilter: Int, tabsDisplayStyle: Int,
                     extras: Extras?): Show {
        // A new Show is built only for display style 1 on a ShowSerie. In that case merge throws
        // if no episode matches the filter.
        return when (tabsDisplayStyle) {
            1 ->
                if (this is ShowSerie) {
                    Show().also { it.merge(this as ShowSerie, episodeFilter, extras) }
                }
                else this
            else -> this
        }
    }

    /**
     * Takes id and times from the first episode matching the filter, and the
     * serie id, title, channel, category and rank from the serie
     */
    fun merge(showSerie: ShowSerie, filter: Int, extras: Extras?) {
        // Episodes are checked in list order, and the first match wins.
        for (episode in showSerie.shows) {

            val extrasRecorded = extras?.recordings
            val archives = extras?.archives
            if (ShowFilters.matchesFilter(episode, filter, extrasRecorded, archives)) {
                this.showId = episode.showId

                this.showStartTime = episode.showStartTime
                this.showEndTime = episode.showEndTime
                this.showSerieId = showSerie.showSerieId
                this.showTitle = showSerie.showTitle
                this.channelEpg = showSerie.channelEpg

                this.showCategoryId = showSerie.showCategoryId

                this.suggestionRank = showSerie.suggestionRank
                return
            }
        }
        // Also thrown when the serie has no episodes.
        throw NoSuchElementException("Collection contains no element matching the predicate.")
    }

    override fun compareTo(other: Show): Int {
        // The rank operands are swapped compared with the start time operands, so the two keys
        // sort in opposite directions. Start time decides only when the ranks compare as 0.
        return CommonUtils.compareTimes(other.suggestionRank.toLong(), suggestionRank.toLong()).let {
            if(it != 0)
                return it
            CommonUtils.compareTimes(showStartTime, other.showStartTime)
        }
    }

    /**
     * Copies the detail fields but leaves channelEpg, suggestionRank, searchScore,
     * showContentDuration and any formatted strings as they were.
     */
    fun merge(detailsShow: Show) {
        showTitle = detailsShow.showTitle
        showId= detailsShow.showId

        showStartTime = detailsShow.showStartTime
        showEndTime = detailsShow.showEndTime

        showDescription = detailsShow.showDescription
        showShortDescription = detailsShow.showShortDescription

        showCategoryId = detailsShow.showCategoryId
        metacategory = detailsShow.metacategory
        showAge = detailsShow.showAge
        showUrlWikipedia = detailsShow.showUrlWikipedia
        showSubTitle = detailsShow.showSubTitle
        showCountry = detailsShow.showCountry
        showYear = detailsShow.showYear
        showSerieSeason = detailsShow.showSerieSeason
        showSerieEpNum = detailsShow.showSerieEpNum
        showCredits = detailsShow.showCredits

        showSerieId = detailsShow.showSerieId
    }

    open fun hasPeople(peopleName: String): Boolean {
        // Null credits give false.
        return showCredits?.contains(peopleName) == true
    }

    fun isArchived(context: Context): Boolean {
        return ExtrasRepository.getInstance(context).hasArchive(id)
    }

    fun isRecorded(context: Context): Boolean {
        return ExtrasRepository.getInstance(context).isRecording(id)
    }

    fun clearOldEpisodes(replayableHours: Int?) {
        if (this is ShowSerie) {
            val now = Clock.timer.now()
            // With no limit given, replayableHours defaults to 168 hours. The 60L forces Long
            // arithmetic. For example, 24 hours gives now - 86,400,000 ms.
            val tvodLimit = now - ((replayableHours ?: 168) * 60L * 60 * 1000)
            // Removes the episodes that started before the limit. A plain show is left unchanged.
            this.shows.removeAll {
                it.showStartTime < tvodLimit
            }
        }
    }

    fun isSerialRecorded(context: Context): Boolean {
        return if (!showSerieId.isNullOrEmpty()) {
            val extrasRepository = ExtrasRepository.getInstance(context)
            // The null-or-empty test above is what lets the !! pass.
            extrasRepository.hasSerial(this.showSerieId!!)
        } else false
    }

    suspend fun canContinueReplay(context: Context): Boolean {
        val now = Clock.timer.now()
        val isPlayable = isPlayable(context)
        // A show that is not playable but started less than 6 hours ago (21,600,000 ms) can still
        // be continued.
        return if (!isPlayable && isStarted() && showStartTime > now - 6 * 60 * 60 * 1000)
            true
        else isPlayable
    }

    fun isEndedWithPadout(channel: Channel?) : Boolean {
        // padOut is in seconds and defaults to 1800 without a channel. So a show counts as ended
        // 30 minutes after its end time.
        return Clock.timer.now() > showEndTime + (channel?.padOut ?: 1800) * 1000
    }

    fun isInReplayRange(channel: Channel?): Boolean {
        // A show that has not started is never in the replay range.
        if (!isStarted()) return false

        return isAllowedToBeReplayed(channel?.replayableHours)
    }

    fun isAllowedToBeReplayed(replayableHours: Int?): Boolean {
        val now = Clock.timer.now()
        val tvodLimit = now - ((replayableHours ?: 168) * 60L * 60 * 1000)

        // A serie passes whenever it still has episodes, whatever the limit. With 168 hours, a
        // show that ended 8 days ago fails.
        return if (this is ShowSerie) this.shows.isNotEmpty()
        else showEndTime > tvodLimit
    }

    /**
     * The order of the tests matters. A missing or unrecordable channel fails, and so does a
     * started show outside replay. A show that has not ended passes. An ended show needs
     * replayableHours > 0.
     */
    fun isRecordable(channel: Channel?): Boolean {
        if (channel == null) {
            return false
        }

        if (!channel.recordable) {
            return false
        }

        if (!isInReplayRange(channel) && isStarted()) {
            return false
        }

        if (!isEnded()) {
            return true
        }

        return channel.replayableHours > 0
    }

    fun isRecorded(recordings: Set<String>?): Boolean {
        // A plain show checks its own id. A serie checks whether any episode id is in the set.
        return !recordings.isNullOrEmpty() && this !is ShowSerie && recordings.contains(this.id) ||
                this is ShowSerie && this.shows.any { recordings?.contains(it.id) == true }
    }

    fun isCountryLocked(context: Context): Boolean {
        return ProfileRepository.getInstance(context).getProfile()?.countryLocked == true
    }

    fun isOldArchive() : Boolean {
        return this is ShowRecording && this.oldArchive != null
    }

    /**
     * Mobile limited happens on started shows if not mobile playable
     * or if limited country except if it's recorded
     */
    fun isMobileLimited(context: Context, channel: Channel?): Boolean {
        // Shows that have not started are never limited. A recording lifts only the country lock,
        // not a channel that is not mobile playable.
        return isStarted() && ((channel != null && !channel.mobilePlayable) ||
                (isCountryLocked(context) && !isRecorded(context)))
    }

    /**
     * Replay limit happens if we're not on a future show
     * and there's a limit (< 7 days but > 0) on replay hours and we're clear on mobile
     */
    fun isReplayLimited(channel: Channel?, isMobileLimited: Boolean): Boolean {
        // Only replayableHours from 1 to 167 counts as a limit.
        return isStarted() && channel != null && channel.mobilePlayable && !isMobileLimited &&
                channel.replayableHours < 168 && channel.replayableHours > 0
    }

    fun hasArchivePermission(context: Context): Boolean {
        return ProfileRepository.getInstance(context).getProfile()?.hasArchivePermission() == true
    }

    /**
     * @param channel can be null if the channel could not be loaded
     */
    fun isMobilePlayable(context: Context, channel: Channel?) =
        (channel?.mobilePlayable == true) && (!isCountryLocked(context) || isRecorded(context)) && isPlayable(context, channel)

    /**
     * getChannelById may give null, and the overload that takes a Channel then returns false.
     */
    suspend fun isMobilePlayable(context: Context): Boolean {
        val channel = ChannelRepository.getInstance(context).getChannelById(this.channelEpg)
        return isMobilePlayable(context, channel)
    }

    fun isMobilePlayableOrFuture(context: Context, channel: Channel?) =
        isMobilePlayable(context, channel) || !this.isStarted()

    suspend fun isMobilePlayableOrFuture(context: Context): Boolean {
        val channel = ChannelRepository.getInstance(context).getChannelById(this.channelEpg)
        return isMobilePlayableOrFuture(context, channel)
    }

    fun isPlayable(context: Context, channel: Channel?): Boolean {
        // The order decides the result. A current show is playable even without a channel. A show
        // that has not started, or an old archive, is never playable. Otherwise the show needs
        // replay range, an archive or a recording.
        return when {
            this.isCurrent() -> true
            !isStarted() -> false
            this.isOldArchive() -> false
            channel == null -> {
                Logger.warn("Show: Warning: Potential bug, show should be merged with its channel ($channelEpg) -> Channel not available anymore !!!")
                // With no channel, isInReplayRange falls back to the 168 hour default.
                isInReplayRange(channel) || isArchived(context) || isRecorded(context)
            }
            isInReplayRange(channel) || isArchived(context) || isRecorded(context) -> true
            else -> false
        }
    }

    suspend fun isPlayable(context: Context): Boolean {
        val channel = ChannelRepository.getInstance(context).getChannelById(this.channelEpg)
        return isPlayable(context, channel)
    }

    suspend fun isArchivable(context: Context): Boolean {
        val channel = ChannelRepository.getInstance(context).getChannelById(this.channelEpg)
        return isArchivable(context, channel)
    }

    /**
     * @param channel can be null if the channel could not be loaded
     */
    fun isArchivable(context: Context?, channel: Channel?) : Boolean {
        // Needs archive permission and a recording with no archive yet. The show must also be past
        // its end plus pad-out and still playable.
        return context != null && channel!= null && hasArchivePermission(context) && this.isRecorded(context) && !isArchived(context) && isEndedWithPadout(channel) && isPlayable(context, channel)
    }

    suspend fun isDownloadable(context: Context): Boolean {
        val channel = ChannelRepository.getInstance(context).getChannelById(this.channelEpg)
        // A missing channel gives false without calling the check below.
        return if (channel == null) false else isDownloadable(context, channel)
    }

    fun isDownloadable(context: Context?, channel: Channel?): Boolean {
        // Needs an unencrypted recordable channel, the end plus pad-out passed, and mobile
        // playability.
        return context != null && channel!=null && !channel.encrypted && channel.recordable &&
                isEndedWithPadout(channel) && isMobilePlayable(context, channel)
    }

    /**
     * @param channel can be null if the channel could not be loaded
     */
    fun isStartoverable(context: Context, channel: Channel?) : Boolean {
        val started = this.isStarted()

        if (!started) {
            return false
        }

        // A current show can be restarted only if the channel allows start-over.
        if (this.isCurrent() && channel?.startoverable == true) {
            return true
        }

        if (isInReplayRange(channel) && channel?.startoverable == true) {
            return true
        }

        // Without channel start-over, a started show can still be restarted when it is recordable
        // or already recorded.
        return isRecordable(channel) || this.isRecorded(context)
    }

    suspend fun isStartoverable(context: Context) : Boolean {
        // A channel that cannot be loaded is passed on as null. The checks above treat null as no
        // start-over and as not recordable.
        val channel = ChannelRepository.getInstance(context).getChannelById(this.channelEpg)
        return isStartoverable(context, channel)
    }
}
