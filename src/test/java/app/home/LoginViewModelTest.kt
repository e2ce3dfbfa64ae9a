/*
 * Logs in through Host.login against a freshly started test backend. It checks the profileCount
 * outcome the view model publishes for a valid login, a wrong password and a user without a
 * subscription.
 */
package app.home

import app.profile.ProfileRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.Host

@RunWith(RobolectricTestRunner::class)
class LoginViewModelTest {
    @Before
    fun startBackend() {
        Host.backend()
    }

    @Test
    fun userLogsInAndTheProfileIsReadBack() {
        val viewModel = Host.login("alice", "alice-pass")
        assertEquals(1, viewModel.profileCount?.value)
        val repository = ProfileRepository.getInstance(Host.app)
        assertTrue(repository.isAuthenticated())
        // The profile read back from ProfileRepository carries the list of boxes.
        assertEquals("box-admin", repository.getProfile()?.boxes?.first()?.username)
    }

    @Test
    fun wrongPasswordIsRefused() {
        val viewModel = Host.login("alice", "wrong")
        assertEquals(3, viewModel.profileCount?.value)
        // A refused login leaves no profile.
        assertNull(viewModel.profile.value)
    }

    @Test
    fun userWithoutSubscriptionGetsTheSubscriptionOutcome() {
        assertEquals(4, Host.login("bob", "bob-pass").profileCount?.value)
    }
}
