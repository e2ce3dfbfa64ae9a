package app.util

import app.repository.HomeFeedRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import soldevik.Screens
import testing.Host
import testing.await
import testing.freshLogin

/** The settings backup on the stand-in: what one install backs up, a fresh install restores. */
@RunWith(RobolectricTestRunner::class)
class BackupTest {
    @Test
    fun theHomeFeedsBackedUpComeBackOnAFreshInstall() {
        Host.backend()
        freshLogin("alice", "alice-pass")
        val feeds = HomeFeedRepository.getInstance(Host.app)
        val shown = { feeds.getFeeds().map { it.feedId to it.arg } }
        // The user drops the first home row; the change is backed up on the stand-in.
        await { feeds.init(Host.app, false); feeds.getFeeds().first().let { feeds.toggleFeed(Host.app, it.feedId, it.arg) } }
        val kept = shown()
        // Without the backup, the home would show its default rows.
        await { feeds.invalidate(Host.app, false); feeds.init(Host.app, false) }
        assertNotEquals(kept, shown())
        // A fresh install: no home rows and no backup sync stored on the phone; then the app starts.
        await { feeds.invalidate(Host.app, false); Host.app.backendSettings.getPsm().updateLastBackupSyncTimestamp(0) }
        Screens.main()
        Host.runUntil { shown() == kept }
        assertEquals(kept, shown())
    }
}
