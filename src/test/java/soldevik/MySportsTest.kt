/*
 * Checks the my-sports feature through the bottom bar's "more" popup and the screen it opens.
 * alice, who is expected to have the entry, sees it and gets two pages listing a competition event
 * and a match. erin does not see it. Each test starts the backend and forgets singletons before
 * its own login.
 */
package soldevik

import android.view.MenuItem
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.talronor.player.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowPopupMenu
import testing.Host

@RunWith(RobolectricTestRunner::class)
class MySportsTest {
    @Before
    fun start() {
        Host.backend()
        Screens.forgetSingletons()
    }

    /** The entries of the bottom bar's "more" menu. */
    private fun moreMenu(activity: ch.talronor.tv.ui.MainActivity): List<String> {
        // Selecting the more item opens a popup menu; Robolectric's ShadowPopupMenu returns the
        // last one shown.
        activity.bottomNav!!.selectedItemId = R.id.navigation_more
        val menu = ShadowPopupMenu.getLatestPopupMenu().menu
        return (0 until menu.size()).map { menu.getItem(it).title.toString() }
    }

    @Test
    fun mySportsListsTheEvents() {
        Host.login("alice", "alice-pass")
        val activity = Screens.main()
        val more = moreMenu(activity)
        // The failure message lists the menu entries and the profile's permissions.
        assertTrue(more.toString() + app.profile.ProfileRepository.getInstance(Host.app).getProfile()?.permissionsList, more.contains(activity.getString(R.string.menu_mysports)))
        // Opens the screen with the future-events filter.
        activity.navigateTo("MOBILE_MENU_MYSPORTS", filter = activity.getString(R.string.filters_top_mysports_future))
        val sports: ChildMySportsFragment = Screens.shown(activity, "MOBILE_MENU_MYSPORTS")
        // Waits until exactly two pages are selected before reading titles.
        Host.runUntil { sports.selectedFragments.size == 2 }
        assertTrue(Screens.titles(sports.allFragments[0]).contains("Open final"))
        assertTrue(Screens.titles(sports.allFragments[1]).contains("Valley Bears - Glacier Wolves"))
    }

    @Test
    fun mySportsIsNotOfferedWithoutThePermission() {
        Host.login("erin", "erin-pass")
        val activity = Screens.main()
        assertFalse(moreMenu(activity).contains(activity.getString(R.string.menu_mysports)))
    }
}
