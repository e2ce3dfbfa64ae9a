/*
 * Draws a scrollable TV programme grid on its own canvas: a time header with half-hour ticks, a
 * sticky column of channel logos, and one row of program cells per channel, with time mapped to x
 * through startTime and msPerPixel. Program data lives in chunkCount four-hour EpgIndex chunks
 * counted from windowStart; during onDraw the view works out the visible time range, paints from
 * whichever chunks are loaded, and asks the EpgListener to fill the chunks it still needs. Touch
 * goes through a GestureDetector into GestureHandler, which scrolls, flings and turns taps into
 * channel or show callbacks, while on ATV onDraw keeps a focused show under the highlighted
 * channel through focusShowAt. setDaysBackMillis must run before anything reads windowStart,
 * setEPGData before any chunk is indexed, and setTypefaces before any cell text is drawn.
 */
package ch.talronor.tv.ui.epg

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.CountDownTimer
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.accessibility.AccessibilityManager
import android.widget.Scroller

import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat

import app.channel.ChannelRepository

import app.epg.EpgIndex
import app.epg.EpgListener
import app.epg.EpgTouchHelper
import app.epgdata.Program as ProgramEntry

import app.logging.Logger

import app.util.Clock
import app.util.CommonUtils
import app.util.NotificationConfig

import app.common.CommonApplication
import ch.talronor.tv.R
import ch.talronor.tv.entities.local.ExtrasRecordings
import ch.talronor.tv.entities.remote.Channel
import ch.talronor.tv.entities.remote.Show

import coil.Coil
import coil.request.Disposable
import coil.request.ImageRequest
import coil.target.Target

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.TimeZone

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * A ViewGroup that places no child views: onLayout only adjusts visibleDuration, and all content
 * is painted in onDraw, which setWillNotDraw(false) in init makes reachable.
 */
class EPGView(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
    ViewGroup(context, attrs, defStyle) {

    /**
     * Two-argument form, the one layout inflation calls; it forwards defStyle 0.
     */
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    companion object Companion{
    }
    /**
     * Installed as the accessibility delegate only when touch exploration is on, but hover, key
     * and focus events are forwarded to it in every case.
     */
    private val accessibilityHelper = EpgTouchHelper(this)
    /**
     * Key counter for the accessibility program items; onDraw resets it to 1 and drawShow takes
     * one key per show it labels.
     */
    private var nextChunkId: Int = 1
    private val isAtv: Boolean = (context.applicationContext as CommonApplication).backendSettings.isATV
    private val isLauncher: Boolean = (context.applicationContext as CommonApplication).backendSettings.isLauncher
    /**
     * Visible time span in ms: 9000000 is 2.5 hours on ATV and 7200000 is 2 hours otherwise; off
     * ATV, onLayout replaces it with 4.5 or 2 hours according to orientation.
     */
    private var visibleDuration: Long = if (isAtv) 9000000L else 7200000L
    /**
     * Both maps are keyed by logo URL; a URL sits in pendingLogos while its Coil request runs, so
     * it is enqueued once, and the entry is removed only in onSuccess.
     */
    private val logoCache: MutableMap<String, Drawable> = HashMap()
    private val pendingLogos: MutableMap<String, Disposable> = HashMap()
    /**
     * 90 chunks of 4 hours give a window of 360 hours counted from windowStart.
     */
    private val chunkCount = 90
    /**
     * Empty until setEPGData adds the chunks; index i covers chunkRange(i).
     */
    private val chunkHelpers: ArrayList<EpgIndex> = ArrayList(chunkCount)
    /**
     * Scratch list for drawGrid holding flat start/end pairs of time ranges with no loaded chunk;
     * cleared for every channel row.
     */
    private val rangeBoundaries: ArrayList<Long> = ArrayList()
    /**
     * lastHourIndex and lastScrollY throttle animateScrollStart; the initial -1000 keeps the first
     * call from being skipped, since any scrollY of 0 or more is then more than 500 away.
     */
    private var lastHourIndex = 0
    private var lastScrollY = -1000
    /**
     * Formats the UTC day part of a chunk key; chunkKeyFor switches its time zone to UTC and
     * restores it afterwards.
     */
    private val dayFormat: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
    private val timeFormat: SimpleDateFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
    private var channels: List<Channel> = listOf()
    private var loadTime: Long = 0
    var extrasRecordings: ExtrasRecordings? = null
    private var drawResetButton = false
    /**
     * currentShowChunk and currentShowIndex locate the focused program inside chunkHelpers;
     * drawShow uses them with highlightedChannel to decide which cell gets the highlight colour.
     */
    private var currentShowChunk: Int? = null
    private var currentShowIndex: Int? = null
    private var selectedChannelIndex: Int? = null
    /**
     * Last channel row and time probed by getShowAt or focusShowAt, kept even when no program was
     * found there.
     */
    private var highlightedChannel: Int? = null
    private var highlightedTime: Long? = null
    private var focusedShow: ProgramEntry? = null
    /**
     * Filled from the channel repository on a background coroutine started in init; while still
     * empty, isShowPlayable returns false and every cell is painted inactive.
     */
    private var replayableChannels: Set<String> = emptySet()
    private var mobilePlayableChannels: Set<String> = emptySet()
    /**
     * Set only through setTypefaces; drawing a show or the loading text before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var lightTypeFace: Typeface
    private lateinit var boldTypeFace: Typeface
    /**
     * Distance in ms from now back to the start of the grid; startTime, windowStart and maxScrollX
     * all derive from it.
     */
    private var daysBackMillis = 0
    private var focusChannelRow = 0
    private var focusTime: Long = 0
    private val channelClipRect = Rect()
    private val visibleRect = Rect()
    private val hitRect = Rect()
    private val paint = Paint()
    private val gestureDetector: GestureDetector
    private val scroller: Scroller
    private var eventListener: EpgListener? = null
    private var maxScrollX = 0
    private var maxScrollY = 0
    private var accessibilityEnabled = false
    /**
     * startTime is the time at content x 0; msPerPixel is the horizontal scale; visibleStart and
     * visibleEnd bound what the grid paints.
     */
    private var startTime: Long = 0
    private var msPerPixel: Long = 0
    private var visibleStart: Long = 0
    private var visibleEnd: Long = 0
    /**
     * Day number of the last value sent to onTimeChanged, so the listener hears only about day
     * changes.
     */
    private var lastDayIndex: Long = 0
    /**
     * Start of the chunk window, a UTC hour divisible by 4; null until setDaysBackMillis, and
     * every chunk helper dereferences it with !!.
     */
    private var windowStart: Long? = null

    private var edgePadding = 0
    private var rowGap = 0
    private var cellPadding = 0
    private var rowHeight = 0
    private var channelColumnWidth = 0
    private var highlightColor = 0
    private var altHighlightColor = 0
    private var activeColor = 0
    private var inactiveColor = 0
    private var gapColor = 0
    private var lineColor = 0
    private var textColor = 0
    private var focusedTextColor = 0
    private var dimTextColor = 0
    private var textSize = 0
    private var cellInset = 0
    private var channelBackground = 0
    private var channelSeparatorColor = 0
    private var headerHeight = 0
    private var tickHeight = 0
    private var tickWidth = 0
    private var timelineTextSize = 0
    private var timelineTextOffset = 0
    private var nowMarkerWidth = 0
    private var tickColor = 0
    private var recordingDotRadius = 0
    private var minDotWidth = 0
    private var titleOffset = 0
    private var timeTextOffset = 0
    private var accentColor = 0
    private var iconColor = 0
    private var nowLineWidth = 0
    private var nowLineColor = 0
    private var timelineBackground = 0
    private var timelineTextColor = 0
    private var resetButtonSize = 0
    private var resetButtonPadding = 0
    private var loadingText: String = ""
    /**
     * Nullable because clearLogoCache drops it; drawBlankBlock decodes it again on demand.
     */
    private var stripeBitmap: Bitmap?
    private var resetButtonBitmap: Bitmap
    private var redrawTimer: RedrawTimer? = null

    init {
        loadTime = Calendar.getInstance().timeInMillis
        // Displayed start times are formatted in NotificationConfig.zurichTimeZone rather than the
        // device zone.
        timeFormat.timeZone = NotificationConfig.zurichTimeZone
        setWillNotDraw(false)

        // The delegate is only installed when accessibility with touch exploration is active; the
        // same flag makes drawShow fill the helper's program items.
        val am = context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
        if (am.isEnabled && am.isTouchExplorationEnabled) {
            accessibilityEnabled = true
            ViewCompat.setAccessibilityDelegate(this, accessibilityHelper)
        }

        // Runs before the dimensions below are read, so channelColumnWidth and edgePadding are
        // still 0 here and width is 0, which gives visibleEnd equal to visibleStart; animateScroll
        // recomputes all of these later.
        updateBoundaries(0)
        paint.isAntiAlias = true
        gestureDetector = GestureDetector(context, GestureHandler())
        scroller = Scroller(context)
        // Doubling the friction makes flings decelerate faster and travel a shorter distance.
        scroller.setFriction(ViewConfiguration.getScrollFriction() * 2)

        val resources = resources
        edgePadding = resources.getDimensionPixelSize(R.dimen.epg_edge_padding)
        rowGap = resources.getDimensionPixelSize(R.dimen.epg_row_gap)
        cellPadding = resources.getDimensionPixelSize(R.dimen.epg_cell_padding)
        rowHeight = resources.getDimensionPixelSize(R.dimen.epg_row_height)
        channelColumnWidth = resources.getDimensionPixelSize(R.dimen.epg_channel_column_width)
        highlightColor = ContextCompat.getColor(context, R.color.epg_highlight)
        altHighlightColor = ContextCompat.getColor(context, R.color.epg_alt_highlight)
        activeColor = ContextCompat.getColor(context, R.color.epg_active)
        inactiveColor = ContextCompat.getColor(context, R.color.epg_inactive)
        gapColor = ContextCompat.getColor(context, R.color.epg_gap)
        lineColor = ContextCompat.getColor(context, R.color.epg_line)
        focusedTextColor = ContextCompat.getColor(context, R.color.epg_focused_text)
        textColor = ContextCompat.getColor(context, R.color.epg_text)
        dimTextColor = ContextCompat.getColor(context, R.color.epg_dim_text)
        textSize = resources.getDimensionPixelSize(R.dimen.epg_text_size)
        channelBackground = ContextCompat.getColor(context, R.color.epg_channel_background)
        channelSeparatorColor = ContextCompat.getColor(context, R.color.epg_channel_separator)
        timelineBackground = ContextCompat.getColor(context, R.color.epg_timeline_background)
        timelineTextColor = ContextCompat.getColor(context, R.color.epg_timeline_text)
        headerHeight = resources.getDimensionPixelSize(R.dimen.epg_header_height)
        tickHeight = resources.getDimensionPixelSize(R.dimen.epg_tick_height)
        tickWidth = resources.getDimensionPixelSize(R.dimen.epg_tick_width)
        timelineTextSize = resources.getDimensionPixelSize(R.dimen.epg_timeline_text_size)
        timelineTextOffset = resources.getDimensionPixelSize(R.dimen.epg_timeline_text_offset)
        nowMarkerWidth = resources.getDimensionPixelSize(R.dimen.epg_now_marker_width)
        nowLineWidth = resources.getDimensionPixelSize(R.dimen.epg_now_line_width)
        tickColor = ContextCompat.getColor(context, R.color.epg_tick)
        titleOffset = resources.getDimensionPixelSize(R.dimen.epg_title_offset)
        timeTextOffset = resources.getDimensionPixelSize(R.dimen.epg_time_text_offset)
        cellInset = resources.getDimensionPixelSize(R.dimen.epg_cell_inset)
        nowLineColor = ContextCompat.getColor(context, R.color.epg_now_line)
        accentColor = ContextCompat.getColor(context, R.color.epg_accent)
        iconColor = ContextCompat.getColor(context, R.color.epg_icon)
        resetButtonSize = resources.getDimensionPixelSize(R.dimen.epg_reset_button_size)
        resetButtonPadding = resources.getDimensionPixelSize(R.dimen.epg_reset_button_padding)
        recordingDotRadius = resources.getDimensionPixelSize(R.dimen.epg_recording_dot_radius)
        minDotWidth = resources.getDimensionPixelSize(R.dimen.epg_min_dot_width)
        loadingText = context.getString(R.string.guidetv_loading)
        stripeBitmap = BitmapFactory.decodeResource(context.resources, R.drawable.epg_stripe)

        // With Long.MAX_VALUE as the total the countdown never finishes in practice, so this calls
        // redraw every 60000 ms and keeps the now marker and playable colours current until
        // stopRedrawTimer.
        redrawTimer = RedrawTimer(Long.MAX_VALUE, 60000L)
        redrawTimer!!.start()

        // The reset icon drawable is rasterised once at its intrinsic size; drawResetButton then
        // scales that bitmap into the button rect. The !! throws if the resource cannot be loaded.
        val drawable = ContextCompat.getDrawable(context, R.drawable.ic_epg_reset)!!
        resetButtonBitmap =
            Bitmap.createBitmap(
                drawable.intrinsicWidth,
                drawable.intrinsicHeight,
                Bitmap.Config.ARGB_8888
            )

        val canvas = Canvas(resetButtonBitmap)
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)

        // Loads the channel list off the main thread to build the two channel-id sets, then
        // redraws on the main thread so the cell colours pick them up.
        CoroutineScope(Dispatchers.IO).launch {
            val channels = ChannelRepository.getInstance(context).getChannels()
            // A channel counts as replayable when replayableHours is above 0; a null channel list
            // leaves both sets empty.
            replayableChannels =
                channels
                    ?.filter { it.replayableHours > 0 }
                    ?.map { it.channelEpg }
                    ?.toSet() ?: emptySet()
            mobilePlayableChannels =
                channels?.filter{isLauncher || it.mobilePlayable}?.map { it.channelEpg }?.toSet() ?: emptySet()
            withContext(Dispatchers.Main) { redraw() }
        }
    }

    /**
     * Converts a program into a Show for listener callbacks, taking the channel from
     * selectedChannelIndex, which getShowAt and focusShowAt set before they hand out a program. A
     * null program gives an empty Show; a null title or id throws at the !!.
     */
    private fun toShow(program: ProgramEntry?): Show {
        val show = Show()
        if (program != null) {
            show.channelEpg = channels[selectedChannelIndex!!].channelEpg
            show.showTitle = program.title!!
            show.showStartTime = program.startTime
            show.showEndTime = program.endTime
            show.showAge = program.age
            show.showSerieId = program.serieId
            show.showId = program.id!!
        }
        return show
    }

    /**
     * Receives every touch through gestureDetector and works in content coordinates, which are
     * view coordinates plus scrollX/scrollY.
     */
    private inner class GestureHandler : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent): Boolean {
            // A new touch stops any running fling; returning true makes the detector deliver the
            // rest of the gesture.
            if (!scroller.isFinished) {
                scroller.forceFinished(true)
            }
            return true
        }

        override fun onFling(e1: MotionEvent, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            // Velocities are negated because content moves opposite to the finger, and the fling
            // is bounded to 0..maxScrollX and 0..maxScrollY. The scroller is then advanced in
            // onDraw through computeScrollOffset.
            scroller.fling(
                scrollX,
                scrollY,
                -velocityX.toInt(),
                -velocityY.toInt(),
                0,
                maxScrollX,
                0,
                maxScrollY
            )
            // Above 7000 on either axis the scroller's current position is applied at once with
            // scrollTo.
            if (abs(velocityX) > 7000 || abs(velocityY) > 7000) {
                scrollTo(scroller.currX, scroller.currY)
            }
            return true
        }

        override fun onScroll(e1: MotionEvent, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            val x = distanceX.toInt()
            val y = distanceY.toInt()
            val oldX = scrollX
            val oldY = scrollY
            // Clamps the step so the view stays within 0..max on each axis; for example scrollX 10
            // with distanceX -30 gives a step of -10, landing exactly on 0. The scrollBy override
            // below clamps once more.
            val correctX = if (oldX + x < 0) 0 - oldX else x
            val correctY = if (oldY + y < 0) 0 - oldY else y
            val scrollByX = if (oldX + correctX > maxScrollX) maxScrollX - oldX else correctX
            val scrollByY = if (oldY + correctY > maxScrollY) maxScrollY - oldY else correctY
            scrollBy(scrollByX, scrollByY)
            return true
        }

        override fun onSingleTapUp(e: MotionEvent): Boolean {
            handleTap(e, false)
            return true
        }

        override fun onLongPress(e: MotionEvent) = handleTap(e, true)

        /**
         * A tap is checked against the reset button first, then the channel column, then the show
         * area. The reset button area is in content coordinates and is tested with the absolute
         * point, while the column and show areas are in view coordinates and are tested with the
         * raw gesture point.
         */
        private fun handleTap(e: MotionEvent, isLongClick: Boolean) {
            val gestureX = e.x.toInt()
            val gestureY = e.y.toInt()
            val absoluteX = scrollX + gestureX
            val absoluteY = scrollY + gestureY
            val channel = getChannelAt(absoluteY)

            // Nothing is reported when no listener is set or the row lies below the last channel.
            if (channel != -1 && channel < channels.size && eventListener != null) {
                if (drawResetButton && calculateResetButtonHitArea().contains(absoluteX, absoluteY)) {
                    eventListener?.onScrollEnded()
                } else if (calculateChannelsHitArea().contains(gestureX, gestureY)) {
                    if (isLongClick) eventListener?.onChannelLongPressed(
                        channel,
                        channels[channel]
                    ) else eventListener?.onChannelSelected(channel, channels[channel])
                } else if (calculateShowsHitArea().contains(gestureX, gestureY)) {
                    // The three hit-area helpers share the hitRect field, so the show area is
                    // recomputed here rather than reused after the checks above. The time is taken
                    // from the x inside the show area through timeAtPosition.
                    val program = getShowAt(channel, timeAtPosition(absoluteX - calculateShowsHitArea().left))
                    if (program != null) {
                        if (isLongClick) eventListener?.onShowLongPressed(
                            channel,
                            toShow(program)
                        ) else eventListener?.onShowClicked(channel, toShow(program))
                    }
                }
            }
        }
    }

    /**
     * Row index from a content y; for example with headerHeight 100, rowHeight 80 and rowGap 4, y
     * 190 gives (190 - 100 + 4) / 84 = 1. Integer division truncates toward zero, so a y slightly
     * above the header still yields 0; -1 is returned only when there are no channels.
     */
    private fun getChannelAt(y: Int): Int {
        val channel = (y - headerHeight + rowGap) / (rowHeight + rowGap)
        return if (channels.isEmpty()) -1 else channel
    }

    /**
     * Looks up the program airing at time on a channel row. As a side effect it records
     * highlightedChannel and highlightedTime, and selectedChannelIndex once the chunk is loaded,
     * even when no program is found. It returns null for times at or before startTime, an unloaded
     * chunk or an empty slot.
     */
    private fun getShowAt(channel: Int, time: Long): ProgramEntry? {
        if (channel > -1 && channel < channels.size && time > startTime) {
            val chunkIndex = chunkIndexFor(time)
            val channelEpg = channels[channel].channelEpg
            highlightedChannel = channel
            highlightedTime = time

            if (chunkIndex != -1) {
                val chunk = chunkHelpers[chunkIndex]
                if (chunk.isLoaded()) {
                    val programIndex = chunk.findProgramIndex(channelEpg, time)
                    selectedChannelIndex = channel
                    if (programIndex != -1) {
                        return chunk.getProgram(channelEpg, programIndex)
                    }
                }
            }
        }
        return null
    }

    /**
     * Requests the chunks that cover the visible range, but only when the visible start has moved
     * into another hour or scrollY has changed by more than 500 px since the last request.
     */
    private fun animateScrollStart(visibleStart: Long, visibleEnd: Long) {
        val currentHourIndex = (visibleStart / 3600000L).toInt()
        val currentScrollY = scrollY

        if (lastHourIndex == currentHourIndex && Math.abs(lastScrollY - currentScrollY) <= 500) {
            return
        }

        lastHourIndex = currentHourIndex
        lastScrollY = currentScrollY

        val fourHourMs = 4 * 60 * 60 * 1000L

        val (startDay, startChunkIndex) = chunkKeyFor(visibleStart)
        val (endDay, endChunkIndex) = chunkKeyFor(visibleEnd)

        // The chunks holding the first and last visible times are requested, followed by every
        // chunk strictly between them.
        requestChunk(chunkIndexFor(visibleStart), startDay, startChunkIndex)
        requestChunk(chunkIndexFor(visibleEnd), endDay, endChunkIndex)
        for (midIdx in chunkIndexFor(visibleStart) + 1 until chunkIndexFor(visibleEnd)) {
            val (midDay, midChunk) = chunkKeyFor(chunkRange(midIdx).first)
            requestChunk(midIdx, midDay, midChunk)
        }

        // On ATV the chunk 4 hours before the visible start and the one 4 hours after the visible
        // end are also requested, so they are ready before the user scrolls there; the earlier one
        // is skipped when it would fall before windowStart.
        if (isAtv) {
            val prevKeyTime = visibleStart - fourHourMs
            val (prevDay, prevChunk) = chunkKeyFor(prevKeyTime)

            val nextKeyTime = visibleEnd + fourHourMs
            val (nextDay, nextChunk) = chunkKeyFor(nextKeyTime)

            if (prevKeyTime >= windowStart!!) {
                requestChunk(chunkIndexFor(prevKeyTime), prevDay, prevChunk)
            }
            requestChunk(chunkIndexFor(nextKeyTime), nextDay, nextChunk)
        }
    }

    // asks the listener to load a chunk that is neither loaded nor loading yet
    private fun requestChunk(idx: Int, day: String, chunkIdx: Int) {
        if (!chunkHelpers[idx].isLoaded() && !chunkHelpers[idx].isReady()) {
            // The listener receives the EpgIndex to fill together with its UTC day string and
            // 4-hour slot number.
            eventListener?.onProgramSelected(chunkHelpers[idx], day, chunkIdx)
        }
    }

    /**
     * msPerPixel and startTime are set first because timeAtPosition and upperBoundary depend on
     * both.
     */
    private fun updateBoundaries(viewX: Int) {
        msPerPixel = calculateMsPerPixel()
        startTime = calculateStartTime()
        visibleStart = timeAtPosition(viewX)
        visibleEnd = upperBoundary
    }

    /**
     * Turns a time into the key used by the listener: the UTC day as yyyy-MM-dd and the 4-hour
     * slot 0..5 within that day. For example 13:30 UTC gives hour 13, 13 - 13 % 4 = 12, and 12 / 4
     * = slot 3.
     */
    private fun chunkKeyFor(millis: Long): Pair<String, Int> {
        val utCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        utCalendar.timeInMillis = millis

        val originalTimeZone = dayFormat.timeZone
        dayFormat.timeZone = TimeZone.getTimeZone("UTC")
        val hour = utCalendar.get(Calendar.HOUR_OF_DAY)
        val day = dayFormat.format(Date(utCalendar.timeInMillis))
        val chunkIdx = (hour - hour % 4) / 4
        dayFormat.timeZone = originalTimeZone
        return day to chunkIdx
    }

    /**
     * Index of the chunk containing millis, by whole 4-hour steps from windowStart, clamped to
     * 0..chunkCount-1. For example windowStart 08:00 and millis 17:00 the same day give 9 h / 4 =
     * 2. The Long division truncates toward zero, so times up to 4 hours before windowStart also
     * give 0, and anything later than the window gives 89.
     */
    private fun chunkIndexFor(millis: Long): Int {
        var mills = (millis - windowStart!!) / 1000 / 60 / 60 / 4
        return Math.min(Math.max(0, Math.floor(mills.toDouble()).toInt()), chunkCount - 1)
    }

    /**
     * Start and end times of chunk idx; consecutive chunks share their boundary time.
     */
    private fun chunkRange(idx: Int): Pair<Long, Long> {
        val start = windowStart!! + idx * 14400000L  //4 hours
        val end = start + 14400000L
        return start to end
    }

    /**
     * Paints the row area: the background from below the header down, then the channel column
     * strip. Each visible row is clipped to its own band, its logo is drawn, and the chunks from
     * two before the first visible chunk to two after the last are scanned for programs, for
     * loaded chunks that lack the channel, and for unloaded gaps.
     */
    private fun drawGrid(c: Canvas, rect: Rect, now: Long) {
        val firstChannel = firstVisibleChannelPosition
        val lastChannel = lastVisibleChannelPosition
        val hitRect = Rect()
        hitRect.left = rect.left
        hitRect.top = rect.top + headerHeight
        hitRect.right = rect.right
        hitRect.bottom = rect.bottom
        paint.color = channelBackground
        c.drawRect(hitRect, paint)
        hitRect.right = rect.left + channelColumnWidth
        paint.color = channelSeparatorColor
        c.drawRect(hitRect, paint)
        paint.textSize = textSize.toFloat()

        for (channel in firstChannel..lastChannel) {
            rangeBoundaries.clear()
            channelClipRect.left = scrollX
            channelClipRect.top = rowTop(channel)
            channelClipRect.right = scrollX + width
            channelClipRect.bottom = channelClipRect.top + rowHeight
            c.save()
            c.clipRect(channelClipRect)
            drawChannelLogo(c, channel, channelClipRect)

            val channelEpg = channels[channel].channelEpg

            val startChunkIdx = Math.max(0, chunkIndexFor(visibleStart) - 2)
            val endChunkIdx = Math.min(chunkCount - 1, chunkIndexFor(visibleEnd) + 2)

            // lastEnd holds the end of the last program or gap examined and is where a following
            // gap begins; lastShowEnd holds the end of the last program actually drawn.
            var lastEnd: Long = windowStart!!
            var lastShowEnd: Long = 0

            for (chunkIndex in startChunkIdx..endChunkIdx) {
                val (cStart, cEnd) = chunkRange(chunkIndex)
                val chunk = chunkHelpers[chunkIndex]

                if (chunk.isLoaded()) {
                    val shows = chunk.getIndexTable()
                    val channelIndex = chunk.getChannelId(channelEpg)

                    if (channelIndex != null && channelIndex >= 0 && channelIndex < shows.size()) {
                        val chanShows = shows[channelIndex]!!

                        for (i in 0 until chanShows.size()) {
                            val show = chanShows[i]!!
                            // Off-screen programs are not drawn but still move lastEnd forward.
                            if (!overlapsVisibleRange(show.startTime, show.endTime)) {
                                lastEnd = show.endTime
                                continue
                            }

                            // A program that starts before the end of the one just drawn is
                            // skipped, so a program listed in two adjacent chunks is painted only
                            // once.
                            if (lastShowEnd != 0L && show.startTime < lastShowEnd) {
                                lastEnd = show.endTime
                                continue
                            }

                            drawShow(c, channel, show, rect, now)
                            lastShowEnd = show.endTime
                            lastEnd = show.endTime
                        }
                    } else {
                        // The chunk is loaded but has no entry for this channel, so its span from
                        // the later of chunk start and lastEnd is shown as a striped blank block.
                        val gapStart = maxOf(cStart, lastEnd)
                        val gapEnd = cEnd
                        if (overlapsVisibleRange(gapStart, gapEnd)) {
                            drawBlankBlock(c, channel, gapStart, gapEnd, rect)
                        }
                        lastEnd = gapEnd
                    }

                } else {
                    // An unloaded chunk becomes a loading range. When the next chunk is loaded and
                    // has programs for this channel, the range stops at the first of them instead
                    // of at the chunk end.
                    val gapStart = maxOf(cStart, lastEnd)
                    var gapEnd = cEnd

                    // Check next chunk start, if possible
                    val nextIdx = minOf(chunkIndex + 1, chunkCount - 1)
                    if (chunkHelpers[nextIdx].isLoaded()) {
                        val nextItem = chunkHelpers[nextIdx].getChannelId(channelEpg)

                        val nextShows = chunkHelpers[nextIdx].getIndexTable()
                        if (nextItem != null && nextItem in 0 until nextShows.size()) {
                            val nextPrograms = nextShows[nextItem]!!
                            if (nextPrograms.size() > 0) {
                                gapEnd = nextPrograms[0]!!.startTime
                            }
                        }
                    }

                    // Append to rangeBoundaries, which only stores start and end times
                    if (rangeBoundaries.isNotEmpty() && rangeBoundaries.last() == gapStart) {
                        rangeBoundaries[rangeBoundaries.size - 1] = gapEnd // Extend last range
                    } else {
                        rangeBoundaries.add(gapStart)
                        rangeBoundaries.add(gapEnd)
                    }
                }
            }

            var i = 0
            // Loading ranges are painted after all chunks of the row are scanned, so merged ranges
            // get one cell and one label.
            while (i < rangeBoundaries.size) {
                val start = rangeBoundaries[i]
                val end = rangeBoundaries[i + 1]

                if (overlapsVisibleRange(start, end)) {
                    drawLoadingText(
                        c,
                        channel,
                        rangeBoundaries[i],
                        rangeBoundaries[i + 1],
                        rect,
                        now
                    )
                }

                i += 2 // Move to next pair (start, end)
            }

            // Undoes the per-row clip set before the logo was drawn.
            c.restore()
        }
    }

    /**
     * Paints a filler cell in gapColor, or in highlightColor on ATV when the highlighted channel
     * and time fall inside it, at alpha 200, and then paints the same rect again with a repeating
     * stripe shader. A fresh Paint is used so the shader and alpha never reach the shared paint.
     */
    private fun drawBlankBlock(canvas: Canvas, channel: Int, startTime: Long, endTime: Long, rect: Rect) {
        computeShowRect(channel, startTime, endTime, rect)

        val paint = Paint()
        paint.color = gapColor

        if (isAtv && highlightedChannel != null && highlightedChannel == channel && startTime <= highlightedTime!! && endTime >= highlightedTime!!) {
            paint.color = highlightColor
        }
        paint.alpha = 200

        canvas.drawRect(rect, paint)

        val stripe = stripeBitmap ?: BitmapFactory.decodeResource(context.resources, R.drawable.epg_stripe).also { stripeBitmap = it }
        paint.setShader(BitmapShader(stripe, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT))
        canvas.drawRect(rect, paint)
    }

    // places the rect of a show, keeping it right of the channel column
    private fun computeShowRect(channel: Int, startTime: Long, endTime: Long, rect: Rect) {
        rect.left = timeToX(startTime)
        rect.top = rowTop(channel)
        rect.right = timeToX(endTime) - edgePadding
        rect.bottom = rect.top + rowHeight
        // For example scrollX 1000, channelColumnWidth 200, edgePadding 10 and rect.left 1100 give
        // overlap 1000 - 1100 + 210 = 110, moving left to 1210, just right of the column.
        val overlap = scrollX - rect.left + channelColumnWidth + edgePadding
        if (overlap > 0) {
            rect.left += overlap
        }
    }

    /**
     * Paints a placeholder cell for a range whose chunk is not loaded, using the same
     * playable/inactive colours as programs, then writes the loading text inset by cellInset.
     * breakText cuts the text to what fits in the width, and its baseline sits textSize +
     * titleOffset below the top.
     */
    private fun drawLoadingText(canvas: Canvas, channel: Int, startTime: Long, endTime: Long, rect: Rect, now: Long) {
        computeShowRect(channel, startTime, endTime, rect)
        paint.color = if (isShowPlayable(channel, startTime, endTime, now)) activeColor else inactiveColor
        canvas.drawRect(rect, paint)

        rect.left += cellInset
        rect.right -= cellInset
        paint.color = textColor
        paint.typeface = boldTypeFace
        rect.top += textSize + titleOffset

        val txt = loadingText.substring(0, paint.breakText(loadingText, true, (rect.right - rect.left).toFloat(), null))
        canvas.drawText(txt, (rect.left).toFloat(), (rect.top).toFloat(), paint)
    }

    /**
     * Content x of the time half a visible span before now; animateScroll scrolls relative to it,
     * and drawResetButton compares it with scrollX.
     */
    private val xPositionStart: Int
        get() = timeToX(Clock.timer.now() - visibleDuration / 2)
    private fun drawResetButton(c: Canvas) {
        // The button appears only once the view is more than a third of its width away from that
        // position.
        if (Math.abs(xPositionStart - scrollX) > width / 3) {
            // The returned rect is the shared hitRect and is shrunk in place by resetButtonPadding
            // for the icon, after the circle has been drawn in accentColor.
            val buttonRect = calculateResetButtonHitArea()
            paint.color = accentColor
            c.drawCircle((buttonRect.right - resetButtonSize / 2).toFloat(),
                (buttonRect.bottom - resetButtonSize / 2).toFloat(),
                (Math.min(buttonRect.width(), buttonRect.height()) / 2).toFloat(),
                paint)
            buttonRect.left += resetButtonPadding
            buttonRect.right -= resetButtonPadding
            buttonRect.top += resetButtonPadding
            buttonRect.bottom -= resetButtonPadding
            c.drawBitmap(resetButtonBitmap, null, buttonRect, paint)
        }
    }


    /**
     * Paints one program cell. A program with id "0" is drawn as a blank block, the same id
     * focusShowAt gives its empty focus item.
     */
    private fun drawShow(canvas: Canvas, channel: Int, show: ProgramEntry, rect: Rect, now: Long) {
        if (show.id == "0") {
            drawBlankBlock(canvas, channel, show.startTime, show.endTime, rect)
            return
        }
        computeShowRect(channel, show.startTime, show.endTime, rect)

        var highlighted = false
        // The cell is highlighted when it is on highlightedChannel and has the same id as the
        // program stored at currentShowChunk/currentShowIndex; focusShowAt sets highlightedChannel
        // whenever it sets those indexes.
        if (currentShowChunk != null && currentShowIndex != null && currentShowIndex!! >= 0) {
            val chunkHelper = chunkHelpers[currentShowChunk!!]
            val focusedEpgShow = chunkHelper.getProgram(channels[highlightedChannel!!].channelEpg, currentShowIndex!!)
            highlighted = highlightedChannel != null && highlightedChannel == channel && show.id == focusedEpgShow.id
        }
        val highlightBackground = highlighted
        paint.color =
            if (highlightBackground) (if (isAtv) highlightColor else altHighlightColor) else if (isShowPlayable(
                    channel,
                    show.startTime,
                    show.endTime,
                    now
                )
            ) activeColor else inactiveColor
        canvas.drawRect(rect, paint)

        // A zero-length program gets only its background; returning here also keeps the ratio
        // below from dividing by zero.
        if (show.endTime == show.startTime) {
            return
        }

        // Integer ratio of visible span to program length; text, dots and accessibility data are
        // added only when it is 25 or less. With a 2-hour span (7200000 ms) a 5-minute program
        // gives 24 and gets text, while a 4-minute one gives 30 and stays a plain cell.
        val ratio = visibleDuration / (show.endTime - show.startTime)
        if (ratio <= 25) {
            // The accessibility helper gets the program id mapped to a fresh key and a copy of the
            // cell rect taken before the inset below.
            if (accessibilityEnabled && show.id != null) {
                accessibilityHelper.getChannelIds()[show.id!!] = nextChunkId
                val key = nextChunkId++
                val hitRect = Rect(rect)
                accessibilityHelper.getProgramItems()[key] = EpgTouchHelper.ProgramItem(
                    hitRect,
                    show.id!!,
                    if (show.title != null) show.title!! else "",
                    show.startTime)
            }
            rect.left += cellInset
            rect.right -= cellInset
            val isSeriesRecord =
                if (extrasRecordings != null && extrasRecordings!!.serials != null)
                    extrasRecordings!!.serials!!.containsKey(show.serieId) else false
            val isEpisodeRecord =
                if (extrasRecordings != null && extrasRecordings!!.recordings != null)
                    extrasRecordings!!.recordings!!.contains(show.id) else false
            paint.color = iconColor
            // Series and episode both recorded draws two dots, provided the cell is wider than
            // minDotWidth; an episode recording alone draws one dot; a series recording alone
            // draws none.
            if (isSeriesRecord && isEpisodeRecord) {
                if (rect.width() > minDotWidth) {
                    canvas.drawCircle((rect.right - recordingDotRadius * 2.3).toFloat(),
                        (rect.top + recordingDotRadius + cellInset).toFloat(),
                        recordingDotRadius.toFloat(),
                        paint)
                    canvas.drawCircle((rect.right - recordingDotRadius).toFloat(),
                        (rect.top + recordingDotRadius + cellInset).toFloat(),
                        recordingDotRadius.toFloat(),
                        paint)
                }
            } else if (isEpisodeRecord && rect.width() > recordingDotRadius) {
                canvas.drawCircle((rect.right - recordingDotRadius).toFloat(),
                    (rect.top + recordingDotRadius + cellInset).toFloat(),
                    recordingDotRadius.toFloat(),
                    paint)
            }

            paint.color = if (isAtv && highlighted) focusedTextColor else textColor
            val title = if (show.title != null) show.title!! else ""
            paint.typeface = boldTypeFace
            // The title baseline sits textSize + titleOffset below the cell top, and the start
            // time is placed timeTextOffset above the cell bottom; both are cut by breakText to
            // the cell width.
            rect.top += textSize + titleOffset

            val titleBroken = title.substring(0, paint.breakText(title, true, (rect.right - rect.left).toFloat(), null))
            canvas.drawText(titleBroken, rect.left.toFloat(), rect.top.toFloat(), paint)

            val time = timeFormat.format(show.startTime)
            paint.typeface = lightTypeFace
            rect.top = rect.bottom - timeTextOffset
            val timeBroken = time.substring(0, paint.breakText(time, true, (rect.right - rect.left).toFloat(), null))
            canvas.drawText(timeBroken, rect.left.toFloat(), rect.top.toFloat(), paint)
        }
    }

    /**
     * Draws the now marker only when now lies within the visible range. It starts tickHeight above
     * the bottom of the header so it reaches into the tick band, runs down to the bottom of the
     * view, and drawNowLine then adds a thinner line on its right.
     */
    private fun drawNowIndicator(canvas: Canvas, rect: Rect, now: Long) {
        if (isInVisibleRange(now)) {
            rect.left = timeToX(now)
            rect.right = rect.left + nowMarkerWidth
            val top = scrollY + headerHeight - tickHeight
            val bottom = rect.top + height
            paint.color = accentColor
            rect.top = top
            rect.bottom = bottom
            canvas.drawRect(rect, paint)
            drawNowLine(canvas, rect)
        }
    }

    /**
     * Middle of the visible range moved left by half the width of the channel column plus two cell
     * paddings converted to ms; for example 220 px at 7000 ms/px moves it back 770000 ms. onDraw
     * uses it for day changes and ATV refocusing.
     */
    val centerTime: Long
        get() = (visibleEnd + visibleStart - (channelColumnWidth + cellPadding * 2) * msPerPixel) / 2

    /**
     * Returns an empty Show when nothing is focused.
     */
    fun getFocusedShow(): Show = toShow(focusedShow)

    private fun drawTimeline(c: Canvas, rect: Rect) {
        rect.left = scrollX
        rect.top = scrollY
        rect.right = rect.left + width
        rect.bottom = rect.top + headerHeight
        paint.color = timelineBackground
        c.drawRect(rect, paint)
        paint.textSize = timelineTextSize.toFloat()
        paint.textAlign = Paint.Align.CENTER

        // Ticks are placed every 30 minutes. Starting at i = -1 also draws a tick just left of the
        // visible start, and adding half an interval before flooring to a multiple of 30 minutes
        // rounds to the nearest half hour: a visible start of 10:17 gives 10:32 for i = 0, which
        // floors to 10:30.
        val tickInterval = 30 * 60 * 1000 // 30 minutes in ms
        val tickCount = (visibleDuration / tickInterval + 1)

        for (i in -1 until tickCount) {
            val rawTime = visibleStart + i * tickInterval + (tickInterval / 2)
            val offsetTime = (rawTime / tickInterval) * tickInterval
            val cx = timeToX(offsetTime)

            val textY = rect.bottom - tickHeight - timelineTextOffset
            // Only ticks on a whole multiple of 3600000 epoch ms, the full hours, get a time
            // label, formatted in timeFormat's zone.
            val isFull = (offsetTime % (60 * 60 * 1000) == 0L)

            if (isFull) {
                paint.color = timelineTextColor
                c.drawText(timeFormat.format(Date(offsetTime)), cx.toFloat(), textY.toFloat(), paint)
            }

            paint.color = tickColor
            // Each tick is drawn on the left side of its x position, from cx - tickWidth to cx.
            c.drawRect(
                (cx - tickWidth).toFloat(),
                (rect.bottom - tickHeight).toFloat(),
                cx.toFloat(),
                rect.bottom.toFloat(),
                paint
            )
        }
        // Restores left alignment because the paint is shared with the cell text drawn in
        // drawShow.
        paint.textAlign = Paint.Align.LEFT
    }


    private fun drawNowLine(c: Canvas, rect: Rect) {
        rect.left = rect.right
        rect.right = rect.left + nowLineWidth
        paint.color = nowLineColor
        c.drawRect(rect, paint)
    }

    /**
     * Content y of a row's top; rows start below the header and are spaced rowHeight + rowGap
     * apart.
     */
    private fun rowTop(channel: Int) = channel * (rowHeight + rowGap) + headerHeight

    /**
     * Shrinks rect by cellPadding and then insets it on one axis to match the drawable's aspect
     * ratio. For example a 200x80 box and a 400x100 logo (ratio 0.25) give newHeight 80 - 50 = 30,
     * so 15 px comes off top and bottom, leaving 200x50.
     */
    private fun centerLogoRect(rect: Rect, drawable: Drawable): Rect {
        rect.left += cellPadding
        rect.top += cellPadding
        rect.right -= cellPadding
        rect.bottom -= cellPadding

        val iWidth = drawable.intrinsicWidth
        val iHeight = drawable.intrinsicHeight
        val ratio = iHeight.toFloat() / iWidth

        val maxWidth = rect.right - rect.left
        val maxHeight = rect.bottom - rect.top

        if (iWidth > iHeight) {
            val newHeight = (maxHeight - maxWidth * ratio).toInt()
            val yAdd = newHeight / 2
            rect.top += yAdd
            rect.bottom = rect.bottom - yAdd
        } else if (iWidth <= iHeight) {
            val newWidth = (maxWidth - maxHeight / ratio).toInt()
            val xAdd = newWidth / 2
            rect.left += xAdd
            rect.right = rect.right - xAdd
        }
        return rect
    }

    /**
     * The logo rect is placed at scrollX, so the column stays fixed while the rows scroll
     * sideways.
     */
    private fun drawChannelLogo(c: Canvas, position: Int, rect: Rect) {
        rect.left = scrollX
        rect.top = rowTop(position)
        rect.right = rect.left + channelColumnWidth
        rect.bottom = rect.top + rowHeight

        val logoUrl = CommonUtils.getChannelImageUrl(context, channels[position].channelEpg, false)
        if (logoUrl != null && logoCache.containsKey(logoUrl)) {
            val logoDrawable = logoCache[logoUrl] as Drawable
            val tempRect = centerLogoRect(rect, logoDrawable)
            logoDrawable.bounds = tempRect
            logoDrawable.draw(c)
            return
        }

        // only download drawable if necessary
        if (logoUrl != null && !pendingLogos.containsKey(logoUrl)) {
            val imageLoader = Coil.imageLoader(context)
            val request = ImageRequest.Builder(context)
                .data(logoUrl)
                .target(object : Target {
                    override fun onSuccess(drawable: Drawable) {
                        pendingLogos.remove(logoUrl)
                        logoCache[logoUrl] = drawable
                        redraw()
                    }
                    override fun onStart(drawable: Drawable?) {}
                    override fun onError(drawable: Drawable?) {}
                })
                .build()

            pendingLogos[logoUrl] = imageLoader.enqueue(request)
        }
    }

    /**
     * View-coordinate area of the channel column below the header; it shares the hitRect field
     * with the other hit-area methods, so each call overwrites the previous result.
     */
    private fun calculateChannelsHitArea(): Rect {
        Logger.log("EPGView: calculateChannelsHitArea")
        hitRect.top = headerHeight
        val totalHeight = headerHeight + channels.size * (rowHeight + rowGap)
        // The rows are drawn below the header; the bottom is capped at the view height when they
        // reach past it.
        hitRect.bottom = if (totalHeight >= height) height else totalHeight
        hitRect.left = 0
        hitRect.right = channelColumnWidth
        return hitRect
    }

    /**
     * View-coordinate area right of the channel column, with the same vertical bounds as the
     * column.
     */
    private fun calculateShowsHitArea(): Rect {
        Logger.log("EPGView: calculateShowsHitArea")
        hitRect.top = headerHeight
        val totalHeight = headerHeight + channels.size * (rowHeight + rowGap)
        hitRect.bottom = if (totalHeight >= height) height else totalHeight
        hitRect.left = channelColumnWidth
        hitRect.right = width
        return hitRect
    }

    /**
     * Content-coordinate square for the reset button, set resetButtonPadding in from the right
     * edge and resetButtonPadding plus twice the header height up from the bottom.
     */
    private fun calculateResetButtonHitArea(): Rect {
        Logger.log("EPGView: calculateResetButtonHitArea")
        hitRect.left = scrollX + width - resetButtonSize - resetButtonPadding
        hitRect.top = scrollY + height - resetButtonSize - resetButtonPadding - headerHeight * 2
        hitRect.right = hitRect.left + resetButtonSize
        hitRect.bottom = hitRect.top + resetButtonSize
        return hitRect
    }

    /**
     * Sends the focused program again, this time through onShowClicked, on the highlighted
     * channel.
     */
    fun reportFocusedShow() {
        if (focusedShow != null && eventListener != null && highlightedChannel != null) {
            eventListener?.onShowClicked(highlightedChannel!!, toShow(focusedShow))
        }
    }

    /**
     * A null show clears all focus and redraws; otherwise the show's channel row is looked up by
     * channelEpg, staying -1 when no row matches, so focusShowAt then fails.
     */
    fun focusShow(show: Show?) {
        if (show == null) {
            currentShowChunk = null
            currentShowIndex = null
            focusedShow = null
            redraw()
            return
        }
        var channelPosition =-1
        for(idx in 0..<channels.size){
            val channelEpg = channels[idx].channelEpg
            if(channelEpg == show.channelEpg){
                channelPosition = idx
                break
            }
        }
        // Adding 1000 ms puts the lookup time inside the show rather than on its start, where the
        // previous program ends.
        focusShowAt(channelPosition, show.showStartTime + 1000)
    }

    /**
     * Sets focus to the program airing at time on a row and notifies onShowFocused. The previous
     * focus is always cleared first. The lookup only runs with a listener set, a valid row, a time
     * after startTime and a loaded chunk; otherwise the listener gets a blank Show with id "0" and
     * the method returns false.
     */
    fun focusShowAt(channelIndex: Int, time: Long): Boolean {
        var focusedShowAtStart = false
        if(focusedShow != null) {
            focusedShowAtStart = true
        }
        currentShowChunk = null
        currentShowIndex = null
        focusedShow = null
        val listener = eventListener
        if (channelIndex > -1 && channelIndex < channels.size && listener != null && time > startTime) {
            val chunkIndex = chunkIndexFor(time)
            val channelEpg = channels[channelIndex].channelEpg
            highlightedChannel = channelIndex
            highlightedTime = time
            if (chunkIndex != -1) {
                val chunk = chunkHelpers[chunkIndex]
                if (chunk.isLoaded()) {
                    val programIndex = chunk.findProgramIndex(channelEpg, time)
                    if (programIndex != -1) {
                        currentShowChunk = chunkIndex
                        currentShowIndex = programIndex
                        focusedShow = chunk.getProgram(channelEpg, programIndex)
                        selectedChannelIndex = channelIndex
                        invalidate()
                        if(eventListener != null) {
                            eventListener!!.onShowFocused(0, toShow(focusedShow))
                        }
                        return true
                    }
                }
            }
        }
        // The view is invalidated on failure only when a focus existed before, so the old
        // highlight disappears.
        if(focusedShowAtStart && focusedShow == null){
            this.invalidate()
        }
        var blankItem = Show()
        blankItem.showId = "0"
        if(eventListener != null) {
            eventListener!!.onShowFocused(0, blankItem)
        }
        return false
    }

    /**
     * With channels present it recomputes scale and limits and then starts the scroller. A reset
     * keeps the boundaries at the current scrollX and uses duration 0; otherwise the scroll is
     * aimed at xPositionStart, or at focusTime when set, and moved down when focusChannelRow is
     * above 3.
     */
    fun animateScroll(immediate: Boolean, reset: Boolean) {
        if (channels.isNotEmpty()) {
            updateBoundaries(if (reset) scrollX else 0)
            updateMaxScrollY()
            updateMaxScrollX()
            if (reset) {
                val firstShowOffset: Int = ((visibleStart - startTime) / msPerPixel).toInt() - scrollX
                scroller.startScroll(scrollX, scrollY, firstShowOffset, 0, 0)
            } else {
                val startX = xPositionStart - scrollX - (channelColumnWidth / 2)

                var startY = 0
                val newX =
                    if (focusTime != 0L) timeToX(focusTime - visibleDuration / 2) - channelColumnWidth / 2 else startX

                if (focusChannelRow > 3) {
                    startY = rowTop(focusChannelRow) - (calculateShowsHitArea().bottom + scrollY - rowHeight) + 200
                }

                // The third argument is a distance from scrollX and not a target x; the duration
                // is 600 when immediate is true and 0 otherwise.
                scroller.startScroll(scrollX, scrollY, newX, startY, (if (immediate) 600 else 0)) //  600 is animation time
            }
            redraw()
        } else if (windowStart != null && chunkHelpers.isNotEmpty()) {
            // no channels yet: request the chunks around the current time
            val now = Calendar.getInstance(NotificationConfig.zurichTimeZone)
            // Starts one visible span before now, so the requested range ends at the current time.
            now.add(Calendar.MILLISECOND, -visibleDuration.toInt())
            animateScrollStart(now.timeInMillis, now.timeInMillis + visibleDuration)
        }
    }

    /**
     * requestLayout leads to onLayout, which off ATV refreshes visibleDuration, and invalidate
     * schedules onDraw.
     */
    fun redraw() {
        Logger.log("EPGView: redraw")
        requestLayout()
        invalidate()
    }

    private inner class RedrawTimer(millisInFuture: Long, countDownInterval: Long) :
        CountDownTimer(millisInFuture, countDownInterval) {
        override fun onTick(millisUntilFinished: Long) = redraw()
        override fun onFinish() = Unit
    }

    /**
     * Cancels the periodic redraw; after the field is nulled a second call does nothing.
     */
    fun stopRedrawTimer() {
        Logger.log("EPGView: reset Data Loaded")
        if (redrawTimer != null) {
            redrawTimer!!.onFinish()
            redrawTimer!!.cancel()
            redrawTimer = null
        }
    }

    fun setTypefaces(lightTypeFace: Typeface, boldTypeface: Typeface) {
        this.lightTypeFace = lightTypeFace
        this.boldTypeFace = boldTypeface
    }

    /**
     * Per frame: recompute the visible range from scrollX, clear the accessibility maps that
     * drawShow refills, then paint rows, header and now marker in that order, so the header covers
     * rows scrolled up underneath it.
     */
    override fun onDraw(canvas: Canvas) {

        if (channels.isEmpty()) {
            return
        }

        visibleStart = timeAtPosition(scrollX)
        visibleEnd = upperBoundary

        val rect = visibleRect
        rect.left = scrollX
        rect.top = scrollY
        rect.right = rect.left + width
        rect.bottom = rect.top + height
        val now = Clock.timer.now()

        nextChunkId = 1
        if (accessibilityEnabled) {
            accessibilityHelper.getChannelIds().clear()
            accessibilityHelper.getProgramItems().clear()
        }

        drawGrid(canvas, rect, now)
        drawTimeline(canvas, rect)
        drawNowIndicator(canvas, rect, now)

        if (drawResetButton) {
            drawResetButton(canvas)
        }
        val centerTime = centerTime
        // Local day number of centerTime, adding the zone offset before dividing by 86400000 ms;
        // for example 23:30 UTC with a +1 h offset already counts as the next day. The listener
        // gets that day number times the day length.
        val currentDay = (centerTime + NotificationConfig.zurichTimeZone.getOffset(centerTime)) / (24 * 60 * 60 * 1000)

        if (eventListener != null && Math.abs(currentDay - lastDayIndex) > 0) {
            lastDayIndex = currentDay
            eventListener!!.onTimeChanged(currentDay * (24 * 60 * 60 * 1000))
        }

        // While the scroller is running its position is applied and chunk requests wait; only an
        // idle scroller leads to animateScrollStart.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.currX, scroller.currY)
        } else {
            animateScrollStart(visibleStart, visibleEnd)
        }

        // On ATV a new focus is searched at centerTime when there is none, when the focused
        // program has left the visible range, or when it belongs to a different row than the
        // highlighted one.
        if (isAtv) {
            val currentEpgShow: ProgramEntry? = focusedShow
            if (highlightedChannel != null && (currentEpgShow == null ||
                        (currentEpgShow.endTime < visibleStart || currentEpgShow.startTime > visibleEnd || highlightedChannel != selectedChannelIndex))) {
                val channelIndex = highlightedChannel!!
                val timeToFocus = centerTime
                focusShowAt(channelIndex, timeToFocus)
            }
        }
    }

    override fun onFocusChanged(gainFocus: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
        accessibilityHelper.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // r > b compares the right and bottom coordinates, so a layout wider than tall gets the
        // 4.5-hour span.
        if (!isAtv) {
            if (r > b) {
                visibleDuration = (4.5 * 3600 * 1000).toLong()  //for Landscape show 4.5 hours
            } else {
                visibleDuration = (2 * 3600 * 1000).toLong()    //for Portrait show 2 hours
            }
            redraw()
        }
    }

    /**
     * Applies to every scrollBy call, including onScroll. x is kept within 0..maxScrollX, while y
     * may go up to maxScrollY + rowHeight; for example maxScrollY 500, rowHeight 80, scrollY 550
     * and a step of 100 give dy 30, ending at 580.
     */
    override fun scrollBy(x: Int, y: Int) {
        var x = x
        var y = y
        val oldX = scrollX
        val oldY = scrollY
        if (oldX + x < 0) x = 0 - oldX
        if (oldY + y < 0) y = 0 - oldY
        val dx = if (oldX + x > maxScrollX) maxScrollX - oldX else x
        val dy = if (oldY + y > maxScrollY) maxScrollY + rowHeight - oldY else y
        super.scrollBy(dx, dy)
    }

    private fun updateMaxScrollY() {
        // Measured to the bottom of row channels.size - 2; when that fits in the view, vertical
        // scrolling is disabled.
        val bottom = rowTop(channels.size - 2) + rowHeight
        maxScrollY = if (bottom < height) 0 else bottom - height
    }

    private fun updateMaxScrollX() {
        // Converts the days back plus 7 days, minus one visible span, into pixels; for example 1
        // day back with a 2-hour span gives (86400000 + 604800000 - 7200000) / msPerPixel.
        maxScrollX = ((daysBackMillis + 7 * 24 * 60 * 60 * 1000L - visibleDuration) / msPerPixel).toInt()
    }

    /**
     * Derives windowStart: now minus the days back, floored in UTC to the hour and then to a
     * multiple of 4 hours, so chunk boundaries match the slots of chunkKeyFor. For example 13:27
     * UTC gives 12:00 UTC.
     */
    fun setDaysBackMillis(daysBackMillis: Int) {
        this.daysBackMillis = daysBackMillis
        val now = Clock.timer.now()
        val usedMillis = now - daysBackMillis

        var utCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        utCalendar.timeInMillis = usedMillis
        utCalendar.set(Calendar.MINUTE, 0)
        utCalendar.set(Calendar.SECOND, 0)
        utCalendar.set(Calendar.MILLISECOND, 0)

        val hour = utCalendar.get(Calendar.HOUR_OF_DAY)
        utCalendar.set(Calendar.HOUR_OF_DAY, (hour - hour % 4)) // always 0, 4, 8, 12, etc

        windowStart = utCalendar.timeInMillis
    }

    /**
     * chunkHelpers gets its entries here, so any chunk index used before this call throws; each
     * call appends chunkCount new EpgIndex instances.
     */
    fun setEPGData(channels: List<Channel>) {
        this.channels = channels

        for (idx in 0..<chunkCount) {
            var chunk = EpgIndex()
            chunkHelpers.add(chunk)
        }
    }

    /**
     * Keeps the time of day of visibleStart but moves it to the given date in
     * NotificationConfig.zurichTimeZone, never before startTime, and then jumps with duration 0 so
     * that time sits right of the channel column and edge padding.
     */
    fun setEPGTime(date: Date) {
        Logger.log("EPGView: set EPG Time $date")
        var zone = NotificationConfig.zurichTimeZone
        val calendar = Calendar.getInstance(zone)
        calendar.time = date

        val calStart = Calendar.getInstance(zone)
        calStart.timeInMillis = visibleStart
        calStart.set(Calendar.YEAR, calendar.get(Calendar.YEAR))
        calStart.set(Calendar.MONTH, calendar.get(Calendar.MONTH))
        calStart.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH))
        visibleStart = max(calStart.timeInMillis, startTime)
        visibleEnd = upperBoundary
        scroller.startScroll(
            scrollX,
            scrollY,
            timeToX(visibleStart) - scrollX - channelColumnWidth - edgePadding,
            0,
            0
        )
        redraw()
    }

    /**
     * Drops the cached logos and the stripe bitmap; the stripe is decoded again the next time
     * drawBlankBlock needs it.
     */
    fun clearLogoCache() {
        logoCache.clear()
        stripeBitmap = null
    }

    /**
     * A cell is playable only on a mobile-playable channel, and then when the channel is
     * replayable and the program has already started, or when the program is airing now. For
     * example a program that ended an hour ago counts only on a replayable channel.
     */
    private fun isShowPlayable(positionId: Int, startTime: Long, endTime: Long, now: Long): Boolean {
        return mobilePlayableChannels.contains(channels[positionId].channelEpg) &&
                ((replayableChannels.contains(channels[positionId].channelEpg) && startTime <= now) ||
                (startTime <= now && now <= endTime))
    }

    fun setEPGEventListener(epgEventListener: EpgListener) {
        eventListener = epgEventListener
    }

    fun setDrawResetButton(drawResetButton: Boolean) {
        this.drawResetButton = drawResetButton
    }

    /**
     * Content x to time; timeToX maps the other way and adds the channel column and two edge
     * paddings. For example with msPerPixel 7000, startTime + 700000 is 100 px plus that offset.
     */
    private fun timeAtPosition(viewX: Int) = viewX * msPerPixel + startTime

    private fun timeToX(t: Long) = ((t - startTime) / msPerPixel).toInt() + edgePadding + channelColumnWidth + edgePadding

    /**
     * True when either end lies inside the visible range, ends included, or when the range spans
     * it entirely.
     */
    private fun overlapsVisibleRange(
        startTime: Long, endTime: Long
    ) = (startTime in visibleStart..visibleEnd) || (endTime in visibleStart..visibleEnd)|| (startTime < visibleStart&& endTime> visibleEnd)

    /**
     * End-exclusive, unlike overlapsVisibleRange.
     */
    private fun isInVisibleRange(t: Long) = t in visibleStart until visibleEnd

    /**
     * Visible end uses the full view width times the scale, column included.
     */
    private val upperBoundary: Long
        get() = visibleStart + (width * msPerPixel)

    private val firstVisibleChannelPosition: Int
        get() {
            return max(0, ((scrollY - rowGap - headerHeight) / (rowHeight + rowGap)))
        }

    /**
     * Row at the bottom edge of the view, capped at the last channel, with one more row added when
     * the last row is not yet reached.
     */
    private val lastVisibleChannelPosition: Int
        get() {
            val bottomY = scrollY + height
            var bottomChannel = (bottomY + headerHeight - rowGap) / (rowHeight + rowGap)
            bottomChannel = min(bottomChannel, channels.size - 1)
            return if (bottomY > bottomChannel * rowHeight && bottomChannel < channels.size - 1) bottomChannel + 1 else bottomChannel
        }

    /**
     * Scale from the display width rather than the view width, minus column and padding, with
     * integer division: a 1920-px display, 200-px column and 20 px padding give 9000000 / 1700 =
     * 5294 ms per pixel.
     */
    private fun calculateMsPerPixel(): Long {
        val resources = resources
        val viewWidth = resources.displayMetrics.widthPixels - channelColumnWidth - edgePadding
        return visibleDuration / viewWidth
    }

    /**
     * Calendar millis do not depend on the zone, so this is the current time minus daysBackMillis.
     */
    private fun calculateStartTime(): Long {
        return Calendar.getInstance(NotificationConfig.zurichTimeZone).timeInMillis - daysBackMillis
    }

    /**
     * Hover and key events go to the accessibility helper first and reach the default handling
     * only when it does not consume them.
     */
    override fun dispatchHoverEvent(event: MotionEvent): Boolean {
        return accessibilityHelper.dispatchHoverEvent(event) || super.dispatchHoverEvent(event)
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        return accessibilityHelper.dispatchKeyEvent(event) || super.dispatchKeyEvent(event)
    }

    /**
     * Applies the scroller's current x immediately and resets the vertical scroll to the top.
     */
    fun snapToCurrentX() {
        scrollTo(scroller.currX, 0)
    }

    /**
     * Every touch event is handled by the gesture detector and its GestureHandler.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean = gestureDetector.onTouchEvent(event)
}
