package ch.talronor.tv.ui

import android.content.Intent
import android.net.Uri
import android.widget.Button
import android.widget.TextView
import com.talronor.player.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import soldevik.OtpPairFragment
import testing.Host

/** Pairing a TV box: a /pair link, the main screen's pairing screen, the code checked by the backend. */
@RunWith(RobolectricTestRunner::class)
class PairingTest {
    @Before
    fun startBackend() {
        Host.backend()
        LoginState.clear()
    }

    /** Opens the link as the system would, and returns the intent the link dispatcher started. */
    private fun openLink(link: String): Intent? {
        val dispatcher = Robolectric.buildActivity(LinkDispatcherActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link))).create().get()
        // The dispatcher must finish itself during create, whether it forwards the link or drops
        // it. A null next intent is how a dropped link shows.
        assertTrue(dispatcher.isFinishing)
        return shadowOf(dispatcher).nextStartedActivity
    }

    /** Follows the pairing intent into the main screen and clicks validate; returns the pairing screen. */
    private fun pair(intent: Intent): OtpPairFragment {
        // The login has to happen before MainActivity is created with the intent, so the pairing
        // request carries a user.
        Host.login("alice", "alice-pass")
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).create().start().postCreate(null).resume().get()
        Host.runUntil { true }
        val screen = main.supportFragmentManager.findFragmentByTag("MOBILE_MENU_OTP_PAIR") as OtpPairFragment
        screen.requireView().findViewById<Button>(R.id.otppair_button_validate).performClick()
        // One wait covers both outcomes. Success shows a toast and failure fills the error text,
        // so the same helper serves the accepting and the refusing test.
        Host.runUntil { ShadowToast.getLatestToast() != null || error(screen).isNotEmpty() }
        return screen
    }

    private fun error(screen: OtpPairFragment) = screen.requireView().findViewById<TextView>(R.id.otppair_textview_error).text.toString()

    @Test
    fun aPairLinkWithAPendingCodePairsTheBox() {
        // The forwarded intent carries the dedicated pairing action rather than a plain view. The
        // next test shows an http link is accepted as well as https.
        val intent = openLink("https://talronor.example/pair?code=K7Q2-M9XD")!!
        assertEquals("ch.talronor.tv.androidtv.ACTION.ACTION_OTP_PAIR", intent.action)
        pair(intent)
        assertEquals(Host.app.getString(R.string.atv_otppair_pairing_success), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun anUnknownCodeIsRefused() {
        val screen = pair(openLink("http://talronor.example/pair?code=ZZZZ-0000")!!)
        assertEquals(Host.app.getString(R.string.atv_otppair_pairing_failed), error(screen))
    }

    @Test
    fun aLinkToAnotherPathIsIgnored() {
        // The path must be exactly /pair. One extra segment makes the dispatcher start nothing,
        // even with a valid code.
        assertNull(openLink("https://talronor.example/pair/extra?code=K7Q2-M9XD"))
    }
}
