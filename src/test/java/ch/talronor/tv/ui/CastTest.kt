/*
 * Checks the cast setup the app declares: the options provider named in the manifest metadata, the
 * Play services check on the main screen, and whether the toolbar keeps its cast item for each
 * profile.
 */
package ch.talronor.tv.ui

import android.content.pm.PackageManager
import com.google.android.gms.cast.framework.OptionsProvider
import com.talronor.player.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import com.google.android.material.appbar.MaterialToolbar
import testing.Host
import testing.freshLogin

/**
 * Casting up to the framework's calls. The framework itself can't start here (README): its media
 * router needs androidx.media, which the build does not link.
 */
@RunWith(RobolectricTestRunner::class)
class CastTest {
    @Test
    fun theManifestsOptionsProviderNamesTheReceiverAndTheExpandedControls() {
        val meta = Host.app.packageManager.getApplicationInfo(Host.app.packageName, PackageManager.GET_META_DATA).metaData
        val name = meta.getString("com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME")
        // The provider class is loaded by the name in the metadata and built with its no-argument
        // constructor.
        val options = (Class.forName(name!!).getDeclaredConstructor().newInstance() as OptionsProvider).getCastOptions(Host.app)
        assertEquals(Host.app.getString(R.string.cast_id), options.receiverApplicationId)
        assertEquals(ExpandedControlsActivity::class.java.name, options.castMediaOptions?.expandedControllerActivityClassName)
        // The media notification opens MainActivity, while the expanded controller is
        // ExpandedControlsActivity.
        assertEquals(MainActivity::class.java.name, options.castMediaOptions?.notificationOptions?.targetActivityClassName)
    }

    @Test
    fun castSetupStopsAtTheHostsMissingPlayServices() {
        Host.backend()
        freshLogin("alice", "alice-pass")
        // The manifest names the Play services version, so the check answers rather than throws.
        assertFalse(app.util.Utils.checkPlayServices(soldevik.Screens.main()))
    }

    @Test
    fun theCastButtonIsRemovedForAProfileThatForbidsCasting() {
        Host.backend()
        // Each call logs in afresh, opens a new main screen and looks up the cast item in its
        // toolbar menu; null means the item was removed.
        val castItem = { user: String ->
            freshLogin(user, "$user-pass")
            soldevik.Screens.main().findViewById<MaterialToolbar>(R.id.main_toolbar).menu.findItem(R.id.action_cast)
        }
        assertNotNull(castItem("alice"))
        // The erin profile forbids casting, so the item is gone.
        assertNull(castItem("erin"))
    }
}
