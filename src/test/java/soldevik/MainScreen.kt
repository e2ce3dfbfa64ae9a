package soldevik

import android.net.ConnectivityManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.repository.DetailsRepository
import ch.talronor.tv.entities.remote.Show
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import ch.talronor.tv.ui.MainActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import testing.Host

/** The main screen as a user reaches it: logged in, then MainActivity started with its home. */
object MainScreen {
    /** Logs in as [user] and starts the main screen; returns it once its home rows are built. */
    fun start(user: String = "alice", pass: String = "$user-pass"): MainActivity {
        Host.backend()
        Host.login(user, pass)
        // The app's singletons outlive a test; a new user's app starts without them.
        Screens.forgetSingletons()
        return open()
    }

    private var shown: ActivityController<MainActivity>? = null

    /** Closes the main screen an earlier start left, then starts it again as after a restart of the app. */
    fun open(): MainActivity {
        val network = Host.app.getSystemService(ConnectivityManager::class.java)
        // A screen of this test is closed as the system would; one an earlier test left is only dropped:
        // the host has reset its player's thread, whose release would wait forever.
        shown?.takeIf { it.get().application === Host.app }?.pause()?.stop()?.destroy()
        shadowOf(network).networkCallbacks.toList().forEach { network.unregisterNetworkCallback(it) }
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup().also { shown = it }
        Host.closePlayServicesDialog()
        // A device tells the callback at once that the network is up; the host does not.
        shadowOf(network).networkCallbacks.forEach { it.onAvailable(network.activeNetwork!!) }
        Host.runUntil { home(controller.get()).isInitialized() }
        return controller.get()
    }

    /** Runs [block] on the main dispatcher as the app's own coroutines do; returns its result. */
    fun <T> await(block: suspend () -> T): T? {
        var result: T? = null
        var done = false
        CoroutineScope(Dispatchers.Main).launch { result = block(); done = true }
        Host.runUntil { done }
        return result
    }

    /** The stand-in's show in [slot] of [channel]'s grid, [day] days from today. */
    fun show(channel: String, day: Long, slot: Int): Show {
        val date = LocalDate.now(ZoneId.of("Europe/Zurich")).plusDays(day).format(DateTimeFormatter.BASIC_ISO_DATE)
        return await { DetailsRepository.getInstance(Host.app).getShow("$channel-$date-$slot", null) }!!
    }

    /** Every text shown under [view]. */
    fun texts(view: View?): List<String> = when (view) {
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        is TextView -> listOf(view.text.toString())
        else -> emptyList()
    }

    fun home(activity: MainActivity): HomeFragment =
        activity.supportFragmentManager.findFragmentByTag("MOBILE_MENU_HOME") as HomeFragment
}

