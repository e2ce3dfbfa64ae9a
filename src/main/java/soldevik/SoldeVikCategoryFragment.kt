/*
 * Runs a search screen with two modes. In explore mode only the explore-category page is shown.
 * Focusing the input switches to four result pages: all, recordings, people and channels. Typed
 * text, the keyboard search action or a history suggestion calls `search`, which fills the
 * inherited `shows` list and `search`; `updateList` then filters these into the pages and relabels
 * the tabs with their counts. Query history is kept in `searchHistory` with an order prefix, and
 * is saved through `PrefSettingsManager` whenever a query is run or a card is opened. `setupPages`
 * must run before anything touches the page fragments, so `onViewCreated` calls it before
 * `resetExplorePage`.
 */
package soldevik

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.fragment.app.viewModels
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.lifecycle.lifecycleScope
import app.adapters.SuggestionAdapter
import app.home.ExploreCategoryViewModel
import app.listeners.CardListener
import app.presenters.ChannelCardPresenter
import app.presenters.PeoplePresenter
import app.presenters.ShowExploreCategoryPresenter
import app.presenters.ShowPresenter as ShowPresenter2
import app.profile.ProfileRepository
import app.services.PrefSettingsManager
import app.util.ShowFilters
import app.util.ShowSorter
import app.util.hideKeyboard
import ch.talronor.tv.entities.local.Settings
import ch.talronor.tv.entities.remote.Extras
import ch.talronor.tv.entities.remote.Search
import ch.talronor.tv.entities.remote.Show
import ch.talronor.tv.entities.remote.ShowExploreCategory
import ch.talronor.tv.entities.remote.ShowPeople
import ch.talronor.tv.entities.remote.ShowSerie
import ch.talronor.tv.ui.MainActivity
import ch.talronor.tv.ui.elements.InstantAutoCompleteTextView
import com.talronor.player.R
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Each tab of the base fragment is one child page here, and the tab labels are rebuilt from result
 * counts by `updateTabs`.
 */
class SoldeVikCategoryFragment : PeriodTabFragment(R.layout.fragment_child) {
    private val viewModel: ExploreCategoryViewModel by viewModels()
    /**
     * Passed to every filter call in `updateList`; `setReadableChannelOnly` turns a missing
     * setting into true.
     */
    private var readableChannelOnly = false
    private var suggestionAdapter: SuggestionAdapter? = null
    private lateinit var searchRootLayout: RelativeLayout
    private var searchInput: InstantAutoCompleteTextView? = null
    private lateinit var searchEraseImageView: ImageView
    /**
     * Holds the latest search result. The people and channel pages read from it, so they stay
     * empty until the first search completes.
     */
    private var search: Search? = null
    private lateinit var allSoldeVikPageFragment: ChildPageFragment
    private lateinit var recordingSoldeVikPageFragment: ChildPageFragment
    private lateinit var peopleSoldeVikPageFragment: ChildPageFragment
    private lateinit var channelSoldeVikPageFragment: ChildPageFragment
    private lateinit var exploreSoldeVikPageFragment: ChildPageFragment
    private lateinit var allPresenter: ShowPresenter2
    private lateinit var recordingPresenter: ShowPresenter2
    private lateinit var exploreCategoryPresenter: ShowExploreCategoryPresenter
    private lateinit var peoplePresenter: PeoplePresenter
    private lateinit var channelPresenter: ChannelCardPresenter
    private var extras: Extras? = null
    private val exploreCategories = mutableListOf<ShowExploreCategory>()
    /**
     * The adapter is built on this very list, so `saveSearchHistory` changes it in place with
     * clear and addAll rather than replacing it.
     */
    private var searchHistory = mutableListOf<String>()
    /**
     * Cancelled before each new search, so a slower earlier query cannot overwrite the result of a
     * later one.
     */
    private var searchJob: Job? = null
    /**
     * Shared by all five presenters, so every card on every page is routed through these handlers.
     */
    private val itemCallback = object : CardListener {
        override fun onSerieClick(view: View, show: ShowSerie) {
            // The current query is recorded before leaving the screen; `saveSearchHistory` ignores
            // empty text.
            saveSearchHistory(searchInput?.text?.toString() ?: "")
            (activity as MainActivity).showSerie(
                show,
                true,
                periodNames[getCurrentPageIndex()].substringBefore("\n")
            )
        }

        // Explore categories and people go to their own screens; any other show depends on which
        // tab is selected.
        override fun onShowClick(view: View, show: Show) {
            saveSearchHistory(searchInput?.text?.toString() ?: "")
            when (show) {
                is ShowExploreCategory -> (activity as MainActivity).navigateTo(
                    "MOBILE_MENU_EXPLORE_DETAILS",
                    show
                )

                is ShowPeople -> (activity as MainActivity).showPeople(show)
                else -> {
                    // Tab labels read as "name\ncount", so the part before the newline is compared
                    // with the channels label. Shows opened from the channels tab go to the
                    // channel universe, and all others go to details.
                    if (periodNames[getCurrentPageIndex()].substringBefore("\n") == getString(
                            R.string.filters_category_search_channels
                        )
                    ) {
                        (activity as MainActivity).navigateTo(
                            "MOBILE_MENU_CHANNEL_UNIVERSE",
                            show
                        )
                    } else {
                        (activity as MainActivity).showDetails(show)
                    }
                }
            }
        }

        // Focus changes need no reaction on this screen.
        override fun onShowFocusChange(v: View, show: Show, hasFocus: Boolean) {
        }

        // A long press opens a series or a person; any other show starts playback with the
        // bookmarks from `extras`, if loaded.
        override fun onShowLongClick(view: View, show: Show) {
            saveSearchHistory(searchInput?.text?.toString() ?: "")
            when (show) {
                is ShowSerie -> (activity as MainActivity).showSerie(
                    show,
                    true,
                    periodNames[getCurrentPageIndex()].substringBefore("\n")
                )

                is ShowPeople -> (activity as MainActivity).showPeople(show)
                else -> (activity as MainActivity).playShow(show, extras?.bookmarks)
            }
        }
    }

    /**
     * Explore mode: the explore page is the only page and the only selected one.
     */
    private fun resetExplorePage() {
        val fragments = listOf(exploreSoldeVikPageFragment)
        allFragments = fragments
        selectedFragments = fragments.toMutableList()
    }

    private fun resetAllPages() {
        val fragments = listOf(
            allSoldeVikPageFragment,
            recordingSoldeVikPageFragment,
            peopleSoldeVikPageFragment,
            channelSoldeVikPageFragment
        )
        allFragments = fragments
        selectedFragments.clear()
        // The pager's adapter counts its pages when made, so it is made again for none.
        resetAdapter()
    }

    /**
     * A null value is ignored and the last categories are kept. The page gets a copy, so a later
     * clear of `exploreCategories` does not alter what it holds.
     */
    private fun updateExploreCategories(categories: List<ShowExploreCategory>?) {
        if (categories != null) {
            exploreCategories.clear()
            exploreCategories.addAll(categories)
            exploreSoldeVikPageFragment.updateShows(exploreCategories.toList(), false)
            resetAdapter()
        }
    }

    /**
     * Both show presenters receive the extras, and then the adapters are told to rebind so the
     * cards reflect them.
     */
    private fun applyExtras(extras: Extras) {
        this.extras = extras
        allPresenter.extras = extras
        recordingPresenter.extras = extras
        notifyAdaptersChanged()
    }

    /**
     * The list is re-filtered only when the flag changes. Example: with the flag false and
     * settings carrying true, the flag is set to true and `updateList` runs.
     */
    private fun applySettings(settings: Settings?) {
        if (settings?.readableChannelOnly != readableChannelOnly) {
            setReadableChannelOnly(settings?.readableChannelOnly)
            updateList()
        }
    }

    /**
     * Returns to explore mode: the text is emptied, the explore page is restored with the cached
     * categories, and the tab row and category field are hidden.
     */
    private fun clearSearch() {
        searchInput?.setText("")
        searchInput?.clearFocus()
        resetExplorePage()
        resetAdapter()
        exploreSoldeVikPageFragment.updateShows(exploreCategories.toList(), false)
        searchInput?.hideKeyboard(requireContext())
        periodTabLayout.visibility = View.GONE
        categoryTextField.visibility = View.GONE
    }

    // History entries carry a three-digit order prefix; the newest entry is "000".
    private fun saveSearchHistory(text: String) {
        if (text.isEmpty()) return
        val history = buildList {
            add("000" + text)
            searchHistory.forEachIndexed { index, it ->
                if (it.substring(3) != text) {
                    // Each surviving entry gets its old index plus one as its prefix, so a dropped
                    // duplicate leaves a gap in the numbering. Only 50 entries are kept, so three
                    // digits are enough.
                    add(String.format(Locale.getDefault(), "%03d", index + 1) + it.substring(3))
                }
            }
        }
        searchHistory.clear()
        searchHistory.addAll(history.take(50))
        suggestionAdapter?.notifyDataSetChanged()
        // The in-memory list and the suggestions update at once; the stored set is written
        // afterwards in a coroutine.
        lifecycleScope.launch {
            PrefSettingsManager(requireContext()).let {
                it.updateSearchHistory(history.take(50).toSet())
            }
        }
    }

    private fun search(value: String, limit: Int) {
        // The limit is the minimum query length. Typing passes 3, while the keyboard action and
        // suggestion clicks pass 0.
        if (!isAdded || value.length < limit) return
        searchJob?.cancel()
        searchJob = lifecycleScope.launch {
            // Suspends until the view model returns a result; only then are the tabs and category
            // field made visible.
            val search = viewModel.search(requireContext(), value)
            periodTabLayout.visibility = View.VISIBLE
            categoryTextField.visibility = View.VISIBLE
            // The previous results are replaced, not merged: the shows come first, then the
            // recordings.
            shows.clear()
            shows.addAll(search.shows)
            shows.addAll(search.recordings)
            this@SoldeVikCategoryFragment.search = search
            // The dropdown is rebuilt from the new `shows` before `updateList` reads its text to
            // filter by category.
            updateCategoryDropdown()
            updateList()
        }
    }

    /**
     * Only tabs with a count above zero get a label. Example: counts [5, 0, 2, 0] yield two
     * labels, the replay label with "\n5" and the people label with "\n2". Tab positions therefore
     * need not match `filterTabLabels`, which is why the click handlers compare tab names.
     */
    override fun updateTabs(tabCount: Array<Int>) {
        periodNames.clear()
        filterTabLabels.forEachIndexed { index, it ->
            if (tabCount[index] > 0)
                periodNames.add(getString(it) + "\n" + tabCount[index])
        }
        super.updateTabs(tabCount)
    }

    /**
     * The current settings value is read before observing, so the flag is set even before the
     * first settings emission.
     */
    override fun loadContent() {
        viewModel.extras.observe(viewLifecycleOwner) { applyExtras(it) }
        viewModel.categories.observe(viewLifecycleOwner) { updateExploreCategories(it) }
        viewModel.settings.let {
            setReadableChannelOnly(it.value?.readableChannelOnly)
            it.observe(viewLifecycleOwner) { settings ->
                applySettings(settings)
            }
        }
        viewModel.loadData()
    }

    override fun onPeriodSelected(tabName: String) {
    }

    /**
     * In explore mode only the category page is refreshed. Otherwise the results are filtered by
     * the selected category, then split into the all and recordings pages with filter options 1
     * and 6. The people and channel pages come straight from `search`. The four counts, in
     * `filterTabLabels` order, relabel the tabs before the base refresh.
     */
    override fun updateList(refresh: Boolean) {
        if (!isAdded) return
        val fragments = allFragments
        // Explore mode is recognised by the explore page being in `allFragments`, as set by
        // `resetExplorePage`.
        if (fragments.contains(exploreSoldeVikPageFragment)) {
            exploreSoldeVikPageFragment.updateShows(exploreCategories.toList(), true)
        } else {
            val categoryName = categoryAutoCompleteTextView.text.toString()
            filteredShows.clear()
            filteredShows.addAll(shows.filter {
                ShowFilters.isInCategory(
                    requireContext(), it, categoryName, intArrayOf(R.string.filters_category_all)
                )
            })
            // Runs in a coroutine, so `updateTabs` and the base `updateList` run after the pages
            // have their new content.
            lifecycleScope.launch {
                val all = filteredShows.filter {
                    ShowFilters.matchesFilterOptionally(
                        it,
                        1,
                        extras?.recordings,
                        extras?.archives,
                        readableChannelOnly,
                        it.isMobilePlayableOrFuture(requireContext())
                    )
                }.toList()
                allSoldeVikPageFragment.updateShows(all, refresh)
                val recordings = filteredShows.filter {
                    ShowFilters.matchesFilterOptionally(
                        it,
                        6,
                        extras?.recordings,
                        extras?.archives,
                        readableChannelOnly,
                        it.isMobilePlayableOrFuture(requireContext())
                    )
                }.toList()
                recordingSoldeVikPageFragment.updateShows(recordings, refresh)
                val people = search?.people?.toList() ?: listOf()
                peopleSoldeVikPageFragment.updateShows(people.toList(), refresh)
                val channels = search?.channels?.toList() ?: listOf()
                channelSoldeVikPageFragment.updateShows(channels, refresh)
                updateTabs(
                    arrayOf(
                        all.size,
                        recordings.size,
                        people.size,
                        channels.size
                    )
                )
                super.updateList(refresh)
            }
        }
    }

    /**
     * The "all" entry comes first, followed by the result categories sorted by the profile's
     * category preferences; a missing profile passes nulls to the sorter.
     */
    override fun updateCategoryDropdown() {
        if (!isAdded) return
        categoryNames.clear()
        categoryNames.add(getString(R.string.filters_category_all))
        val profile = ProfileRepository.getInstance(context).getProfile()
        categoryNames.addAll(
            ShowSorter.sorter.sortCategoryNames(
                arrayOf(shows),
                profile?.showCategories,
                profile?.showCategoriesOrder
            )
        )
        super.updateCategoryDropdown()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        searchRootLayout = view.findViewById(R.id.child_search_layout_root)
        searchInput = view.findViewById(R.id.child_search_autocompletetextview_input)
        searchEraseImageView = view.findViewById(R.id.child_search_imageview_delete)
        periodTabLayout.visibility = View.GONE
        categoryTextField.visibility = View.GONE
        searchRootLayout.visibility = View.VISIBLE
        // The keyboard search action runs the query at any length, saves it to history, and closes
        // the keyboard.
        searchInput?.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                search(searchInput?.text?.toString() ?: "", 0)
                saveSearchHistory(searchInput?.text?.toString() ?: "")
                searchInput?.hideKeyboard(requireContext())
                searchInput?.clearFocus()
                true
            } else {
                false
            }
        }
        // On gaining focus, the screen switches to the result pages, empties the explore page, and
        // reopens the history dropdown. The reopening is posted so it happens after the focus
        // change is handled. Losing focus with empty text returns to explore mode.
        searchInput?.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                resetAllPages()
                exploreSoldeVikPageFragment.updateShows(arrayListOf<ShowExploreCategory>(), false, false)
                searchInput?.dismissDropDown()
                searchInput?.post {
                    searchInput?.showDropDown()
                }
            } else if (searchInput?.text.isNullOrEmpty()) {
                clearSearch()
            }
        }
        searchInput?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                // Each edit searches once the text reaches three characters; the erase icon shows
                // only while there is text.
                search(s.toString(), 3)
                searchEraseImageView.visibility = if (s.isEmpty()) View.GONE else View.VISIBLE
            }
        })
        searchEraseImageView.setOnClickListener {
            clearSearch()
        }
        // The history loads asynchronously, so suggestions and their click handler exist only
        // after this coroutine finishes.
        lifecycleScope.launch {
            searchHistory = PrefSettingsManager(requireContext()).searchHistory.first()
                .filterNotNull().toMutableList()
            suggestionAdapter =
                SuggestionAdapter(requireContext(), searchHistory)
            searchInput?.setAdapter(suggestionAdapter)
            searchInput?.setOnItemClickListener { _, _, _, _ ->
                val value = searchInput?.text?.toString() ?: ""
                // The text watcher already searches values of three or more characters when the
                // text changes; shorter ones are searched here.
                if (value.length in 1..2) {
                    search(value, 0)
                }
                saveSearchHistory(value)
                searchInput?.hideKeyboard(requireContext())
                searchInput?.clearFocus()
            }
        }
        // Creates the lateinit pages and presenters before `resetExplorePage` reads the explore
        // page.
        setupPages()
        resetExplorePage()
    }

    override val title = "SoldeVikFragment"

    /**
     * Back is left to the base fragment only when the input is empty and unfocused; otherwise it
     * clears the search and is consumed.
     */
    override fun isBackHandled(): Boolean {
        return if (searchInput?.text.isNullOrEmpty() && searchInput?.isFocused != true) {
            super.isBackHandled()
        } else {
            clearSearch()
            true
        }
    }

    /**
     * Each page gets its own presenter and grid adapter, all sharing `itemCallback`. The people
     * and channel pages use their own card widths.
     */
    fun setupPages() {
        allSoldeVikPageFragment = ChildPageFragment()
        allPresenter = ShowPresenter2(
            requireContext(), itemCallback,
            compact = true, leanback = false
        )
        allSoldeVikPageFragment.setGridAdapter(ArrayObjectAdapter(allPresenter))
        recordingSoldeVikPageFragment = ChildPageFragment()
        recordingPresenter = ShowPresenter2(
            requireContext(), itemCallback,
            compact = true, leanback = false
        )
        recordingSoldeVikPageFragment.setGridAdapter(ArrayObjectAdapter(recordingPresenter))
        exploreSoldeVikPageFragment = ChildPageFragment()
        exploreCategoryPresenter = ShowExploreCategoryPresenter(
            requireContext(), itemCallback,
            showTitle = true
        )
        exploreSoldeVikPageFragment.setGridAdapter(ArrayObjectAdapter(exploreCategoryPresenter))
        peopleSoldeVikPageFragment =
            ChildPageFragment(cardWidth = R.dimen.card_people_width)
        peoplePresenter = PeoplePresenter(requireContext(), itemCallback)
        peopleSoldeVikPageFragment.setGridAdapter(ArrayObjectAdapter(peoplePresenter))
        channelSoldeVikPageFragment =
            ChildPageFragment(cardWidth = R.dimen.card_channel_width)
        channelPresenter = ChannelCardPresenter(requireContext(), itemCallback, true)
        channelSoldeVikPageFragment.setGridAdapter(ArrayObjectAdapter(channelPresenter))
    }

    private fun setReadableChannelOnly(value: Boolean?) {
        // A missing setting counts as true.
        readableChannelOnly = value ?: true
    }

    companion object {
        /**
         * The order must match the counts array that `updateList` passes to `updateTabs`.
         */
        private val filterTabLabels: Array<Int> = arrayOf(
            R.string.filters_category_search_replay,
            R.string.filters_category_search_recordings,
            R.string.filters_category_people,
            R.string.filters_category_search_channels
        )
    }
}
