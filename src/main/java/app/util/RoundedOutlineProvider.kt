package app.util

import android.graphics.Outline
import android.graphics.Rect
import android.view.View
import android.view.ViewOutlineProvider

/**
 * An implementation of ViewOutlineProvider that can provide rounded corners.
 *
 * @param cornerRadius the corner radius to use.
 * @param scaleX the factor applied to the width of the view's bounds.
 * @param scaleY the factor applied to the height of the view's bounds.
 * @param offsetY the distance in pixels to move the outline vertically.
 * @param insetX how many pixels to inset the outline (from the left and right).
 * @param insetY how many pixels to inset the outline (from the top and bottom).
 */
class RoundedOutlineProvider(
    private val cornerRadius: Float = 0.0f,
    private var scaleX: Float = 1F,
    private var scaleY: Float = 1F,
    private var offsetY: Int = 0,
    private var insetX: Int = 0,
    private var insetY: Int = 0
) :
    ViewOutlineProvider() {
    /**
     * This rect is reused by every getOutline call instead of being allocated each time.
     */
    private val bounds = Rect()

    override fun getOutline(view: View?, outline: Outline?) {
        view?.background?.copyBounds(bounds)
        // The rect is scaled about its centre first, then shifted, then inset. For example, bounds
        // 0,0,100,40 with scaleX 0.9 become 5,0,95,40. offsetY 2 gives 5,2,95,42, and inset 4,1
        // gives 9,3,91,41.
        scaleRect(bounds, scaleX, scaleY)
        bounds.offset(0, offsetY)
        bounds.inset(insetX, insetY)
        outline?.setRoundRect(bounds, cornerRadius)
    }
}
