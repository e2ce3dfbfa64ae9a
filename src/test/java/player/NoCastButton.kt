package player

import android.view.Menu
import ch.talronor.tv.ui.MainActivity
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * The host has no Google Play services and no media session library for the cast button's media
 * router: MainActivity's menu keeps its cast item without the button.
 */
@Implements(MainActivity::class)
class NoCastButton : org.robolectric.shadows.ShadowActivity() {
    @Implementation
    fun setupCastButton(menu: Menu) {
    }

    /** Firebase Crashlytics needs the Firebase sessions library, which the host lacks. */
    @Implementation
    fun logPlayback(asset: ch.talronor.tv.entities.local.MediaAsset) {
    }
}

/** The host has no Firebase sessions library: crash-report keys are dropped. */
@Implements(com.google.firebase.crashlytics.FirebaseCrashlytics::class)
class NoCrashReports {
    @Implementation
    fun setCustomKey(key: String, value: String) {
    }

    @Implementation
    fun setCustomKey(key: String, value: Int) {
    }

    companion object {
        @JvmStatic
        @Implementation
        fun getInstance(): com.google.firebase.crashlytics.FirebaseCrashlytics {
            val unsafe = sun.misc.Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as sun.misc.Unsafe
            return unsafe.allocateInstance(com.google.firebase.crashlytics.FirebaseCrashlytics::class.java) as com.google.firebase.crashlytics.FirebaseCrashlytics
        }
    }
}

/**
 * Retrofit hands enqueue() callbacks to the main looper on a device (chosen by the VM name when its
 * class loads); on the host's JVM they would run on OkHttp's threads, where LiveData refuses them.
 * The device's platform is put in its place and a backend client already built is built again.
 */
object AndroidCallbacks {
    fun install() {
        val platform = Class.forName("retrofit2.Platform")
        val field = platform.getDeclaredField("PLATFORM").apply { isAccessible = true }
        if (field.get(null).javaClass.simpleName == "Android") return
        val android = Class.forName("retrofit2.Platform\$Android").getDeclaredConstructor().apply { isAccessible = true }.newInstance()
        val unsafe = sun.misc.Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as sun.misc.Unsafe
        unsafe.putObject(unsafe.staticFieldBase(field), unsafe.staticFieldOffset(field), android)
        val client = app.backend.BackendClient::class.java
        val instance = client.getDeclaredField("instance").apply { isAccessible = true }
        (instance.get(null) as app.backend.BackendClient?)?.let { old ->
            val listener = client.getDeclaredField("listener").apply { isAccessible = true }.get(old)
            val constructor = client.declaredConstructors.first { it.parameterCount == 2 }.apply { isAccessible = true }
            instance.set(null, constructor.newInstance(old.settings, listener))
        }
    }
}
