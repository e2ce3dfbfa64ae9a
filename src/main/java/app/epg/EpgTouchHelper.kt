/*
 * Exposes the program cells drawn by EPGView as accessibility virtual views through
 * ExploreByTouchHelper. The host fills the programItems map, keyed by virtual view id, through
 * getProgramItems. Hit testing shifts each stored rectangle by the host's current scroll. Node
 * population speaks the show title with its formatted start time, and a click action calls
 * host.reportFocusedShow(). The channelIds map is only handed out and is not read here.
 */
package app.epg

import android.graphics.Rect
import android.os.Bundle
import android.view.accessibility.AccessibilityNodeInfo
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.customview.widget.ExploreByTouchHelper
import app.logging.Logger
import app.util.ShowFormatter
import ch.talronor.tv.ui.epg.EPGView

class EpgTouchHelper(private val host: EPGView) : ExploreByTouchHelper(host) {
    /**
     * Holds what one virtual view needs: its bounds in host content coordinates, the show id, the
     * title and the start time.
     */
    class ProgramItem(
        private val bounds: Rect,
        private val showId: String,
        private val showTitle: String,
        private val startTime: Long
    ) {
        fun getBounds() = bounds
        fun getStartTime() = startTime
        fun getShowTitle() = showTitle
    }

    private val programItems = HashMap<Int, ProgramItem>()
    private val channelIds = HashMap<String, Int>()

    override fun getVirtualViewAt(x: Float, y: Float): Int {
        Logger.log("EPGExploreByTouchHelper: getVirtualViewAt $x - $y")
        // Scans linearly; when rectangles overlap, whichever key HashMap iteration reaches first
        // wins.
        for (k in programItems.keys) {
            val r = programItems[k]!!.getBounds()
            // Stored bounds are unscrolled, so scroll is subtracted. For example, left 500 and
            // right 700 with scrollX 300 match x from 200 to 400.
            if (r.left - host.scrollX <= x && x <= r.right - host.scrollX && r.top - host.scrollY <= y && y <= r.bottom - host.scrollY)
                return k
        }
        // No virtual view at this point
        return Int.MIN_VALUE
    }

    override fun getVisibleVirtualViews(virtualViewIds: MutableList<Int>) {
        Logger.log("EPGExploreByTouchHelper: getVisibleVirtualViews $virtualViewIds")
        // Every stored item is reported, whether or not it is scrolled into view.
        virtualViewIds.addAll(programItems.keys)
    }

    override fun onPerformActionForVirtualView(virtualViewId: Int, action: Int, arguments: Bundle?): Boolean {
        Logger.log("EPGExploreByTouchHelper: onPerformActionForVirtualView $virtualViewId $action $arguments")
        // A click only forwards to the host, and every action returns false.
        return if (action == AccessibilityNodeInfo.ACTION_CLICK) {
            host.reportFocusedShow()
            false
        } else
            false
    }

    override fun onPopulateNodeForVirtualView(virtualViewId: Int, node: AccessibilityNodeInfoCompat) {
        Logger.log("EPGExploreByTouchHelper: onPopulateNodeForVirtualView $virtualViewId")
        val p = programItems[virtualViewId]
        // ExploreByTouchHelper requires bounds to be set, so an unknown id still gets empty bounds
        // and placeholder text.
        if (p == null) {
            node.setText("-")
            node.setBoundsInParent(Rect())
        } else {
            val txt = "${p.getShowTitle()} ${ShowFormatter.timeFormat.format(p.getStartTime())}"
            node.setText(txt)
            node.setContentDescription(txt)
            node.addAction(AccessibilityNodeInfo.ACTION_CLICK)
            node.setVisibleToUser(true)
            node.setClassName(EPGView::class.java.name)
            node.setParent(host)
            node.setBoundsInParent(p.getBounds())
        }
    }

    /**
     * Returns the live map, so the host's additions and removals directly change what
     * accessibility sees.
     */
    fun getProgramItems() = programItems
    fun getChannelIds() = channelIds
}
