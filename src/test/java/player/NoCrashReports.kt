package player

import ch.talronor.tv.ui.MainActivity
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * The host has no Firebase configuration: Crashlytics, which MainActivity gives the played URL,
 * can't start here, so those crash-report keys are dropped.
 */
@Implements(MainActivity::class)
class NoCrashReports : org.robolectric.shadows.ShadowActivity() {
    @Implementation
    fun logPlayback(asset: ch.talronor.tv.entities.local.MediaAsset) {
    }
}
