package app.cyneren.views

import android.content.Context
import androidx.appcompat.widget.AppCompatTextView
import app.R

/**
 * Watch Next card: the base show views plus the season/episode and subtitle lines. Its layout
 * holds a channel logo, which shows the app icon for entries of other apps.
 */
class ShowWatchNextCardView(context: Context) : ShowCardView(context) {

    var seasonEpisodeTextView: AppCompatTextView
    var subtitleTextView: AppCompatTextView

    init {
        inflateLayout(R.layout.component_activity_program_watchnext, this, false)

        seasonEpisodeTextView = findViewById(R.id.show_list_element_textview_seasonepisode)
        subtitleTextView = findViewById(R.id.show_list_element_textview_subtitle)
    }
}
