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
