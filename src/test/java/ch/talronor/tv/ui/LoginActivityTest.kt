/*
 * Drives LoginActivity the way a user would: each test builds a fresh activity, types credentials,
 * clicks connect, then checks either the started main screen or the message in the info text.
 * Before each test the backend is started, and LoginState.clear resets the pending LiveData and
 * status of the profile repository, which outlives one test. connect waits until the activity
 * finishes or shows a message, which is how the two outcomes are told apart.
 */
package ch.talronor.tv.ui

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import app.backend.BackendClient
import app.profile.ProfileRepository
import app.services.PrefSettingsManager
import com.talronor.player.R
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import testing.Host

/** The login screen as a user meets it: typed user and password, the connect button, the outcome. */
@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    @Before
    fun startBackend() {
        Host.backend()
        LoginState.clear()
    }

    /**
     * setup() takes the activity through create, start and resume, so its views are ready for
     * typing.
     */
    private fun loginScreen(intent: Intent = Intent(Host.app, LoginActivity::class.java)): LoginActivity =
        Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()

    /** Types the user and password into the login screen and clicks connect. */
    private fun LoginActivity.connect(user: String, pass: String): LoginActivity {
        findViewById<EditText>(R.id.login_edittext_username).setText(user)
        findViewById<EditText>(R.id.login_edittext_password).setText(pass)
        findViewById<View>(R.id.login_button_connect).performClick()
        // Success finishes the activity and failure writes the info text; whichever comes first
        // ends the wait.
        Host.runUntil { isFinishing || info().isNotEmpty() }
        return this
    }

    private fun LoginActivity.info(): String = findViewById<TextView>(R.id.login_textview_info).text.toString()

    @Test
    fun userLogsInAndTheMainScreenIsStarted() {
        // Spaces around the user name are trimmed, so the stored login is plain alice.
        val activity = loginScreen().connect(" alice ", "alice-pass")
        assertTrue(activity.isFinishing)
        val main = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component?.className)
        // Both flags together clear the back stack, so back from the main screen does not return
        // to login.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK, main.flags)
        assertEquals("alice", runBlocking { PrefSettingsManager(Host.app).userLogin.first() })
        // The settings made again after the login still point at this machine.
        assertEquals(Host.app.getString(R.string.backend_host), Host.app.backendSettings.getGarfieldHost())
    }

    @Test
    fun theLaunchActionAndExtrasAreForwardedToTheMainScreen() {
        // The launch action and extras come in under these two keys and must come out on the main
        // intent as its own action and extra.
        val intent = Intent(Host.app, LoginActivity::class.java)
            .putExtra("EXTRA_INTENT_ACTION", "ch.talronor.tv.androidtv.ACTION.ACTION_OTP_PAIR")
            .putExtra("EXTRA_INTENT_EXTRAS", android.os.Bundle().apply { putString("EXTRA_OTP_PAIRING_CODE", "K7Q2-M9XD") })
        val main = shadowOf(loginScreen(intent).connect("alice", "alice-pass")).nextStartedActivity
        assertEquals("ch.talronor.tv.androidtv.ACTION.ACTION_OTP_PAIR", main.action)
        assertEquals("K7Q2-M9XD", main.getStringExtra("EXTRA_OTP_PAIRING_CODE"))
    }

    @Test
    fun wrongPasswordIsRefused() {
        // A wrong password leaves the activity open with the standard failure message.
        val activity = loginScreen().connect("alice", "wrong")
        assertEquals(activity.getString(R.string.login_failed_standard), activity.info())
        assertFalse(activity.isFinishing)
    }

    @Test
    fun userWithoutSubscriptionGetsTheSubscriptionError() {
        val activity = loginScreen().connect("bob", "bob-pass")
        assertEquals(activity.getString(R.string.login_failed_subscription), activity.info())
    }

    @Test
    fun aBoxWithAnEmptyUserNameIsRefused() {
        // This box comes back with an empty user name, which is shown as a remote failure, and the
        // screen stays open.
        val activity = loginScreen().connect("carol", "carol-pass")
        assertEquals(activity.getString(R.string.login_failed_remote), activity.info())
        assertFalse(activity.isFinishing)
    }

    @Test
    fun noBackendGivesConnectionFailed() {
        // The backend is stopped before connecting, so the request itself fails instead of being
        // refused.
        Host.backend().stop()
        val activity = loginScreen().connect("alice", "alice-pass")
        assertEquals(activity.getString(R.string.connection_failed), activity.info())
    }

    @Test
    fun aRefusedTokenBringsBackTheLoginWithTheMaxUserDialog() {
        Host.login("alice", "alice-pass")
        Host.backend() // the stand-in forgets its sessions: the app's token is refused with 401
        // Any authenticated call now leads to the re-login; the started activity is read from the
        // application's shadow, since no activity made this call.
        runBlocking { BackendClient.Factory.obtain(Host.app.backendSettings).service.getProfile("0123456789abcdef", "robolectric") }
        val relogin = shadowOf(Host.app).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, relogin.component?.className)
        // The re-login intent carries EXTRA_GARFIELD_MAXCONNECT set to true.
        assertTrue(relogin.getBooleanExtra("EXTRA_GARFIELD_MAXCONNECT", false))

        // Building the screen from that intent is what shows the max-user dialog, read back as the
        // latest dialog.
        loginScreen(relogin)
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals(Host.app.getString(R.string.garfield_maxuser_title), dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text.toString())
    }
}
