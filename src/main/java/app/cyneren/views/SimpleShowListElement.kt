/*
 * Minimal show row that uses only the four views bound by the base class.
 */
package app.cyneren.views

import android.content.Context
import app.R

internal class SimpleShowListElement(context: Context): ShowListElementBase(context) {
	init {
		super.inflateLayout(R.layout.component_activity_program_basic_simple, this)
	}
}
