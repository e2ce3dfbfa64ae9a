/*
 * Checks the parental control flow: asking for the current PIN, then setting a new PIN and age
 * level, and how PIN checks are answered afterwards. myAccount() logs in the given user, waits
 * until ParentalControlRepository holds an age limit, and opens my account. alice has a PIN and is
 * asked for it; erin has none and reaches the screen directly. confirm() fills both PIN fields and
 * the tick bar on the open screen and presses confirm. Results are read back through the
 * repository's getCurrentAgeLimit and checkPin.
 */
package ui.settings

import android.app.AlertDialog
import testing.await
import android.content.DialogInterface
import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import app.repository.ParentalControlRepository
import ch.talronor.tv.ui.MainActivity
import ch.talronor.tv.ui.elements.tickseekbar.TickSeekBar
import com.talronor.player.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import testing.Host

/** Parental control, from my account: the PIN check, then a new PIN and age level on the stand-in. */
@RunWith(RobolectricTestRunner::class)
class ParentalControlTest {
    private lateinit var activity: MainActivity
    private val repository get() = ParentalControlRepository.obtain(Host.app)

    private fun myAccount(user: String): MyAccountFragment {
        Host.backend()
        // Each user's password is the name followed by "-pass", for example "alice-pass".
        Host.login(user, "$user-pass")
        activity = Screens.main()
        Host.runUntil { repository.ageLimit.value != null }
        return Screens.open(activity, "MOBILE_MENU_MYACCOUNT")
    }

    private fun screen() = activity.supportFragmentManager.findFragmentByTag("MOBILE_MENU_PARENTALCONTROL")
    private fun confirm(pin: String, tick: Int) {
        val view = screen()!!.requireView()
        view.findViewById<EditText>(R.id.parentalcontrol_edittext_pin).setText(pin)
        view.findViewById<EditText>(R.id.parentalcontrol_edittext_pinconfirmation).setText(pin)
        // The tick index picks the age level. In these tests, tick 3 ends as limit 12 and tick 2
        // as limit 16.
        view.findViewById<TickSeekBar>(R.id.parentalcontrol_tickseekbar).progress = tick
        view.findViewById<android.view.View>(R.id.parentalcontrol_button_confirm).performClick()
    }

    @Test
    fun theOldPinOpensTheScreenAndTheNewPinIsThenRequired() {
        val account = myAccount("alice")
        account.requireView().findViewById<android.view.View>(R.id.myaccount_layout_parentalcontrol).performClick()
        // alice already has a PIN, so tapping the row first opens a dialog that asks for it.
        val dialog = Screens.dialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.dialog_parentalcontrol_edittext).setText("1234")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.runUntil { screen()?.view != null }
        // The PIN typed in the dialog is carried over into the screen's PIN field.
        assertEquals("1234", screen()!!.requireView().findViewById<EditText>(R.id.parentalcontrol_edittext_pin).text.toString())
        confirm("5678", 3)
        Host.runUntil { screen() == null }
        assertEquals(12, repository.getCurrentAgeLimit())
        // In these checks, 1 follows the current PIN and 2 follows the PIN that was replaced.
        assertEquals(2, await { repository.checkPin("1234", 99) })
        assertEquals(1, await { repository.checkPin("5678", 99) })
        // The account row shows the new level with a leading minus, here "-12".
        assertEquals("-12", account.requireView().findViewById<TextView>(R.id.myaccount_textview_parentalcontrol_value).text.toString())
    }

    @Test
    fun aWrongOldPinIsRefusedAndTheScreenStays() {
        myAccount("alice")
        // This opens the screen as the dialog would, but with a wrong old PIN, so the update is
        // refused on confirm.
        activity.navigateTo("MOBILE_MENU_PARENTALCONTROL", bundle = Bundle().apply { putString("EXTRA_PARENTALCONTROL_PIN", "9999") })
        Host.runUntil { screen()?.view != null }
        confirm("4321", 1)
        Host.runUntil { ShadowToast.getTextOfLatestToast() != null }
        // The refusal shows the generic connection_failed toast, and the screen stays open.
        assertEquals(Host.app.getString(R.string.connection_failed), ShadowToast.getTextOfLatestToast())
        assertTrue(screen() != null)
        // The old PIN still passes, so neither the PIN nor the level changed.
        assertEquals(1, await { repository.checkPin("1234", 99) })
    }

    @Test
    fun confirmWaitsForMatchingPins() {
        myAccount("alice")
        activity.navigateTo("MOBILE_MENU_PARENTALCONTROL")
        Host.runUntil { screen()?.view != null }
        val view = screen()!!.requireView()
        view.findViewById<EditText>(R.id.parentalcontrol_edittext_pin).setText("1111")
        view.findViewById<EditText>(R.id.parentalcontrol_edittext_pinconfirmation).setText("2222")
        // While the two PIN fields differ, confirm stays disabled and nothing can be sent.
        assertFalse(view.findViewById<android.view.View>(R.id.parentalcontrol_button_confirm).isEnabled)
    }

    @Test
    fun aUserWithoutPinOpensTheScreenDirectlyAndCreatesOne() {
        val account = myAccount("erin")
        // erin has no PIN, so no dialog appears and the screen opens at once.
        account.requireView().findViewById<android.view.View>(R.id.myaccount_layout_parentalcontrol).performClick()
        Host.runUntil { screen()?.view != null }
        confirm("2468", 2)
        Host.runUntil { screen() == null }
        assertEquals(16, repository.getCurrentAgeLimit())
        assertEquals(1, await { repository.checkPin("2468", 99) })
    }
}
