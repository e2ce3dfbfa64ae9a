package testing

import android.os.Looper
import android.provider.Settings
import app.home.LoginViewModel
import app.services.PrefSettingsManager
import app.util.CommonUtils
import ch.talronor.tv.MyApplication
import ch.talronor.tv.entities.remote.User
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import stubs.backend.StandInBackend

/**
 * What the tests need of the host: the stand-in backend in its data file's state, a device id,
 * and a main looper that runs until what the app does asynchronously is done.
 */
object Host {
    val app: MyApplication get() = RuntimeEnvironment.getApplication() as MyApplication

    /** The stand-in backend, reset to its data file; the device gets the id a real one has. */
    fun backend(): StandInBackend {
        val backend = StandInBackend.startOnce()
        backend.reset()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "0123456789abcdef")
        return backend
    }

    /** Runs the main looper, letting background work finish, until [done] or [millis] (10 s) have passed. */
    fun runUntil(millis: Long = 10_000, done: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + millis
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
        return done()
    }

    /** The host has no Play services: the main screen's cast setup asks for them in a dialog (README), which the user closes. */
    fun closePlayServicesDialog() {
        ShadowDialog.getLatestDialog()?.dismiss()
        ShadowDialog.reset()
        ShadowAlertDialog.reset()
    }

    /** Logs in as the login screen does; returns the outcome code (1 logged in, 3 refused, ...). */
    fun login(username: String, password: String): LoginViewModel {
        val viewModel = LoginViewModel(app)
        (viewModel.profileCount as androidx.lifecycle.MutableLiveData<Int>?)?.value = null
        viewModel.authenticate(User(username, password, CommonUtils.getAndroidId(app), CommonUtils.getDeviceName()))
        // Logged in once the profile arrives; refused once the outcome code says so and the profile
        // is cleared, which the repository does after a hop to the disk thread.
        runUntil { viewModel.profileCount?.value.let { it != null && (it > 2) == (viewModel.profile.value == null) } }
        // The login screen stores the name of whoever logged in (the playtime asks for it).
        if (viewModel.profile.value != null) PrefSettingsManager(app).setUserLogin(username)
        return viewModel
    }
}
