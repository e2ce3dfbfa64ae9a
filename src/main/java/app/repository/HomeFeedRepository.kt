/*
 * Holds the ordered list of home-screen feeds, each a feed id with an optional argument and a
 * position, and persists it as Gson JSON through the app's PrefSettingsManager. init or load fills
 * the list, either from the stored JSON (then migrated, sorted and filtered for the device type)
 * or from a built-in default set chosen by device type and profile permissions. addFeed,
 * removeFeed and toggleFeed change the list, renumber positions and call save, which writes the
 * JSON and can also push a backup through BackupHelper. Every writer sets needsReload; only init
 * clears it.
 */
package app.repository

import android.content.Context
import android.os.Build
import app.common.CommonApplication
import app.util.BackupHelper
import ch.talronor.tv.entities.local.BackendSettings
import ch.talronor.tv.entities.local.HomeFeed
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.flow.first
import app.logging.Logger
import app.profile.ProfileRepository
import app.services.PrefSettingsManager

/**
 * One shared instance comes from getInstance, which also refreshes settings on every call.
 */
class HomeFeedRepository {
    /**
     * Read by load, save and invalidate; accessing it before getInstance has run throws
     * UninitializedPropertyAccessException.
     */
    lateinit var settings: BackendSettings
    /**
     * Set true by save, invalidate and restoreFeeds and reset only by init, so it stays true after
     * any change until the next init.
     */
    var needsReload = false

    /**
     * Returns the backing list itself, not a copy, so callers see later edits; load and the Gson
     * branch replace the list object, and references taken earlier then go stale.
     */
    fun getFeeds(): List<HomeFeed> {
        return feeds
    }

    private var feeds: MutableList<HomeFeed> = mutableListOf()

    /**
     * Renumbers positions from 0 in list order, so feeds[i].position always equals i after an add
     * or remove.
     */
    private fun updatePositions() {
        for (i in feeds.indices) {
            feeds[i].position = i
        }
    }

    /**
     * Duplicates are ignored: a feed counts as present when both id and arg match. The new entry
     * gets Int.MAX_VALUE and is then renumbered; with three feeds it ends at position 3, last.
     */
    suspend fun addFeed(context: Context, feedId: Int, arg: String?) {
        Logger.info("HomeFeedRepository: addFeed $feedId  $arg")
        if (indexOf(feedId, arg) == -1) {
            feeds.add(HomeFeed(feedId, Int.MAX_VALUE, arg))
            updatePositions()
            save(context)
        }
    }

    fun indicesOfFeedId(feedId: Int): List<Int> {
        // Returns every index with this id regardless of arg, e.g. [105 "0", 104, 105 "5"] gives
        // [0, 2].
        return feeds.map { it.feedId }.withIndex().filter { it.value == feedId }.map { it.index }
    }

    suspend fun checkIfRecChannelUninstalledAndRemove(context: Context) {
        // No recommendation feeds exist anyway. Skip
        if (!hasFeed(112)) return

        var persistentRecChannels = RecChannelRepository.getOrCreate().loadRecChannels(context)
        // Iterates over a copy because removeFeed mutates feeds. A feed 112 is removed when no
        // stored channel id equals its arg parsed as a Long; a null arg never matches, so such a
        // feed is always removed.
        feeds.toList().forEach { feed ->
            if (feed.feedId == 112 && persistentRecChannels.none { channel ->
                    val arg = feed.arg
                    arg != null && channel.id == arg.toLong()
                }) {
                Logger.warn(
                    "HomeFeedRepository: Remove feed ${feed.feedId} - ${feed.arg} because it " +
                            "doesn't exist anymore in recommendation channels."
                )
                // Each removal runs in its own beginBackup/endBackup pair, and removeFeed's save
                // pushes the home feeds into that session.
                BackupHelper.getInstance().apply {
                    beginBackup(context)
                    removeFeed(context, feed.feedId, feed.arg)
                    endBackup(context)
                }
            }
        }
    }

    fun hasFeed(feedId: Int): Boolean {
        return feeds.map { it.feedId }.contains(feedId)
    }

    /**
     * Matches both id and arg; the first match wins, and -1 is returned when there is none.
     */
    fun indexOf(feedId: Int, arg: String?): Int {
        feeds.forEachIndexed { idx, feed ->
            if (feed.feedId == feedId && feed.arg == arg) {
                return idx
            }
        }
        // Not found
        return -1
    }

    /**
     * Matches the id alone and ignores arg, so for several 105 feeds it returns the first.
     */
    fun indexOfFeedId(feedId: Int): Int {
        feeds.forEachIndexed { idx, feed ->
            if (feed.feedId == feedId) {
                return idx
            }
        }
        // Not found
        return -1
    }

    /**
     * load must finish before needsReload is cleared; load's own save calls set it to true along
     * the way.
     */
    suspend fun init(context: Context, isATV: Boolean) {
        Logger.info("HomeFeedRepository: init")
        load(context, isATV)
        needsReload = false
    }

    /**
     * Writes null as the stored home value and empties the list; load takes the defaults branch
     * when the stored value it reads is null.
     */
    suspend fun invalidate(context: Context, withBackup: Boolean) {
        Logger.info("HomeFeedRepository: Invalidate feeds")
        (context.applicationContext as CommonApplication).backendSettings.getPsm().updateHome(
            null
        )
        feeds.clear()
        needsReload = true
        // Without a backup only the local state is cleared; otherwise the home feeds for the
        // current device type are also cleared inside a backup session.
        if (!withBackup) return

        BackupHelper.getInstance().apply {
            beginBackup(context)
            clearHomeFeeds(settings.isATV)
            endBackup(context)
        }
    }

    suspend fun load(context: Context, isATV: Boolean) {
        Logger.info("HomeFeedRepository: load")
        val persistentStore =
            (context.applicationContext as CommonApplication).backendSettings.getPsm()
        // Reads only the first value the home flow emits, which is the stored JSON or null.
        val mannyTokenKey = persistentStore.home.first()
        if (mannyTokenKey == null) {
            // Loading defaults
            var idx = 1
            Logger.info("HomeFeedRepository: Default loading (isATV=$isATV)")
            feeds.clear()
            if (isATV) {
                feeds.apply {
                    add(HomeFeed(101, idx))
                    idx++
                    if (settings.isLauncher) {
                        add(HomeFeed(109, idx))
                        idx++
                    }
                    // Each permission check fetches the profile again; a null profile skips that
                    // feed as if the permission were missing.
                    ProfileRepository.getInstance(context).getProfile()?.let {
                        if (it.hasExplorePermission()) {
                            add(HomeFeed(105, idx, "0"))
                            idx++
                        }
                    }
                    ProfileRepository.getInstance(context).getProfile()?.let {
                        if (it.hasExplorePermission()) {
                            add(HomeFeed(115, idx))
                            idx++
                        }
                    }
                    ProfileRepository.getInstance(context).getProfile()?.let {
                        if (it.hasVodPermission()) {
                            add(HomeFeed(108, idx))
                            idx++
                        }
                    }
                    add(HomeFeed(104, idx))
                    idx++
                    ProfileRepository.getInstance(context).getProfile()?.let {
                        if (it.hasRecordingsPermission()) {
                            add(HomeFeed(103, idx))
                            idx++
                        }
                    }
                    ProfileRepository.getInstance(context).getProfile()?.let {
                        if (it.hasExplorePermission()) {
                            add(HomeFeed(105, idx, "5"))
                            idx++
                        }
                    }
                    ProfileRepository.getInstance(context).getProfile()?.let {
                        if (it.hasMysportsPermission()) {
                            add(HomeFeed(106, idx))
                            idx++
                        }
                    }
                    // The post-increment gives 111 the current idx and 110 the next one.
                    add(HomeFeed(111, idx++))
                    add(HomeFeed(110, idx++))
                }
            } else {
                feeds.apply {
                    add(HomeFeed(101, idx))
                    idx++
                    add(HomeFeed(102, idx))
                    idx++
                    add(HomeFeed(104, idx))
                    idx++
                    add(HomeFeed(115, idx))
                    idx++
                    ProfileRepository.getInstance(context).getProfile()?.let {
                        if (it.hasRecordingsPermission()) {
                            add(HomeFeed(103, idx))
                            idx++
                        }
                    }
                    ProfileRepository.getInstance(context).getProfile()?.let {
                        if (it.hasExplorePermission()) {
                            add(HomeFeed(105, idx, "0"))
                            idx++
                        }
                    }
                    ProfileRepository.getInstance(context).getProfile()?.let {
                        if (it.hasExplorePermission()) {
                            add(HomeFeed(105, idx, "5"))
                            idx++
                        }
                    }
                    ProfileRepository.getInstance(context).getProfile()?.let {
                        if (it.hasMysportsPermission()) {
                            add(HomeFeed(106, idx))
                            idx++
                        }
                    }
                    add(HomeFeed(111, idx++))
                    add(HomeFeed(110, idx++))
                }
            }
            // Saved without a backup, so the defaults are stored locally but not pushed to
            // BackupHelper.
            save(context, false)
        } else {
            val type = object : TypeToken<List<HomeFeed>>() {}.type
            // The Gson result is cast to a MutableList so that the migration, sort and removeAll
            // below can change it in place.
            feeds = Gson().fromJson(mannyTokenKey, type) as MutableList<HomeFeed>
            // Migrate old feeds 105 with arg == null to arg == "0"
            feeds.indexOfFirst { it.feedId == 105 && it.arg == null }
                .takeIf { it != -1 }?.let {
                    Logger.info("HomeFeedRepository: Migrate old arg=null to arg='0'")
                    feeds[it].arg = "0"
                    save(context, false)
                }
            // Stored positions decide the order; the list is not renumbered here, so positions
            // keep whatever values were saved.
            if (feeds.size > 1) {
                feeds.sortWith(PositionComparator())
            }
            // Handle views that are not allowed on TV/Phone now
            feeds.removeAll(FeedVisibilityFilter(isATV))

            // The uninstall check runs only when running as a launcher and on API level N or
            // newer.
            if (settings.isLauncher && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                checkIfRecChannelUninstalledAndRemove(context)
            }
        }
    }

    suspend fun removeFeed(context: Context, feedId: Int, arg: String?) {
        Logger.info("HomeFeedRepository: removeFeed $feedId - $arg")
        // Nothing is changed or saved when no feed matches both id and arg.
        val idx = indexOf(feedId, arg)
        if (idx != -1) {
            feeds.removeAt(idx)
            updatePositions()
            save(context)
        }
    }

    /**
     * Replaces the list as given, with no renumbering and no backup push, and writes it straight
     * to the passed store.
     */
    suspend fun restoreFeeds(persistentStore: PrefSettingsManager, feeds: List<HomeFeed>) {
        this.feeds.clear()
        this.feeds.addAll(feeds)
        persistentStore.updateHome(Gson().toJson(this.feeds))
        needsReload = true
    }

    /**
     * putToBackup defaults to true, so addFeed and removeFeed also update the backup; load passes
     * false.
     */
    suspend fun save(context: Context, putToBackup: Boolean = true) {
        // Save
        Gson().toJson(feeds).also {
            (context.applicationContext as CommonApplication).backendSettings.getPsm().updateHome(
                it
            )
        }
        needsReload = true
        if (putToBackup) {
            BackupHelper.getInstance().apply {
                putHomeFeeds(context, settings.isATV)
            }
        }
    }

    /**
     * Adds the feed if it is absent and removes it if present, each time inside a backup session
     * that the nested save writes into.
     */
    suspend fun toggleFeed(context: Context, feedId: Int, arg: String?) {
        Logger.info("HomeFeedRepository: toggleFeed $feedId - $arg")
        if (indexOf(
                feedId,
                arg
            ) == -1
        ) {
            BackupHelper.getInstance().beginBackup(context)
            addFeed(context, feedId, arg)
            BackupHelper.getInstance().endBackup(context)
        } else {
            BackupHelper.getInstance().beginBackup(context)
            removeFeed(context, feedId, arg)
            BackupHelper.getInstance().endBackup(context)
        }
    }

    /**
     * Used with removeAll, so returning true means the feed is removed; TV devices check
     * fullFeedList and other devices check limitedFeedList.
     */
    private class FeedVisibilityFilter(private val isATV: Boolean) : (HomeFeed) -> Boolean {
        override fun invoke(feed: HomeFeed): Boolean {
            return if (isATV) {
                !fullFeedList.contains(feed)
            } else {
                !limitedFeedList.contains(feed)
            }
        }
    }

    /**
     * Orders feeds by ascending position; equal positions keep their relative order because
     * sortWith is stable.
     */
    private class PositionComparator : Comparator<HomeFeed> {
        override fun compare(o1: HomeFeed, o2: HomeFeed): Int {
            return o1.position.compareTo(o2.position)
        }
    }

    companion object {
        /**
         * Feeds allowed on TV devices; entries carry only an id.
         */
        val fullFeedList = listOf(
            HomeFeed(101),
            HomeFeed(109),
            HomeFeed(105),
            HomeFeed(108),
            HomeFeed(104),
            HomeFeed(115),
            HomeFeed(103),
            HomeFeed(106),
            HomeFeed(107),
            HomeFeed(102),
            HomeFeed(110),
            HomeFeed(111),
            HomeFeed(112),
            HomeFeed(100),
            HomeFeed(113),
            HomeFeed(114),
        )

        /**
         * Feeds allowed on non-TV devices; it lacks 109, 108, 107, 112 and 100 from the TV list.
         */
        val limitedFeedList = listOf(
            HomeFeed(101),
            HomeFeed(114),
            HomeFeed(105),
            HomeFeed(104),
            HomeFeed(115),
            HomeFeed(103),
            HomeFeed(106),
            HomeFeed(102),
            HomeFeed(110),
            HomeFeed(111),
            HomeFeed(113),
        )

        @Volatile
        private var instance: HomeFeedRepository? = null

        fun getInstance(context: Context?): HomeFeedRepository {
            instance ?: synchronized(HomeFeedRepository::class.java) {
                instance ?: HomeFeedRepository().also { instance = it }
            }
            instance?.settings = (context?.applicationContext as CommonApplication).backendSettings
            return instance!!
        }
    }
}
