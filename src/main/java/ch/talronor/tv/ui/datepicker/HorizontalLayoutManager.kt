/*
 * A horizontal LinearLayoutManager whose smooth scrolls run at a fixed speed tied to screen
 * density rather than the scroller's default speed.
 */
package ch.talronor.tv.ui.datepicker

import android.content.Context
import android.util.DisplayMetrics
import android.util.TypedValue
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

class HorizontalLayoutManager(context: Context, reverseLayout: Boolean) : LinearLayoutManager(context, HORIZONTAL, reverseLayout) {
    /**
     * The number of dp covered per millisecond in smooth scrolls.
     */
    val speedFactor = 1f

    override fun smoothScrollToPosition(recyclerView: RecyclerView, state: RecyclerView.State?, position: Int) {
        val context: Context = recyclerView.context
        val linearSmoothScroller: LinearSmoothScroller = object : LinearSmoothScroller(context) {
            // Returns milliseconds per pixel as 1 divided by speedFactor dp in pixels; at density
            // 2, 1 dp is 2 px, giving 0.5 ms per pixel.
            override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics): Float {
                val v = 1f / TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, speedFactor, displayMetrics)
                return v
            }
        }
        linearSmoothScroller.targetPosition = position
        startSmoothScroll(linearSmoothScroller)
    }
}
