/*
 * Checks the timing of a PIN unlock: a correct checkPin unlocks its age level, and the unlock is
 * dropped five minutes of main-looper time later. Time is moved with idleFor on the main looper's
 * shadow, so the reset must be delayed work on that looper.
 */
package app.services

import android.os.Looper
import app.repository.ParentalControlRepository
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testing.Host
import testing.await
import testing.freshLogin

/** The lock on cards above the age limit: a correct PIN lifts it for its level, five minutes long. */
@RunWith(RobolectricTestRunner::class)
class ParentalControlServiceTest {
    @Test
    fun aCorrectPinAllowsItsLevelUntilTheResetFiveMinutesLater() {
        Host.backend()
        freshLogin("alice", "alice-pass")
        val service = ParentalControlService.getInstance()
        assertFalse(await { service.isAuthorized(Host.app, 21) })
        assertEquals(1, await { ParentalControlRepository.obtain(Host.app).checkPin("1234", 21) })
        assertTrue(await { service.isAuthorized(Host.app, 21) })
        // Exactly five minutes after the unlock, the level is no longer allowed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5))
        assertFalse(await { service.isAuthorized(Host.app, 21) })
    }

    @Test
    fun aSecondPinWithinTheFiveMinutesStartsThemAgain() {
        Host.backend()
        freshLogin("alice", "alice-pass")
        val repository = ParentalControlRepository.obtain(Host.app)
        assertEquals(1, await { repository.checkPin("1234", 21) })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3))
        assertEquals(1, await { repository.checkPin("1234", 21) })
        // The second PIN at minute 3 restarts the delay: at minute 6 the level is still 21.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3))
        assertEquals(21, repository.unlockedAge.value)
        assertTrue(await { ParentalControlService.getInstance().isAuthorized(Host.app, 21) })
        // Minute 8 is five minutes after the second PIN, so the unlock is gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2))
        assertFalse(await { ParentalControlService.getInstance().isAuthorized(Host.app, 21) })
    }
}
