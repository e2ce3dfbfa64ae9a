/*
 * Callbacks through which DatePickerAdapter reports a clicked or focused date cell.
 */
package app.datepicker

import android.view.View
import java.util.Date

abstract class OnDateSelectListener {
    abstract fun onDateClick(
        date: Date,
        position: Int,
    )

    abstract fun onDateFocus(
        position: Int,
        view: View,
        hasFocus: Boolean,
    )
}
