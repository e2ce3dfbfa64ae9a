/*
 * Drives the explore screen of MainActivity under Robolectric. Each test starts from a fresh
 * backend with the singletons forgotten, logs in as alice, navigates to the explore tag and keeps
 * the SoldeVikCategoryFragment shown there. Tests then act through the search field or by tapping,
 * and wait with Host.runUntil until pages hold titles. The checks cover the category list, search
 * results, the saved search history with its suggestion, an empty search, a search with no match
 * and a category's shows.
 */
package soldevik

import android.view.inputmethod.EditorInfo
import app.services.PrefSettingsManager
import ch.talronor.tv.ui.elements.InstantAutoCompleteTextView
import com.talronor.player.R
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.Host

@RunWith(RobolectricTestRunner::class)
class ExploreTest {
    /**
     * Reassigned in searchKeyKeepsTheSearchInTheHistoryAndSuggestsIt after navigating to explore
     * again, so input() and pageTitles() then read the fragment shown at that point.
     */
    private lateinit var explore: SoldeVikCategoryFragment
    private lateinit var activity: ch.talronor.tv.ui.MainActivity

    @Before
    fun openExplore() {
        Host.backend()
        Screens.forgetSingletons()
        Host.login("alice", "alice-pass")
        activity = Screens.main()
        activity.navigateTo("MOBILE_MENU_EXPLORE")
        explore = Screens.shown(activity, "MOBILE_MENU_EXPLORE")
    }

    /**
     * Looked up on each call rather than stored, so it follows whichever explore fragment is
     * current; requireView throws if that fragment has no view yet.
     */
    private fun input(): InstantAutoCompleteTextView = explore.requireView().findViewById(R.id.child_search_autocompletetextview_input)

    /**
     * Gives an empty list instead of failing on a missing index while pages are still being
     * created, so it can serve directly as a runUntil condition.
     */
    private fun pageTitles(index: Int): List<String?> =
        if (explore.allFragments.size > index) Screens.titles(explore.allFragments[index]) else emptyList()

    @Test
    fun exploreListsTheCategories() {
        Host.runUntil { pageTitles(0).isNotEmpty() }
        assertEquals(listOf("Movies", "Series", "Documentaries", "Sport"), pageTitles(0))
    }

    @Test
    fun typingPartOfATitleListsTheMatchingShows() {
        input().requestFocus()
        input().setText("Quiet")
        // Waits for two things: the fragment must hold four pages, and the first of them must have
        // titles.
        Host.runUntil { explore.allFragments.size == 4 && pageTitles(0).isNotEmpty() }
        // distinct() lets the same title appear several times on the page and still match the
        // single expected entry.
        assertEquals(listOf("The Quiet Harbour"), pageTitles(0).distinct())
        assertTrue(explore.periodTabLayout.getTabAt(0)!!.text!!.startsWith(activity.getString(R.string.filters_category_search_replay)))
    }

    @Test
    fun searchKeyKeepsTheSearchInTheHistoryAndSuggestsIt() {
        input().requestFocus()
        input().setText("Harb")
        input().onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // The history entry is stored with a "000" prefix before the typed text, while the
        // suggestion checked below shows the text without it.
        Host.runUntil { runBlocking { PrefSettingsManager(Host.app).searchHistory.first() }.contains("000Harb") }
        assertEquals(listOf("000Harb"), runBlocking { PrefSettingsManager(Host.app).searchHistory.first() }.toList())
        // Back on explore, typing the start of it suggests it.
        activity.navigateTo("MOBILE_MENU_EXPLORE")
        explore = Screens.shown(activity, "MOBILE_MENU_EXPLORE")
        Host.runUntil { input().adapter != null }
        input().requestFocus()
        input().setText("Ha")
        // A count of 1 means only the saved "Harb" entry matches the prefix "Ha".
        Host.runUntil { input().adapter.count == 1 }
        assertEquals("Harb", input().adapter.getItem(0))
    }

    @Test
    fun searchKeyOnAnEmptyFieldLeavesTheSearchUsable() {
        Host.runUntil { pageTitles(0).isNotEmpty() }
        input().requestFocus()
        // The user waits a moment: the pager lays out its pages again.
        Host.runUntil(500) { false }
        input().onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // The empty search lands and the screen is laid out again.
        Host.runUntil { explore.periodTabLayout.visibility == android.view.View.VISIBLE && !explore.requireView().isLayoutRequested }
        input().setText("Quiet")
        // The results are read from selectedFragments here, not allFragments, since the field must
        // still work after the empty search.
        Host.runUntil { explore.selectedFragments.isNotEmpty() && Screens.titles(explore.selectedFragments[0]).isNotEmpty() }
        assertEquals(listOf("The Quiet Harbour"), Screens.titles(explore.selectedFragments[0]).distinct())
    }

    @Test
    fun searchWithoutMatchShowsNoResultTab() {
        input().requestFocus()
        input().setText("zzzz")
        input().onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        Host.runUntil { explore.periodTabLayout.visibility == android.view.View.VISIBLE }
        // A query with no match leaves the tab layout visible but empty, with no selected pages.
        assertEquals(0, explore.periodTabLayout.tabCount)
        assertEquals(0, explore.selectedFragments.size)
    }

    @Test
    fun aCategoryListsItsShows() {
        Host.runUntil { pageTitles(0).isNotEmpty() }
        // Taps item 0 of the first page, which the first test shows is "Movies".
        Screens.tap(explore.allFragments[0], 0)
        val details: SoldeVikDetailsFragment = Screens.shown(activity, "Movies")
        Host.runUntil { details.selectedFragments.isNotEmpty() && Screens.titles(details.selectedFragments[0]).isNotEmpty() }
        val movies = setOf("The Quiet Harbour", "Midnight Run to Geneva", "Short Film Night", "Premiere Night", "Case Files")
        val shown = details.selectedFragments.flatMap { Screens.titles(it) }
        // The shown list is the failure message; every shown title must belong to the movie set,
        // but not all of them need to appear.
        assertTrue(shown.toString(), shown.isNotEmpty() && movies.containsAll(shown))
    }
}
