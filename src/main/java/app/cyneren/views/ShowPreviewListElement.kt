/*
 * Preview show row that inflates its layout through the base class and adds a preview area and a
 * description text.
 */
package app.cyneren.views

import android.content.Context
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import app.R

internal class ShowPreviewListElement(context: Context): ShowListElementBase(context) {

	var previewLayout: View
	var descriptionTextView: AppCompatTextView

	init {
		super.inflateLayout(R.layout.component_activity_program_preview, this)

		// Get view elements after inflating the layout
		previewLayout = findViewById(R.id.show_list_element_layout_preview)
		// Clips the preview area to its own background outline.
		previewLayout.clipToOutline = true

		descriptionTextView = findViewById(R.id.show_list_element_textview_description)
	}
}
