package app.home

import android.os.Looper
import android.provider.Settings
import app.profile.ProfileRepository
import app.util.CommonUtils
import ch.talronor.tv.entities.remote.User
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.backend.StandInBackend

@RunWith(RobolectricTestRunner::class)
class LoginViewModelTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun startBackend() {
        StandInBackend.startOnce().reset()
        // The device's id, which a real device has and Robolectric leaves empty.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "0123456789abcdef")
    }

    /** Logs in as the login screen does and runs the main looper until the outcome is known. */
    private fun login(username: String, password: String): LoginViewModel {
        val viewModel = LoginViewModel(app)
        viewModel.profileCount?.let { (it as androidx.lifecycle.MutableLiveData<Int>).value = null }
        viewModel.authenticate(User(username, password, CommonUtils.getAndroidId(app), CommonUtils.getDeviceName()))
        val deadline = System.currentTimeMillis() + 10_000
        // Logged in once the profile arrives; refused once the outcome code says so.
        fun done() = viewModel.profileCount?.value.let { it != null && (it > 2 || viewModel.profile.value != null) }
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
        return viewModel
    }

    @Test
    fun userLogsInAndTheProfileIsReadBack() {
        val viewModel = login("alice", "alice-pass")
        assertEquals(1, viewModel.profileCount?.value)
        val repository = ProfileRepository.getInstance(app)
        assertTrue(repository.isAuthenticated())
        assertEquals("box-admin", repository.getProfile()?.boxes?.first()?.username)
    }

    @Test
    fun wrongPasswordIsRefused() {
        val viewModel = login("alice", "wrong")
        assertEquals(3, viewModel.profileCount?.value)
        assertNull(viewModel.profile.value)
    }

    @Test
    fun userWithoutSubscriptionGetsTheSubscriptionOutcome() {
        assertEquals(4, login("bob", "bob-pass").profileCount?.value)
    }
}
