/*
 * Drives the player and parental-PIN repositories after a fresh login and checks how refusals
 * reach the caller: a null result with a listener callback, or a numeric answer code. Rights
 * counts restriction callbacks so a test can tell a refused channel from a granted one. logOut
 * after each test keeps one login from carrying into the next.
 */
package app.repository

import listeners.RateLimitListener
import listeners.RightsListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testing.Host
import testing.await
import testing.freshLogin
import testing.logOut

/** Player rights (451), ping (429), the parental PIN (401 wrong PIN), the 403 paths are in LoginViewModelTest and ChannelRepositoryTest. */
@RunWith(RobolectricTestRunner::class)
class ErrorPathsTest {
    @Before
    fun startBackend() {
        Host.backend()
    }

    /**
     * Counts onRestricted calls only; onError does nothing, so a failed call shows up only as an
     * unchanged count.
     */
    private class Rights : RightsListener {
        var restricted = 0
        override fun onRestricted() { restricted++ }
        override fun onError() {}
    }

    @After
    fun leave() = logOut()

    @Test
    fun aRestrictedChannelIsRefusedAndAnOtherGetsItsRights() {
        freshLogin("alice", "alice-pass")
        val listener = Rights()
        val player = PlayerRepository.obtain(Host.app)
        // A refused channel gives null and exactly one restriction callback.
        assertNull(await { player.getChannelRights("ch-premium", listener) })
        assertEquals(1, listener.restricted)
        // The granted channel returns its rights and leaves the count at 1, so the listener fires
        // only on refusal.
        assertEquals("stand-in-key-system", await { player.getChannelRights("ch-news", listener) }!!.keySystemId)
        assertEquals(1, listener.restricted)
    }

    @Test
    fun pingingTooOftenIsReported() {
        freshLogin("alice", "alice-pass")
        var limited = 0
        val listener = object : RateLimitListener { override fun onRateLimited() { limited++ } }
        // Six checks in a row; the test then waits until the listener has fired once, so the limit
        // is hit within those six calls.
        repeat(6) { PlayerRepository.obtain(Host.app).checkRateLimit(listener) }
        assertTrue(Host.runUntil { limited == 1 })
    }

    @Test
    fun aWrongPinIsToldApartAndTheRightOneUnlocks() {
        freshLogin("alice", "alice-pass")
        // Cleared first so the later check of nextStartedActivity sees only what the wrong PIN
        // might start.
        shadowOf(Host.app).clearNextStartedActivities()
        val pins = ParentalControlRepository.obtain(Host.app)
        pins.lock()
        // A wrong PIN is answered with 2 and starts no activity.
        assertEquals(2, await { pins.checkPin("0000", 16) })
        assertNull(shadowOf(Host.app).nextStartedActivity)
        // Changing the PIN from 1234 to 4321 does not by itself unlock age 12; only the checkPin
        // below does.
        assertTrue(await { pins.createOrUpdatePin("1234", "4321", 12) })
        assertFalse(pins.isAgeAllowed(12))
        assertEquals(1, await { pins.checkPin("4321", 12) })
        assertTrue(pins.isAgeAllowed(12))
    }

    @Test
    fun aNewPinIsCreated() {
        freshLogin("erin", "erin-pass")
        val pins = ParentalControlRepository.obtain(Host.app)
        // Passing null as the old PIN creates a PIN, which then checks as correct with 1.
        assertTrue(await { pins.createOrUpdatePin(null, "1111", 16) })
        assertEquals(1, await { pins.checkPin("1111", 16) })
    }
}
