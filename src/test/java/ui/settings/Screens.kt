package ui.settings

import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import androidx.fragment.app.Fragment
import ch.talronor.tv.ui.MainActivity
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import testing.Host

/** What the settings tests do as a user: open the main screen, go to a screen, pick in a popup, answer a dialog. */
object Screens {
    /**
     * The main screen after login. It is not made visible: the options menu would set up the cast
     * button, and the cast framework needs androidx.media, which the build does not link (README).
     */
    private val started = mutableListOf<org.robolectric.android.controller.ActivityController<MainActivity>>()

    fun main(): MainActivity {
        // A screen of this test is closed as the system would; one an earlier test left is only dropped:
        // the host has reset its player's thread, whose release would wait forever.
        started.filter { it.get().application === Host.app }.forEach { it.pause().stop().destroy() }
        started.clear()
        // The app's repositories are process singletons: a new test is a new process.
        for ((c, field) in listOf(app.repository.SettingsRepository::class.java to "instance", app.repository.ParentalControlRepository::class.java to "instance",
                ch.talronor.tv.services.MyDownloadService::class.java to "downloadManager", ch.talronor.tv.services.MyDownloadService::class.java to "cache"))
            c.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        app.channel.ChannelRepository.setInstance(null)
        val controller = Robolectric.buildActivity(MainActivity::class.java).create().start().postCreate(null).resume()
        started += controller
        val activity = controller.get()
        Host.closePlayServicesDialog()
        // The start's loading is let finish, so that none of it runs on into the next test.
        Host.runUntil { activity.isDataReady }
        return activity
    }

    /** Navigates as the app's menus do and waits for the screen's view. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Fragment> open(activity: MainActivity, tag: String): T {
        activity.navigateTo(tag)
        Host.runUntil { activity.supportFragmentManager.findFragmentByTag(tag)?.view != null }
        return activity.supportFragmentManager.findFragmentByTag(tag) as T
    }

    /** Taps a row's view and then the popup menu's item at [index]. */
    fun choose(row: View, index: Int) {
        row.performClick()
        val content = shadowOf(Host.app).latestPopupWindow.contentView
        val list = find(content) { it is ListView } as ListView
        list.performItemClick(null, index, index.toLong())
        Host.runUntil { true }
    }

    fun dialog(): Dialog? = ShadowDialog.getLatestDialog()

    fun find(view: View, match: (View) -> Boolean): View? {
        if (match(view)) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), match)?.let { return it }
        return null
    }

}
