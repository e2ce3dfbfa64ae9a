/*
 * A horizontal date strip that narrows the adapter and layout manager getters to the date picker's
 * own types and reports which position sits in the middle of the visible dates. The centre is
 * worked out from the first visible position and a fixed count of visible dates, 9 on tablets and
 * 5 otherwise.
 */
package ch.talronor.tv.ui.datepicker

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.RecyclerView
import app.datepicker.DatePickerAdapter as DateRecyclerViewAdapter
import app.util.Utils

class DatePickerRecyclerView(context: Context, attrs: AttributeSet) : RecyclerView(context, attrs) {
    companion object;

    private val isTablet = Utils.isTablet()

    /**
     * The cast throws if any other adapter type, or none, is set.
     */
    override fun getAdapter(): DateRecyclerViewAdapter {
        return super.getAdapter() as DateRecyclerViewAdapter
    }

    override fun getLayoutManager(): HorizontalLayoutManager? {
        return super.getLayoutManager() as HorizontalLayoutManager?
    }

    override fun fling(velocityX: Int, velocityY: Int): Boolean {
        val newVelocityX = 1 * velocityX
        return super.fling(newVelocityX, velocityY)
    }

    /**
     * Needs a layout manager to be set, because the !! below throws otherwise. If nothing is
     * visible, NO_POSITION passes straight through. On a phone with first visible position 10, 5 /
     * 2 = 2 gives 12; on a tablet, 9 / 2 = 4 gives 14.
     */
    fun getPositionOfCenterItem(): Int {
        val firstVisiblePosition = getLayoutManager()!!.findFirstVisibleItemPosition()

        if (firstVisiblePosition == RecyclerView.NO_POSITION) {
            return RecyclerView.NO_POSITION
        }

        val numDatesShown = if (this.isTablet) 9 else 5

        return firstVisiblePosition + (numDatesShown / 2)
    }

    /**
     * When in edit mode (i.e. in a layout preview) set the height to 150px and keep the given
     * width spec.
     */
    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        if (isInEditMode) {
            setMeasuredDimension(
                    widthSpec,
                    150)
        } else {
            super.onMeasure(widthSpec, heightSpec)
        }
    }
}
