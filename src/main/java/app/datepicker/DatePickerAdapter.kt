/*
 * Binds a list of dates to RecyclerView cells and forwards clicks and focus on those cells to an
 * OnDateSelectListener along with the cell position. Each cell is at least a ninth of the screen
 * width wide. Each cell shows either a localized short weekday with the day number or the "today"
 * string. The cell at the selected position shows a marker. selectPosition only changes which cell
 * shows the marker the next time cells are bound, so the caller must trigger a rebind to update
 * what is shown.
 */
package app.datepicker

import android.content.Context
import android.content.res.Resources
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import app.guidetv.R
import app.util.setTextSafe
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class DatePickerAdapter(
    private val dates: List<Date>,
    private var context: Context,
) : RecyclerView.Adapter<DatePickerAdapter.DateViewHolder>() {
    /**
     * Gives the abbreviated weekday followed by the day of month, for example "Mon 5" in an
     * English locale; the locale is fixed when the adapter is built.
     */
    private val dateFormat: SimpleDateFormat = SimpleDateFormat("EEE d", Locale.getDefault())
    private var itemWidth = 0
    private var listener: OnDateSelectListener? = null
    private var selectedPosition: Int = 0
    private var requestSelectionFocus: Boolean = false

    init {
        computeItemWidth()
    }

    private fun computeItemWidth() {
        // Uses the system resources, so this is the whole display width in pixels; with integer
        // division, 1920 px gives a 213 px minimum cell width.
        val screenWidth = Resources.getSystem().displayMetrics.widthPixels
        itemWidth = screenWidth / 9
    }

    override fun onBindViewHolder(
        holder: DateViewHolder,
        position: Int,
    ) {
        // The position is captured when the cell is bound, and both listeners are replaced on
        // every bind, so a recycled holder reports its new position.
        holder.layout.setOnClickListener { onClick(position) }

        val focusChangeListener =
            View.OnFocusChangeListener { v: View?, hasFocus: Boolean -> onFocus(position, v, hasFocus) }

        holder.layout.onFocusChangeListener = focusChangeListener

        // Only one cell shows the marker; the others use INVISIBLE rather than GONE so every cell
        // keeps the same layout size.
        if (position == selectedPosition) {
            holder.selectionView.visibility = View.VISIBLE
            if (requestSelectionFocus) {
                // Avoid that our focus listener is called while focus is requested here.
                holder.layout.onFocusChangeListener = null
                holder.layout.requestFocus()
                holder.layout.onFocusChangeListener = focusChangeListener
            }
        } else {
            holder.selectionView.visibility = View.INVISIBLE
        }

        val date = dates[position]
        // Today's date replaces the formatted text with a string resource; other dates get their
        // first character uppercased, so "lun 5" becomes "Lun 5".
        val text: String = if (DateUtils.isToday(date.time)) {
            context.getString(R.string.today)
        } else {
            val formattedDate = dateFormat.format(date)
            formattedDate.replaceFirstChar { it.uppercaseChar() }
        }

        holder.textView.setTextSafe(text)
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int,
    ): DateViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.guidetv_datepicker_item, parent, false)

        // A minimum rather than a fixed width lets a cell grow for longer text but never be
        // narrower than itemWidth.
        view.minimumWidth = itemWidth
        return DateViewHolder(view)
    }

    private fun onClick(position: Int) {
        listener?.onDateClick(dates[position], position)
    }

    private fun onFocus(
        position: Int,
        v: View?,
        hasFocus: Boolean,
    ) {
        // Losing focus is ignored, so the listener only hears about gained focus and always
        // receives true.
        if (hasFocus) {
            listener?.onDateFocus(position, v!!, hasFocus)
        }
    }

    fun setOnDateSelectListener(listener: OnDateSelectListener?) {
        this.listener = listener
    }

    fun selectPosition(position: Int) {
        selectedPosition = position
    }

    override fun getItemCount(): Int = dates.size

    /**
     * Caches the three views that binding updates; the inflated layout must contain all three ids.
     */
    class DateViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val layout: View = view.findViewById(R.id.guidetv_datepicker_layout)
        val textView: AppCompatTextView = view.findViewById(R.id.guidetv_datepicker_textview_day)
        val selectionView: View = view.findViewById(R.id.guidetv_datepicker_view_selection)
    }
}
