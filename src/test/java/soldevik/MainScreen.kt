package soldevik

import android.content.Context
import android.view.Menu
import android.view.MenuItem
import app.backend.BackendClient
import ch.talronor.tv.ui.MainActivity
import com.google.android.gms.cast.framework.CastButtonFactory
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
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
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Host.runUntil { home(activity).isInitialized() }
        return activity
    }

    fun home(activity: MainActivity): HomeFragment =
        activity.supportFragmentManager.findFragmentByTag("MOBILE_MENU_HOME") as HomeFragment
}

/**
 * The host has no Google Play services: the cast button is the plain menu item, without the cast
 * context that would start the Play services' cast module.
 */
@Implements(CastButtonFactory::class)
class ShadowCastButtonFactory {
    companion object {
        @JvmStatic
        @Implementation
        fun setUpMediaRouteButton(context: Context, menu: Menu, id: Int): MenuItem? = menu.findItem(id)
    }
}
