/*
 * Shows a remote-control screen whose buttons, menu items and typed keys are sent as key names or
 * hex character codes to the NetboxService backend, each request running in lifecycleScope or on a
 * Retrofit callback. A volume seek bar and mute icon mirror the backend volume: they load it on
 * creation, send throttled changes, and stay in sync through local "ACTION_VOLUME" broadcasts that
 * this fragment both sends and receives while resumed. Depending on which layout is inflated, the
 * navigation and numeric buttons either sit in the main view or are split across a two-page
 * ViewPager whose last shown page is stored in PrefSettingsManager and restored.
 */
package soldevik

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.HapticFeedbackConstants
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.SeekBar
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import app.download.BaseKeyFragment
import app.services.PrefSettingsManager
import app.util.CommonUtils
import app.util.NetworkUtils
import app.util.getSerializableExtraCompat
import ch.talronor.tv.MyApplication
import ch.talronor.tv.entities.remote.Volume
import ch.talronor.tv.services.NetboxService
import ch.talronor.tv.ui.MainActivity
import com.talronor.player.R
import java.io.IOException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import retrofit2.Response
import retrofit2.Call
import retrofit2.Callback

/**
 * Key presses from BaseKeyFragment reach handleKeyEvent; all on-screen buttons share one click
 * listener that maps view ids to key names.
 */
class RemoteFragment : BaseKeyFragment() {

    override val title = "RemoteFragment"

    companion object { }

    /**
     * viewPager, the arrow buttons and remoteController stay null when the single-view layout is
     * inflated, so every use goes through safe calls.
     */
    private var viewPager: ViewPager? = null
    private var previousButton: ImageView? = null
    private var nextButton: ImageView? = null
    private var remoteController: PrefSettingsManager? = null
    private var volumeSeekBar: SeekBar? = null
    /**
     * Time in milliseconds of the last volume sent from the seek bar; starting at 0 lets the first
     * change through the 250 ms throttle.
     */
    private var lastVolumeUpdateTime: Long = 0

    private lateinit var volumeImageView: ImageView

    /**
     * Buttons that both layouts contain in the fragment's own view, so they are wired directly in
     * onCreateView.
     */
    private val remoteButtonIds = intArrayOf(
        R.id.remote_iv_pip, R.id.remote_iv_up, R.id.remote_iv_left, R.id.remote_button_ok, R.id.remote_iv_right, R.id.remote_iv_down,
        R.id.remote_iv_menu, R.id.remote_iv_guide, R.id.remote_iv_channelup, R.id.remote_iv_channeldown, R.id.remote_iv_volumeup,
        R.id.remote_iv_volumedown, R.id.remote_iv_back, R.id.remote_bottom_button_functionred, R.id.remote_bottom_button_functiongreen,
        R.id.remote_bottom_button_functionyellow, R.id.remote_bottom_button_functionblue, R.id.remote_button_teletext
    )

    /**
     * These and numericButtonIds live either in the main view or inside a ViewPager page, and are
     * wired wherever they were inflated.
     */
    private val navigationButtonIds = intArrayOf(
        R.id.remote_iv_backward, R.id.remote_iv_playpause, R.id.remote_iv_forward,
        R.id.remote_iv_record, R.id.remote_iv_stop, R.id.remote_iv_backspace
    )

    private val numericButtonIds = intArrayOf(
        R.id.remote_button_1, R.id.remote_button_2, R.id.remote_button_3, R.id.remote_button_4, R.id.remote_button_5,
        R.id.remote_button_6, R.id.remote_button_7, R.id.remote_button_8, R.id.remote_button_9, R.id.remote_button_0
    )

    /**
     * A single shared listener, so adding a button needs only its id in one of the arrays and a
     * branch in handleRemoteButtonClick.
     */
    private val buttonClickListener = View.OnClickListener { v -> handleRemoteButtonClick(v) }

    /**
     * Acts only when on page 1, so a tap on an already dimmed arrow does nothing; handleNextClick
     * mirrors this for page 0.
     */
    private fun handlePreviousClick(v: View) {
        if (viewPager?.currentItem == 1) {
            viewPager?.currentItem = 0
            updateViewPagerButtons(0)
        }
    }

    private fun handleNextClick(v: View) {
        if (viewPager?.currentItem == 0) {
            viewPager?.currentItem = 1
            updateViewPagerButtons(1)
        }
    }

    /**
     * Maps each view id to the key name sent to the backend; an id with no branch sends nothing
     * but still gives haptic feedback.
     */
    private fun handleRemoteButtonClick(view: View) {
        when (view.getId()) {
            R.id.remote_bottom_button_functionblue -> sendKey("blue")
            R.id.remote_bottom_button_functiongreen -> sendKey("green")
            R.id.remote_bottom_button_functionred -> sendKey("red")
            R.id.remote_bottom_button_functionyellow -> sendKey("yellow")
            R.id.remote_button_0 -> sendKey("0")
            R.id.remote_button_1 -> sendKey("1")
            R.id.remote_button_2 -> sendKey("2")
            R.id.remote_button_3 -> sendKey("3")
            R.id.remote_button_4 -> sendKey("4")
            R.id.remote_button_5 -> sendKey("5")
            R.id.remote_button_6 -> sendKey("6")
            R.id.remote_button_7 -> sendKey("7")
            R.id.remote_button_8 -> sendKey("8")
            R.id.remote_button_9 -> sendKey("9")
            R.id.remote_button_ok -> sendKey("ok")
            R.id.remote_button_teletext -> sendKey("teletext")
            R.id.remote_iv_back -> sendKey("back")
            R.id.remote_iv_backspace -> sendKey("delete")
            R.id.remote_iv_backward -> sendKey("prev")
            R.id.remote_iv_channeldown -> sendKey("channel_down")
            R.id.remote_iv_channelup -> sendKey("channel_up")
            R.id.remote_iv_down -> sendKey("down")
            R.id.remote_iv_forward -> sendKey("next")
            R.id.remote_iv_guide -> sendKey("guide")
            R.id.remote_iv_left -> sendKey("left")
            R.id.remote_iv_menu -> sendKey("menu")
            R.id.remote_iv_pip -> sendKey("fullscreen")
            R.id.remote_iv_playpause -> sendKey("play_pause")
            R.id.remote_iv_record -> sendKey("rec")
            R.id.remote_iv_right -> sendKey("right")
            R.id.remote_iv_stop -> sendKey("stop")
            R.id.remote_iv_up -> sendKey("up")
            // Besides sending the key, the broadcast makes volumeReceiver move the seek bar
            // locally, so the bar reacts without waiting for the backend.
            R.id.remote_iv_volumedown -> {
                sendKey("volume_down")
                LocalBroadcastManager.getInstance(requireContext())
                    .sendBroadcast(Intent("ACTION_VOLUME").apply{ putExtra("EXTRA_VOLUME_DOWN", true) })
            }
            R.id.remote_iv_volumeup -> {
                sendKey("volume_up")
                LocalBroadcastManager.getInstance(requireContext())
                    .sendBroadcast(Intent("ACTION_VOLUME").apply{ putExtra("EXTRA_VOLUME_UP", true) })
            }
        }

        view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
    }

    /**
     * Dims the arrow that cannot move further (page 0 dims previous, page 1 dims next) and stores
     * the page so onCreateView can reopen it.
     */
    private fun updateViewPagerButtons(position: Int) {
        previousButton?.alpha = if (position == 0) 0.2f else 1.0f
        nextButton?.alpha = if (position == 1) 0.2f else 1.0f
        lifecycleScope.launch {
            remoteController?.updateLastRemotePage(position)
        }
    }

    /**
     * Supplies exactly two pages, inflated on demand: page 0 holds the navigation buttons, page 1
     * the numeric ones, and click listeners are attached as each page is inflated because those
     * buttons exist only inside the pages.
     */
    inner class RemotePagerAdapter(private val context: Context) : PagerAdapter() {
        override fun getCount(): Int {
            return 2
        }

        override fun isViewFromObject(view: View, obj: Any): Boolean {
            // instantiateItem returns the page view itself as its key object, so identity
            // comparison is enough.
            return view === obj
        }

        override fun instantiateItem(collection: ViewGroup, position: Int): Any {
            val inflater = LayoutInflater.from(context)
            val layout = when (position) {
                0 -> (inflater.inflate(R.layout.fragment_remotechild_navi, collection, false) as ViewGroup)
                    .also {
                        navigationButtonIds.forEach { id ->
                            it.findViewById<View>(id).setOnClickListener(buttonClickListener)
                        }
                    }
                1 -> (inflater.inflate(R.layout.fragment_remotechild_123, collection, false) as ViewGroup)
                    .also {
                        numericButtonIds.forEach { id ->
                            it.findViewById<View>(id).setOnClickListener(buttonClickListener)
                        }
                    }
                else -> null
            }

            // The page must be added to the pager container here; the ViewPager does not attach it
            // on its own.
            collection.addView(layout)
            return layout!!
        }

        override fun destroyItem(collection: ViewGroup, position: Int, view: Any) {
            collection.removeView(view as View)
        }
    }

    /**
     * The listener is detached while setting progress so that a value coming from the backend or a
     * broadcast is not sent back as a new volume request.
     */
    private fun updateVolumeUi(volume: Volume) {
        volumeSeekBar?.setOnSeekBarChangeListener(null)
        volumeSeekBar?.progress = volume.volume
        volumeSeekBar?.setOnSeekBarChangeListener(seekBarListener)

        updateVolumeIcon(volume.muted)
    }

    /**
     * Handles four kinds of "ACTION_VOLUME" broadcast, checked in order: up, down, refresh,
     * otherwise a full Volume object in "EXTRA_VOLUME".
     */
    private val volumeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            intent.let {
                if (it.action == "ACTION_VOLUME") {
                    if(it.getBooleanExtra( "EXTRA_VOLUME_UP", false)) {
                        // Steps of 4 from the current bar position, e.g. 50 becomes 54; SeekBar
                        // clamps the result to 0..max (100).
                        updateVolumeUi(Volume(volumeSeekBar!!.progress + 4, false))
                    } else if(it.getBooleanExtra( "EXTRA_VOLUME_DOWN", false)) {
                        updateVolumeUi(Volume(volumeSeekBar!!.progress - 4, false))
                    } else if(it.getBooleanExtra( "EXTRA_VOLUME_REFRESH", false)) {
                        // A refresh asks the backend for the real volume instead of guessing
                        // locally.
                        loadCurrentVolume()
                    } else {
                        // This branch also receives this fragment's own broadcast from sendVolume,
                        // which simply re-applies the value already shown.
                        updateVolumeUi(it.getSerializableExtraCompat( "EXTRA_VOLUME", Volume::class.java)!!)
                    }
                }
            }
        }
    }

    /**
     * The receiver is registered only while resumed, and onPause unregisters it, so the two calls
     * must stay paired.
     */
    override fun onResume() {
        super.onResume()

        val filter = IntentFilter().apply {
            addAction("ACTION_VOLUME")
        }
        // The bottom navigation is hidden while this screen is in front and shown again in
        // onPause.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(volumeReceiver, filter)

        (requireActivity() as MainActivity).bottomNav?.setVisibility(View.GONE)
    }

    override fun onPause() {
        super.onPause()
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(volumeReceiver)
        (requireActivity() as MainActivity).bottomNav?.setVisibility(View.VISIBLE)
    }

    /**
     * Clearing first drops items other screens may have added, so only menu_remote items are
     * shown.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.clear()
        inflater.inflate(R.menu.menu_remote, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * The keyboard item toggles the soft input so typed characters reach handleKeyEvent; the super
     * result is returned for every item.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_apps -> (activity as MainActivity).navigateTo("MOBILE_MENU_REMOTE_APPS")
            R.id.action_keyboard -> {
                val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.toggleSoftInput(0, 0)
            }
            R.id.action_power -> sendKey("on_off")
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Returns false only for back, camera and zoom keys so they keep their normal handling; every
     * other key is consumed, whether or not anything is sent.
     */
    override fun handleKeyEvent(event: KeyEvent): Boolean {
        val keyCode = event.keyCode
        val action = event.action

        if (keyCode == KeyEvent.KEYCODE_BACK
            || keyCode == KeyEvent.KEYCODE_CAMERA
            || keyCode == KeyEvent.KEYCODE_ZOOM_IN
            || keyCode == KeyEvent.KEYCODE_ZOOM_OUT
        ) {
            return false
        } else if (keyCode == KeyEvent.KEYCODE_ENTER) {
            // Sending on key-up only avoids a double send from the down and up events of one
            // press.
            if (action == KeyEvent.ACTION_UP) {
                sendKey("ok")
                val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.toggleSoftInput(0, 0)
            }
            return true
        } else if (keyCode == KeyEvent.KEYCODE_DEL) {
            if (action == KeyEvent.ACTION_UP) {
                sendKey("delete")
            }
            return true
        } else {
            // ACTION_MULTIPLE delivers a character string (e.g. from some soft keyboards), of
            // which only the first character is used; a keyChar of 0 means the key has no
            // printable character.
            if (action == KeyEvent.ACTION_UP || action == KeyEvent.ACTION_MULTIPLE) {
                val keyChar: Int =
                    if (action == KeyEvent.ACTION_MULTIPLE) event.characters[0].code else event.unicodeChar
                // Only characters in this fixed set are forwarded; others are silently dropped.
                if (keyChar != 0 && "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz1234567890.@/\\-_àâäçéèêëîïôöûü ,?!:;()'^\"+=*#[]~&€$%".indexOf(keyChar.toChar())> -1) {
                    // Formats the code as at least two uppercase hex digits: 'A' (65) gives "41",
                    // sent as "0x41"; a code above 255 such as 8364 gives "20AC".
                    val keyCode = String.format("%02X", keyChar)

                    val netBoxService = NetboxService
                        .getInstance(
                            settings =  (requireActivity().application as MyApplication).backendSettings
                        ).getNetBoxService()

                    // Uses a Retrofit callback rather than a coroutine; errors are shown only if
                    // the fragment is still attached to an activity.
                    netBoxService?.sendKeyboardKey("0x$keyCode")?.enqueue(object : Callback<Void?> {
                        override fun onResponse(call: Call<Void?>, response: Response<Void?>) {
                            if (!(response.code() in 200..299)) {
                                activity?.let { CommonUtils.showRequestError(it) }
                            }
                        }
                        override fun onFailure(call: Call<Void?>, t: Throwable) {
                            activity?.let { CommonUtils.showRequestError(it) }
                        }
                    })
                }
            }
            return true
        }
    }

    /**
     * Wires the volume controls, starts the volume load, then chooses single-view or pager wiring
     * by whether the inflated layout contains the backward button.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_remote, container, false)

        volumeSeekBar = view.findViewById(R.id.remote_bottom_seekbar_volume)
        volumeSeekBar?.max = 100
        volumeSeekBar?.setOnSeekBarChangeListener(seekBarListener)

        // Tapping the mute icon sends "mute"; the icon itself changes only after sendKey reloads
        // the volume.
        volumeImageView = view.findViewById<ImageView>(R.id.remote_bottom_iv_mute)!!.apply {
            setOnClickListener { v -> handleMuteClick(v) }
        }

        loadCurrentVolume()

        if(view.findViewById<View>(R.id.remote_iv_backward) != null) {
            // single view
            navigationButtonIds.forEach { id ->
                view.findViewById<View>(id).setOnClickListener(buttonClickListener)
            }
            numericButtonIds.forEach { id ->
                view.findViewById<View>(id).setOnClickListener(buttonClickListener)
            }
        } else {
            // viewpager
            previousButton = view.findViewById<ImageView>(R.id.remote_viewpager_previous)?.apply {
                setOnClickListener { v -> handlePreviousClick(v) }
            }
            nextButton = view.findViewById<ImageView>(R.id.remote_viewpager_next)?.apply {
                setOnClickListener { v -> handleNextClick(v) }
            }

            val pagerAdapter = RemotePagerAdapter(requireContext())
            // Page changes, whether swiped or set through the arrows, go through onPageSelected so
            // arrow alpha and the stored page stay current.
            viewPager = view.findViewById<ViewPager>(R.id.viewpager)?.apply {
                adapter = pagerAdapter
                addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                    override fun onPageScrolled(
                        position: Int,
                        positionOffset: Float,
                        positionOffsetPixels: Int
                    ) {

                    }

                    override fun onPageScrollStateChanged(state: Int) {
                    }

                    override fun onPageSelected(position: Int) {
                        updateViewPagerButtons(position)
                    }
                })
            }

            remoteController = PrefSettingsManager(requireContext())

            lifecycleScope.launch {
                // Reads only the first stored value; with no stored page it falls back to 0.
                val remotePage = remoteController?.lastRemotePage?.first() ?: 0
                viewPager?.setCurrentItem(remotePage)

                // Sets the alpha directly instead of calling updateViewPagerButtons, so restoring
                // the page does not store it again.
                previousButton?.alpha = if (remotePage == 0) 0.2f else 1.0f
                nextButton?.alpha = if (remotePage == 1) 0.2f else 1.0f
            }
        }

        remoteButtonIds.forEach { id ->
            view.findViewById<View>(id).setOnClickListener(buttonClickListener)
        }

        setHasOptionsMenu(true)

        return view
    }

    /**
     * Sends at most one volume per 250 ms while dragging, and always sends the final position when
     * the touch ends so the last value is never lost.
     */
    private val seekBarListener = object  : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            // Example: changes at 0 ms, 100 ms and 300 ms send only the first and third, provided
            // the last send was more than 250 ms earlier.
            if(System.currentTimeMillis() - lastVolumeUpdateTime > 250) {
                lastVolumeUpdateTime = System.currentTimeMillis()
                sendVolume(progress)
            }
        }

        override fun onStartTrackingTouch(seekBar: SeekBar) { }

        override fun onStopTrackingTouch(seekBar: SeekBar) {
            sendVolume(seekBar.progress)
        }
    }

    /**
     * Updates the UI only when the response is successful and has a body; an IOException is
     * ignored, leaving the previous values on screen.
     */
    private fun loadCurrentVolume() {
        lifecycleScope.launch {
            try {
                val response = NetboxService.getInstance(
                    settings = (requireActivity().application as MyApplication).backendSettings
                ).getNetBoxService()!!.getVolume()

                response.body()?.let {
                    if(response.isSuccessful) {
                        updateVolumeUi(it)
                    }
                }
            } catch (e: IOException) {
            }
        }
    }

    /**
     * Mute state is not tracked locally; sendKey reloads the volume afterwards to learn it.
     */
    private fun handleMuteClick(v: View) {
        sendKey("mute")
    }

    /**
     * Does nothing when NetworkUtils.isWifiDisconnected reports true; an unsuccessful response or
     * an IOException shows a request error.
     */
    private fun sendKey(key: String) {
        lifecycleScope.launch {
            if (!NetworkUtils.isWifiDisconnected(requireContext())) {
                try {
                    val response = NetboxService.getInstance(
                        settings = (requireActivity().application as MyApplication).backendSettings
                    ).getNetBoxService()!!.sendKey(key)

                    if (!response.isSuccessful) {
                        CommonUtils.showRequestError(requireActivity())
                    }
                    // Reloading after "mute", on success and on failure, updates the icon and bar
                    // to the backend's real state.
                    if (key == "mute") {
                        loadCurrentVolume()
                    }
                } catch (e: IOException) {
                    CommonUtils.showRequestError(requireActivity())
                    if (key == "mute") {
                        loadCurrentVolume()
                    }
                }
            }
        }
    }

    /**
     * The second setVolume argument is always 0 here.
     */
    private fun sendVolume(pLevel: Int) {
        lifecycleScope.launch {
            if (!NetworkUtils.isWifiDisconnected(requireContext())) {
                try {
                    val response = NetboxService.getInstance(
                        settings = (requireActivity().application as MyApplication).backendSettings
                    ).getNetBoxService()!!.setVolume(pLevel, 0)
                    // The broadcast lets other receivers follow the new level, and this fragment's
                    // own receiver re-applies it with the seek-bar listener detached.
                    if (response.isSuccessful) {
                        LocalBroadcastManager.getInstance(requireContext())
                            .sendBroadcast(Intent("ACTION_VOLUME").apply {
                                // Broadcasts the bar's current progress, which may already differ
                                // from pLevel if the user kept dragging.
                                putExtra("EXTRA_VOLUME", Volume(volumeSeekBar!!.progress, false))
                            })
                        // A successful volume change is shown as unmuted.
                        updateVolumeIcon(false)

                    } else {
                        CommonUtils.showRequestError(requireActivity())
                    }
                } catch (e: IOException) {
                    // On a network error the bar is reset to whatever the backend reports, if that
                    // load succeeds.
                    CommonUtils.showRequestError(requireActivity())
                    loadCurrentVolume()
                }
            }
        }
    }
    /**
     * Only switches the drawable; the seek bar is not touched.
     */
    private fun updateVolumeIcon(isMuted: Boolean) {
        volumeImageView.setImageResource(if (isMuted) R.drawable.ic_remote_volume_off else R.drawable.ic_remote_volume_on)
    }
}
