/*
 * Builds the settings screen. Each control saves its value through SettingsRepository in a
 * coroutine on lifecycleScope, while the shown values and switch states are set only in
 * applySettings, which runs each time the observed settingsLive emits. onCreateView assigns every
 * lateinit view and choice array before it registers that observer, because applySettings reads
 * all of them. Bitrate menus list choices in one order but store them in another, so
 * toBitrateIndex turns a menu position into a stored index and toMenuIndex turns it back. When the
 * profile has boxes, a list lets the user pick the active box: loadBoxes fills it from the
 * profile, and reloadBoxes then refreshes it through NetboxWatcher.
 */
package ui.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.CompoundButton
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.appcompat.widget.SwitchCompat
import androidx.core.view.GravityCompat
import androidx.lifecycle.lifecycleScope
import app.download.BaseKeyFragment
import app.profile.ProfileRepository
import app.repository.SettingsRepository
import app.util.Utils
import ch.talronor.tv.MyApplication
import ch.talronor.tv.entities.local.Settings
import ch.talronor.tv.entities.remote.Box
import ch.talronor.tv.entities.remote.Profile
import ch.talronor.tv.services.MyDownloadService
import ch.talronor.tv.services.NetboxService
import ch.talronor.tv.ui.MainActivity
import com.talronor.player.R
import kotlinx.coroutines.launch
import app.logging.Logger
import com.google.android.exoplayer2.scheduler.Requirements
import app.services.NetboxWatcher
import adapter.BoxAdapter

class SettingsFragment : BaseKeyFragment() {
    override val title: String
        get() = "SettingsFragment"

    private var boxTitleTextView: TextView? = null
    private lateinit var boxListview: ListView
    private var boxAdapter: BoxAdapter? = null
    /**
     * Empty list given to BoxAdapter at construction; later the rows are replaced through the
     * adapter's clear and addAll, never by reassigning this field.
     */
    private var boxes: List<Box> = ArrayList()

    private lateinit var mobileValueTextView: TextView
    private lateinit var wifiValueTextView: TextView
    /**
     * Stored indices, not menu positions, copied from the settings in applySettings; they pass
     * through toMenuIndex before they index a label array.
     */
    private var mobileBitrateIndex = 0
    private var wifiBitrateIndex = 0

    private lateinit var audioValueTextView: TextView
    private lateinit var subtitleValueTextView: TextView
    /**
     * Label arrays and their code arrays (the _Ac ones) run in parallel: the label at position i
     * is shown and the code at the same position i is saved, so each pair must keep the same
     * length and order.
     */
    private lateinit var playerAudioList: Array<String>
    private lateinit var playerAudioAcList: Array<String>
    private lateinit var playerSubtitlesList: Array<String>
    private lateinit var playerSubtitlesAcList: Array<String>

    private lateinit var channelReadableOnlySwitchCompat: SwitchCompat

    private lateinit var wifiOnlySwitchCompat: SwitchCompat
    private lateinit var downloadValueTextView: TextView
    private var downloadBitrateIndex = 0

    private lateinit var privacyBookmarkLiveSwitchCompat: SwitchCompat
    private lateinit var privacyBookmarkReplaySwitchCompat: SwitchCompat
    private lateinit var privacyUsageSwitchCompat: SwitchCompat

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val root = inflater.inflate(R.layout.fragment_settings, container, false)

        playerAudioList = resources.getStringArray(R.array.player_audio_choices)
        playerAudioAcList = resources.getStringArray(R.array.player_audio_choices_ac)
        playerSubtitlesList = resources.getStringArray(R.array.player_subtitles_choices)
        playerSubtitlesAcList = resources.getStringArray(R.array.player_subtitles_choices_ac)

        // ----- Box selection -----
        boxTitleTextView = root.findViewById(R.id.settings_textview_boxtitle)
        boxListview = root.findViewById(R.id.settings_listview_box)

        val application = requireActivity().application as MyApplication
        val settings = application.backendSettings
        val profileRepository = ProfileRepository.getInstanceWithSettings(settings)
        val profile = profileRepository.getProfile()
        // False both when there is no profile and when it has no boxes; in either case the box
        // title and list keep their layout visibility and get no listeners.
        val hasProfileAndBoxes = profile?.hasBoxes() == true
        if (hasProfileAndBoxes) {
            boxTitleTextView?.visibility = View.VISIBLE
            boxListview.visibility = View.VISIBLE

            // The adapter starts from the empty boxes list; loadBoxes at the end of this block
            // supplies the rows.
            boxAdapter = BoxAdapter(requireContext(), boxes)
            boxListview.adapter = boxAdapter

            boxListview.onItemClickListener = AdapterView.OnItemClickListener { parent: AdapterView<*>?, view: View?, position: Int, id: Long ->
                val profile = profileRepository.getProfile()!!
                // The clicked position indexes profile.boxes directly, so the adapter rows must
                // stay in the same order as the profile's boxes.
                val box = profile.boxes[position]
                // Clicking the box that is already selected does nothing.
                if (profileRepository.getSelectedBox() != box) {
                    boxListview.setItemChecked(position, true)
                    val settings = (requireActivity().application as MyApplication).backendSettings
                    val netboxService = NetboxService.getInstance(settings)
                    // The IP update and the reloadBoxes refresh both start before the new box is
                    // stored as selected further down.
                    netboxService.updateIpAddress(box)
                    reloadBoxes()
                    val settings2 = (requireActivity().application as MyApplication).backendSettings
                    val profileRepository = ProfileRepository.getInstanceWithSettings(settings2)
                    val selectedBox = profileRepository.getSelectedBox()
                    // Runs before setSelectedBox, so it logs the MAC address of the previously
                    // selected box, or null if none was selected.
                    Logger.log("MAC_ADDRESS:" + selectedBox?.macAddress)
                    // The selection changes in memory at once; persistBox stores it later in a
                    // coroutine.
                    profileRepository.setSelectedBox(box)
                    lifecycleScope.launch {
                        ProfileRepository.getInstance(context).persistBox(box)
                    }
                }
            }
            boxListview.onItemLongClickListener = AdapterView.OnItemLongClickListener { parent, _, position, _ ->
                val activity = requireActivity()
                Utils.showBoxDetails(
                    activity,
                    parent,
                    position,
                    { loadBoxes() },
                )
                // Returning true consumes the long press so no item click follows.
                true
            }
            // Fills the list right after the listeners are set up; loadBoxes also starts a remote
            // refresh through reloadBoxes.
            loadBoxes()
        }
        channelReadableOnlySwitchCompat = root.findViewById(R.id.settings_switchcompat_channelreadableonly)
        if ("brandone".contains("brandtwo")) {
            channelReadableOnlySwitchCompat.visibility = View.GONE
        } else {
            // Each change, including one made by applySettings, saves the new state.
            channelReadableOnlySwitchCompat.setOnCheckedChangeListener { _: CompoundButton?, isChecked: Boolean ->
                lifecycleScope.launch {
                    val repository = SettingsRepository.getInstance(requireContext())
                    repository.saveReadableChannelOnly(isChecked)
                }
            }
        }

        // ----- Download bitrate -----
        wifiOnlySwitchCompat = root.findViewById(R.id.settings_switchcompat_downloadwifionly)
        val downloadView = root.findViewById<View>(R.id.settings_textview_bitrate_download)
        (downloadView.findViewById<View>(R.id.settings_choice_textview_name) as TextView).setText(R.string.settings_download_video_quality)
        val bitrateDownloadList = resources.getStringArray(R.array.bitrate_download_choices)
        downloadValueTextView = downloadView.findViewById(R.id.settings_choice_textview_value) as TextView

        val profileRepository2 = ProfileRepository.getInstance(context)
        val profile2 = profileRepository2.getProfile()
        // A missing profile counts as lacking the recording permission and hides the whole
        // download section: its title, the Wi-Fi-only switch and the quality row.
        val canRecord = profile2?.hasRecordingsPermission() ?: false
        if (!canRecord) {
            root.findViewById<View>(R.id.settings_textview_downloadtitle).visibility = View.GONE
            wifiOnlySwitchCompat.visibility = View.GONE
            downloadView.visibility = View.GONE
        } else {
            wifiOnlySwitchCompat.setOnCheckedChangeListener { _: CompoundButton?, isChecked: Boolean ->
                lifecycleScope.launch {
                    val repository = SettingsRepository.getInstance(requireContext())
                    repository.saveDownloadWifiOnly(isChecked)
                    // Inform the download system (requirement flags: 18 when Wi-Fi only, 16 otherwise)
                    val action: Int = if (isChecked) 18 else 16
                    // The download manager's requirements are replaced only after the setting has
                    // been saved, inside the same coroutine.
                    val downloadManager2 = MyDownloadService.getDownloadManager(requireContext())
                    val command = Requirements(action)
                    downloadManager2.requirements = command
                }
            }
            downloadView.setOnClickListener { view -> // 1) build the popup
                val popup = PopupMenu(view.context, downloadValueTextView, GravityCompat.END)

                // 2) add your items
                for (i in bitrateDownloadList.indices) {
                    popup.menu.add(0, i, 0, bitrateDownloadList[i])
                }

                // 3) handle clicks
                popup.setOnMenuItemClickListener { item: MenuItem? ->
                    val choice = item!!.itemId
                    // Menu item ids are positions in bitrateDownloadList; picking the second entry
                    // (id 1) saves stored index 3. An id outside 0..3 would save 1.
                    val bitrate = toBitrateIndex(choice, 1)
                    lifecycleScope.launch {
                        val repository = SettingsRepository.getInstance(requireContext())
                        repository.saveDownloadBitrate(bitrate)
                    }
                    // Only the save is launched here; the label in downloadValueTextView changes
                    // only when applySettings runs again.
                    false
                }
                // 4) show it
                popup.show()
            }
        }

        // ----- Player mobile / wifi bitrate -----
        val mobileView = root.findViewById<View>(R.id.settings_textview_bitrate_mobile)
        val wifiView = root.findViewById<View>(R.id.settings_textview_bitrate_wifi)
        (mobileView.findViewById<View>(R.id.settings_choice_textview_name) as TextView).setText(R.string.settings_mobile)
        (wifiView.findViewById<View>(R.id.settings_choice_textview_name) as TextView).setText(R.string.settings_wifi)
        val bitrateWifiList = resources.getStringArray(R.array.bitrate_wifi_choices)
        val bitrateMobileList = resources.getStringArray(R.array.bitrate_mobile_choices)
        mobileValueTextView = mobileView.findViewById(R.id.settings_choice_textview_value) as TextView
        wifiValueTextView = wifiView.findViewById(R.id.settings_choice_textview_value) as TextView
        mobileView.setOnClickListener { view ->
            // 1) build the popup
            val popup = PopupMenu(
                view.context,
                mobileValueTextView,
                GravityCompat.END,
            )

            // 2) add your items
            for (i in bitrateMobileList.indices) {
                popup.menu.add(0, i, 0, bitrateMobileList[i])
            }

            // 3) handle clicks
            popup.setOnMenuItemClickListener { item: MenuItem? ->
                val choice: Int = item!!.itemId
                // Same mapping as for downloads, with 3 as the fallback; choosing position 2 saves
                // stored index 1.
                val bitrate: Int = toBitrateIndex(choice, 3)
                lifecycleScope.launch {
                    val repository = SettingsRepository.getInstance(requireContext())
                    repository.saveMobileBitrate(bitrate)
                }
                false
            }
            // 4) show it
            popup.show()
        }
        wifiView.setOnClickListener { view ->
            // 1) build the popup
            val popup = PopupMenu(
                view.context,
                wifiValueTextView,
                GravityCompat.END,
            )

            // 2) add your items
            for (i in bitrateWifiList.indices) {
                popup.menu.add(0, i, 0, bitrateWifiList[i])
            }

            // 3) handle clicks
            popup.setOnMenuItemClickListener { item: MenuItem? ->
                val choice: Int = item!!.itemId
                // Wi-Fi uses 2 as the fallback; choosing position 3 saves stored index 2.
                val bitrate: Int = toBitrateIndex(choice, 2)
                lifecycleScope.launch {
                    val repository = SettingsRepository.getInstance(requireContext())
                    repository.saveWifiBitrate(bitrate)
                }
                false
            }
            // 4) show it
            popup.show()
        }

        // ----- Player audio and subtitles -----
        val audioView: View = root.findViewById(R.id.settings_textview_player_audio)
        val subtitlesView: View = root.findViewById(R.id.settings_textview_player_subtitles)
        (audioView.findViewById<View>(R.id.settings_choice_textview_name) as TextView).setText(R.string.settings_player_audio)
        (subtitlesView.findViewById<View>(R.id.settings_choice_textview_name) as TextView).setText(R.string.settings_player_subtitles)
        audioValueTextView = audioView.findViewById(R.id.settings_choice_textview_value) as TextView
        subtitleValueTextView = subtitlesView.findViewById(R.id.settings_choice_textview_value) as TextView

        audioView.setOnClickListener {
            // Create the popup menu anchored to the value text
            val popup = PopupMenu(it.context, audioValueTextView, GravityCompat.END)

            // Add your menu items (id = index)
            for (i in playerAudioList.indices) {
                popup.menu.add(0, i, 0, playerAudioList[i])
            }

            // Handle item clicks
            popup.setOnMenuItemClickListener { item: MenuItem? ->
                val choice: Int = item!!.itemId
                // The menu id is the label's position, so the code at that position in
                // playerAudioAcList is saved; the label itself is never stored.
                val audio: String = playerAudioAcList[choice]
                lifecycleScope.launch {
                    val repository = SettingsRepository.getInstance(requireContext())
                    repository.savePlayerAudio(audio)
                }
                false
            }

            // Show it
            popup.show()
        }
        subtitlesView.setOnClickListener {
            // Create the popup menu anchored to the value text
            val popup = PopupMenu(it.context, subtitleValueTextView, GravityCompat.END)

            // Add your menu items (id = index)
            for (i in playerSubtitlesList.indices) {
                popup.menu.add(0, i, 0, playerSubtitlesList[i])
            }

            // Handle item clicks
            popup.setOnMenuItemClickListener { item: MenuItem? ->
                val choice: Int = item!!.itemId
                // Same scheme as audio: the position picks the code from playerSubtitlesAcList.
                val subtitles: String = playerSubtitlesAcList[choice]
                lifecycleScope.launch {
                    val repository = SettingsRepository.getInstance(requireContext())
                    repository.savePlayerSubtitle(subtitles)
                }
                false
            }

            // Show it
            popup.show()
        }

        // ----- Privacy -----
        privacyBookmarkLiveSwitchCompat = root.findViewById(R.id.settings_switchcompat_privacy_bookmark_live)
        // Each privacy switch saves only its own flag, on every change of state, whether the user
        // or applySettings made it.
        privacyBookmarkLiveSwitchCompat.setOnCheckedChangeListener { _: CompoundButton?, isChecked: Boolean ->
            lifecycleScope.launch {
                val repository = SettingsRepository.getInstance(requireContext())
                repository.savePrivacyBookmarkLive(isChecked)
            }
        }
        privacyBookmarkReplaySwitchCompat = root.findViewById(R.id.settings_switchcompat_privacy_bookmark_replay)
        privacyBookmarkReplaySwitchCompat.setOnCheckedChangeListener { _: CompoundButton?, isChecked: Boolean ->
            lifecycleScope.launch {
                val repository = SettingsRepository.getInstance(requireContext())
                repository.savePrivacyBookmarkReplay(isChecked)
            }
        }
        privacyUsageSwitchCompat = root.findViewById(R.id.settings_switchcompat_privacy_usage)
        privacyUsageSwitchCompat.setOnCheckedChangeListener { _: CompoundButton?, isChecked: Boolean ->
            lifecycleScope.launch {
                val repository = SettingsRepository.getInstance(requireContext())
                repository.savePrivacyUsage(isChecked)
            }
        }

        // ===== Settings =====
        SettingsRepository.getInstance(requireContext()).settingsLive.observe(viewLifecycleOwner) {
            // Bound to viewLifecycleOwner, so updates stop when the view is destroyed; the bitrate
            // arrays are passed in because they are local to onCreateView, not fields.
            applySettings(it, bitrateWifiList, bitrateMobileList, bitrateDownloadList)
        }
        lifecycleScope.launch {
            // The returned value is discarded; the screen gets its values only through the
            // settingsLive observer above.
            SettingsRepository.getInstance(requireContext()).getSettings()
        }

        return root
    }

    /**
     * Copies one Settings snapshot into every value label and switch; it needs all lateinit views
     * and arrays from onCreateView to be assigned first.
     */
    private fun applySettings(settings: Settings, bitrateWifiList: Array<String>, bitrateMobileList: Array<String>, bitrateDownloadList: Array<String>) {
        this.mobileBitrateIndex = settings.mobileBitrateIndex
        this.wifiBitrateIndex = settings.wifiBitrateIndex
        // Stored indices go through toMenuIndex to find the label; stored mobile index 3 maps to
        // menu position 1, the second label. An unknown stored value shows position 3 for mobile
        // and 2 for Wi-Fi.
        mobileValueTextView.text = bitrateMobileList[toMenuIndex(this.mobileBitrateIndex, 3)]
        wifiValueTextView.text = bitrateWifiList[toMenuIndex(this.wifiBitrateIndex, 2)]
        // The stored code is looked up in the code array, and its position picks the label; if
        // playerAudio equals the third code, the third label is shown.
        audioValueTextView.text = playerAudioList[playerAudioAcList.indexOf(settings.playerAudio)]
        subtitleValueTextView.text = playerSubtitlesList[playerSubtitlesAcList.indexOf(settings.playerSubtitles)]
        // Setting isChecked fires the listeners set in onCreateView when the state actually
        // changes, which saves the same value again.
        channelReadableOnlySwitchCompat.isChecked = settings.readableChannelOnly
        this.downloadBitrateIndex = settings.downloadBitrateIndex
        // An unknown stored download index shows menu position 1.
        downloadValueTextView.text = bitrateDownloadList[toMenuIndex(this.downloadBitrateIndex, 1)]
        wifiOnlySwitchCompat.isChecked = settings.downloadWifiOnly
        privacyBookmarkLiveSwitchCompat.isChecked = settings.privacyBookmarkLive
        privacyBookmarkReplaySwitchCompat.isChecked = settings.privacyBookmarkReplay
        privacyUsageSwitchCompat.isChecked = settings.privacyUsage
    }

    companion object {
        /**
         * Turns a menu position into the stored bitrate index: 0→0, 1→3, 2→1, 3→2; any other
         * position returns the caller's fallback.
         */
        private fun toBitrateIndex(index: Int, default: Int): Int = when (index) {
            0 -> 0
            1 -> 3
            2 -> 1
            3 -> 2
            else -> default
        }

        /**
         * Inverse of toBitrateIndex for 0..3: 0→0, 1→2, 2→3, 3→1. For example, position 1 is
         * stored as 3, and toMenuIndex(3) gives back 1.
         */
        private fun toMenuIndex(index: Int, default: Int): Int = when (index) {
            0 -> 0
            1 -> 2
            2 -> 3
            3 -> 1
            else -> default
        }
    }

    /**
     * Marks every box of the profile with one status code, redraws the list, then asks
     * NetboxWatcher to load boxes and, in its callback, replaces the adapter rows and refreshes
     * the activity's options menu. It throws if the profile is null.
     */
    private fun reloadBoxes() {
        val application = requireActivity().application as MyApplication
        val settings = application.backendSettings
        val profile: Profile = ProfileRepository.getInstanceWithSettings(settings).getProfile()!!
        for (box in profile.boxes) {
            // Every box gets this code before the adapter is notified, so the rows are redrawn
            // with it until the watcher's result replaces them.
            box.lastStatusCode = 999
        }
        boxAdapter?.notifyDataSetChanged()
        val settings2 = (requireActivity().application as MyApplication).backendSettings
        val netboxWatcher = NetboxWatcher.getInstance(settings2)
        netboxWatcher.loadBoxes({ boxes: List<Box>? ->
            if (!isAdded) return@loadBoxes

            // A null result keeps the current rows, with the status code set above, but the menu
            // is still refreshed.
            if (boxes != null) {
                boxAdapter?.clear()
                boxAdapter?.addAll(boxes)
                boxAdapter?.notifyDataSetChanged()
            }
            // update the Cast menu
            val mainActivity: MainActivity = activity as MainActivity
            // Rebuilds the activity's options menu so it reflects the reloaded boxes.
            mainActivity.invalidateOptionsMenu()
        })
    }

    /**
     * Does nothing when the fragment is not attached, which matters because it also runs as the
     * callback from the box details dialog.
     */
    private fun loadBoxes() {
        if (!isAdded) return

        val application = requireActivity().application as MyApplication
        val settings = application.backendSettings
        val profileRepository = ProfileRepository.getInstanceWithSettings(settings)

        val profile = profileRepository.getProfile()
        // With no profile, the list is left untouched and no refresh starts.
        if (profile != null) {
            boxAdapter?.clear()
            boxAdapter?.addAll(profile.boxes)
            boxAdapter?.notifyDataSetChanged()
            // Called after the adapter holds the new rows, so the height is worked out from the
            // current row count and the fixed item height.
            Utils.fitListViewHeight(
                boxListview,
                resources.getDimensionPixelSize(R.dimen.myaccount_item_height),
            )
            // Checks the first box equal to the selected one; if none matches, no row is checked.
            for (i in profile.boxes.indices) {
                val box = profile.boxes[i]
                if (box == profileRepository.getSelectedBox()) {
                    boxListview.setItemChecked(i, true)
                    break
                }
            }
            // Every successful loadBoxes call also starts a NetboxWatcher refresh through
            // reloadBoxes.
            reloadBoxes()
        }
    }
}
