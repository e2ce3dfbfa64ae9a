/*
 * Checks the people screens for alice: the suggestion list, following a person from their sheet,
 * and the shows of a followed person. follow() opens the person's sheet, taps the follow button
 * once it has a listener, and waits until PeopleRepository records the favourite. Only after that
 * does a test open the list or shows screen, so it is built with the favourite in place.
 */
package soldevik

import android.view.View
import ch.talronor.tv.entities.remote.ShowPeople
import com.talronor.player.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.Host

@RunWith(RobolectricTestRunner::class)
class PeopleTest {
    private lateinit var activity: ch.talronor.tv.ui.MainActivity

    @Before
    fun start() {
        Host.backend()
        Screens.forgetSingletons()
        Host.login("alice", "alice-pass")
        activity = Screens.main()
    }

    private fun peopleList(): ChildPeopleListFragment {
        // Opens the people list with the favourite filter.
        activity.navigateTo("MOBILE_MENU_PEOPLE_LIST", filter = activity.getString(R.string.people_favorite))
        return Screens.shown(activity, "MOBILE_MENU_PEOPLE_LIST")
    }

    /** Follows a person from their sheet, as the user taps the follow button. */
    private fun follow(name: String) {
        activity.showPeople(ShowPeople(name))
        val sheet: PeopleFragment = Screens.shown(activity, "FRAGMENT_PEOPLE")
        // Until the button has a click listener, a click would do nothing.
        Host.runUntil { sheet.view?.findViewById<View>(R.id.people_button_follow)?.hasOnClickListeners() == true }
        sheet.requireView().findViewById<View>(R.id.people_button_follow).performClick()
        // Waits until the repository itself reports the person as a favourite, not just until the
        // click.
        Host.runUntil { app.repository.PeopleRepository.obtain(Host.app).isFavorite(name) }
    }

    @Test
    fun peopleListShowsTheSuggestions() {
        val list = peopleList()
        Host.runUntil { Screens.titles(list.allFragments[0]).isNotEmpty() }
        // Six suggestions with nobody followed.
        assertEquals(6, Screens.titles(list.allFragments[0]).size)
    }

    @Test
    fun aFollowedPersonIsListedUnderFavouritesAndLeavesTheSuggestions() {
        follow("Tom Keller")
        val list = peopleList()
        // Page 1 holds favourites and page 0 holds suggestions; both must be loaded before they
        // are compared.
        Host.runUntil { Screens.titles(list.allFragments[1]).isNotEmpty() && Screens.titles(list.allFragments[0]).isNotEmpty() }
        assertEquals(listOf("Tom Keller"), Screens.titles(list.allFragments[1]))
        assertFalse(Screens.titles(list.allFragments[0]).contains("Tom Keller"))
    }

    @Test
    fun aFavouritesShowsAreListed() {
        follow("Jonas Berger")
        activity.navigateTo("MOBILE_MENU_PEOPLE_SHOW")
        val shows: ChildPeopleShowsFragment = Screens.shown(activity, "MOBILE_MENU_PEOPLE_SHOW")
        Host.runUntil { shows.selectedFragments.isNotEmpty() && Screens.titles(shows.selectedFragments[0]).isNotEmpty() }
        val titles = shows.selectedFragments.flatMap { Screens.titles(it) }.toSet()
        // The shown titles must be non-empty and a subset of the two expected shows; the set is
        // the failure message.
        assertTrue(titles.toString(), titles.isNotEmpty() && setOf("The Quiet Harbour", "Midnight Run to Geneva").containsAll(titles))
    }
}
