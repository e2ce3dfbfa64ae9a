/*
 * Season-and-episode card that has its parent class inflate a dedicated layout, then looks up its
 * own recording indicators, season-episode label, subtitle and series image.
 */
package app.cyneren.views

import android.content.Context
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatTextView
import com.talronor.player.R.id as ResourceIds
import com.talronor.player.R.layout as ResourceLayouts

class ShowSeasonEpisodeView(context: Context): ShowCardView(context) {

    var recIndicatorImageView: ImageView
    var srecIndicatorImageView: ImageView
    var seasonEpisodeTextView: AppCompatTextView
    var subtitleTextView: AppCompatTextView
    var serieImageView: ImageView

    init {
        // Every lookup below reads from the layout inflated here, so this call must stay first.
        inflateLayout(ResourceLayouts.show_season_episode_element, this, false)
        recIndicatorImageView = findViewById(ResourceIds.showListRecIndicator)
        srecIndicatorImageView = findViewById(ResourceIds.showListSrecIndicator)
        seasonEpisodeTextView  = findViewById(ResourceIds.showListSeasonEpisode)
        subtitleTextView  = findViewById(ResourceIds.showListSubtitle)
        serieImageView = findViewById(ResourceIds.showListSerie)
    }
}
