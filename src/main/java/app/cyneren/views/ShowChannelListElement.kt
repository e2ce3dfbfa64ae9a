/*
 * Builds a channel-style show row by inflating its layout and binding five child views into
 * non-null fields. It does this during construction.
 */
package app.cyneren.views

import android.annotation.SuppressLint
import android.content.Context
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatTextView
import app.R

/**
 * There is only a `(Context, Boolean)` constructor, so this view can be created only from code,
 * not from XML.
 */
@SuppressLint("ViewConstructor")
internal class ShowChannelListElement(context: Context, attachToRoot: Boolean) :
        ShowCardView(context) {

    var seasonEpisodeTextView: AppCompatTextView
    var subtitleTextView: AppCompatTextView
    var recIndicatorImageView: ImageView
    var srecIndicatorImageView: ImageView
    var channelNumberTextView: AppCompatTextView

    init {
        // The layout must be inflated before the lookups below, since `findViewById` searches only
        // views that already exist.
        inflateLayout(R.layout.component_activity_program_basic_channel, this, attachToRoot)

        seasonEpisodeTextView = findViewById(R.id.show_list_element_textview_seasonepisode)
        subtitleTextView = findViewById(R.id.show_list_element_textview_subtitle)
        recIndicatorImageView = findViewById(R.id.show_list_element_imageview_recindicator)
        srecIndicatorImageView = findViewById(R.id.show_list_element_imageview_srecindicator)
        channelNumberTextView = findViewById(R.id.show_list_element_textview_channelnumber)
    }
}
