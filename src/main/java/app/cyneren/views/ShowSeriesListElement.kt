/*
 * Series show row that inflates the basic series layout during construction. It binds the
 * season/episode and subtitle texts, the record and series-record indicators, a series image and
 * an overlay view.
 */
package app.cyneren.views

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatTextView
import app.R

/**
 * The constructor takes an extra `attachToRoot` flag, so lint's standard view-constructor check is
 * suppressed. The row can be created only from code.
 */
@SuppressLint("ViewConstructor")
internal class ShowSeriesListElement(context: Context, attachToRoot: Boolean) :
    ShowCardView(context) {

    var seasonEpisodeTextView: AppCompatTextView
    var subtitleTextView: AppCompatTextView
    var recIndicatorImageView: ImageView
    var srecIndicatorImageView: ImageView
    var serieImageView: ImageView
    var futureOverlayView: View

    init {
        // The flag decides whether inflation attaches the layout to this view.
        inflateLayout(R.layout.component_activity_program_basic_series, this, attachToRoot)

        seasonEpisodeTextView = findViewById(R.id.show_list_element_textview_seasonepisode)
        subtitleTextView = findViewById(R.id.show_list_element_textview_subtitle)
        recIndicatorImageView = findViewById(R.id.show_list_element_imageview_recindicator)
        srecIndicatorImageView = findViewById(R.id.show_list_element_imageview_srecindicator)
        serieImageView = findViewById(R.id.show_list_element_imageview_serie)
        futureOverlayView = findViewById(R.id.show_list_element_overlay)
    }
}
