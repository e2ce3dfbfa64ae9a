/*
 * Checks that values written through the settings, profile and home feed repositories come back
 * when read again. Before each test the backend is started, the local profile store is created and
 * a login is made. Reads go through each repository's own loader, or through its live value after
 * the await has finished.
 */
package app.repository

import app.profile.ProfileLocalRepository
import app.profile.ProfileRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.Host
import testing.await
import testing.freshLogin
import testing.logOut

/** Values the data layer stores and reads back: settings, the profile, the box, the token, the home feeds. */
@RunWith(RobolectricTestRunner::class)
class StoredValuesTest {
    @Before
    fun logIn() {
        Host.backend()
        ProfileLocalRepository.getInstance(Host.app) // the store of this test's application
        freshLogin("alice", "alice-pass")
    }

    @After
    fun leave() = logOut()

    @Test
    fun savedSettingsAreReadBackUnderTheirOwnNames() {
        val repository = SettingsRepository.getInstance(Host.app)
        await {
            repository.savePrivacyUsage(false)
            repository.savePlayerSubtitle("fr")
            // getSettings runs last in the same await, so settingsLive holds the saved values when
            // read.
            repository.getSettings()
        }
        val settings = repository.settingsLive.value!!
        assertFalse(settings.privacyUsage)
        // Settings not saved here keep their defaults: bookmark replay on, keep screen on off.
        assertTrue(settings.privacyBookmarkReplay)
        assertFalse(settings.keepScreenOn)
        assertEquals("fr", settings.playerSubtitles)
    }

    @Test
    fun theLoginIsKeptAndTheChosenBoxComesBackAfterARefresh() {
        val profiles = ProfileRepository.getInstance(Host.app)
        val local = ProfileLocalRepository.getInstance(Host.app)
        // The login stored the profile and token locally, keyed by the psm from backendSettings.
        assertEquals("Alice", await { local.loadProfile(Host.app.backendSettings.getPsm()) }!!.alias)
        assertEquals(profiles.getToken(), await { local.loadMannyToken() })
        await {
            // Selecting the second box and then refreshing with true checks that the choice
            // survives a profile reload.
            profiles.persistBox(profiles.getProfile()!!.boxes[1])
            profiles.refreshProfile(true)
        }
        assertEquals("001122334466", profiles.getSelectedBox()!!.macAddress)
    }

    @Test
    fun aToggledHomeFeedIsThereAfterReloadAndTheTokenIsKept() {
        val repository = HomeFeedRepository.getInstance(Host.app)
        // Invalidate then init gives the default feed list, which contains feed 104.
        await { repository.invalidate(Host.app, false); repository.init(Host.app, false) }
        assertTrue(repository.hasFeed(104))
        // Toggling 104 with a null arg removes it, and a new init reads that removal back.
        await { repository.toggleFeed(Host.app, 104, null); repository.init(Host.app, false) }
        assertFalse(repository.hasFeed(104))
        // The feed change leaves the locally stored token equal to the session token.
        assertEquals(ProfileRepository.getInstance(Host.app).getToken(), await { ProfileLocalRepository.getInstance(Host.app).loadMannyToken() })
    }
}
