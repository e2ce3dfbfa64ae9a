/*
 * Builds and maintains a home screen of horizontal content rows inside one ConstraintLayout, one
 * row per feed in HomeFeedRepository's feed list. initHomeFeeds tears down any previous rows,
 * creates an icon, title, optional see-all button, grid and presenter for each feed, then
 * subscribes to HomeViewModel LiveData. Each emission is filtered, usually capped at 20 items and
 * pushed into the matching row adapter by feed id, and rows without data are hidden. Row lookups
 * depend on homeFeedLayouts keeping the same order as the feed list. A main-thread Handler redraws
 * the live rows every 30 seconds while the screen is shown, and onHidden and onShown stop and
 * restart it along with the view model's auto-refresh.
 */
package soldevik

import android.app.AlertDialog
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.viewModels
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import app.download.BaseKeyFragment
import app.home.HomeViewModel
import app.listeners.CardListener
import app.logging.Logger
import app.presenters.EventCardPresenter
import app.presenters.LiveShowCardPresenter
import app.presenters.ShowCardPresenter
import app.presenters.ShowPresenter
import app.profile.ProfileRepository
import app.repository.BookmarkRepository
import app.repository.ExtrasRepository
import app.repository.HomeFeedRepository
import app.repository.ParentalControlRepository
import app.repository.PeopleRepository
import app.services.MatomoService
import app.util.CommonUtils
import app.util.HomeRowFactory
import app.util.ShowFilters
import app.util.Utils
import ch.talronor.tv.entities.local.HomeFeed
import ch.talronor.tv.entities.local.HomeFeedLayout
import ch.talronor.tv.entities.remote.Extras
import ch.talronor.tv.entities.remote.Show
import ch.talronor.tv.entities.remote.ShowEvent
import ch.talronor.tv.entities.remote.ShowExploreCategory
import ch.talronor.tv.entities.remote.ShowLive
import ch.talronor.tv.entities.remote.ShowMore
import ch.talronor.tv.entities.remote.ShowPeople
import ch.talronor.tv.entities.remote.ShowSerie
import ch.talronor.tv.entities.remote.ShowWatchNext
import ch.talronor.tv.ui.MainActivity
import com.talronor.player.R
import kotlinx.coroutines.launch

class HomeFragment : BaseKeyFragment() {

    /**
     * Bound to the main looper, so the periodic refresh Runnable always touches views on the UI
     * thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val viewModel: HomeViewModel by viewModels()

    /**
     * View id of the most recently built grid row. The next row's icon is anchored below it. It is
     * null while the first row is built, so that row anchors to the top.
     */
    private var lastGridViewId: Int? = null
    /**
     * Set by initHomeFeeds and cleared only by resetState. onInitialDataLoaded uses it to build
     * the feeds at most once, and onViewCreated and onShown use it to decide whether rows already
     * exist to rebuild or refresh.
     */
    private var initialized = false

    private lateinit var homeFeedGenerator: HomeRowFactory
    /**
     * One entry per feed, in feed-list order, so an index from feedState.indexOfFeedId or
     * indicesOfFeedId selects the matching views and presenter.
     */
    private val homeFeedLayouts = arrayListOf<HomeFeedLayout>()

    /**
     * Stays null until the first initHomeFeeds. A non-null value means rows were built and must be
     * torn down before rebuilding.
     */
    private var feedState: HomeFeedRepository? = null
    /**
     * Latest extras from the view model. Kept even while detached so the recording sort and
     * long-press playback can use the newest bookmarks.
     */
    private var extras: Extras? = null

    private lateinit var homeConstraintLayout: ConstraintLayout
    private var personalizeButton: Button? = null
    /**
     * The pending refresh tick, kept so cancelRefresh can remove it from the handler.
     */
    private var refreshRunnable: Runnable? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Logger.log("HomeFragment: onCreateView")
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    /**
     * On a recreated view, rows are rebuilt only for a subscribed profile whose feeds were built
     * before. The first build instead goes through onInitialDataLoaded.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        homeConstraintLayout = view.findViewById(R.id.home_constraintlayout)

        // The new layout starts empty, so any previously built rows would otherwise be missing
        // from it.
        if (ProfileRepository.getInstance(context).hasSubscription()) {
            if (initialized) {
                lifecycleScope.launch { initHomeFeeds() }
            }
        }
    }

    /**
     * The refresh tick is cancelled before the isAdded check, so a pending tick is removed even
     * when the fragment is already detached.
     */
    override fun onHidden() {
        cancelRefresh() // cancel periodic refreshes
        if (!isAdded) {
            return
        }

        viewModel.stopAutoRefresh() // cancel any background auto-refresh

        super.onHidden()
    }

    /**
     * Restarts the periodic live-row refresh and the view model's auto-refresh when the screen is
     * shown again. It also rebuilds every row if another part of the app set needsReload while the
     * screen was hidden.
     */
    override fun onShown() {
        super.onShown()

        if (!isAdded) {
            return
        }

        if (initialized) {
            scheduleRefresh()
        }

        viewModel.startLiveAutoRefresh(true) // schedule auto-refresh

        // reload feeds if a reload was requested
        if (isAdded && HomeFeedRepository.getInstance(requireContext()).needsReload) {
            lifecycleScope.launch { initHomeFeeds() }
        }
    }

    /**
     * Clears the built-once flag and the feed state, so the next onInitialDataLoaded rebuilds
     * everything from scratch rather than tearing down old rows.
     */
    fun resetState() {
        initialized = false
        feedState = null
    }

    /**
     * Rebuilds the whole screen. The order is teardown, repository init, row creation, observer
     * registration, then the personalize button. Observers must come after the rows, because their
     * callbacks index into homeFeedLayouts.
     */
    suspend fun initHomeFeeds() {
        // safety check
        if (!isAdded) {
            return
        }

        // clear reload flag first
        HomeFeedRepository.getInstance(context).needsReload = false

        initialized = true

        // tear down previous state
        if (feedState != null) {
            // Old observers are removed first, so none of their callbacks write into layouts that
            // are about to be cleared.
            unobserveData()
            cancelRefresh()

            for (item in homeFeedLayouts) {
                item.removeView(homeConstraintLayout)
            }

            personalizeButton?.let { homeConstraintLayout.removeView(it) }
            homeFeedLayouts.clear()
        }

        // load repository for active feed config
        feedState = HomeFeedRepository.getInstance(requireContext())
        feedState?.init(requireContext(), false)

        // build rows
        buildFeedRows()

        // observe viewmodel data
        observeData()

        // add "personalize" button
        val inflater = LayoutInflater.from(context)
        // Inflated with attachToRoot false, so that it gets ConstraintLayout.LayoutParams before
        // the explicit addView below.
        personalizeButton = inflater.inflate(
            R.layout.view_button_home_personalize,
            homeConstraintLayout,
            false
        ) as Button

        personalizeButton?.setOnClickListener { onPersonalizeClicked(it) }
        homeConstraintLayout.addView(personalizeButton)

        // position under the first row
        val params = personalizeButton?.layoutParams as ConstraintLayout.LayoutParams?
        params?.apply {
            // Zero is ConstraintLayout's parent id, so the button's start edge is aligned with the
            // parent's start.
            startToStart = 0
            topMargin = resources.getDimension(R.dimen.home_vertical_margin).toInt() * 2
            bottomMargin = resources.getDimension(R.dimen.home_vertical_margin).toInt()
            marginStart = resources.getDimension(R.dimen.home_horizontal_margin).toInt()
            // Anchors the button below the first row's grid, or below the layout itself if that
            // grid has no id.
            topToBottom = homeFeedLayouts.first().horizontalGridView?.id ?: homeConstraintLayout.id
        }

        personalizeButton?.layoutParams = params
    }

    /**
     * Runs on every profile emission. It re-reads the title of each row with feed id 105 and
     * writes it into that row's title view, then marks the activity UI as ready and calls
     * onInitialDataLoaded.
     */
    private fun updateTitles() {
        if (!isAdded) {
            return
        }

        feedState?.getFeeds()
            ?.filter { it.feedId == 105 }
            ?.forEach { feed ->
                val title = homeFeedLayouts[feedState!!.indexOf(feed.feedId, feed.arg)].titleTextView
                title?.text = feed.getTitle(requireContext())
            }

        (activity as MainActivity).isUiReady = true
        // This call returns at once while initialized is true, so it only starts a build after
        // resetState.
        onInitialDataLoaded()
    }

    /**
     * A new factory is created and the anchor reset on every build, so the first new row is placed
     * at the top and the rest stack below it in feed order.
     */
    private fun buildFeedRows() {
        homeFeedGenerator = HomeRowFactory(requireContext())
        lastGridViewId = null

        feedState?.getFeeds()?.forEach { feed ->
            generateFeed(feed)
        }
    }

    /**
     * Every observer checks with hasFeed that its feed is still configured before binding, so
     * emissions for feeds that are absent are ignored.
     */
    private fun observeData() {
        viewModel.liveShows.observe(viewLifecycleOwner) { liveShows ->
            if (feedState?.hasFeed(101) == true || feedState?.hasFeed(114) == true || feedState?.hasFeed(102) == true) {
                bindLiveShows(liveShows)
            }
        }

        viewModel.showsByCategory.observe(viewLifecycleOwner) { showsByCategory ->
            if (feedState?.hasFeed(105) == true) {
                bindSeriesLists(showsByCategory)
            }
        }

        viewModel.shows.observe(viewLifecycleOwner) { shows ->
            if (feedState?.hasFeed(103) == true || feedState?.hasFeed(113) == true) {
                bindRecordings(shows)
            }
        }

        viewModel.favoriteShows.observe(viewLifecycleOwner) { favoriteShows ->
            if (feedState?.hasFeed(110) == true) {
                bindStartedShows(favoriteShows)
            }
        }

        viewModel.genres.observe(viewLifecycleOwner) { names ->
            if (feedState?.hasFeed(111) == true) {
                bindPeople(names)
            }
        }

        viewModel.events.observe(viewLifecycleOwner) { events ->
            if (feedState?.hasFeed(106) == true) {
                bindMySportsEvents(events)
            }
        }

        // A mySports emission only redraws the row's existing cards. It does not rebuild the event
        // list.
        viewModel.mySports.observe(viewLifecycleOwner) {
            if (feedState?.hasFeed(106) == true) {
                refreshMySportsRow()
            }
        }

        viewModel.getWatchNextShows().observe(viewLifecycleOwner) { watchNext ->
            if (feedState?.hasFeed(104) == true) {
                bindWatchNext(watchNext)
            }
        }

        viewModel.exploreCategories.observe(viewLifecycleOwner) { categories ->
            if (feedState?.hasFeed(115) == true) {
                bindExploreCategories(categories)
            }
        }

        // title refresh on profile change
        viewModel.profile.observe(viewLifecycleOwner) {
            // Updating titles on a profile emission is also how updateTitles reaches
            // onInitialDataLoaded.
            updateTitles()
        }

        // extras refresh
        viewModel.extras.observe(viewLifecycleOwner) { newExtras ->
            applyExtras(newExtras)
        }

        // refresh all rows when the unlocked age changes
        val prefManager = ParentalControlRepository.obtain(requireContext())
        prefManager.unlockedAge
            .observe(viewLifecycleOwner) {
                // Cards are redrawn across all rows, so their presenters can re-apply the newly
                // unlocked age.
                refreshAllRows()
            }

        // Started here so the live-row tick begins as soon as the observers are in place.
        scheduleRefresh()
    }

    /**
     * Mirrors observeData. It also removes observers from counts and recordings, which observeData
     * does not register here.
     */
    private fun unobserveData() {
        // detach ui observers from the viewmodel
        viewModel.liveShows.removeObservers(viewLifecycleOwner)
        viewModel.showsByCategory.removeObservers(viewLifecycleOwner)
        viewModel.shows.removeObservers(viewLifecycleOwner)
        viewModel.favoriteShows.removeObservers(viewLifecycleOwner)
        viewModel.genres.removeObservers(viewLifecycleOwner)
        viewModel.events.removeObservers(viewLifecycleOwner)
        viewModel.mySports.removeObservers(viewLifecycleOwner)
        viewModel.counts.removeObservers(viewLifecycleOwner)
        viewModel.recordings.removeObservers(viewLifecycleOwner)
        viewModel.getWatchNextShows().removeObservers(viewLifecycleOwner)
        viewModel.exploreCategories.removeObservers(viewLifecycleOwner)
        viewModel.profile.removeObservers(viewLifecycleOwner)
        viewModel.extras.removeObservers(viewLifecycleOwner)
        ParentalControlRepository.obtain(requireContext()).unlockedAge.removeObservers(viewLifecycleOwner)
    }

    /**
     * Watch-next items are ordered newest update first and are not capped at 20. The full list
     * size is passed as the total.
     */
    private fun bindWatchNext(watchNext: List<ShowWatchNext>?) {
        val hasData = watchNext.isNullOrEmpty().not() && feedState?.hasFeed(104) == true
        setRowVisibility(104, hasData)

        if (!isAdded || !hasData) {
            return
        }

        // Skipped while a reload is pending, because initHomeFeeds will replace this row.
        if (HomeFeedRepository.getInstance(requireContext()).needsReload) {
            return
        }

        val items = watchNext?.sortedByDescending { it.lastUpdateTime }
        CommonUtils.updateFeedAdapter(homeFeedLayouts, feedState?.indexOfFeedId(104), items, watchNext?.size, false)
    }

    /**
     * Several series rows can exist, each keyed by its feed arg, which is used as a category key
     * into the map. Example: a category with 35 started shows fills its row with the first 20 and
     * reports 35 as the total.
     */
    private fun bindSeriesLists(showsByCategory: Map<String, List<Show>>) {
        val fs = feedState ?: return

        fs.indicesOfFeedId(105).forEach { idx ->
            val feed = fs.getFeeds()?.get(idx) ?: return
            val key = feed.arg ?: return

            val filtered = showsByCategory[key]?.filter { it.isStarted() }
            val items = filtered?.take(20)

            val hasData = items.isNullOrEmpty().not()
            // Visibility is set per index rather than per feed id, so each series row can be
            // hidden on its own.
            setRowIndexVisibility(idx, hasData)

            if (hasData) {
                CommonUtils.updateFeedAdapter(homeFeedLayouts, idx, items, filtered?.size)
            }
        }
    }

    /**
     * Wraps the first 20 names as people cards. The count of all names is passed as the total.
     */
    private fun bindPeople(names: List<String>?) {
        val vals = ArrayList<ShowPeople>()
        names?.take(20)?.forEach { vals.add(ShowPeople(it)) }

        var validState = false
        if (!vals.isEmpty() && feedState?.hasFeed(111) == true) {
            validState = true
        }

        setRowVisibility(111, validState)

        if (!isAdded || !validState || HomeFeedRepository.getInstance(requireContext()).needsReload) {
            return
        }

        CommonUtils.updateFeedAdapter(homeFeedLayouts, feedState?.indexOfFeedId(111), vals, names?.size)
    }

    /**
     * Shows the first 20 explore categories, with the size of the full list as the total.
     */
    private fun bindExploreCategories(categories: List<ShowExploreCategory>?) {
        val hasData = categories.isNullOrEmpty().not() && feedState?.hasFeed(115) == true
        setRowVisibility(115, hasData)

        if (!isAdded || !hasData) {
            return
        }

        if (HomeFeedRepository.getInstance(requireContext()).needsReload) {
            return
        }

        val items = categories?.take(20)
        CommonUtils.updateFeedAdapter(homeFeedLayouts, feedState?.indexOfFeedId(115), items, categories?.size)
    }

    /**
     * The row is shown only when the profile has the mysports permission and at least one event is
     * current or not yet ended.
     */
    private fun bindMySportsEvents(events: List<ShowEvent>?) {
        var hasContent: Boolean
        val profile = ProfileRepository.getInstance(context).getProfile()

        // mysports feature gate
        hasContent = profile != null && profile.hasMysportsPermission()

        val combined = ArrayList<ShowEvent>()
        // Order: current events first, then upcoming National League events by start time, then
        // all other upcoming events by start time. Example: a current match, a National League
        // game at 20:00 and another league's game at 18:00 come out in that order.
        events?.let { all ->
            // current
            combined.addAll(all.filter { it.isCurrent() })

            // not ended, national league
            combined.addAll(
                all.filter { it.eventLeague == "National League" && !it.isEnded() && !it.isCurrent() }
                    .sortedBy { it.showStartTime }
            )

            // not ended, others
            combined.addAll(
                all.filter { it.eventLeague != "National League" && !it.isEnded() && !it.isCurrent() }
                    .sortedBy { it.showStartTime }
            )
        }

        hasContent = hasContent && combined.isNotEmpty()
        // The first 20 events are shown, and the combined count is passed as the total.
        val values = combined.take(20)

        var visible = false
        if (hasContent && values.isNotEmpty()) {
            visible = feedState?.hasFeed(106) == true
        }

        setRowVisibility(106, visible)

        if (visible) {
            CommonUtils.updateFeedAdapter(homeFeedLayouts, feedState?.indexOfFeedId(106), values, combined.size)
        }
    }

    /**
     * Indexes with -1 treated as absent. The redraw lets cards re-render from the updated sports
     * selection.
     */
    private fun refreshMySportsRow() {
        val idx = feedState?.indexOfFeedId(106) ?: -1
        if (idx != -1) {
            homeFeedLayouts[idx].horizontalGridView?.adapter?.notifyDataSetChanged()
        }
    }

    /**
     * Takes shows that have started, up to 20. The total passed is the size of the unfiltered
     * list.
     */
    private fun bindStartedShows(shows: List<Show>?) {
        val startedShows = shows?.filter { it.isStarted() }
        val vals = startedShows?.take(20)
        var visible = false

        if (!vals.isNullOrEmpty() && feedState?.hasFeed(110) == true) {
            visible = true
        }

        setRowVisibility(110, visible)

        if (!isAdded || !visible) {
            return
        }

        if (HomeFeedRepository.getInstance(requireContext()).needsReload) {
            return
        }

        CommonUtils.updateFeedAdapter(homeFeedLayouts, feedState?.indexOfFeedId(110), vals, shows?.size)
    }

    /**
     * One emission drives two rows: started recordings sorted with ShowFilters using the current
     * extras, and recordings that expire soon.
     */
    private fun bindRecordings(shows: List<Show>?) {
        val hasData = shows.isNullOrEmpty() == false

        // feature 103: started recordings
        if (feedState?.hasFeed(103) == true) {
            val data = shows?.filter { it.isStarted() }?.toMutableList() ?: ArrayList()

            // apply filters
            ShowFilters.sortShows(2, data, extras)

            val vals = data.take(20)
            var visible = false
            if (hasData && vals.isNotEmpty()) {
                visible = feedState?.hasFeed(103) == true
            }

            setRowVisibility(103, visible)

            if (visible) {
                CommonUtils.updateFeedAdapter(homeFeedLayouts, feedState?.indexOfFeedId(103), vals, shows?.size)
            }
        }

        // feature 113: almost expired recordings
        if (feedState?.hasFeed(113) == true) {
            // The filtered list is reversed before taking 20, so the last 20 matching shows are
            // taken, in reverse order.
            val vals = shows?.filter { it.recordingSoonExpired(requireContext()) }?.reversed()?.take(20)
            var visible = false

            if (hasData && vals.isNullOrEmpty().not()) {
                visible = feedState?.hasFeed(113) == true
            }

            setRowVisibility(113, visible)

            if (visible) {
                CommonUtils.updateFeedAdapter(homeFeedLayouts, feedState?.indexOfFeedId(113), vals, shows?.size)
            }
        }
    }

    /**
     * The same live list feeds three rows. Only 101 is reordered. Rows 114 and 102 keep the
     * emitted order.
     */
    private fun bindLiveShows(liveShows: List<ShowLive>?) {
        val hasData = liveShows.isNullOrEmpty().not()

        // feature 101: live now (channel playtime desc, shows aged 18+ count as 0)
        run {
            // Sorts by channel playtime, highest first, and counts shows rated 18 or older as 0.
            // Example: a 12-rated show with playtime 500 comes before an 18-rated show with
            // playtime 900, because the latter counts as 0.
            val vals = liveShows
                ?.sortedWith { a, b ->
                    val ageA = if (a.showAge < 18) a.channelPlaytime else 0
                    val ageB = if (b.showAge < 18) b.channelPlaytime else 0

                    compareValues(ageB, ageA)
                }
                ?.take(20)

            var visible = false
            if (hasData && vals.isNullOrEmpty().not()) {
                visible = feedState?.hasFeed(101) == true
            }

            setRowVisibility(101, visible)

            if (visible) {
                CommonUtils.updateFeedAdapter(homeFeedLayouts, feedState?.indexOfFeedId(101), vals, liveShows?.size)
            }
        }

        // feature 114: live now (unsorted)
        run {
            val vals = liveShows?.take(20)

            var visible = false
            if (hasData && vals.isNullOrEmpty().not()) {
                visible = feedState?.hasFeed(114) == true
            }

            setRowVisibility(114, visible)

            if (visible) {
                CommonUtils.updateFeedAdapter(homeFeedLayouts, feedState?.indexOfFeedId(114), vals, liveShows?.size)
            }
        }

        // feature 102: channels
        run {
            val vals = liveShows?.take(20)

            var visible = false
            if (hasData == true && vals.isNullOrEmpty() == false) {
                visible = feedState?.hasFeed(102) == true
            }

            setRowVisibility(102, visible)

            if (visible) {
                CommonUtils.updateFeedAdapter(homeFeedLayouts, feedState?.indexOfFeedId(102), vals, liveShows?.size)
            }
        }
    }

    /**
     * Schedules a redraw of rows 101 and 114 in 30 seconds. When feedState is null, both hasFeed
     * comparisons are false, so the tick is still scheduled.
     */
    private fun scheduleRefresh() {
        // skip scheduling when neither live feature is present
        if (feedState?.hasFeed(101) == false && feedState?.hasFeed(114) == false) {
            return
        }

        // Removes any pending tick first, so repeated calls from onShown, observeData and
        // onInitialDataLoaded leave only one pending.
        cancelRefresh()

        refreshRunnable = Runnable {
            // only refresh if we already have data
            if (viewModel.liveShows.value != null) {
                val idx101 = feedState?.indexOfFeedId(101) ?: -1
                // Bounds-checked because the feed list can hold more entries than rows built so
                // far.
                if (idx101 != -1 && idx101 < homeFeedLayouts.size) {
                    homeFeedLayouts[idx101].horizontalGridView?.adapter?.notifyDataSetChanged()
                }

                val idx114 = feedState?.indexOfFeedId(114) ?: -1
                if (idx114 != -1 && idx114 < homeFeedLayouts.size) {
                    homeFeedLayouts[idx114].horizontalGridView?.adapter?.notifyDataSetChanged()
                }

                // schedule next refresh tick
                scheduleRefresh()
            }
        }

        // postDelayed takes milliseconds, so this is a 30-second interval.
        handler.postDelayed(refreshRunnable!!, 30000)
    }

    private fun cancelRefresh() {
        // remove pending refresh tick
        refreshRunnable?.let { handler.removeCallbacks(it) }
    }

    /**
     * Null emissions are ignored, so the last known extras stay in effect.
     */
    private fun applyExtras(newExtras: Extras?) {
        if (newExtras == null) {
            return
        }

        extras = newExtras

        // The value is stored before this check, so a pending reload still picks up the newest
        // extras when its rows are rebuilt.
        if (!isAdded || HomeFeedRepository.getInstance(requireContext()).needsReload) {
            return
        }

        // pass extras to the presenters of present rows and refresh them
        feedState?.let { fs ->
            if (fs.hasFeed(101)) {
                (homeFeedLayouts[fs.indexOfFeedId(101)].presenter as LiveShowCardPresenter?)?.extras = newExtras
                // Each row's presenter is cast to the type its feed id is expected to use, given
                // the extras, and then the adapter is redrawn so visible cards reflect it.
                homeFeedLayouts[fs.indexOfFeedId(101)].horizontalGridView?.adapter?.notifyDataSetChanged()
            }

            if (fs.hasFeed(114)) {
                (homeFeedLayouts[fs.indexOfFeedId(114)].presenter as LiveShowCardPresenter?)?.extras = newExtras
                homeFeedLayouts[fs.indexOfFeedId(114)].horizontalGridView?.adapter?.notifyDataSetChanged()
            }

            if (fs.hasFeed(103)) {
                (homeFeedLayouts[fs.indexOfFeedId(103)].presenter as ShowCardPresenter?)?.extras = newExtras
                homeFeedLayouts[fs.indexOfFeedId(103)].horizontalGridView?.adapter?.notifyDataSetChanged()
            }

            // almost expired recordings
            if (fs.hasFeed(113)) {
                (homeFeedLayouts[fs.indexOfFeedId(113)].presenter as ShowCardPresenter?)?.extras = newExtras
                homeFeedLayouts[fs.indexOfFeedId(113)].horizontalGridView?.adapter?.notifyDataSetChanged()
            }

            if (fs.hasFeed(110)) {
                (homeFeedLayouts[fs.indexOfFeedId(110)].presenter as ShowPresenter?)?.extras = newExtras
                homeFeedLayouts[fs.indexOfFeedId(110)].horizontalGridView?.adapter?.notifyDataSetChanged()
            }

            if (fs.hasFeed(105)) {
                // All series rows share the same presenter type, so every one of them is updated.
                fs.indicesOfFeedId(105).forEach { idx ->
                    (homeFeedLayouts[idx].presenter as ShowPresenter?)?.extras = newExtras
                    homeFeedLayouts[idx].horizontalGridView?.adapter?.notifyDataSetChanged()
                }
            }

            // my sports
            if (fs.hasFeed(106)) {
                (homeFeedLayouts[fs.indexOfFeedId(106)].presenter as EventCardPresenter?)?.setExtras(newExtras)
                // EventCardPresenter takes extras through a setter method instead of a property.
                homeFeedLayouts[fs.indexOfFeedId(106)].horizontalGridView?.adapter?.notifyDataSetChanged()
            }
        }
    }

    private fun refreshAllRows() {
        // notify all row adapters
        for (layout in homeFeedLayouts) {
            layout.horizontalGridView?.adapter?.notifyDataSetChanged()
        }
    }

    /**
     * Creates one row's views and stacks them: the icon goes under lastGridViewId, the title and
     * see-all button follow the icon, and the grid goes under the title. It then records the grid
     * id so the next row is placed below. The layout is appended last, so its index matches the
     * feed's position.
     */
    private fun generateFeed(feed: HomeFeed) {
        val layout = HomeFeedLayout()

        // header: icon + title
        layout.iconImageView = homeFeedGenerator.createIcon(lastGridViewId, feed.getIcon(requireContext()))
        homeConstraintLayout.addView(layout.iconImageView)

        layout.titleTextView =
            homeFeedGenerator.createTitle(layout.iconImageView!!.id, feed.getTitle(requireContext()))
        homeConstraintLayout.addView(layout.titleTextView)

        // optional "see all" button
        if (feed.hasChildExpandedView()) {
            layout.seeMoreTextView = homeFeedGenerator.createSeeAllButton(layout.titleTextView!!.id)
            layout.seeMoreTextView?.setOnClickListener { openMoreScreen(feed) }
            homeConstraintLayout.addView(layout.seeMoreTextView)
        }

        // grid/adapter plumbing
        layout.horizontalGridView =
            homeFeedGenerator.createGridRow(feed.feedId, layout.titleTextView!!.id)

        homeConstraintLayout.addView(layout.horizontalGridView)
        layout.presenter = homeFeedGenerator.createPresenter(requireContext(), feed.feedId, object : CardListener {
            override fun onSerieClick(view: View, show: ShowSerie) {
                // Recording rows 103 and 113 open the serie sheet with the recorded filter. All
                // other rows open it without a filter.
                if (feed.feedId != 103 && feed.feedId != 113) {
                    (activity as MainActivity).showSerie(show)
                } else {
                    // recording rows open the serie sheet on its recorded episodes
                    (activity as MainActivity).showSerie(show, true, getString(R.string.filters_top_serie_recorded))
                }
            }

            override fun onShowFocusChange(v: View, show: Show, focused: Boolean) {}

            // A ShowMore card opens the see-all screen whatever the row. Otherwise the feed id
            // picks a dedicated screen, and any other row opens the show details.
            override fun onShowClick(view: View, show: Show) {
                when {
                    // special row: expand/see-more card
                    show is ShowMore -> {
                        openMoreScreen(feed)
                    }

                    // features that open a dedicated sheet/screen
                    feed.feedId == 111 -> {
                        // people row: open people sheet
                        (activity as MainActivity).showPeople(show as ShowPeople)
                    }

                    feed.feedId == 115 -> {
                        // explore categories: open explore details screen
                        (activity as MainActivity).navigateTo(
                            "MOBILE_MENU_EXPLORE_DETAILS",
                            show
                        )
                    }

                    feed.feedId == 102 -> {
                        // channels: open channel universe screen
                        (activity as MainActivity).navigateTo(
                            "MOBILE_MENU_CHANNEL_UNIVERSE",
                            show
                        )
                    }

                    // default: open show details sheet
                    else -> {
                        (activity as MainActivity).showDetails(show)
                    }
                }
            }

            // A long press on a serie always opens its sheet. Watch-next items get a play or
            // remove dialog, people get a delete confirmation, and everything else plays directly
            // with the current bookmarks.
            override fun onShowLongClick(view: View, show: Show) {
                // serie long click opens serie sheet
                if (show is ShowSerie) {
                    (activity as MainActivity).showSerie(show, false)
                    return
                }

                // watch next: long-press shows list dialog
                if (feed.feedId == 104) {
                    val items = arrayOf<String>(
                        getString(R.string.home_watchnext_play),
                        getString(R.string.home_watchnext_remove)
                    )

                    val dialog = AlertDialog.Builder(requireContext())
                        .setItems(items) { _, which ->
                            when (which) {
                                0 -> {
                                    // play watch-next item
                                    (activity as MainActivity).playShow(show, extras?.bookmarks)
                                }

                                // Removing resets the show's serial value to 0 in extras and
                                // deletes its bookmark.
                                1 -> {
                                    // remove item
                                    ExtrasRepository.getInstance(context)
                                        .setSerial(show.showId, 0)

                                    BookmarkRepository.getInstance(context)
                                        .removeShow(show.showId)
                                }
                            }
                        }
                        .create()
                    dialog.show()
                    return
                }

                // people: confirm delete
                if (feed.feedId == 111) {
                    AlertDialog.Builder(requireContext())
                        .setMessage(getString(R.string.atv_remove_people))
                        .setPositiveButton(R.string.atv_remove_people_confirm) { _, _ ->
                            MatomoService.getInstance().trackEvent("DELETE_PEOPLE", "")

                            // The removal is a suspend call, so it runs in the fragment's
                            // lifecycle scope from the dialog callback.
                            lifecycleScope.launch {
                                PeopleRepository.obtain(requireContext())
                                    .removePeople(requireContext(), (show as ShowPeople).name)
                            }
                        }
                        .setNegativeButton(R.string.atv_remove_people_cancel) { _, _ -> }
                        .show()
                    return
                }

                // default long press: open show
                (activity as MainActivity).playShow(show, extras?.bookmarks)
            }
        })


        val adapter = ArrayObjectAdapter(layout.presenter)

        // Fills the adapter through Utils.populateRow before the grid is given its list row
        // adapter.
        Utils.populateRow(adapter)
        layout.adapter = adapter
        layout.horizontalGridView?.adapter = Utils.createListRowPresenter(layout.adapter!!)
        layout.horizontalGridView?.layoutManager = LinearLayoutManager(
            context,
            LinearLayoutManager.HORIZONTAL,
            false
        )
        layout.horizontalGridView?.setHasFixedSize(true)
        // Must be set after the grid is created, so that the next generateFeed call anchors its
        // icon below this row.
        lastGridViewId = layout.horizontalGridView!!.id

        homeFeedLayouts.add(layout)
    }

    private fun onPersonalizeClicked(view: View?) {
        (activity as MainActivity).navigateTo("MOBILE_MENU_HOMEMANAGE")
    }

    /**
     * A feed id can map to several rows, as with the series rows, and every matching row gets the
     * same visibility.
     */
    private fun setRowVisibility(feedId: Int, visible: Boolean) {
        // set visibility for all rows matching feedId
        feedState?.let { fs ->
            fs.indicesOfFeedId(feedId).forEach { idx -> setRowIndexVisibility(idx, visible) }
        }
    }

    /**
     * Does nothing while rows are still missing. Example: with 8 feeds and only 5 layouts built,
     * no row is changed. It then toggles the icon, title, see-all button and grid together.
     */
    private fun setRowIndexVisibility(idx: Int, visible: Boolean) {
        val count = feedState?.getFeeds()?.size ?: 0
        if (count > homeFeedLayouts.size || idx !in homeFeedLayouts.indices) {
            return
        }

        homeFeedLayouts[idx].apply {
            horizontalGridView?.visibility = if (visible) View.VISIBLE else View.GONE
            titleTextView?.visibility = if (visible) View.VISIBLE else View.GONE
            seeMoreTextView?.visibility = if (visible) View.VISIBLE else View.GONE
            iconImageView?.visibility = if (visible) View.VISIBLE else View.GONE
        }
    }

    /**
     * Logs the row title as a tracking event, then routes by feed id. Rows 111, 113 and 106 open
     * their list screens with a preset filter string. Row 105 passes its arg so the target screen
     * opens on that category. Unlisted feeds use their own menu target.
     */
    private fun openMoreScreen(feed: HomeFeed) {
        // track the press, then open the screen for this feed
        MatomoService.getInstance().trackEvent("MORE_SHOW_PRESSED", feed.getTitle(requireContext()))

        when (feed.feedId) {
            111 -> {
                (activity as MainActivity).navigateTo(
                    "MOBILE_MENU_PEOPLE_LIST",
                    null,
                    null,
                    getString(R.string.people_favorite)
                )
            }

            113 -> {
                (activity as MainActivity).navigateTo(
                    "MOBILE_MENU_RECORDINGS",
                    null,
                    getString(R.string.filters_category_expiresoon)
                )
            }

            106 -> {
                (activity as MainActivity).navigateTo(
                    "MOBILE_MENU_MYSPORTS",
                    null,
                    null,
                    getString(R.string.filters_top_mysports_future)
                )
            }

            102 -> {
                (activity as MainActivity).navigateTo("MOBILE_MENU_CHANNELS")
            }

            114 -> {
                (activity as MainActivity).navigateTo("MOBILE_MENU_LIVE")
            }

            115 -> {
                (activity as MainActivity).navigateTo("MOBILE_MENU_EXPLORE")
            }

            105 -> {
                (activity as MainActivity).navigateTo(feed.mobileMenuForFeed, null, feed.arg)
            }

            else -> {
                (activity as MainActivity).navigateTo(feed.mobileMenuForFeed)
            }
        }
    }

    /**
     * Entry point for the first build. It proceeds only when the activity reports both UI and data
     * ready and feeds have not been built yet.
     */
    fun onInitialDataLoaded() {
        if (!isAdded) {
            return
        }

        if (activity == null || !(activity as MainActivity).isUiReady || (activity as MainActivity).isDataReady == false || initialized) {
            return
        }

        // Builds the rows, starts the refresh tick, then asks the view model to load data for the
        // configured feed list. The observers registered during the build receive the results.
        lifecycleScope.launch {
            initHomeFeeds()
            scheduleRefresh()

            val items = feedState?.getFeeds() ?: ArrayList()
            viewModel.loadData(items, false)
        }
    }

    override val title = "HomeFragment"

    /**
     * Lets callers tell whether the rows were built, without exposing the flag for writing.
     */
    fun isInitialized(): Boolean {
        return initialized
    }

    companion object {
    }
}
