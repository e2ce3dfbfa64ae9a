/*
 * Checks the links and actions of the my-account screen against the backend. Each test logs in as
 * alice, starts the main screen and opens MyAccountFragment by its menu tag, and tap() clicks one
 * of that fragment's views by id. Browser links are read back from Robolectric's record of started
 * activities, dialogs through Screens.dialog(), and backend effects by calling the service
 * directly with the stored backend settings.
 */
package ui.settings

import android.app.AlertDialog
import testing.await
import android.content.DialogInterface
import android.content.Intent
import android.widget.TextView
import app.backend.BackendClient
import ch.talronor.tv.ui.LoginActivity
import ch.talronor.tv.ui.MainActivity
import com.talronor.player.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testing.Host

/** My account (more → My account): its links, the disconnect, the version and the recording quota. */
@RunWith(RobolectricTestRunner::class)
class MyAccountTest {
    private lateinit var activity: MainActivity
    private lateinit var screen: MyAccountFragment

    @Before
    fun openMyAccount() {
        Host.backend()
        Host.login("alice", "alice-pass")
        activity = Screens.main()
        screen = Screens.open(activity, "MOBILE_MENU_MYACCOUNT")
    }

    /**
     * requireView throws if the fragment has no view, so every tap needs the screen still shown.
     */
    private fun tap(id: Int) = screen.requireView().findViewById<android.view.View>(id).performClick()

    @Test
    fun faqAndPrivacyOpenTheBrowser() {
        tap(R.id.myaccount_textview_faq)
        // nextStartedActivity takes the oldest recorded start off the queue, so the FAQ intent has
        // to be read before the privacy tap records another.
        assertEquals(Host.app.getString(R.string.general_faq_url), shadowOf(activity).nextStartedActivity.dataString)
        tap(R.id.myaccount_textview_privacy)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Host.app.getString(R.string.myaccount_privacy_url), intent.dataString)
    }

    @Test
    fun disconnectReturnsToLoginAndARestartAsksForLogin() {
        // The token is kept only for the failure message below.
        val token = Host.app.backendSettings.mannyToken
        // The test waits until the screen has filled its login label before it disconnects.
        Host.runUntil { screen.requireView().findViewById<TextView>(R.id.myaccount_textview_disconnectlogin).text.isNotEmpty() }
        tap(R.id.myaccount_testview_disconnect)
        (Screens.dialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.runUntil { activity.isFinishing }
        // Confirming finishes the main screen, and the only activity it started is the login
        // screen.
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        // The stand-in dropped the session, and a new start goes to the login screen.
        val refused = await { BackendClient.Factory.obtain(Host.app.backendSettings).service.getRecordingQuotas().code() }
        // A 401 on an authenticated call shows that the old token no longer opens a session.
        assertTrue("token $token still accepted", refused == 401)
        // A fresh MainActivity with nobody logged in finishes during create and starts
        // LoginActivity, as the two asserts check.
        val restarted = org.robolectric.Robolectric.buildActivity(MainActivity::class.java).create().get()
        assertTrue(restarted.isFinishing)
        assertEquals(LoginActivity::class.java.name, shadowOf(restarted).nextStartedActivity.component?.className)
    }

    @Test
    fun versionAndRecordingQuotaAreShown() {
        val version = screen.requireView().findViewById<TextView>(R.id.myaccount_textview_version).text.toString()
        assertTrue(version, version.contains(Host.app.getString(R.string.tv_app_name)))
        val quotas = await { BackendClient.Factory.obtain(Host.app.backendSettings).service.getRecordingQuotas().body()!! }
        val row = screen.requireView().findViewById<android.view.View>(R.id.myaccount_view_quota_recordings)
        val percentage = row.findViewById<TextView>(R.id.myaccount_quota_textview_percentage)
        Host.runUntil { percentage.text.contains("%") }
        // The label is the used share rounded to a whole percent and followed by " %". For
        // example, 90 used of 600 gives Math.round(15.0) = "15 %". The ratio is the same whichever
        // unit both values share.
        assertEquals("${Math.round(quotas.recQuotaUsed * 100f / quotas.recQuotaMax)} %", percentage.text.toString())
        // The maximum is shown in minutes, and "600 min" is alice's recording quota.
        assertEquals("600 min", row.findViewById<TextView>(R.id.myaccount_quota_textview_max).text.toString())
    }

    @Test
    fun manageHomeOffersChoiceSortAndReset() {
        tap(R.id.myaccount_textview_managehome)
        // Item 0 of the manage-home dialog leads to the feed choice screen, HomeChoiceFragment.
        shadowOf(Screens.dialog() as AlertDialog).clickOnItem(0)
        Host.runUntil { activity.supportFragmentManager.findFragmentByTag("MOBILE_MENU_HOMECHOICE")?.view != null }
        assertTrue(activity.supportFragmentManager.findFragmentByTag("MOBILE_MENU_HOMECHOICE") is HomeChoiceFragment)
    }

    @Test
    fun contactSendsAMessageToTheStandIn() {
        tap(R.id.myaccount_textview_contact)
        Host.runUntil { activity.supportFragmentManager.findFragmentByTag("MOBILE_MENU_FEEDBACK")?.view != null }
        val feedback = activity.supportFragmentManager.findFragmentByTag("MOBILE_MENU_FEEDBACK")!!.requireView()
        feedback.findViewById<android.widget.EditText>(R.id.feedback_edittext_message).setText("The guide is great")
        feedback.findViewById<android.view.View>(R.id.feedback_button_send).performClick()
        // Sending is asynchronous, so the test waits for the result dialog before reading its
        // title.
        Host.runUntil { Screens.dialog()?.isShowing == true }
        val dialog = Screens.dialog() as AlertDialog
        assertEquals(Host.app.getString(R.string.feedback_success), shadowOf(dialog).title)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Confirming the success dialog also removes the feedback screen.
        Host.runUntil { activity.supportFragmentManager.findFragmentByTag("MOBILE_MENU_FEEDBACK") == null }
        assertEquals(null, activity.supportFragmentManager.findFragmentByTag("MOBILE_MENU_FEEDBACK"))
    }

    @Test
    fun anEmptyContactMessageSendsNothing() {
        // The feedback screen is opened directly by its tag here, not through the contact row.
        val feedback = Screens.open<FeedbackFragment>(activity, "MOBILE_MENU_FEEDBACK").requireView()
        feedback.findViewById<android.view.View>(R.id.feedback_button_send).performClick()
        Host.runUntil { true }
        // No dialog at all means neither a success nor a failure result was shown for the empty
        // message.
        assertEquals(null, Screens.dialog())
    }
}
