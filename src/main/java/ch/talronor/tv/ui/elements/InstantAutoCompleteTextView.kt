/*
 * An autocomplete field that offers suggestions as soon as it gains focus, even before anything is
 * typed.
 */
package ch.talronor.tv.ui.elements

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatAutoCompleteTextView

class InstantAutoCompleteTextView(context: Context, attrs: AttributeSet) : AppCompatAutoCompleteTextView(context, attrs) {

    /**
     * Any text, an empty one included, is enough to run the filter.
     */
    override fun enoughToFilter(): Boolean {
        return true
    }

    override fun onFocusChanged(focused: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect)
        // Filters on the current text when focus arrives, so the list shows at once.
        if (focused && filter != null) {
            performFiltering(text, 0)
        }
    }
}
