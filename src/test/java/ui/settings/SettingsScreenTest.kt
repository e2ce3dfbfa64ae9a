/*
 * Checks that each control of the settings screen stores its value and that a newly opened screen
 * shows it again. Setup logs in, starts the main screen and opens SettingsFragment through
 * loaded(), which waits until the screen's own loading has settled. Stored values are read from
 * the PSM flows of the backend settings, from SettingsRepository's live settings, or from the
 * download manager. reopen() passes through my account before opening settings again, and popup
 * choices go through Screens.choose with the popup item's index.
 */
package ui.settings

import android.widget.EditText
import testing.await
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.lifecycle.lifecycleScope
import app.backend.BackendClient
import app.profile.ProfileRepository
import app.util.CommonUtils
import ch.talronor.tv.services.MyDownloadService
import ch.talronor.tv.ui.MainActivity
import com.talronor.player.R
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.Host

/** The settings screen (more → Settings): each choice is stored and shown again on a new screen. */
@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    private lateinit var activity: MainActivity
    private lateinit var screen: SettingsFragment
    /**
     * Each stored setting is a flow here, and first() reads its current value.
     */
    private val psm get() = Host.app.backendSettings.getPsm()
    private fun live() = app.repository.SettingsRepository.getInstance(Host.app).settingsLive.value

    @Before
    fun openSettings() {
        Host.backend()
        Host.login("alice", "alice-pass")
        activity = Screens.main()
        screen = loaded(Screens.open(activity, "MOBILE_MENU_SETTINGS"))
    }

    /**
     * The screen shows what is stored once its audio label is filled. Showing it fires the switches'
     * listeners, which write the same values back: a tap waits for those writes, or one could land after it.
     */
    private fun loaded(fragment: SettingsFragment) = fragment.also {
        // No remaining child job in the fragment's lifecycleScope marks the point where the
        // write-backs described above have finished.
        Host.runUntil { value(it, R.id.settings_textview_player_audio).isNotEmpty() && it.lifecycleScope.coroutineContext.job.children.none() }
    }
    /**
     * Settings is opened again only after my account, so each check reads a freshly opened
     * settings screen rather than the one the tap changed.
     */
    private fun reopen(): SettingsFragment = loaded(Screens.open(activity.also { Screens.open<MyAccountFragment>(it, "MOBILE_MENU_MYACCOUNT") }, "MOBILE_MENU_SETTINGS"))
    private fun switch(fragment: SettingsFragment, id: Int) = fragment.requireView().findViewById<SwitchCompat>(id)
    private fun value(fragment: SettingsFragment, row: Int) =
        fragment.requireView().findViewById<android.view.View>(row).findViewById<TextView>(R.id.settings_choice_textview_value).text.toString()

    @Test
    fun tappingABoxSelectsIt() {
        val list = screen.requireView().findViewById<ListView>(R.id.settings_listview_box)
        // alice's profile holds two boxes, one per row.
        assertEquals(2, list.adapter.count)
        list.performItemClick(null, 1, 1)
        Host.runUntil { true }
        // Row 1 selects the second box; its MAC address is stored without separators.
        assertEquals("001122334466", ProfileRepository.getInstance(Host.app).getSelectedBox()?.macAddress)
    }

    @Test
    fun longPressRenamesTheBoxOnTheStandIn() {
        val list = screen.requireView().findViewById<ListView>(R.id.settings_listview_box)
        // This calls the long-click listener directly for row 0, the first box.
        list.onItemLongClickListener.onItemLongClick(list, null, 0, 0)
        val dialog = Screens.dialog() as androidx.appcompat.app.AlertDialog
        // The dialog formats the MAC address with colons.
        assertEquals("MAC address: 00:11:22:33:44:55", dialog.findViewById<TextView>(R.id.box_information_textview_macaddress)!!.text.toString())
        dialog.findViewById<EditText>(R.id.box_information_edittext_name)!!.setText("Den")
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        val service = BackendClient.Factory.obtain(Host.app.backendSettings).service
        // Reads the first box's name from the backend profile. Because await blocks on each call,
        // runUntil can poll this lambda.
        val alias = { await { service.getProfile(CommonUtils.getAndroidId(Host.app), "x").body()?.boxes?.first()?.name } }
        Host.runUntil { alias() == "Den" }
        assertEquals("Den", alias())
    }

    @Test
    fun readableChannelsOnlyIsStoredAndShownAgain() {
        // The stored value (on by default) is shown before the tap, not a late load after it.
        Host.runUntil { live()?.readableChannelOnly == true && switch(screen, R.id.settings_switchcompat_channelreadableonly).isChecked }
        switch(screen, R.id.settings_switchcompat_channelreadableonly).performClick()
        Host.runUntil { live()?.readableChannelOnly == false }
        assertFalse(await { psm.channelReadableOnly.first() })
        val again = reopen()
        Host.runUntil { !switch(again, R.id.settings_switchcompat_channelreadableonly).isChecked }
        assertFalse(switch(again, R.id.settings_switchcompat_channelreadableonly).isChecked)
    }

    @Test
    fun downloadsOverWifiOnlyAndTheirQuality() {
        switch(screen, R.id.settings_switchcompat_downloadwifionly).performClick()
        // The switch starts on, as the reopened screen confirms, so the tap turns wifi-only off.
        // The download manager's requirement flags then settle at 16.
        Host.runUntil { MyDownloadService.getDownloadManager(Host.app).requirements.requirements == 16 }
        assertEquals(16, MyDownloadService.getDownloadManager(Host.app).requirements.requirements)
        // Popup item 3 stores download speed 2, which the screen shows as "Best".
        Screens.choose(screen.requireView().findViewById(R.id.settings_textview_bitrate_download), 3)
        assertEquals(2, await { psm.downloadSpeed.first() })
        val again = reopen()
        assertFalse(switch(again, R.id.settings_switchcompat_downloadwifionly).isChecked)
        assertEquals("Best", value(again, R.id.settings_textview_bitrate_download))
    }

    @Test
    fun bitrateCapsForMobileAndWifi() {
        // Mobile item 0 stores 0 ("Low") while wifi item 2 stores 1 ("High"), so the stored value
        // is not simply the item index.
        Screens.choose(screen.requireView().findViewById(R.id.settings_textview_bitrate_mobile), 0)
        Screens.choose(screen.requireView().findViewById(R.id.settings_textview_bitrate_wifi), 2)
        assertEquals(0, await { psm.bitrateMobileMax.first() })
        assertEquals(1, await { psm.bitrateWifiMax.first() })
        val again = reopen()
        assertEquals("Low", value(again, R.id.settings_textview_bitrate_mobile))
        assertEquals("High", value(again, R.id.settings_textview_bitrate_wifi))
    }

    @Test
    fun preferredAudioAndSubtitles() {
        // Audio item 2 stores "it" and shows "Italian"; subtitle item 4 stores "en" and shows
        // "English".
        Screens.choose(screen.requireView().findViewById(R.id.settings_textview_player_audio), 2)
        Screens.choose(screen.requireView().findViewById(R.id.settings_textview_player_subtitles), 4)
        assertEquals("it", await { psm.defaultLanguage.first() })
        assertEquals("en", await { psm.defaultSubtitle.first() })
        val again = reopen()
        assertEquals("Italian", value(again, R.id.settings_textview_player_audio))
        assertEquals("English", value(again, R.id.settings_textview_player_subtitles))
    }

    @Test
    fun privacySwitchesAreStoredAndShownAgain() {
        switch(screen, R.id.settings_switchcompat_privacy_bookmark_replay).performClick()
        Host.runUntil { live()?.privacyBookmarkReplay == false }
        assertFalse(await { psm.privacyBookmarkReplay.first() })
        val again = reopen()
        Host.runUntil { !switch(again, R.id.settings_switchcompat_privacy_bookmark_replay).isChecked }
        assertFalse(switch(again, R.id.settings_switchcompat_privacy_bookmark_replay).isChecked)
        // The other two privacy switches stay on, so the tap changed only the replay bookmark
        // switch.
        assertEquals(true, switch(again, R.id.settings_switchcompat_privacy_bookmark_live).isChecked)
        assertEquals(true, switch(again, R.id.settings_switchcompat_privacy_usage).isChecked)
    }
}
