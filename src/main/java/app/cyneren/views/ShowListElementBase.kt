/*
 * Common base for show rows that share a start time, a season/episode label, and record and
 * archive indicators. A subclass calls `inflateLayout` with its layout, which binds the four
 * `lateinit` fields.
 */
package app.cyneren.views

import android.content.Context
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatTextView
import app.R

internal open class ShowListElementBase(context: Context) : ShowCardView(context) {

	/**
	 * Reading any of these fields before `inflateLayout` runs throws
	 * `UninitializedPropertyAccessException`.
	 */
	lateinit var startTimeTextView: AppCompatTextView
	lateinit var seasonEpisodeTextView: AppCompatTextView
	lateinit var recIndicatorImageView: ImageView
	lateinit var archiveIndicatorImageView: ImageView

	// Inflates the layout into this view itself; the given root is not used for inflating.
	open fun inflateLayout(preview: Int, root: ViewGroup) {
		// `attachToRoot` is always false here.
		super.inflateLayout(preview, this, false)

		recIndicatorImageView = findViewById(R.id.show_list_element_imageview_recindicator)
		archiveIndicatorImageView = findViewById(R.id.show_list_element_archiveindicator)
		seasonEpisodeTextView = findViewById(R.id.show_list_element_textview_seasonepisode)
		startTimeTextView = findViewById(R.id.show_list_element_textview_starttime)
	}
}
