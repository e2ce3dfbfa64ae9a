/*
 * A CoordinatorLayout that is also a nested scrolling child. Scrolls from its own descendants go
 * first to its behaviors, as a parent, and are then passed on to its own nested scrolling ancestor
 * through NestedScrollingChildHelper. Each parent callback calls the matching child dispatch,
 * typed callbacks use the typed helper methods, and legacy ones use the untyped ones. The ancestor
 * only receives dispatches after a start call has found one, so start, scroll and stop are
 * forwarded in the same order as they arrive.
 */
package ch.talronor.tv.ui.elements

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.NestedScrollingChild
import androidx.core.view.NestedScrollingChildHelper
import com.talronor.player.R

class NestedCoordinatorLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, @SuppressLint("PrivateResource") defStyleAttrs: Int = R.attr.coordinatorLayoutStyle
) : CoordinatorLayout(context, attrs, defStyleAttrs), NestedScrollingChild {

    /**
     * Tracks the ancestor parent and the enabled flag for every child-side method below.
     */
    private val childHelper = NestedScrollingChildHelper(this)

    init {
        // The setter is overridden to write to the helper. Without this call, the helper's
        // dispatches do nothing.
        isNestedScrollingEnabled = true
    }

    /**
     * Unlike the other scroll callbacks, this one forwards to the ancestor before the behaviors
     * handle the scroll. The ancestor's share is not written into consumed.
     */
    override fun onNestedScroll(target: View, dxConsumed: Int, dyConsumed: Int, dxUnconsumed: Int, dyUnconsumed: Int, type: Int, consumed: IntArray) {

        dispatchNestedScrollWithType(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, null, type)

        super.onNestedScroll(target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type, consumed)
    }

    override fun onNestedScroll(target: View, dxConsumed: Int, dyConsumed: Int, dxUnconsumed: Int, dyUnconsumed: Int, type: Int) {
        super.onNestedScroll(target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type)

        dispatchNestedScrollWithType(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, null, type)
    }

    /**
     * super runs first, so behaviors start regardless. The result is true if either the ancestor
     * or a behavior accepts.
     */
    override fun onStartNestedScroll(child: View, target: View, nestedScrollAxes: Int, type: Int): Boolean {
        var answer = super.onStartNestedScroll(child, target, nestedScrollAxes, type)

        return startNestedScrollWithType(nestedScrollAxes, type) || answer
    }

    override fun onStopNestedScroll(target: View, type: Int) {
        super.onStopNestedScroll(target, type)

        stopNestedScrollWithType(type)
    }

    /**
     * Reports the fling as consumed if either the ancestor or super did.
     */
    override fun onNestedFling(target: View, velocityX: Float, velocityY: Float, consumed: Boolean): Boolean {
        var answer = super.onNestedFling(target, velocityX, velocityY, consumed)
        return dispatchNestedFling(velocityX, velocityY, consumed) || answer
    }

    override fun onNestedPreFling(target: View, velocityX: Float, velocityY: Float): Boolean {
        var answer = super.onNestedPreFling(target, velocityX, velocityY)
        return dispatchNestedPreFling(velocityX, velocityY) || answer
    }

    /**
     * Both the behaviors and the ancestor are offered the full dx and dy, and their consumptions
     * are summed. With dy 50, a behavior taking 30 and the ancestor taking 20 gives consumed[1] =
     * 50.
     */
    override fun onNestedPreScroll(target: View, dx: Int, dy: Int, consumed: IntArray) {
        val superConsume = intArrayOf(0, 0)
        super.onNestedPreScroll(target, dx, dy, superConsume)

        val thisConsume = intArrayOf(0, 0)
        dispatchNestedPreScroll(dx, dy, thisConsume, null)

        consumed[0] = superConsume[0] + thisConsume[0]
        consumed[1] = superConsume[1] + thisConsume[1]
    }

    /**
     * The legacy untyped callbacks mirror the typed ones and use the untyped helper calls.
     */
    override fun onNestedScroll(target: View, dxConsumed: Int, dyConsumed: Int, dxUnconsumed: Int, dyUnconsumed: Int) {
        super.onNestedScroll(target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed)

        dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, null)
    }

    override fun onStartNestedScroll(child: View, target: View, nestedScrollAxes: Int): Boolean {
        var answer = super.onStartNestedScroll(child, target, nestedScrollAxes)

        return startNestedScroll(nestedScrollAxes) || answer
    }

    override fun onStopNestedScroll(target: View) {
        super.onStopNestedScroll(target)

        stopNestedScroll()
    }

    override fun onNestedPreScroll(target: View, dx: Int, dy: Int, consumed: IntArray, type: Int) {
        val superConsume = intArrayOf(0, 0)
        super.onNestedPreScroll(target, dx, dy, superConsume, type)

        val thisConsume = intArrayOf(0, 0)
        dispatchNestedPreScrollWithType(dx, dy, thisConsume, null, type)

        consumed[0] = superConsume[0] + thisConsume[0]
        consumed[1] = superConsume[1] + thisConsume[1]
    }

    /**
     * The typed forms pass the touch or non-touch scroll type through to the helper.
     */
    fun dispatchNestedPreScrollWithType(dx: Int, dy: Int, consumed: IntArray?, offsetInWindow: IntArray?, type: Int): Boolean {
        return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow, type)
    }

    fun dispatchNestedScrollWithType(dxConsumed: Int, dyConsumed: Int, dxUnconsumed: Int, dyUnconsumed: Int, offsetInWindow: IntArray?, type: Int): Boolean {
        return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow, type)
    }

    fun startNestedScrollWithType(axes: Int, type: Int): Boolean {
        return childHelper.startNestedScroll(axes, type)
    }

    fun stopNestedScrollWithType(type: Int) {
        childHelper.stopNestedScroll(type)
    }

    /**
     * These NestedScrollingChild overrides route through the helper, so they share its parent and
     * enabled state with the typed forms.
     */
    override fun dispatchNestedFling(velocityX: Float, velocityY: Float, consumed: Boolean): Boolean =
        childHelper.dispatchNestedFling(velocityX, velocityY, consumed)

    override fun dispatchNestedPreFling(velocityX: Float, velocityY: Float): Boolean =
        childHelper.dispatchNestedPreFling(velocityX, velocityY)

    override fun dispatchNestedPreScroll(dx: Int, dy: Int, consumed: IntArray?, offsetInWindow: IntArray?): Boolean =
        childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow)

    override fun dispatchNestedScroll(dxConsumed: Int, dyConsumed: Int, dxUnconsumed: Int, dyUnconsumed: Int, offsetInWindow: IntArray?): Boolean =
        childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow)

    override fun hasNestedScrollingParent(): Boolean = childHelper.hasNestedScrollingParent()

    override fun isNestedScrollingEnabled(): Boolean = childHelper.isNestedScrollingEnabled

    override fun setNestedScrollingEnabled(enabled: Boolean) = childHelper.setNestedScrollingEnabled(enabled)

    override fun startNestedScroll(axes: Int): Boolean = childHelper.startNestedScroll(axes)

    override fun stopNestedScroll() = childHelper.stopNestedScroll()

}
