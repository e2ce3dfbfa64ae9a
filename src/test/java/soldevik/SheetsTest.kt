/*
 * Opens MainActivity's bottom sheets (details, serie and people) and the play path for various
 * shows, checking what each displays and what it hands to the player. Every test starts from
 * MainScreen.start() and picks its shows through MainScreen.show. Sheets are found by fragment tag
 * once their view exists, and outcomes are read from the views, from toasts and dialogs, from the
 * stored preferences, or from activity.currentAsset, which is only set when playback actually
 * begins.
 */
package soldevik

import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.repository.ExtrasRepository
import app.services.PrefSettingsManager
import ch.talronor.tv.entities.remote.ShowPeople
import ch.talronor.tv.entities.remote.ShowSerie
import ch.talronor.tv.ui.MainActivity
import com.google.android.material.tabs.TabLayout
import com.talronor.player.R
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import testing.Host

@RunWith(RobolectricTestRunner::class)
class SheetsTest {
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        activity = MainScreen.start()
    }

    /**
     * `!!` makes a missing sheet fail here rather than as a later null pointer.
     */
    private fun sheet(tag: String) = activity.supportFragmentManager.findFragmentByTag(tag)!!

    @Test
    fun detailsSheetShowsTheShowsTitleAndDescription() {
        activity.showDetails(MainScreen.show("ch-movies", -1, 0))
        Host.runUntil { activity.supportFragmentManager.findFragmentByTag("FRAGMENT_DETAILS")?.view != null }
        val view = sheet("FRAGMENT_DETAILS").view!!
        // The description comes with the full record, so it is waited for rather than read at
        // once.
        assertTrue(Host.runUntil { view.findViewById<TextView>(R.id.details_textview_description).text.contains("lighthouse keeper") })
        assertEquals("The Quiet Harbour", view.findViewById<TextView>(R.id.details_textview_title).text.toString())
        // Its cast comes with the full record; it belongs to no serie, so there is no Series button.
        Host.runUntil { (view.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.details_horizontalgridview_people).adapter?.itemCount ?: 0) > 0 }
        assertEquals(android.view.View.GONE, view.findViewById<android.view.View>(R.id.details_button_serie).visibility)
    }

    private fun serieSheet(filter: String? = null): Fragment {
        // The serie is built by hand from its id, name and channel; [filter] is passed through to
        // choose the opening tab.
        activity.showSerie(ShowSerie().apply { showSerieId = "serie-detectives"; name = "Case Files"; channelEpg = "ch-movies" }, filter = filter)
        Host.runUntil { activity.supportFragmentManager.findFragmentByTag("FRAGMENT_SERIE")?.view != null }
        return sheet("FRAGMENT_SERIE")
    }

    @Test
    fun serieSheetListsItsEpisodes() {
        val serie = serieSheet()
        assertEquals("Case Files", serie.view!!.findViewById<TextView>(R.id.serie_textview_title).text.toString())
        // Episodes fill the pages in the child fragments asynchronously; any page with at least
        // one item passes.
        assertTrue(Host.runUntil {
            serie.childFragmentManager.fragments.any { page ->
                (page.view?.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.serie_page_verticalgridview)?.adapter?.itemCount ?: 0) > 0
            }
        })
    }

    /** Tab titles read "label\ncount"; the sheet opens on the tab whose label it is given. */
    @Test
    fun serieSheetOpensOnTheTabItIsAskedFor() {
        val tabs = serieSheet(activity.getString(R.string.filters_top_future)).view!!.findViewById<TabLayout>(R.id.serie_tablayout_period)
        // More than one tab must exist, so the check really tests a selection and not the only
        // tab.
        assertTrue(Host.runUntil { tabs.tabCount > 1 && tabs.getTabAt(tabs.selectedTabPosition)!!.text!!.startsWith("Upcoming\n") })
    }

    /** One of the stand-in's two daily episodes has no season (0), which the season list calls "Other". */
    @Test
    fun serieSheetsOtherSeasonKeepsThePastTabToEpisodesWithoutASeason() {
        val view = serieSheet().view!!
        val tabs = view.findViewById<TabLayout>(R.id.serie_tablayout_period)
        val season = view.findViewById<AutoCompleteTextView>(R.id.serie_autocompletetextview_season)
        // Reads the count after "Past\n" and falls back to "0" when the tab or label is missing,
        // so the wait below keeps polling.
        fun past() = tabs.getTabAt(0)?.text.toString().substringAfter("Past\n", "0").toInt()
        assertTrue(Host.runUntil { season.isShown && past() > 0 })
        val all = past()
        // Passing false to setText does not filter or show the dropdown; the listener is then
        // called directly with position 1, as if "Other" were picked.
        season.setText(activity.getString(R.string.serie_season_other), false)
        season.onItemClickListener.onItemClick(null, null, 1, 1)
        // The count must shrink but stay positive: with 6 past episodes at first, a value from 1
        // to 5 passes.
        assertTrue(Host.runUntil { past() in 1 until all })
    }

    @Test
    fun peopleSheetShowsThePersonWhoCanBeFollowed() {
        activity.showPeople(ShowPeople("Tom Keller"))
        Host.runUntil { activity.supportFragmentManager.findFragmentByTag("FRAGMENT_PEOPLE")?.view != null }
        val view = sheet("FRAGMENT_PEOPLE").view!!
        assertEquals("Tom Keller", view.findViewById<TextView>(R.id.people_textview_name).text.toString())
        // The button acts once the person is loaded.
        Host.runUntil { view.findViewById<android.view.View>(R.id.people_button_follow).hasOnClickListeners() }
        view.findViewById<android.view.View>(R.id.people_button_follow).performClick()
        // Following stores the name in the people preference; that list is read from the flow on
        // the main thread.
        assertTrue(Host.runUntil { MainScreen.await { PrefSettingsManager(Host.app).people.first() }!!.contains("Tom Keller") })
    }

    @Test
    fun playOnACurrentShowHandsTheStreamToThePlayer() {
        // The show on air now: the one whose slot of today's grid covers this minute.
        val live = generateSequence(0) { it + 1 }.map { MainScreen.show("ch-kids", 0, it) }.first { it.isCurrent() }
        activity.showDetails(live)
        // The play button is shown only when the show can be played; the wait ensures the details
        // have loaded.
        Host.runUntil { activity.supportFragmentManager.findFragmentByTag("FRAGMENT_DETAILS")?.view?.findViewById<android.view.View>(R.id.details_button_play)?.isShown == true }
        sheet("FRAGMENT_DETAILS").view!!.findViewById<android.view.View>(R.id.details_button_play).performClick()
        assertTrue(Host.runUntil { activity.currentAsset != null })
        val url = activity.currentAsset!!.url
        // The URL is in the message, so a failure shows what the player got.
        assertTrue(url, url.startsWith(activity.getString(R.string.backend_host)) && url.contains("stream/live/ch-kids/"))
        assertTrue(activity.currentAsset!!.isLive)
    }

    @Test
    fun bookmarkedShowResumesAtItsBookmark() {
        // Bookmarks are in the extras, so they must have loaded before playShow receives them.
        Host.runUntil { ExtrasRepository.getInstance(Host.app).extrasLiveData.value != null }
        val show = MainScreen.show("ch-movies", -1, 10)
        activity.playShow(show, ExtrasRepository.getInstance(Host.app).extrasLiveData.value?.bookmarks)
        assertTrue(Host.runUntil { activity.currentAsset != null })
        // The player is given the bookmark the backend holds for this show, not a start at zero.
        assertEquals(1830, activity.currentAsset!!.lastBookmark)
    }

    private fun enterPin(pin: String) {
        // The PIN dialog opens asynchronously after playShow.
        Host.runUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.dialog_parentalcontrol_edittext).setText(pin)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun adultShowAsksThePinRefusesAWrongOneAndPlaysWithTheRightOne() {
        val adult = MainScreen.show("ch-movies", -1, 2) // age 16, alice's level 16
        activity.playShow(adult, null)
        enterPin("9999")
        assertTrue(Host.runUntil { ShadowToast.getTextOfLatestToast() == "Wrong PIN." })
        assertNull(activity.currentAsset)
        // Clears the first dialog so enterPin waits for and fills in the new one.
        ShadowAlertDialog.reset()
        activity.playShow(adult, null)
        enterPin("1234")
        assertTrue(Host.runUntil { activity.currentAsset != null })
        // With the right PIN the same show plays.
        assertEquals(adult.id, activity.currentAsset!!.id)
    }

    @Test
    fun restrictedShowGivesTheRestrictedMessage() {
        activity.playShow(MainScreen.show("ch-premium", -1, 1), null)
        // Nothing is played for a channel the user is not subscribed to.
        assertTrue(Host.runUntil { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.error_not_subscribed_title) })
        assertNull(activity.currentAsset)
    }
}
