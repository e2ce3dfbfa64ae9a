/*
 * Shows people's past and future shows in two paged grids, with a dropdown that narrows both grids
 * to one person. loadContent observes the view model's extras, settings, shows and names, and each
 * observer writes shared fields (extras, readableChannelOnly, shows, people) before it rebuilds
 * the dropdown or the list. updateList filters by the dropdown choice. It then runs a coroutine
 * that loads channels, splits the shows with mode 2 (past) and mode 5 (future), sorts them, hands
 * them to the two pages and retitles the tabs with their counts. The presenters and pages are
 * lateinit and are created in setupPresenters from onViewCreated, and applyExtras and updateList
 * both depend on them.
 */
package soldevik

import android.os.Bundle
import android.view.View
import androidx.fragment.app.viewModels
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.lifecycle.lifecycleScope
import app.channel.ChannelRepository
import app.home.PeopleViewModel
import app.listeners.CardListener
import app.presenters.ShowPresenter
import app.util.ShowFilters
import ch.talronor.tv.entities.local.Settings
import ch.talronor.tv.entities.remote.Extras
import ch.talronor.tv.entities.remote.Show
import ch.talronor.tv.entities.remote.ShowPeople
import ch.talronor.tv.entities.remote.ShowSerie
import ch.talronor.tv.ui.MainActivity
import com.talronor.player.R
import kotlinx.coroutines.launch

/**
 * Lists past and future shows of people, filterable by person.
 */
class ChildPeopleShowsFragment : PeriodTabFragment(R.layout.fragment_child) {
    /**
     * Set in setupPresenters; applyExtras writes into them, so they must exist before the extras
     * observer fires.
     */
    private lateinit var pastPresenter: ShowPresenter
    private lateinit var futurePresenter: ShowPresenter

    private lateinit var pastPage: ChildPageFragment
    private lateinit var futurePage: ChildPageFragment

    /**
     * Rebuilt from the names emission and sorted in place by updateCategoryDropdown.
     */
    private val people: ArrayList<ShowPeople> = arrayListOf<ShowPeople>()
    /**
     * Null until the first emission; the filters then get null recordings and archives, and
     * playShow gets null bookmarks.
     */
    private var extras: Extras? = null
    /**
     * Starts false, but setReadableChannelOnly turns a missing setting into true.
     */
    private var readableChannelOnly = false

    private val viewModel: PeopleViewModel by viewModels()

    private fun applyExtras(extras: Extras) {
        this.extras = extras
        pastPresenter.extras = extras
        futurePresenter.extras = extras
        notifyAdaptersChanged()
    }

    private fun applyPeople(names: List<String>?) {
        // Popping the back stack does not return, so the people are still cleared and the dropdown
        // and list are rebuilt empty.
        if (names.isNullOrEmpty()) {requireActivity().supportFragmentManager.popBackStack()}
        people.clear()
        if (names != null) {
            for (name in names) {
                people.add(ShowPeople(name))
            }
        }
        updateCategoryDropdown()
        updateList()
    }

    private fun applyShows(shows: List<Show>?) {
        // A null or empty emission keeps the previous shows rather than clearing the grids.
        if (shows.isNullOrEmpty()) return
        this.shows.clear()
        this.shows.addAll(shows.toList())
        updateCategoryDropdown()
        updateList()
    }

    private fun applySettings(settings: Settings?) {
        // Compares a nullable value, so a null settings object never equals the field; it resets
        // the field to true and refreshes the list on every such emission.
        val readableChannelOnlyValue = settings?.readableChannelOnly == readableChannelOnly
        if (!readableChannelOnlyValue) {
            setReadableChannelOnly(settings?.readableChannelOnly)
            // update list once to take into account readableChannelOnly changes
            updateList()
        }
    }

    // Tab titles carry the number of shows ("<title>\n<count>"); periods without shows get no tab.
    override fun updateTabs(tabCount: Array<Int>) {
        // Only periods with shows get a title, so counts [0, 3] yield a single entry, the future
        // title followed by a newline and 3.
        periodNames.clear()
        TAB_TITLE_IDS.forEachIndexed { index, _ ->
            if (tabCount[index] > 0) {
                periodNames.add(getString(TAB_TITLE_IDS[index]) + "\n" + tabCount[index])
            }
        }
        super.updateTabs(tabCount)
    }

    override fun loadContent() {
        viewModel.extras.observe(viewLifecycleOwner) {
            applyExtras(it)
        }
        // Seeds the flag from the current settings before any observer runs, so the first list
        // build already uses it.
        setReadableChannelOnly(viewModel.settings.value?.readableChannelOnly)
        viewModel.settings.observe(viewLifecycleOwner) {
            applySettings(it)
        }

        viewModel.shows.observe(viewLifecycleOwner) {
            applyShows(it)
        }

        viewModel.names.observe(viewLifecycleOwner) {
            applyPeople(it)
        }

        // Favorites are refreshed before people's shows are loaded, in order within one coroutine.
        lifecycleScope.launch {
            viewModel.refreshFavorites(requireContext())
            viewModel.loadPeopleShows(requireContext())
        }
    }

    override fun updateList(forceUpdate: Boolean) {
        // The localized "all" label means no person filter.
        val categorySelection = categoryAutoCompleteTextView.text.toString()
        filteredShows.clear()
        filteredShows.addAll(if (categorySelection == getString(R.string.filters_category_all))
            shows
        else shows.filter { e ->
            ShowFilters.matchesPeople(requireContext(), e, categorySelection, intArrayOf(R.string.filters_category_all))
        })

        lifecycleScope.launch {
            // Channels are fetched first, so channelsByEpgMap is read only after that call
            // returns.
            ChannelRepository.getInstance(context).getChannels()
            val channelsByAlias = ChannelRepository.getInstance(context).channelsByEpgMap

            // Mode 2 selects the past period, the same number used for sorting and for
            // pastPresenter's layoutMode.
            val pastItems = filteredShows.filter { e ->
                ShowFilters.matchesFilterOptionally(
                    e, 2, extras?.recordings, extras?.archives,
                    readableChannelOnly,
                    e.isMobilePlayableOrFuture(requireContext(), channelsByAlias[e.channelEpg]),
                )
            }.toMutableList()
            ShowFilters.sortShows(2, pastItems)
            pastPage.updateShows(pastItems, forceUpdate)

            // Mode 5 selects the future period, matching futurePresenter's layoutMode.
            val futureItems = filteredShows.filter { e ->
                ShowFilters.matchesFilterOptionally(
                    e, 5, extras?.recordings, extras?.archives,
                    readableChannelOnly,
                    e.isMobilePlayableOrFuture(requireContext(), channelsByAlias[e.channelEpg]),
                )
            }.toMutableList()
            ShowFilters.sortShows(5, futureItems)
            futurePage.updateShows(futureItems, forceUpdate)

            // Counts are given in past, future order, matching TAB_TITLE_IDS.
            updateTabs(arrayOf(pastItems.size, futureItems.size))

            super.updateList(forceUpdate)
        }
    }

    override fun updateCategoryDropdown() {
        // Returns early when detached, because getString needs an attached fragment.
        if (!isAdded) return
        categoryNames.clear()
        categoryNames.add(getString(R.string.filters_category_all))
        if (shows.isNotEmpty()) {
            // Sorts people by name in place, so the dropdown lists them alphabetically.
            if (people.size > 1) people.sortWith(compareBy { it.name })
            // Only people who appear in at least one loaded show are offered.
            categoryNames += people.filter { p -> shows.any { it.hasPeople(p.name) } }.map { it.name }
        }
        super.updateCategoryDropdown()
    }

    override val title: String
        get() = "ChildPeopleShowsFragment"

    override fun onPeriodSelected(tabName: String) {

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupPresenters()
    }

    fun setupPresenters() {
        pastPage = ChildPageFragment()
        pastPresenter = ShowPresenter(requireContext(), cardListener, true).apply {
            layoutMode = 2
        }
        pastPage.setGridAdapter(ArrayObjectAdapter(pastPresenter))

        futurePage = ChildPageFragment()
        futurePresenter = ShowPresenter(requireContext(), cardListener, true).apply {
            layoutMode = 5
        }
        futurePage.setGridAdapter(ArrayObjectAdapter(futurePresenter))

        // Page order past then future must match the tab title order.
        allFragments = listOf(pastPage, futurePage)
    }


    private fun setReadableChannelOnly(value: Boolean?) {
        // A missing setting defaults to restricting the grids to readable channels.
        readableChannelOnly = value ?: true
    }

    private val cardListener = object : CardListener {
        override fun onShowClick(ignored: View, show: Show) {
            (activity as MainActivity).showDetails(show)
        }

        override fun onShowLongClick(ignored: View, show: Show) {
            // Series open their series view; other shows start playback, using bookmarks from
            // extras when present.
            if (show is ShowSerie) {
                (activity as MainActivity)
                    .showSerie(
                        show,
                        true,
                        periodNames[getCurrentPageIndex()].substringBefore("\n")
                    )
            } else {
               (activity as MainActivity).playShow(show, extras?.bookmarks)
            }
        }

        override fun onShowFocusChange(v: View, show: Show, hasFocus: Boolean) {
        }

        override fun onSerieClick(ignored: View, show: ShowSerie) {
            (activity as MainActivity)
                .showSerie(
                    show,
                    true,
                    periodNames[getCurrentPageIndex()].substringBefore("\n")
                )
        }
    }

    companion object {
        /**
         * Order defines tab indices: index 0 is past, index 1 is future.
         */
        private val TAB_TITLE_IDS = arrayOf(
            R.string.filters_top_past,
            R.string.filters_top_future
        )
    }
}
