/*
 * Collects stateless UI and device helpers used across screens: screen and view measuring, grid
 * column counting, permission and Play Services checks, toasts and localized labels. The
 * box-information dialog is the one multi-step flow: showBoxDetails builds the dialog from the
 * selected profile box, its OK button calls renameBox, which saves the name locally, refreshes the
 * caller, then sends the rename to the backend with BoxRenameCallback reporting errors. Most
 * helpers read the profile through ProfileRepository and resources through the passed Context.
 */
package app.util

import timber.log.Timber
import android.app.Activity
import android.app.ActivityManager
import android.app.KeyguardManager
import android.content.Context
import android.content.DialogInterface
import android.content.res.Resources
import android.os.Build
import android.util.DisplayMetrics
import android.util.Size
import android.view.View
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.ItemBridgeAdapter
import app.backend.BackendClient
import app.common.CommonApplication
import app.profile.ProfileRepository
import ch.talronor.tv.entities.local.BoxRename
import ch.talronor.tv.entities.remote.Box
import ch.talronor.tv.entities.remote.Show
import ch.talronor.tv.ui.MainActivity
import com.google.android.gms.common.GoogleApiAvailability
import com.talronor.player.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.math.max
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

object Utils {
    /**
     * A single placeholder show, marked by its id, that populateRow inserts so rows can show
     * loading cards before real data arrives.
     */
    private val loadingShow: Show = Show().also { it.showId = "SHOW_FAKE_LOADING" }

    private fun getScreenHeight(activity: Activity): Int {
        // Android R and later read the current window bounds; older versions fall back to the
        // deprecated display metrics.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val windowMetrics = activity.getSystemService(WindowManager::class.java).currentWindowMetrics
            Size(windowMetrics.bounds.width(), windowMetrics.bounds.height()).height
        } else {
            val metrics = DisplayMetrics()
            @Suppress("DEPRECATION")
            activity.windowManager.defaultDisplay.getMetrics(metrics)
            metrics.heightPixels
        }
    }

    /**
     * Measures at the view's current width exactly and with unconstrained height, giving the
     * height its content wants; a view not yet laid out has width 0 here.
     */
    private fun measureHeight(view: View): Int {
        view.measure(
            View.MeasureSpec.makeMeasureSpec(view.width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )
        return view.measuredHeight
    }

    /**
     * Fits as many fixed-width columns as the screen allows, minus the nav rail when present. For
     * example, width 1000 and columns of 300 give 3 columns with spacing 33; with a card height of
     * 200 the ratio is 333 / 200 = 1.665, inside both limits, so 3 is returned. The result is
     * never below 1.
     */
    fun calculateColumns(context: Context, hasNavRail: Boolean, columnWidthId: Int): Int {
        val navRailWidth = if (hasNavRail) context.resources.getDimension(R.dimen.home_tablet_navrail_width).toInt() else 0
        val containerWidth = context.resources.displayMetrics.widthPixels - navRailWidth
        val columnWidth = context.resources.getDimension(columnWidthId).toInt()
        val containerHeight = context.resources.getDimension(R.dimen.card_standard_height)
        
        var columns = containerWidth.floorDiv(columnWidth)
        // max guards the division when the column width exceeds the container and zero columns
        // fit.
        val columnSpacing = (containerWidth - columnWidth * columns) / max(columns, 1)
        val ratio = (columnWidth + columnSpacing) / containerHeight
        
        // Add or remove a column when the resulting card ratio gets too wide or too narrow
        if (ratio > 2.2222223f) {
            columns++
        } else if (ratio < 1.3333334f) {
            columns--
        }
        return max(1, columns)
    }

    /**
     * Grants box control only when a profile exists, its permissions list contains "boxcontrol",
     * it has at least one box and the selected box last reported status code 200.
     */
    fun hasBoxControlPermission(context: Context): Boolean {
        val profileRepository = ProfileRepository.getInstance(context)

        if (profileRepository.getProfile() == null) {
            return false
        }

        with(profileRepository.getProfile()!!) {
            var hasPermission = false
            if (permissionsList?.contains("boxcontrol") == true) {
                if (boxes.isNotEmpty()) {
                    val box = profileRepository.getSelectedBox()
                    hasPermission = (box != null && box.lastStatusCode == 200)
                }
            }
            return hasPermission
        }
    }

    /**
     * Returns true only when Play Services report success; otherwise it shows the library's
     * resolution dialog if the user can fix the problem, or logs an error when they cannot.
     */
    fun checkPlayServices(activity: Activity): Boolean {
        val googleAPI = GoogleApiAvailability.getInstance()
        val result = googleAPI.isGooglePlayServicesAvailable(activity)
        if (result != 0) {
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(activity, result, 9000)?.show()
            } else {
                Timber.e("Utils: Google Play Services are not available on this device.")
            }
            return false
        }
        return true
    }

    /**
     * position indexes the profile's box list, so it must match the adapter order and a profile
     * must be loaded. parent serves only as the layout root for inflation and is not attached to.
     */
    fun showBoxDetails(activity: Activity, parent: AdapterView<*>, position: Int, boxRefreshCallback: () -> Unit) {
        val profileRepository = ProfileRepository.getInstance(activity)
        val box = profileRepository.getProfile()!!.boxes[position]

        val builder = AlertDialog.Builder(activity)
        val inflater = activity.layoutInflater
        val view = inflater.inflate(R.layout.dialog_box_information, parent, false)
        builder.setTitle(R.string.settings_box_information_title)

        // Insert a colon after every two characters, then drop the trailing one
        val macAddress = box.macAddress!!
            .replace("(.{2})".toRegex(), "\$1:")
            .let { it.substring(0, it.length - 1) }
            
        view.findViewById<TextView>(R.id.box_information_textview_macaddress).text = 
            String.format(activity.getString(R.string.settings_box_information_macaddress), macAddress)
            
        view.findViewById<TextView>(R.id.box_information_textview_ipaddress).text = 
            String.format(activity.getString(R.string.settings_box_information_ipaddress), box.ipAddress)

        view.findViewById<TextView>(R.id.box_information_textview_status).text = 
            String.format(
                activity.getString(R.string.settings_box_information_status),
                ShowFormatter.getBoxStatusText(box, activity.applicationContext)
            )

        val editTextName = view.findViewById<EditText>(R.id.box_information_edittext_name).apply { 
            setText(box.name)
            // Puts the cursor at the end of the current name so the user can append or delete
            // straight away.
            setSelection(text.length)
        }

        builder.setView(view)
        builder.setPositiveButton(R.string.ok) { dialog, which ->
            renameBox(editTextName, box, profileRepository, boxRefreshCallback, activity, dialog, which)
        }
        builder.setNegativeButton(R.string.cancel, null)
        builder.create().show()
    }

    /**
     * Runs on the main dispatcher: the name is saved locally and the caller refreshed before the
     * backend request is queued, so the UI updates at once. If the backend call fails, an error is
     * shown but the locally saved name is kept.
     */
    private fun renameBox(editTextName: EditText, editedBox: Box, profileRepository: ProfileRepository, boxRefreshCallback: () -> Unit, activity: Activity, dialog: DialogInterface, which: Int) {
        CoroutineScope(Dispatchers.Main).launch {
            val newName = editTextName.text.toString()
            editedBox.name = newName
            profileRepository.saveBoxName(editedBox)
            boxRefreshCallback()
            
            val settings = (activity.application as CommonApplication).backendSettings
            val backendService = BackendClient.Factory.obtain(settings).service
            val renamePayload = BoxRename(newName)
            val mac = editedBox.macAddress!!
            
            backendService.renameBox(mac, renamePayload).enqueue(BoxRenameCallback(activity))
        }
    }

    /**
     * Every message is logged; the toast appears only when a context is given.
     */
    fun showToast(context: Context?, message: String) {
        Timber.d("Utils: Display message: %s", message)
        if (context != null) {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Codes starting with "qaa" or "qad" map to fixed player labels. Other codes of two or more
     * characters are looked up by their first two letters, e.g. "deu" by "de", and the locale's
     * display language is returned with a capital first letter; anything that cannot be resolved
     * is returned unchanged.
     */
    fun localizeAudioLanguage(context: Context, audioLanguage: String): String {
        val locale = CommonUtils.getLocalesByLanguage()
        return when {
            audioLanguage.startsWith("qaa") -> context.getString(R.string.player_audio_vo)
            audioLanguage.startsWith("qad") -> context.getString(R.string.player_audio_blind)
            audioLanguage.length >= 2 -> {
                val languageCode = audioLanguage.substring(0, 2)
                locale[languageCode]?.displayLanguage?.replaceFirstChar { it.uppercaseChar() } ?: audioLanguage
            }
            else -> audioLanguage
        }
    }

    fun createListRowPresenter(cardPresenter: ArrayObjectAdapter): ItemBridgeAdapter {
        return ItemBridgeAdapter().apply { setAdapter(cardPresenter) }
    }

    /**
     * Maps menu ids to localized titles. The remote menu shows the selected box's name, explore
     * details prefers the passed title, and unknown ids or a missing box give an empty string.
     */
    fun getMenuTitle(activity: MainActivity, menuId: String, menuTitle: String?): String {
        return when (menuId) {
            "MOBILE_MENU_GUIDETV" -> activity.getString(R.string.title_guidetv)
            "MOBILE_MENU_LIVE" -> activity.getString(R.string.title_live)
            "MOBILE_MENU_HOMECHOICE" -> activity.getString(R.string.settings_home_choice)
            "MOBILE_MENU_HOMEORDER" -> activity.getString(R.string.settings_home_sort)
            "MOBILE_MENU_CHANNELS" -> activity.getString(R.string.title_channels)
            "MOBILE_MENU_CHANNELORDER" -> activity.getString(R.string.settings_channel_order)
            "MOBILE_MENU_MYACCOUNT" -> activity.getString(R.string.title_myaccount)
            "MOBILE_MENU_RECORDINGS" -> activity.getString(R.string.title_recordings)
            "MOBILE_MENU_PARENTALCONTROL" -> activity.getString(R.string.title_parentalcontrol)
            "MOBILE_MENU_MYSPORTS" -> activity.getString(R.string.title_mysports)
            "MOBILE_MENU_FEEDBACK" -> activity.getString(R.string.title_feedback)
            "MOBILE_MENU_EXPLORE" -> activity.getString(R.string.title_explore)
            "MOBILE_MENU_SETTINGS" -> activity.getString(R.string.title_settings)
            "MOBILE_MENU_REMOTE" -> ProfileRepository.getInstance(activity).getSelectedBox()?.name ?: ""
            "MOBILE_MENU_EXPLORE_DETAILS" -> menuTitle ?: activity.getString(R.string.title_explore)
            "MOBILE_MENU_OTP_PAIR" -> activity.getString(R.string.atv_otppair_title)
            "MOBILE_MENU_PEOPLE_SHOW" -> activity.getString(R.string.peopleshows_title)
            "MOBILE_MENU_PEOPLE_LIST" -> activity.getString(R.string.peoplelist_title)
            else -> ""
        }
    }

    /**
     * Counts a foreground or visible process as in the foreground, and otherwise reports whether
     * the keyguard is locked, so a locked screen also returns true.
     */
    fun isAppInForeground(context: Context): Boolean {
        val appProcessInfo = ActivityManager.RunningAppProcessInfo()
        ActivityManager.getMyMemoryState(appProcessInfo)
        return if (appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND || appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
            true
        } else {
            val keyguardManager = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
            keyguardManager.isKeyguardLocked
        }
    }

    fun fitListViewHeight(listView: ListView, rowHeight: Int) {
        val listAdapter = listView.adapter
        val params = listView.layoutParams
        // Sizes the list to show every row without scrolling, with dividers only between rows: 4
        // rows of 100 px with 2 px dividers give 400 + 6 = 406; an empty adapter gives 0.
        params.height = rowHeight * listAdapter.count + (listView.dividerHeight * max(listAdapter.count - 1, 0))
        // Reassigning the params is what makes the view request a new layout with the changed
        // height.
        listView.layoutParams = params
    }

    fun adjustContainerHeight(activity: Activity, contentView: View, containerView: View) {
        val contentHeight = measureHeight(contentView)
        val screenHeight = getScreenHeight(activity)
        
        // Skips the work when the container already has exactly the screen height.
        if (containerView.layoutParams.height != screenHeight && contentView.context != null) {
            val paddingPixels = CommonUtils.dpToPixels(500f, contentView.context)
            // Content height plus 500 dp of extra space, but never less than the screen height.
            val newHeight = max(contentHeight + paddingPixels.toInt(), screenHeight)
            containerView.layoutParams.apply { height = newHeight }
            containerView.layoutParams = containerView.layoutParams
        }
    }

    /**
     * Inserts 12 references to the same placeholder at indices 0 to 11, ahead of any items already
     * in the adapter.
     */
    fun populateRow(rowAdapter: ArrayObjectAdapter) {
        var i = 0
        while (i < 12) {
            rowAdapter.add(i, loadingShow)
            i++
        }
    }

    /**
     * Null contexts are ignored, so callers can pass a context that may already be gone.
     */
    fun showMessageResource(context: Context?, messageResource: Int) {
        if (context != null) {
            showToast(context, context.getString(messageResource))
        }
    }

    fun showConnectionFailed(context: Context?) {
        if (context != null) {
            showMessageResource(context, R.string.connection_failed)
        }
    }

    fun getScreenWidth(): Int {
        // Uses the system resources, so this is the full display width and not the width of the
        // app's window.
        return Resources.getSystem().displayMetrics.widthPixels
    }

    /**
     * The screen width in pixels is converted to dp, and 720 dp or more counts as a tablet.
     */
    fun isTablet(): Boolean {
        val dpWidth = CommonUtils.pxToDp(getScreenWidth())
        return dpWidth >= 720
    }

    /**
     * Any HTTP status outside 200–299, as well as a failed request, shows the default error on the
     * given activity.
     */
    internal class BoxRenameCallback(private val activity: Activity) : Callback<Void> {
        override fun onResponse(call: Call<Void>, response: Response<Void>) {
            if (response.code() < 200 || response.code() > 299) {
                CommonUtils.showDefaultError(activity)
            }
        }

        override fun onFailure(call: Call<Void>, t: Throwable) {
            CommonUtils.showDefaultError(activity)
        }
    }
}
