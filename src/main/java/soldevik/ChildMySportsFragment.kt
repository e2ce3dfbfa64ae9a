/*
 * Shows sports events on two pages, past and scheduled, each backed by its own card presenter.
 * loadContent subscribes to the view model's extras, settings and events. Each non-null event list
 * replaces shows, rebuilds the category dropdown and calls updateList. updateList filters by
 * category, then splits the result with ShowFilters period 2 and period 5, pushes each list to its
 * page and retitles the tabs with their counts. setupPages runs in onViewCreated and must come
 * before applyExtras, which uses both presenters.
 */
package soldevik

import android.os.Bundle
import android.view.View
import androidx.fragment.app.viewModels
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.lifecycle.lifecycleScope
import app.home.EventViewModel
import app.listeners.CardListener
import app.presenters.EventCardPresenter
import app.profile.ProfileRepository
import app.util.ShowFilters
import app.util.ShowSorter
import ch.talronor.tv.entities.local.Settings
import ch.talronor.tv.entities.remote.Extras
import ch.talronor.tv.entities.remote.Show
import ch.talronor.tv.entities.remote.ShowSerie
import ch.talronor.tv.ui.MainActivity
import com.talronor.player.R
import kotlinx.coroutines.launch

class ChildMySportsFragment : PeriodTabFragment(R.layout.fragment_child) {

    override val title: String get() = "ChildMySportsFragment"

    private val viewModel: EventViewModel by viewModels()

    private lateinit var pastPage: ChildPageFragment
    private lateinit var scheduledPage: ChildPageFragment

    private lateinit var pastPresenter: EventCardPresenter
    private lateinit var scheduledPresenter: EventCardPresenter

    /**
     * Null until the first extras arrive, so long-click playback and filtering get null
     * recordings, archives and bookmarks until then.
     */
    private var extras: Extras? = null

    /**
     * Starts true, and setReadableChannelOnly maps a null setting back to true.
     */
    private var readableChannelOnly: Boolean = true

    private val itemListener = object : CardListener {
        override fun onShowClick(view: View, show: Show) {
            (activity as MainActivity).showDetails(show)
        }

        override fun onShowLongClick(view: View, show: Show) {
            (activity as MainActivity).playShow(show, extras?.bookmarks)
        }

        override fun onSerieClick(view: View, show: ShowSerie) {
        }

        override fun onShowFocusChange(v: View, show: Show, hasFocus: Boolean) {
        }
    }

    /**
     * Only tabs with a positive count get a name, made of the title, a newline and the count. For
     * example, counts [3, 0] yield a single name, the past title followed by "\n3". tabCount is
     * indexed in step with tabTitleIds.
     */
    override fun updateTabs(tabCount: Array<Int>) {
        periodNames.clear()

        for (index in tabTitleIds.indices) {
            if (tabCount[index] > 0) {
                periodNames.add("${getString(tabTitleIds[index])}\n${tabCount[index]}")
            }
        }

        super.updateTabs(tabCount)
    }

    override fun loadContent() {
        viewModel.extras.observe(viewLifecycleOwner) { applyExtras(it) }

        // The field is set before observing, so when settings emits the same value again,
        // applySettings sees no change and skips a second updateList. A null value still triggers
        // one.
        setReadableChannelOnly(viewModel.settings.value?.readableChannelOnly)
        viewModel.settings.observe(viewLifecycleOwner) { applySettings(it) }

        viewModel.events.observe(viewLifecycleOwner) { setShows(it) }

        // Called after all three observers are registered.
        viewModel.loadData()
    }

    override fun updateList(animate: Boolean) {
        val category = categoryAutoCompleteTextView.text.toString()

        // mysports only has "All" category options
        filteredShows.clear()
        filteredShows.addAll(
            shows.filter {
                ShowFilters.isInCategory(
                    requireContext(), it, category, intArrayOf(R.string.filters_category_all)
                )
            }
        )

        // Each call launches its own coroutine, and every step after the category filter runs
        // inside it.
        lifecycleScope.launch {
            // period 2: past shows
            val pastItems = filteredShows
                .filter {
                    ShowFilters.matchesFilterOptionally(
                        it,
                        2,
                        extras?.recordings,
                        extras?.archives,
                        readableChannelOnly,
                        it.isMobilePlayableOrFuture(requireContext())
                    )
                }
                .toList()

            // Sorting reorders only filteredShows. pastItems was already copied, so it keeps the
            // order of shows, while scheduledItems below are filtered from this ascending order.
            if (filteredShows.size > 1) {
                filteredShows.sortBy { it.showStartTime }
            }

            pastPage.updateShows(pastItems, animate)

            // period 5: scheduled shows
            val scheduledItems = filteredShows
                .filter {
                    ShowFilters.matchesFilterOptionally(
                        it,
                        5,
                        extras?.recordings,
                        extras?.archives,
                        readableChannelOnly,
                        it.isMobilePlayableOrFuture(requireContext())
                    )
                }
                .toList()

            // The descending sort is what filteredShows keeps for super.updateList. scheduledItems
            // was copied from the ascending order, so with start times 3, 1, 2 the scheduled page
            // gets 1, 2, 3 while filteredShows ends as 3, 2, 1.
            if (filteredShows.size > 1) {
                filteredShows.sortByDescending { it.showStartTime }
            }

            scheduledPage.updateShows(scheduledItems, animate)

            // Order must match tabTitleIds: past first, then scheduled.
            val sizes = arrayOf(pastItems.size, scheduledItems.size)
            updateTabs(sizes)

            super.updateList(animate)
        }
    }

    override fun updateCategoryDropdown() {
        // Returns early when the fragment is not added, because getString needs an attached
        // context.
        if (!isAdded) return

        categoryNames.clear()
        // "All" is always the first entry. The profile's category choices and order then decide
        // the remaining entries, sorted from the current shows.
        categoryNames.add(getString(R.string.filters_category_all))

        val profile = ProfileRepository.getInstance(context).getProfile()

        val activeCategories = ShowSorter.sorter.sortCategoryNames(
            arrayOf(shows),
            profile?.mysportsCategories,
            profile?.mysportsCategoriesOrder
        )

        categoryNames.addAll(activeCategories)

        super.updateCategoryDropdown()
    }

    override fun onPeriodSelected(tabName: String) {
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Pages and presenters exist only after this call, which comes after super.onViewCreated.
        setupPages()
    }

    fun setupPages() {
        pastPage = ChildPageFragment()
        pastPresenter = EventCardPresenter(requireContext(), itemListener, true)
        pastPage.setGridAdapter(ArrayObjectAdapter(pastPresenter))

        scheduledPage = ChildPageFragment()
        scheduledPresenter = EventCardPresenter(requireContext(), itemListener, true)
        scheduledPage.setGridAdapter(ArrayObjectAdapter(scheduledPresenter))

        // List order matches tabTitleIds, so page index equals tab index.
        allFragments = listOf(pastPage, scheduledPage)
    }

    private fun setShows(shows: List<Show>?) {
        // A null list is ignored and the previous shows stay. Otherwise the list is copied before
        // the dropdown and list are rebuilt.
        if (shows != null) {
            this.shows.clear()
            this.shows.addAll(shows.toList())
            updateCategoryDropdown()
            updateList()
        }
    }

    private fun applyExtras(extras: Extras) {
        this.extras = extras
        pastPresenter.setExtras(extras)
        scheduledPresenter.setExtras(extras)
        // Runs after both presenters hold the new extras, so already-bound cards can be redrawn
        // with them.
        notifyAdaptersChanged()
    }

    private fun applySettings(settings: Settings?) {
        // Refilters only when the value changed, or when settings is null, which resets the flag
        // to true.
        if (settings == null || settings.readableChannelOnly != readableChannelOnly) {
            setReadableChannelOnly(settings?.readableChannelOnly)
            updateList()
        }
    }

    private fun setReadableChannelOnly(readableChannelOnly: Boolean?) {
        this.readableChannelOnly = readableChannelOnly ?: true
    }

    companion object {
        private val tabTitleIds = arrayOf(
            R.string.filters_top_mysports_past,
            R.string.filters_top_mysports_future)
    }
}
