/*
 * Checks two reporting paths: screen views sent to the MatomoService tracker, and Timber logs
 * forwarded to FirebaseCrashlytics. Both are read through reflection on private fields ("tracker",
 * "hits", "keys", "exceptions"), so renaming those fields breaks the test.
 */
package ch.talronor.tv.ui

import app.download.BaseKeyFragment
import app.services.MatomoService
import com.google.android.material.navigation.NavigationBarView
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.talronor.player.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.Host
import timber.log.Timber

/** The analytics stand-in (org.matomo.sdk) records the screens a user goes through; warnings and errors go to the crash reports. */
@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {
    @Test
    fun eachScreenShownIsRecordedWithTheAnalytics() {
        Host.backend()
        Host.login("alice", "alice-pass")
        val activity = soldevik.Screens.main()
        val shownTitles = mutableListOf<String>()
        for (tab in listOf(R.id.navigation_guidetv, R.id.navigation_recordings, R.id.navigation_home)) {
            activity.findViewById<NavigationBarView>(R.id.main_nav_view).selectedItemId = tab
            // Lets pending main-thread work run, so the tab's fragment is in the container before
            // its title is read.
            Host.runUntil { true }
            shownTitles += (activity.supportFragmentManager.findFragmentById(R.id.container) as BaseKeyFragment).title
        }
        // The stand-in's tracker keeps the hits it was given.
        val tracker = MatomoService::class.java.getDeclaredField("tracker").apply { isAccessible = true }.get(MatomoService.getInstance())
        val hits = tracker.javaClass.getDeclaredField("hits").apply { isAccessible = true }.get(tracker) as List<*>
        // Only the last three hits are compared, in tab order, each written as screen:<title>
        // title=<title>.
        assertEquals(shownTitles.map { "screen:$it title=$it" }, hits.takeLast(3))
    }

    @Test
    fun warningsAndErrorsReachTheCrashReportsAndInfoMessagesDoNot() {
        val crashReports = FirebaseCrashlytics.getInstance()
        val keys = FirebaseCrashlytics::class.java.getDeclaredField("keys").apply { isAccessible = true }.get(crashReports) as Map<*, *>
        val recorded = FirebaseCrashlytics::class.java.getDeclaredField("exceptions").apply { isAccessible = true }.get(crashReports) as List<*>
        Timber.tag("Player").w("stream lost")
        Timber.i("channel list loaded")
        // The warning sets the keys, and priority 5 is android.util.Log.WARN; the info message
        // logged after it leaves them unchanged.
        assertEquals(mapOf("priority" to "5", "message" to "stream lost", "tag" to "Player"), keys.filterKeys { it in setOf("priority", "message", "tag") })
        val failure = IllegalStateException("no session")
        Timber.e(failure)
        // The error records the very same throwable instance, which is checked by identity.
        assertTrue(recorded.last() === failure)
    }
}
