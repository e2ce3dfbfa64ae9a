/*
 * Series row that uses the overlay variant of the series layout. It binds the same six child views
 * as the plain series row, so callers can fill either one the same way.
 */
package app.cyneren.views

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatTextView
import app.R

/**
 * Has no XML-compatible constructor, so the lint view-constructor warning is suppressed. It can be
 * built only in code.
 */
@SuppressLint("ViewConstructor")
internal class ShowSeriesOverlayListElement(context: Context, attachToRoot: Boolean) :
        ShowCardView(context) {

    var seasonEpisodeTextView: AppCompatTextView
    var subtitleTextView: AppCompatTextView
    var recIndicatorImageView: ImageView
    var srecIndicatorImageView: ImageView
    var serieImageView: ImageView
    var futureOverlayView: View

    init {
        // Inflation must come before the lookups below. A missing id fails at the non-null
        // assignment.
        inflateLayout(R.layout.component_activity_program_basic_series_overlay, this, attachToRoot)

        seasonEpisodeTextView = findViewById(R.id.show_list_element_textview_seasonepisode)
        subtitleTextView = findViewById(R.id.show_list_element_textview_subtitle)
        recIndicatorImageView = findViewById(R.id.show_list_element_imageview_recindicator)
        srecIndicatorImageView = findViewById(R.id.show_list_element_imageview_srecindicator)
        serieImageView = findViewById(R.id.show_list_element_imageview_serie)
        futureOverlayView = findViewById(R.id.show_list_element_overlay)
    }
}
