/*
 * Keeps the bookmarked shows for the watch-next line in one shared LiveData list. loadShows
 * fetches bookmarks from the backend, filters them against channel replay settings, recordings and
 * bookmark length, and posts the result. It does this at most once per 10000 Clock.timer units and
 * never concurrently. updateBookmark and removeShow then edit that same list in place and re-emit
 * it through refresh. getInstance must run with a context before any request, because it sets the
 * backend settings and the package name source.
 */
package app.repository

import android.content.Context
import androidx.lifecycle.MutableLiveData
import app.common.CommonApplication
import app.backend.BackendClient
import app.channel.ChannelRepository
import app.util.Clock
import ch.talronor.tv.entities.local.BackendSettings
import ch.talronor.tv.entities.local.MediaAsset
import ch.talronor.tv.entities.remote.Channel
import ch.talronor.tv.entities.remote.ShowWatchNext
import timber.log.Timber
import java.util.concurrent.atomic.AtomicBoolean

class BookmarkRepository {

    /**
     * Singleton
     */
    companion object {
        @Volatile
        private var instance: BookmarkRepository? = null

        /**
         * Double-checked locking creates one shared instance. The settings are reassigned from the
         * application on every call, so the context must belong to a CommonApplication.
         */
        fun getInstance(context: Context?): BookmarkRepository {
            if (instance == null) {
                synchronized(BookmarkRepository::class.java) {
                    if (instance == null) instance = BookmarkRepository()
                }
            }
            instance?.apply {
                this.settings = (context?.applicationContext as CommonApplication).backendSettings
            }
            return instance!!
        }
    }

    /**
     * Ensures only one load runs at a time: getAndSet(true) claims it, and it is cleared after the
     * attempt whether the request succeeded or threw.
     */
    private val loading = AtomicBoolean()
    lateinit var settings: BackendSettings
    /**
     * Clock time of the last successful load; the starting value of zero makes the first check
     * report a reload as due.
     */
    private var lastLoadTime: Long = 0L

    init {
        this.loading.set(false)
    }

    /**
     * Contains shows that matches BACKEND or LOCAL criteria for a bookmark.
     */
    val shows = MutableLiveData<MutableList<ShowWatchNext>>()

    /**
     * Get bookmarks shows from backend
     */
    suspend fun loadShows(context: Context?) {
        Timber.d("BookmarkRepository: Load bookmarks shows from server")
        // The request is skipped when a load succeeded too recently or another load is still
        // running.
        if (isReloadDue() && !loading.getAndSet(true)) {
            try {
                val response = BackendClient.Factory.obtain(settings).service.getBookmarks()
                val bookmarks: List<ShowWatchNext>? = response.body()?.toMutableList()
                if (response.isSuccessful && bookmarks != null) {
                    // Set only on success, so a failed or empty response can be retried on the
                    // next call.
                    lastLoadTime = Clock.timer.now()
                    bookmarks.forEach { bookmark ->
                        bookmark.updateWatchNextField(context!!, settings.getPackagename())
                    }

                    /**
                     * Filter bookmarks shows that matches LOCAL criteria for view in the watch-next line
                     */
                    ChannelRepository.getInstance(context).getChannels()?.let { channels ->

                        val recordings: Set<String>? = ExtrasRepository.getInstance(context).recordingsLiveData.value?.recordings
                        // Lets each show look up its channel's replayableHours by EPG id; with
                        // duplicate EPG ids the last channel wins. Nothing is posted when
                        // getChannels returns null.
                        val channelEpgToChannel: Map<String, Channel> = channels.associateBy { it.channelEpg }
                        val filteredBookmarks = bookmarks
                            .filter { show ->

                                val desiredBookmarkLength = 20 // Bookmarks must be at least 20s long to be considered to the watch-next line
                                // Bookmark times are in seconds while duration is divided by 1000.
                                // For example, a duration of 3,600,000 gives 3240, so a bookmark
                                // past 3240 s is dropped.
                                val undesiredBookmarkLength = show.duration * 0.9 / 1000 // Bookmarks that are near the end must be deleted
                                // Null when the show's channel is not in the channel list.
                                val replayableHours: Int? = channelEpgToChannel[show.channelEpg]?.replayableHours

                                val isAdultMovie: Boolean = (show.showAge >= 16)
                                val isMovieEndingSoon: Boolean = show.bookmarkTime > undesiredBookmarkLength
                                val isMovieTooShort: Boolean = show.bookmarkTime < desiredBookmarkLength
                                val isMovieOnReplayChannel: Boolean = replayableHours == 0
                                val isMovieRecorded: Boolean = recordings?.contains(show.id) ?: false

                                // Order matters: the age, near-end and too-short checks reject
                                // first. A show is then kept if it is recorded, or if
                                // replayableHours is not 0 and isAllowedToBeReplayed accepts it.
                                // For example, showAge 12, bookmarkTime 600, duration 3,600,000,
                                // replayableHours 0 and not recorded gives false.
                                when {
                                    isAdultMovie -> false
                                    isMovieEndingSoon -> false
                                    isMovieTooShort -> false
                                    (!isMovieOnReplayChannel && show.isAllowedToBeReplayed(replayableHours)) || isMovieRecorded -> true
                                    else -> false
                                }
                            }
                        /**
                         * Publish bookmarks
                         */
                        shows.postValue(filteredBookmarks.toMutableList())
                        Timber.d("BookmarkRepository: ${filteredBookmarks.size} bookmarks shows loaded")
                    }
                }
            } catch (e: Exception) {
                // Failures are only logged, and the previously published list stays in place.
                Timber.e("BookmarkRepository: ${e.message}")
            }
            loading.set(false)
        }
    }

    /**
     * Removes a show for LOCAL/BACKEND criteria
     */
    fun removeShow(showId: String) {
        // Edits the current list in place, and refresh re-emits it so observers see the change.
        // Nothing happens to the data when no list has been loaded yet.
        shows.value?.removeAll { it.id == showId }
        this.refresh()
    }

    /**
     * Force the bookmark repository to update data with a new bookmark
     */
    fun updateBookmark(context: Context, showToBookmark: MediaAsset, bookmarkTime: Int) {
        /*
         * Help to check if the user wants to add a new show or not
         */
        val desiredShowToBookmark: ShowWatchNext? = this.shows.value?.find { it.id == showToBookmark.id }
        // Applies the same length rules as the load filter, but uses the EPG duration: the
        // bookmark must be at least 20 s and not past 90% of the duration.
        val isBookmarkDesired: Boolean = (
            bookmarkTime >= 20 /* must be at least 20 seconds for the movie to be considered to bookmarks */
                &&
                bookmarkTime <= showToBookmark.getEpgDuration() * 0.9 / 1000 /* movie should not be near ending */
            )
        // A desired bookmark adds a new entry or updates an existing one. An undesired one only
        // drops an existing entry.
        if (isBookmarkDesired) {
            if (desiredShowToBookmark == null) {
                // Shows with minAge 16 or more are never added, matching the age rule in
                // loadShows.
                if (bookmarkTime == 0 || showToBookmark.minAge >= 16) {
                    return
                }
                val newShowToBookmark = ShowWatchNext()
                newShowToBookmark.showId = showToBookmark.id
                newShowToBookmark.channelEpg = showToBookmark.channelEpg
                newShowToBookmark.showStartTime = showToBookmark.startTime
                newShowToBookmark.showEndTime = showToBookmark.endTime
                newShowToBookmark.showTitle = showToBookmark.title
                newShowToBookmark.showSerieId = showToBookmark.serieId
                newShowToBookmark.showSerieSeason = showToBookmark.serieSeason
                newShowToBookmark.showSerieEpNum = showToBookmark.serieEpNum
                newShowToBookmark.showCategoryId = showToBookmark.categoryId
                newShowToBookmark.showAge = showToBookmark.minAge
                // Relies on settings having been set through getInstance.
                newShowToBookmark.updateWatchNextField(context, settings.getPackagename())
                newShowToBookmark.bookmarkTime = bookmarkTime
                newShowToBookmark.lastUpdateTime = Clock.timer.now()
                // The new show is kept only when a list has already been loaded; otherwise it is
                // discarded.
                this.shows.value?.add(newShowToBookmark)
                Timber.d("BookmarkRepository: Add show ${newShowToBookmark.showTitle} with bookmark $bookmarkTime - TOTAL is ${this.shows.value?.size}")
            } else if (bookmarkTime == 0) {
                this.shows.value?.remove(desiredShowToBookmark)
                Timber.d("BookmarkRepository: Remove show ${desiredShowToBookmark.showTitle} - TOTAL is ${this.shows.value?.size}")
            } else {
                desiredShowToBookmark.bookmarkTime = bookmarkTime
                desiredShowToBookmark.lastUpdateTime = Clock.timer.now()
                Timber.d("BookmarkRepository: Update show ${desiredShowToBookmark.showTitle} with bookmark $bookmarkTime - TOTAL is ${this.shows.value?.size}")
            }
        } else {
            desiredShowToBookmark?.let {
                this.shows.value?.remove(it)
                Timber.d("BookmarkRepository: Remove 'undesired' show ${it.showTitle} - TOTAL is ${this.shows.value?.size}")
            }
        }
        /**
         * Publish bookmark
         */
        this.refresh()
    }

    /**
     * Force the value to be emitted even if no data have been changed
     */
    private fun refresh() {
        // Assigning the same list makes observers fire even though the reference is unchanged. It
        // uses setValue, so unlike the postValue in loadShows it must run on the main thread.
        shows.value = shows.value
    }

    /**
     * A reload is due once more than 10000 Clock.timer units have passed since the last successful
     * load.
     */
    private fun isReloadDue() = lastLoadTime + 10000L < Clock.timer.now()
}
