/*
 * Compact series row that always inflates with `attachToRoot` false. It has no constructor flag,
 * unlike the other series rows.
 */
package app.cyneren.views

import android.content.Context
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatTextView
import app.R

internal class ShowSeriesCompactListElement(context: Context) : ShowCardView(context) {

    var recIndicatorImageView: ImageView
    var srecIndicatorImageView: ImageView
    var seasonEpisodeTextView: AppCompatTextView
    var subtitleTextView: AppCompatTextView
    var serieImageView: ImageView

    init {
        // This call must come first, because every lookup below needs the inflated children.
        inflateLayout(R.layout.component_activity_program_basic_series_compact, this, false)

        recIndicatorImageView = findViewById(R.id.show_list_element_imageview_recindicator)
        srecIndicatorImageView = findViewById(R.id.show_list_element_imageview_srecindicator)
        seasonEpisodeTextView = findViewById(R.id.show_list_element_textview_seasonepisode)
        subtitleTextView = findViewById(R.id.show_list_element_textview_subtitle)
        serieImageView = findViewById(R.id.show_list_element_imageview_serie)
    }
}
