/*
 * Shows the shows of one category across three tabbed grid pages: past, scheduled and tonight.
 * onCreateView reads the category id from the arguments, onViewCreated builds the three pages and
 * presenters, and loadContent wires the view model's extras, settings and shows-by-category to
 * this fragment and starts loading after the channels are fetched. applyShows copies the
 * category's list into shows and refreshes the dropdown, then updateList filters by the chosen
 * dropdown category. updateList then splits the shows into one list per page, sorts each list, and
 * refreshes the tab titles with their counts. Card clicks go to MainActivity for details, series
 * or playback.
 */
package soldevik

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.lifecycle.lifecycleScope
import ch.talronor.tv.entities.local.Settings
import ch.talronor.tv.entities.remote.Extras
import ch.talronor.tv.entities.remote.Show
import ch.talronor.tv.entities.remote.ShowExploreCategory
import ch.talronor.tv.entities.remote.ShowSerie
import ch.talronor.tv.ui.MainActivity
import app.channel.ChannelRepository
import app.home.ExploreDetailsViewModel
import app.listeners.CardListener
import app.presenters.ShowPresenter
import app.profile.ProfileRepository
import app.util.ShowFilters
import app.util.ShowSorter
import app.util.getSerializableCompat
import com.talronor.player.R
import kotlinx.coroutines.launch

class SoldeVikDetailsFragment : PeriodTabFragment(R.layout.fragment_child) {

    companion object {
        /**
         * Order must match the page order in allFragments and the tabCount indexes used by
         * updateTabs.
         */
        private val TAB_TITLES = arrayOf(
            R.string.filters_top_past,
            R.string.filters_top_future,
            R.string.filters_top_explore_tonight
        )
    }

    private val viewModel: ExploreDetailsViewModel by viewModels()
    private lateinit var pastPage: ChildPageFragment
    private lateinit var scheduledPage: ChildPageFragment
    private lateinit var tonightPage: ChildPageFragment
    private lateinit var pastPresenter: ShowPresenter
    private lateinit var scheduledPresenter: ShowPresenter
    private lateinit var tonightPresenter: ShowPresenter

    /**
     * Set in onCreateView; while null, applyShows finds no list and loadData is never called.
     */
    private var categoryId: String? = null
    /**
     * Falls back to true whenever the settings value is null, through setReadableChannelOnly.
     */
    private var readableChannelOnly: Boolean = false
    /**
     * When false, updateList reports zero past shows, so the past tab gets no title.
     */
    private var hasReplayable: Boolean = false
    private var extras: Extras? = null

    private val listener = object : CardListener {
        override fun onShowClick(view: View, show: Show) {
            (activity as MainActivity).showDetails(show)
        }
        override fun onSerieClick(view: View, show: ShowSerie) {
            openSeries(show)
        }
        // A series opens its series page even on long click; any other show plays, with bookmarks
        // only once extras have arrived.
        override fun onShowLongClick(view: View, show: Show) {
            if (show is ShowSerie) openSeries(show)
            else (activity as MainActivity).playShow(show, extras?.bookmarks)
        }
        override fun onShowFocusChange(view: View, show: Show, hasFocus: Boolean) {}
    }

    override val title: String
        get() = "SoldeVikDetailsFragment"

    override fun onPeriodSelected(tabName: String) {}

    /**
     * Only tabs with a positive count get a title of the form name, newline, count. For example,
     * counts [0, 3, 1] add the future and tonight titles and skip past.
     */
    override fun updateTabs(tabCount: Array<Int>) {
        periodNames.clear()
        TAB_TITLES.forEachIndexed { i, resId ->
            if (tabCount[i] > 0) periodNames.add(getString(resId) + "\n" + tabCount[i])
        }
        super.updateTabs(tabCount)
    }

    override fun loadContent() {
        viewModel.extras.observe(viewLifecycleOwner) { if (it != null) applyExtras(it) }
        // The current value is applied at once, so filtering can use the stored setting before the
        // first observer callback.
        viewModel.settings.let { liveData ->
            setReadableChannelOnly(liveData.value?.readableChannelOnly)
            liveData.observe(viewLifecycleOwner) { applySettings(it) }
        }
        viewModel.showsByCategory.observe(viewLifecycleOwner) { applyShows(it) }
        lifecycleScope.launch {
            val channels = ChannelRepository.getInstance(context).getChannels()
            // A null channel list counts as having no replayable channel.
            hasReplayable = channels?.any { it.replayableHours > 0 } ?: false
            categoryId?.let { viewModel.loadData(channels.orEmpty(), it) }
        }
    }

    private fun applyExtras(e: Extras) {
        extras = e
        pastPresenter.extras = e
        scheduledPresenter.extras = e
        tonightPresenter.extras = e
        notifyAdaptersChanged()
    }

    private fun applySettings(s: Settings?) {
        // Refilters only on change. A null setting never equals the stored Boolean, so it resets
        // the flag to true and refilters.
        if (s?.readableChannelOnly != readableChannelOnly) {
            setReadableChannelOnly(s?.readableChannelOnly)
            updateList()
        }
    }

    private fun setReadableChannelOnly(readable: Boolean?) {
        readableChannelOnly = readable ?: true
    }

    private fun applyShows(shows: Map<String, List<Show>>) {
        val current = shows[categoryId]
        // A missing or empty list keeps the previous shows and dropdown untouched.
        if (current.isNullOrEmpty()) return
        this.shows.clear()
        this.shows.addAll(current.toList())
        updateCategoryDropdown()
        updateList()
    }

    override fun updateList(backDropDefaultScreen: Boolean) {
        // The selected dropdown text is checked against each show, with the all-categories label
        // passed along as the option that matches everything.
        val category = categoryAutoCompleteTextView.text.toString()
        filteredShows.clear()
        filteredShows.addAll(shows.toList().let { list ->
            ArrayList(list.filter {
                ShowFilters.isInCategory(requireContext(), it, category, intArrayOf(R.string.filters_category_all))
            })
        })

        // The three lists are built in order inside one coroutine, and super.updateList runs only
        // after the tab counts are updated.
        lifecycleScope.launch {
            // The filter codes 2, 5 and 10 are the same values as the layoutMode of each page's
            // presenter.
            val past = filteredShows.filter { show ->
                ShowFilters.matchesFilterOptionally(
                    show, 2, extras?.recordings, extras?.archives, readableChannelOnly,
                    show.isMobilePlayableOrFuture(requireContext())
                )
            }.toMutableList()
            ShowFilters.sortShows(13, past)
            pastPage.updateShows(past, backDropDefaultScreen)

            val future = filteredShows.filter { show ->
                ShowFilters.matchesFilterOptionally(
                    show, 5, extras?.recordings, extras?.archives, readableChannelOnly,
                    show.isMobilePlayableOrFuture(requireContext())
                )
            }.toMutableList()
            ShowFilters.sortShows(13, future)
            scheduledPage.updateShows(future, backDropDefaultScreen)

            val now = filteredShows.filter { show ->
                ShowFilters.matchesFilterOptionally(
                    show, 10, extras?.recordings, extras?.archives, readableChannelOnly,
                    show.isMobilePlayableOrFuture(requireContext())
                )
            }.toMutableList()
            ShowFilters.sortShows(13, now)
            tonightPage.updateShows(now, backDropDefaultScreen)

            // For example, with no replayable channel and 4 past, 2 future and 0 tonight shows,
            // this passes [0, 2, 0], leaving a single tab title.
            updateTabs(arrayOf(if (!hasReplayable) 0 else past.size, future.size, now.size))
            super.updateList(backDropDefaultScreen)
        }
    }

    override fun updateCategoryDropdown() {
        // getString and the profile lookup need the fragment to be attached.
        if (!isAdded) return
        categoryNames.clear()
        // The all-categories entry always stays first, ahead of the sorted names.
        categoryNames.add(getString(R.string.filters_category_all))
        val authUser = ProfileRepository.getInstance(context).getProfile()
        val userCategories = authUser?.showCategories
        // The sort is based on the user profile's chosen categories and their order, when a
        // profile exists.
        val categories = ShowSorter.sorter.sortCategoryNames(arrayOf(shows), userCategories, authUser?.showCategoriesOrder)
        categoryNames.addAll(categories)
        super.updateCategoryDropdown()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupPresenters()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val v = super.onCreateView(inflater, container, savedInstanceState)
        // A passed show must be a ShowExploreCategory; the cast fails for any other Show.
        val show = arguments?.getSerializableCompat("EXTRA_CURRENT_SHOW", Show::class.java)
        categoryId = if (show != null) (show as ShowExploreCategory).id
                     else arguments?.getString("EXTRA_CURRENT_CATEGORY")
        return v
    }

    /**
     * Must run before loadContent's observers fire, since applyExtras and updateList use these
     * lateinit fields.
     */
    fun setupPresenters() {
        pastPage = ChildPageFragment()
        pastPresenter = ShowPresenter(requireContext(), listener, true, false).apply { layoutMode = 2 }
        pastPage.setGridAdapter(ArrayObjectAdapter(pastPresenter))

        scheduledPage = ChildPageFragment()
        scheduledPresenter = ShowPresenter(requireContext(), listener, true, false).apply { layoutMode = 5 }
        scheduledPage.setGridAdapter(ArrayObjectAdapter(scheduledPresenter))

        tonightPage = ChildPageFragment()
        tonightPresenter = ShowPresenter(requireContext(), listener, true, false).apply { layoutMode = 10 }
        tonightPage.setGridAdapter(ArrayObjectAdapter(tonightPresenter))

        allFragments = listOf(pastPage, scheduledPage, tonightPage)
    }

    private fun openSeries(show: Show) {
        // The title is read from periodNames at the current page index. A future or tonight tab
        // opens the series on its future tab, and any other tab passes null.
        val current = periodNames[getCurrentPageIndex()]
        val tab = if (current.contains(getString(R.string.filters_top_future)) ||
            current.contains(getString(R.string.filters_top_explore_tonight))) getString(R.string.filters_top_future)
        else null
        (activity as MainActivity).showSerie(show as ShowSerie, true, tab)
    }
}
