/*
 * Binds Show items to ShowSeasonEpisodeView cards, on top of the shared binding in the base
 * presenter. Each bind first derives a cleaned show from the layout mode, an episode count and
 * extras. It then passes that cleaned show to the base binding and to ShowFormatter for season and
 * episode text, recording indicators and the subtitle. The series icon is visible only when the
 * cleaned show is a ShowSerie.
 */
package app.presenters

import android.content.Context
import android.view.View
import android.view.ViewGroup
import app.listeners.CardListener
import app.cyneren.views.ShowCardView
import app.cyneren.views.ShowSeasonEpisodeView
import app.util.ShowFormatter
import app.util.setForegroundHighlight
import ch.talronor.tv.entities.remote.Show
import ch.talronor.tv.entities.remote.ShowSerie

class ShowCardPresenter(context: Context, listener: CardListener, leanbackView: Boolean = false) : BaseShowCardPresenter(context, listener, leanbackView) {


    override fun onBindViewHolder(
        viewHolder: ViewHolder,
        item: Any
    ) {
        val show = item as Show
        val showCardView = viewHolder.view as ShowCardView
        // The same episode count feeds both getCleanShow and bindSubtitle, so the cleaned show and
        // its subtitle agree.
        val nbEpisodes = show.getNbEpisodes(context, layoutMode)
        val cleanShow =show.getCleanShow(
            layoutMode,
            nbEpisodes,
            extras
        )
        super.bindShow(cleanShow, showCardView)
        // This cast holds because onCreateViewHolder only creates ShowSeasonEpisodeView instances.
        val showSerieCardView = showCardView as ShowSeasonEpisodeView
        val context = showSerieCardView.context
        val textView = showSerieCardView.seasonEpisodeTextView
        ShowFormatter.bindSeasonEpisode(context, textView, cleanShow)

        ShowFormatter.updateRecordingIndicators(
            showSerieCardView.context,
            showSerieCardView.recIndicatorImageView,
            showSerieCardView.srecIndicatorImageView,
            cleanShow.id,
            cleanShow.showSerieId
        )

        val subTitleView = showSerieCardView.subtitleTextView

        ShowFormatter.bindSubtitle(showSerieCardView.context, subTitleView, cleanShow, nbEpisodes)

        // flag serie
        showSerieCardView.serieImageView.visibility =
            if (cleanShow is ShowSerie) View.VISIBLE else View.GONE
    }

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        val showCardView = ShowSeasonEpisodeView(context)
        val viewHolder = ViewHolder(showCardView)
        viewHolder.setForegroundHighlight(context, isLeanback)
        return viewHolder
    }


}
