/*
 * Exercises MainActivity's navigation after a login: each test logs in through Host.login, brings
 * the activity up to resume and waits for isDataReady, then switches tabs or menu items and checks
 * which fragment is visible in the container. shown picks the last fragment in the container that
 * is added and not hidden, since fragments of earlier tabs can stay added but hidden. Before each
 * test the backend is started, the profile LiveData is cleared through LoginState and the screen
 * singletons are dropped, so no state from an earlier screen carries over.
 */
package ch.talronor.tv.ui

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import androidx.fragment.app.Fragment
import app.profile.ProfileRepository
import com.google.android.material.navigation.NavigationBarView
import com.talronor.player.R
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import soldevik.ChildLiveFragment
import soldevik.ChildMySportsFragment
import soldevik.ChildPeopleListFragment
import soldevik.ChildRecordingFragment
import soldevik.GuideTVFragment
import soldevik.HomeFragment
import soldevik.OtpPairFragment
import soldevik.SoldeVikCategoryFragment
import testing.Host
import ui.settings.MyAccountFragment
import ui.settings.SettingsFragment

/** The main screen and its navigation, after a login through the app's login view model. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Before
    fun startBackend() {
        Host.backend()
        LoginState.clear()
        // A new process: the home feed list of an earlier test's screen is not kept.
        soldevik.Screens.forgetSingletons()
    }

    // Not made visible: the toolbar's cast button needs androidx.media, which the deps lack.
    private fun mainScreen(user: String = "alice", intent: Intent? = null): MainActivity {
        Host.login(user, "$user-pass")
        // postCreate(null) is part of the chain so the activity runs the same lifecycle steps as a
        // real start.
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).create().start().postCreate(null).resume().get()
        // Navigation is read only after the activity reports its data as loaded.
        Host.runUntil { activity.isDataReady }
        return activity
    }

    private fun shown(activity: MainActivity): Fragment? =
        activity.supportFragmentManager.fragments.lastOrNull { it.id == R.id.container && it.isAdded && !it.isHidden }

    private fun MainActivity.tab(id: Int) {
        findViewById<NavigationBarView>(R.id.main_nav_view).selectedItemId = id
        // The caller checks the screen right after this, so pending main-thread work such as the
        // fragment change is given a turn here.
        Host.runUntil { true }
    }

    private fun MainActivity.more(): List<Int> {
        tab(R.id.navigation_more)
        // The More tab opens a popup menu instead of a screen; its item ids are returned in menu
        // order.
        val menu = ShadowPopupMenu.getLatestPopupMenu().menu
        return (0 until menu.size()).map { menu.getItem(it).itemId }
    }

    @Test
    fun afterLoginTheMainScreenOpensOnHome() {
        val activity = mainScreen()
        assertTrue(shown(activity) is HomeFragment)
        assertEquals(R.id.navigation_home, activity.findViewById<NavigationBarView>(R.id.main_nav_view).selectedItemId)
    }

    @Test
    fun eachBottomTabShowsItsScreen() {
        val activity = mainScreen()
        val screens = listOf(R.id.navigation_guidetv to GuideTVFragment::class.java, R.id.navigation_explore to SoldeVikCategoryFragment::class.java,
            R.id.navigation_recordings to ChildRecordingFragment::class.java, R.id.navigation_home to HomeFragment::class.java)
        for ((tab, screen) in screens) {
            activity.tab(tab)
            assertEquals(screen, shown(activity)?.javaClass)
        }
    }

    @Test
    fun eachMoreItemShowsItsScreen() {
        val activity = mainScreen()
        // Menu item ids 1 to 4 map to the screens of the More menu.
        val screens = mapOf(1 to ChildPeopleListFragment::class.java, 2 to ChildMySportsFragment::class.java,
            3 to MyAccountFragment::class.java, 4 to SettingsFragment::class.java)
        for ((item, screen) in screens) {
            // Each round reopens the More popup, then clicks an item through the listener held by
            // the popup's shadow.
            activity.more()
            val popup = ShadowPopupMenu.getLatestPopupMenu()
            shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(item))
            Host.runUntil { true }
            assertEquals(screen, shown(activity)?.javaClass)
        }
    }

    @Test
    fun mySportsIsOfferedOnlyWhenTheProfileAllowsIt() {
        assertEquals(listOf(1, 2, 3, 4), mainScreen("alice").more())
        // The erin profile has no My Sports, so item 2 is missing and the others keep their order.
        assertEquals(listOf(1, 3, 4), mainScreen("erin").more())
    }

    @Test
    fun aScreenOpenedFromHomeComesBackToHomeWithBack() {
        val activity = mainScreen()
        // navigateTo with this key opens the live screen on top of home, so back returns to home.
        activity.navigateTo("MOBILE_MENU_LIVE")
        Host.runUntil { true }
        assertTrue(shown(activity) is ChildLiveFragment)
        activity.onBackPressed()
        Host.runUntil { true }
        assertTrue(shown(activity) is HomeFragment)
    }

    @Test
    fun backOnAFirstLevelTabGoesHome() {
        val activity = mainScreen()
        activity.tab(R.id.navigation_guidetv)
        // Back on a first-level tab returns to home and also reselects the home tab.
        activity.onBackPressed()
        Host.runUntil { true }
        assertTrue(shown(activity) is HomeFragment)
        assertEquals(R.id.navigation_home, activity.findViewById<NavigationBarView>(R.id.main_nav_view).selectedItemId)
    }

    @Test
    fun withTheNetworkOffTheDownloadsTabOpens() {
        val cm = Host.app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network, the main screen opens on recordings with the download filter
        // instead of home.
        shadowOf(cm).setActiveNetworkInfo(null)
        val screen = shown(mainScreen())
        assertTrue(screen is ChildRecordingFragment)
        assertEquals(Host.app.getString(R.string.filters_top_rec_download), screen!!.arguments?.getString("EXTRA_CURRENT_TOPFILTER"))
    }

    @Test
    fun thePairingActionOpensThePairingScreenWithItsCode() {
        val intent = Intent(Host.app, MainActivity::class.java).setAction("ch.talronor.tv.androidtv.ACTION.ACTION_OTP_PAIR")
            .putExtra("EXTRA_OTP_PAIRING_CODE", "K7Q2-M9XD")
        // The pairing action on the launch intent opens the pairing screen first, and the code is
        // passed through in its arguments.
        val screen = shown(mainScreen(intent = intent))
        assertTrue(screen is OtpPairFragment)
        assertEquals("K7Q2-M9XD", screen!!.arguments?.getString("EXTRA_OTP_PAIRING_CODE"))
    }

    @Test
    fun nobodyLoggedInGoesToTheLoginScreenWithTheLaunchAction() {
        // With the cache cleared no profile is held, so create alone finishes the activity and
        // starts login.
        runBlocking { ProfileRepository.getInstance(Host.app).invalidateCache() }
        val launch = Intent("ch.talronor.tv.androidtv.ACTION.ACTION_OTP_PAIR").putExtra("EXTRA_OTP_PAIRING_CODE", "K7Q2-M9XD")
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).create().get()
        assertTrue(activity.isFinishing)
        val login = shadowOf(activity).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, login.component?.className)
        // The action and its extras travel under EXTRA_INTENT_ACTION and EXTRA_INTENT_EXTRAS, the
        // keys LoginActivity hands back to the main screen after the login.
        assertEquals(launch.action, login.getStringExtra("EXTRA_INTENT_ACTION"))
        assertEquals("K7Q2-M9XD", login.getBundleExtra("EXTRA_INTENT_EXTRAS")?.getString("EXTRA_OTP_PAIRING_CODE"))
    }
}
