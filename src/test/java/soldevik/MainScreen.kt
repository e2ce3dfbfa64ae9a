package soldevik

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.backend.BackendClient
import app.repository.DetailsRepository
import app.repository.HomeFeedRepository
import ch.talronor.tv.entities.remote.Show
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import ch.talronor.tv.ui.MainActivity
import org.robolectric.Robolectric
import testing.Host

/** The main screen as a user reaches it: logged in, then MainActivity started with its home. */
object MainScreen {
    /**
     * Retrofit hands enqueue() callbacks to the main looper on a device (its platform is chosen by
     * the VM name "Dalvik" when its class loads, before any test runs); on the host's JVM they
     * would run on OkHttp's threads. The device's platform is put in its place, and a backend
     * client already built is built again with it.
     */
    fun androidCallbacks() {
        val platform = Class.forName("retrofit2.Platform")
        val field = platform.getDeclaredField("PLATFORM").apply { isAccessible = true }
        if (field.get(null).javaClass.simpleName == "Android") return
        val android = Class.forName("retrofit2.Platform\$Android").getDeclaredConstructor().apply { isAccessible = true }.newInstance()
        val unsafe = sun.misc.Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as sun.misc.Unsafe
        unsafe.putObject(unsafe.staticFieldBase(field), unsafe.staticFieldOffset(field), android)
        val client = BackendClient::class.java
        val instance = client.getDeclaredField("instance").apply { isAccessible = true }
        (instance.get(null) as BackendClient?)?.let { old ->
            val listener = client.getDeclaredField("listener").apply { isAccessible = true }.get(old)
            val constructor = client.declaredConstructors.first { it.parameterCount == 2 }.apply { isAccessible = true }
            instance.set(null, constructor.newInstance(old.settings, listener))
        }
    }

    /** Logs in as [user] and starts the main screen; returns it once its home rows are built. */
    fun start(user: String = "alice", pass: String = "$user-pass"): MainActivity {
        androidCallbacks()
        Host.backend()
        Host.login(user, pass)
        // The app's singletons outlive a test; the feed list goes as it does at a logout.
        await { HomeFeedRepository.getInstance(Host.app).invalidate(Host.app, false) }
        val controller = Robolectric.buildActivity(MainActivity::class.java)
        // The cast button starts the cast framework 21.2.0, whose module then calls a member of
        // mediarouter 1.3 that the linked mediarouter 1.2.2 lacks: that task fails on the main
        // looper, and the screen goes on without cast.
        for (step in 0..3) {
            try {
                if (step == 0) controller.setup()
                Host.runUntil { home(controller.get()).isInitialized() }
                break
            } catch (e: NoSuchMethodError) {
            }
        }
        val activity = controller.get()
        return activity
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

