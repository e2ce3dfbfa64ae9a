/*
 * A bottom sheet behavior that reacts to touches while collapsed or settling. A press outside the
 * sheet hides it. A release inside the sheet expands it, unless the touch falls in one band
 * measured up from the screen's bottom edge.
 */
package ch.talronor.tv.ui.elements

import android.content.Context
import android.content.res.Resources
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import app.util.CommonUtils
import com.google.android.material.bottomsheet.BottomSheetBehavior

class AutoCloseBottomSheetBehavior<V : View>(private val context: Context, attrs: AttributeSet?) :
    BottomSheetBehavior<V>(context, attrs) {

    /**
     * The full display height in dp, read once from the system resources.
     */
    private var screenHeightDp: Int = 0

    init {
        val heightPx = Resources.getSystem().displayMetrics.heightPixels
        screenHeightDp = CommonUtils.pxToDp(heightPx)
    }

    override fun onTouchEvent(parent: CoordinatorLayout, child: V, event: MotionEvent): Boolean {
        if (state == STATE_COLLAPSED || state == STATE_SETTLING) {
            val outRect = Rect()
            child.getGlobalVisibleRect(outRect)

            // The raw screen coordinates are compared with the sheet's on-screen rectangle.
            val outside = !outRect.contains(event.rawX.toInt(), event.rawY.toInt())
            if (outside && event.action == MotionEvent.ACTION_DOWN) {
                state = STATE_HIDDEN
            }

            // The distance in dp from the screen bottom to the touch's y within the parent. On an
            // 800 dp screen, a touch at 650 dp gives 150, which lies inside the band, so that
            // release does not expand the sheet.
            val offset = screenHeightDp - CommonUtils.pxToDp(event.y.toInt())
            val inTopArea = (117 <= offset) && (offset < 201)
            if (!inTopArea && !outside && event.action == MotionEvent.ACTION_UP) {
                state = STATE_EXPANDED
            }
        }
        // The base behavior still receives every event after these state changes.
        return super.onTouchEvent(parent, child, event)
    }
}
