/*
 * A tab layout that starts scrollable and, on layouts after a resize is requested, estimates the
 * room its tabs need. If the tabs fit within the screen width, it switches to fixed mode with fill
 * gravity. scheduleResize posts a reset back to scrollable mode and re-arms the check, so the next
 * layout measures again.
 */
package ch.talronor.tv.ui.elements

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import com.google.android.material.tabs.TabLayout
import app.util.Utils

class AdaptiveTabLayout @JvmOverloads constructor(context: Context, set: AttributeSet? = null, defStyle: Int = 0) :
    TabLayout(
        context,
        set,
        defStyle
    ) {

    /**
     * Stays true until a measurement with non-zero tab widths has chosen a mode.
     */
    private var needsResize = true

    init {
        tabMode = TabLayout.MODE_SCROLLABLE
    }

    /**
     * Takes the widest tab plus 20% and multiplies it by the tab count, so 4 tabs with the widest
     * at 100 px need 480 px. A zero-width tab means the tabs are not yet measured, and the result
     * is 0.
     */
    private fun calculateTabsWidth(count: Int): Int {
        val layout = getChildAt(0) as LinearLayout
        var maxX = 0
        for (i in 0 until count) {
            val child = layout.getChildAt(i)
            // 20% higher than the current width
            val width = (child.width * 1.2f).toInt()
            if (width == 0) {
                return 0
            }
            if (width > maxX) {
                maxX = width
            }
        }
        return maxX * count
    }

    private fun resetTabMode(tabLayout: AdaptiveTabLayout) {
        tabLayout.tabMode = TabLayout.MODE_SCROLLABLE
        tabLayout.needsResize = true
        tabLayout.invalidate()
    }

    private fun adjustTabMode() {
        val tabCount = tabCount
        val screenWidth = Utils.getScreenWidth()
        val calculated = calculateTabsWidth(tabCount)
        // On tablets the bar takes the computed width, and elsewhere it matches its parent; this
        // is set before the zero check below.
        layoutParams = layoutParams.apply {
            width = if (Utils.isTablet()) calculated else LayoutParams.MATCH_PARENT
        }
        // Leaves needsResize true, so a later layout tries again once the tabs have widths.
        if (calculated == 0) return

        if (calculated < screenWidth) {
            tabMode = TabLayout.MODE_FIXED
            tabGravity = TabLayout.GRAVITY_FILL
        } else {
            tabMode = TabLayout.MODE_SCROLLABLE
        }
        needsResize = false
    }

    override fun onLayout(change: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(change, l, t, r, b)
        if (needsResize) {
            adjustTabMode()
        }
    }

    /**
     * Posting defers the reset until after the current layout pass.
     */
    fun scheduleResize() {
        val view = this
        view.post {
            resetTabMode(view)
        }
    }
}
