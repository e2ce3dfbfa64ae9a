package app.epg

import android.graphics.Rect
import android.os.Bundle
import android.view.accessibility.AccessibilityNodeInfo
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import app.logging.Logger
import app.util.ShowFormatter
import b0.a_2
import ch.talronor.tv.ui.epg.EPGView

class EpgTouchHelper(private val host: EPGView) : a_2(host) {
    /**
     * Bounds are in unscrolled content coordinates. Title and start time make up the node text.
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

    /**
     * Stored bounds ignore scrolling, so the host scroll offset is subtracted before comparing
     * with the point. Edges are inclusive, and if bounds overlap, the first key in hash order
     * wins.
     */
    override fun B(x: Float, y: Float): Int {
        Logger.log("EPGExploreByTouchHelper: getVirtualViewAt $x - $y")
        for (k in programItems.keys) {
            val r = programItems[k]!!.getBounds()
            if (r.left - host.scrollX <= x && x <= r.right - host.scrollX && r.top - host.scrollY <= y && y <= r.bottom - host.scrollY)
                return k
        }
        // No virtual view at this point
        return Int.MIN_VALUE
    }

    override fun C(virtualViewIds: MutableList<Int>) {
        Logger.log("EPGExploreByTouchHelper: getVisibleVirtualViews $virtualViewIds")
        virtualViewIds.addAll(programItems.keys)
    }

    override fun J(virtualViewId: Int, action: Int, arguments: Bundle?): Boolean {
        Logger.log("EPGExploreByTouchHelper: onPerformActionForVirtualView $virtualViewId $action $arguments")
        // A click only reports the focused show. Both branches return false, so the action is
        // never reported as handled.
        return if (action == AccessibilityNodeInfo.ACTION_CLICK) {
            host.reportFocusedShow()
            false
        } else
            false
    }

    override fun N(virtualViewId: Int, node: AccessibilityNodeInfoCompat) {
        Logger.log("EPGExploreByTouchHelper: onPopulateNodeForVirtualView $virtualViewId")
        val p = programItems[virtualViewId]
        // Unknown ids still get placeholder text and empty bounds.
        if (p == null) {
            node.w0("-")
            node.U(Rect())
        } else {
            val txt = "${p.getShowTitle()} ${ShowFormatter.timeFormat.format(p.getStartTime())}"
            node.w0(txt)
            node.c0(txt)
            node.a(AccessibilityNodeInfo.ACTION_CLICK)
            node.y0(true)
            node.Y(EPGView::class.java.name)
            node.o0(host)
            node.U(p.getBounds())
        }
    }

    /**
     * Returns the live maps rather than copies, so callers fill them directly.
     */
    fun getProgramItems() = programItems
    fun getChannelIds() = channelIds
}
