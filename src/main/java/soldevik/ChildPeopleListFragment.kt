/*
 * Tab page showing people as cards in two ChildPageFragment grids, suggestions first and favorites
 * second, built on PeriodTabFragment. loadContent observes the view model: the names stream
 * rebuilds favoriteList and the favoritePeople stream fills suggestionList. Each change pushes
 * copies of both lists into the pages and relabels the tabs with their counts. setupPages must run
 * before any updateList call, because updateList reads the lateinit page fields it assigns.
 */
package soldevik

import android.os.Bundle
import android.view.View
import androidx.fragment.app.viewModels
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.lifecycle.lifecycleScope
import app.home.PeopleViewModel
import app.listeners.CardListener
import app.presenters.PeoplePresenter
import ch.talronor.tv.entities.remote.Show
import ch.talronor.tv.entities.remote.ShowPeople
import ch.talronor.tv.entities.remote.ShowSerie
import ch.talronor.tv.ui.MainActivity
import com.talronor.player.R
import kotlinx.coroutines.launch

class ChildPeopleListFragment: PeriodTabFragment(R.layout.fragment_child) {
    companion object {
        /**
         * This order matches the count array built in updateList and the order of allFragments in
         * setupPages.
         */
        private val tabTitleIds = arrayOf(
            R.string.people_suggestions,
            R.string.people_favorite
        )
    }
    private lateinit var favoriteChildPeopleListPageFragment: ChildPageFragment
    private lateinit var suggestionChildPeopleListPageFragment: ChildPageFragment

    private lateinit var favoritePresenter: PeoplePresenter
    private lateinit var suggestionPresenter: PeoplePresenter

    private val favoriteList: MutableList<ShowPeople> = mutableListOf()
    private val suggestionList: MutableList<ShowPeople> = mutableListOf()

    private val viewModel: PeopleViewModel by viewModels()

    /**
     * Click and long click both open the person through MainActivity.showPeople, which needs the
     * host activity to be a MainActivity and the item a ShowPeople, or the cast throws
     * ClassCastException; focus changes and serie clicks do nothing.
     */
    private val itemListener = object : CardListener {
        override fun onShowClick(view: View, show: Show) {
            (activity as MainActivity).showPeople(show as ShowPeople)
        }
        override fun onShowLongClick(view: View, show: Show) {
            (activity as MainActivity).showPeople(show as ShowPeople)
        }
        override fun onShowFocusChange(v: View, show: Show, hasFocus: Boolean) {}
        override fun onSerieClick(view: View, show: ShowSerie) {}
    }

    private fun setFavoriteNames(names: List<String>?) {
        favoriteList.clear()
        // Null names leave favoriteList empty; otherwise each name becomes one ShowPeople.
        names?.stream()?.forEach { s: String -> favoriteList.add(ShowPeople(s)) }
        updateCategoryDropdown()
        updateList()
    }

    private fun setSuggestions(list: List<ShowPeople>?) {
        // A null or empty update keeps the previous suggestions rather than clearing them, while
        // the dropdown and pages are still refreshed.
        if (!list.isNullOrEmpty()) {
            suggestionList.clear()
            suggestionList.addAll(list.toList())
        }
        updateCategoryDropdown()
        updateList()
    }

    override fun updateTabs(tabCount: Array<Int>) {
        periodNames.clear()
        // Tabs with a zero count get no label: counts [0, 3] yield only the favorite title, a
        // newline, then 3.
        tabTitleIds.forEachIndexed { i, it ->
            if (tabCount[i] > 0) periodNames.add(getString(it) + "\n" + tabCount[i])
        }
        super.updateTabs(tabCount)
    }

    override fun loadContent() {
        viewModel.names.observe(viewLifecycleOwner) { names ->
            setFavoriteNames(names)
        }

        viewModel.favoritePeople.observe(viewLifecycleOwner) { people ->
            setSuggestions(people)
        }

        // Both calls run in one coroutine on the fragment's lifecycle scope, so syncFavorites
        // starts only after refreshFavorites returns.
        lifecycleScope.launch {
            viewModel.refreshFavorites(requireContext())
            viewModel.syncFavorites()
        }
    }

    override fun updateList(animate: Boolean) {
        // Copies are passed because ChildPageFragment keeps the list it receives, and
        // setFavoriteNames later clears favoriteList in place; animate is forwarded as
        // updateLayout, so it decides whether the column layout is rebuilt.
        suggestionChildPeopleListPageFragment.updateShows(suggestionList.toMutableList(), animate)
        favoriteChildPeopleListPageFragment.updateShows(favoriteList.toMutableList(), animate)
        updateTabs(arrayOf<Int>(suggestionList.size, favoriteList.size))
        super.updateList(animate)
    }

    fun setupPages() {
        // Both pages size their columns from the people card width.
        favoriteChildPeopleListPageFragment = ChildPageFragment(R.dimen.card_people_width)
        favoritePresenter = PeoplePresenter(requireContext(), itemListener)
        favoriteChildPeopleListPageFragment.setGridAdapter(
            ArrayObjectAdapter(favoritePresenter)
        )

        suggestionChildPeopleListPageFragment = ChildPageFragment(R.dimen.card_people_width)
        suggestionPresenter = PeoplePresenter(requireContext(), itemListener)
        suggestionChildPeopleListPageFragment.setGridAdapter(ArrayObjectAdapter(suggestionPresenter)
        )

        allFragments = listOf(suggestionChildPeopleListPageFragment, favoriteChildPeopleListPageFragment)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupPages()
    }

    override fun onPeriodSelected(tabName: String) {}

    override val title = "ChildPeopleListFragment"
}
