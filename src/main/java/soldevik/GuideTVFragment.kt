/*
 * Shows a TV programme guide: a horizontal day picker above an EPG grid of channels and shows.
 * onCreateView finds the views, sets the Zurich time zone on the formatters, observes recordings,
 * settings and the activity's focused show, builds the day list and then loads channels in a
 * coroutine. Once channels arrive they are filtered by the readable-only setting and initEpg hands
 * the filtered list and a listener to the EPG view. The picker and the grid stay in step both
 * ways: a day click moves the EPG time, and EPG time changes select the matching day.
 */
package soldevik

import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import app.backend.BackendClient
import app.channel.ChannelRepository
import app.datepicker.DatePickerAdapter
import app.datepicker.OnDateSelectListener
import app.download.BaseKeyFragment
import app.epg.EpgIndex
import app.epg.EpgListener
import app.home.ExtrasRecordingsViewModel
import app.logging.Logger
import app.services.MediaAssetFactory
import app.util.Clock
import app.util.CommonUtils
import app.util.NotificationConfig
import ch.talronor.tv.MyApplication
import ch.talronor.tv.entities.local.ExtrasRecordings
import ch.talronor.tv.entities.local.Settings
import ch.talronor.tv.entities.remote.Channel
import ch.talronor.tv.entities.remote.Show
import ch.talronor.tv.ui.MainActivity
import ch.talronor.tv.ui.datepicker.DatePickerRecyclerView
import ch.talronor.tv.ui.datepicker.HorizontalLayoutManager
import ch.talronor.tv.ui.epg.EPGView
import com.talronor.player.R
import kotlinx.coroutines.launch
import java.nio.ByteBuffer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class GuideTVFragment : BaseKeyFragment() {
    private lateinit var datePickerRecyclerView: DatePickerRecyclerView
    private lateinit var dateRecyclerViewAdapter: DatePickerAdapter
    /**
     * Day key used only to compare calendar days; its zone is set to Zurich in onCreateView, so
     * day boundaries follow that zone rather than the device's.
     */
    private var dateKeyFormat = SimpleDateFormat("yyyyMMdd", Locale.getDefault())
    private val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
    private var readableChannelOnly: Boolean = false
    private lateinit var epgView: EPGView
    private val channels = ArrayList<Channel>()
    /**
     * Same list object is handed to epgView.setEPGData and refilled in place by filterChannels;
     * EPG channel positions index into it.
     */
    private val filteredChannels = ArrayList<Channel>()
    private val viewModel: ExtrasRecordingsViewModel by viewModels()
    private val dateList = ArrayList<Date>()
    /**
     * Set in onCreateView to 7 * 86400 * 1000 = 604,800,000 ms, which still fits in an Int.
     */
    private var daysBackMillis = 0

    private val dateSelectListener = object : OnDateSelectListener() {
        override fun onDateClick(date: Date, position: Int) {
            // Uses dateList[position] rather than the date argument, so the EPG jumps to that
            // entry's full timestamp.
            epgView.setEPGTime(dateList[position])
            dateRecyclerViewAdapter.selectPosition(position)
            dateRecyclerViewAdapter.notifyDataSetChanged()
        }

        override fun onDateFocus(position: Int, view: View, hasFocus: Boolean) {
        }
    }

    override val title = "GuideTVFragment"

    private fun scrollDatePickerTo(position: Int) {
        // -1 comes from findDateIndex when no picker day matches, and is ignored.
        if (position == -1) return

        val indexOfCenterPosition = datePickerRecyclerView.getPositionOfCenterItem()

        // Scrolls two items past the target in the direction of travel. Example: centre 7, target
        // 10 gives scrollToPosition(12); target 1 gives maxOf(0, -1) = 0. A target equal to the
        // centre causes no scroll.
        if (position > indexOfCenterPosition) {
            datePickerRecyclerView.scrollToPosition(position + 2)
        } else if (position < indexOfCenterPosition) {
            datePickerRecyclerView.scrollToPosition(maxOf(0, position - 2))
        }
    }

    private fun filterChannels() {
        filteredChannels.clear()
        for (channel in channels) {
            // With the flag off every channel is kept; with it on only channels that have an
            // ottLiveUrl.
            if (!readableChannelOnly || channel.ottLiveUrl != null) {
                filteredChannels.add(channel)
            }
        }

        epgView.snapToCurrentX()
        epgView.animateScroll(false, false)
    }

    /**
     * Must run after channels are loaded and filtered, since it passes filteredChannels to the
     * view; the listener below turns EPG events into network loads, playback and date sync.
     */
    private fun initEpg(daysBackMillis: Int) {
        Logger.info("GuideTVFragment: Init EPG")

        // Falls back to a default typeface when the font resource cannot be loaded.
        val lightTypeFace = ResourcesCompat.getFont(requireContext(), R.font.myfont_regular)
            ?: Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
        val boldTypeFace = ResourcesCompat.getFont(requireContext(), R.font.myfont_bold)
            ?: Typeface.create(Typeface.DEFAULT, Typeface.BOLD)

        epgView.setTypefaces(lightTypeFace, boldTypeFace)
        epgView.setDaysBackMillis(daysBackMillis)
        epgView.setDrawResetButton(true)

        epgView.setEPGEventListener(object : EpgListener {
            override fun onProgramSelected(helper: EpgIndex, day: String, position: Int) {
                // The helper is marked ready for the duration of the fetch; both the normal path
                // and the catch block set it back to false.
                helper.setReady(true)

                lifecycleScope.launch {
                    try {
                        val settings = (requireActivity().application as MyApplication).backendSettings
                        val resp = BackendClient.Factory.obtain(settings).service.getEpg2d(day, position)

                        if (resp.isSuccessful) {
                            // The whole response body is read into memory and wrapped as a
                            // ByteBuffer for the index to parse; the grid is redrawn only after a
                            // successful load.
                            val bytes = ByteBuffer.wrap(resp.body()!!.byteStream().readBytes())
                            helper.load(bytes)
                            epgView.redraw()
                        } else {
                            Logger.error("GuideTVFragment: EPG loading fail for $day-$position")
                        }

                        helper.setReady(false)
                    } catch (e: Exception) {
                        helper.setReady(false)
                        Logger.error("GuideTVFragment: ${e.message}")
                    }
                }
            }

            override fun onChannelSelected(channelPosition: Int, channel: Channel) {
                // A plain select behaves exactly like a long press.
                onChannelLongPressed(channelPosition, channel)
            }

            override fun onChannelLongPressed(channelPosition: Int, channel: Channel) {
                // Plays only channels that have a live URL and are mobile playable; anything else
                // is silently ignored.
                if (channel.ottLiveUrl != null) {
                    if (channel.mobilePlayable) {
                        lifecycleScope.launch {
                            val service = MediaAssetFactory(requireContext())
                            val mediaAsset = service.buildChannelLive(channel.channelEpg)
                            // The fragment may have been detached while the asset was being built,
                            // so the activity is only touched if it is still added.
                            if (isAdded) {
                                (requireActivity() as MainActivity).playMediaAsset(mediaAsset)
                            }
                        }
                    }
                }
            }

            override fun onShowFocused(channelPosition: Int, show: Show) {
            }

            override fun onShowClicked(channelPosition: Int, epgShow: Show) {
                // Shows with id "0" are skipped here and on long press, as are shows not yet
                // started.
                if (epgShow.id == "0") {
                    return
                }

                if (epgShow.isNotStarted()) {
                    return
                }

                // channelPosition indexes the filtered list, the same list given to the EPG view.
                val channel = filteredChannels[channelPosition]

                if (channel.mobilePlayable) {
                    lifecycleScope.launch {
                        val service = MediaAssetFactory(requireContext())
                        // A running show plays the live channel, any other show its own asset
                        val mediaAsset = if (epgShow.isCurrent()) {
                            service.buildChannelLive(epgShow.channelEpg)
                        } else {
                            service.build(epgShow)
                        }
                        (requireActivity() as MainActivity).playMediaAsset(mediaAsset)
                    }
                }
            }

            override fun onShowLongPressed(channelPosition: Int, epgShow: Show) {
                if (epgShow.id != "0") {
                    (activity as MainActivity).showDetails(epgShow)
                }
            }

            override fun onScrollEnded() {
                epgView.animateScroll(true, false)
            }

            override fun onTimeChanged(time: Long) {
                // Maps the EPG's current time to a picker day; with no match the index is -1, so
                // the selection is set to -1 and no scroll happens.
                val i = findDateIndex(Date(time))
                selectDate(i)
            }
        })

        epgView.setEPGData(filteredChannels)
        epgView.animateScroll(false, false)
    }

    private fun onExtrasRecordingsShow(recordingList: ExtrasRecordings?) {
        // A null recordings value leaves the last set in place.
        if (recordingList != null) {
            epgView.extrasRecordings = recordingList
            epgView.redraw()
        }
    }

    private fun onSettingsChanged(settings: Settings?) {
        // A null settings object resets the flag to its default of true; the channels are
        // refiltered on every call either way.
        if (settings == null || settings.readableChannelOnly != this.readableChannelOnly) {
            setReadableChannelOnly(settings?.readableChannelOnly)
            epgView.redraw()
        }

        filterChannels()
    }

    private fun isSameDay(date1: Date, date2: Date): Boolean {
        // Two dates match when their yyyyMMdd strings in the Zurich zone match, so times within
        // the same Zurich day compare equal.
        val date1Str = dateKeyFormat.format(date1)
        val date2Str = dateKeyFormat.format(date2)
        return date1Str == date2Str
    }

    /**
     * Linear scan returning the first matching day, or -1.
     */
    private fun findDateIndex(d: Date): Int {
        for (i in 0 until dateList.size) {
            if (isSameDay(d, dateList[i])) {
                return i
            }
        }

        return -1
    }

    private fun setupDatePicker() {
        val currentMillis = Clock.timer.now()
        val daysBack = daysBackMillis
        // The list spans from 7 days back (daysBackMillis) to 7 days ahead of now, in steps of
        // 86,400,000 ms.
        val daysAhead = 7 * 86400L * 1000L
        var time = currentMillis - daysBack
        val timeLimit = currentMillis + daysAhead

        // Add dates
        dateList.clear()
        // The do-while adds at least one date; with now at t, times t-7d through t+7d give 15
        // entries, each keeping now's time of day.
        do {
            dateList.add(Date(time))
            time += 1 * 86400L * 1000L
        } while(time <= timeLimit)

        // Set up the adapter
        dateRecyclerViewAdapter = DatePickerAdapter(dateList, requireContext())
        dateRecyclerViewAdapter.setOnDateSelectListener(dateSelectListener)

        // Set layout manager to position the items
        datePickerRecyclerView.layoutManager = HorizontalLayoutManager(requireContext(), false)
        datePickerRecyclerView.adapter = dateRecyclerViewAdapter
    }

    /**
     * Updates the date picker view
     */
    fun selectDate(date: Int) {
        // Requires setupDatePicker to have created the adapter; called when the EPG time changes.
        dateRecyclerViewAdapter.selectPosition(date)
        dateRecyclerViewAdapter.notifyDataSetChanged()
        scrollDatePickerTo(date)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_guidetv, container, false)
        // Must be set before setupDatePicker and loadChannels, which both read it.
        daysBackMillis = 7 * 86400 * 1000

        datePickerRecyclerView = view.findViewById(R.id.guidetv_recyclerview_datepicker)
        epgView = view.findViewById(R.id.guidetv_epg)

        dateKeyFormat.timeZone = NotificationConfig.zurichTimeZone
        timeFormat.timeZone = NotificationConfig.zurichTimeZone

        this.viewModel.recordings.observe(viewLifecycleOwner) {
            onExtrasRecordingsShow(it)
        }

        // Seeds the flag from the current settings value, or true if none, before the observer may
        // deliver one.
        setReadableChannelOnly(viewModel.settings.value?.readableChannelOnly)

        this.viewModel.settings.observe(viewLifecycleOwner) {
            onSettingsChanged(it)
        }

        // The adapter is created here, before any EPG callback can call selectDate.
        setupDatePicker()
        loadChannels()

        this.setHasOptionsMenu(true)

        val shows = (activity as MainActivity).showLiveData
        // Applies the activity's current show immediately, then follows later changes.
        setEpgShow(shows.value)

        shows.observe(viewLifecycleOwner) {
            setEpgShow(it)
        }

        return view
    }

    override fun onDestroyView() {
        // Guarded because the view may be destroyed before the lateinit field was assigned, and
        // reading it then would throw.
        if (::epgView.isInitialized) {
            epgView.clearLogoCache()
            epgView.stopRedrawTimer()
        }

        super.onDestroyView()
    }

    private fun setEpgShow(show: Show?) {
        this.epgView.focusShow(show)
    }

    private fun setReadableChannelOnly(readableChannelOnly: Boolean?) {
        // Null, meaning no settings yet, defaults to showing readable channels only.
        this.readableChannelOnly = readableChannelOnly ?: true
    }

    /** Fills EPG with loaded channels. */
    private fun loadChannels() {
        // Tied to the view lifecycle, so the load stops when the view is destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            val channelRepository = ChannelRepository.getInstance(context)
            val channelList: List<Channel>? = channelRepository.getChannels()

            // The fragment may have been detached while the repository call was suspended.
            if (!isAdded) return@launch

            if (channelList != null) {
                this@GuideTVFragment.channels.clear()
                for (c in channelList) {
                    this@GuideTVFragment.channels.add(c)
                }

                filterChannels()
                initEpg(this@GuideTVFragment.daysBackMillis)
            } else {
                // A null channel list means the load failed; the EPG is then never initialised.
                CommonUtils.showLoadError(this@GuideTVFragment.activity)
            }
        }
    }
}
