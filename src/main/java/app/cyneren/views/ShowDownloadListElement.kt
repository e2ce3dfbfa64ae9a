/*
 * Builds a download-style show row, inflating its layout in `init` and binding its child views.
 * These include a progress bar for the download and an overlay view.
 */
package app.cyneren.views

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatTextView
import app.R

/**
 * The `attachToRoot` argument goes straight to `ShowCardView.inflateLayout` and is not kept.
 */
internal class ShowDownloadListElement(context: Context, attachToRoot: Boolean) : ShowCardView(context) {
    var seasonEpisodeTextView: AppCompatTextView
    var subtitleTextView: AppCompatTextView
    var serieImageView: ImageView
    var archiveIndicatorImageView: ImageView
    var futureOverlayView: View
    var downloadProgressBar: ProgressBar

    init {
        // All six lookups depend on the ids being present in this layout.
        inflateLayout(R.layout.component_activity_program_basic_download, this, attachToRoot)

        seasonEpisodeTextView = findViewById(R.id.show_list_element_textview_seasonepisode)
        subtitleTextView = findViewById(R.id.show_list_element_textview_subtitle)
        serieImageView = findViewById(R.id.show_list_element_imageview_serie)
        archiveIndicatorImageView = findViewById(R.id.show_list_element_archiveindicator)
        futureOverlayView = findViewById(R.id.show_list_element_overlay)
        downloadProgressBar = findViewById(R.id.show_list_element_progress_download)
    }
}
