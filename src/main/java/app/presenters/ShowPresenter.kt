/*
 * Binds Show items into ShowSeriesListElement cards. Each show is first rewritten through
 * getCleanShow, using the base class's layoutMode and extras and an episode count. The rewritten
 * show, not the input, drives every later step: the shared bindShow, the SHOW_FAKE_LOADING and
 * ShowMore checks, and the season, recording, subtitle, series-icon and future-overlay widgets.
 * The class is open, so subclasses can build on this binding.
 */
package app.presenters

import android.content.Context
import android.view.View
import android.view.ViewGroup
import app.listeners.CardListener
import app.cyneren.views.ShowCardView
import app.cyneren.views.ShowSeriesListElement
import app.util.ShowFormatter
import app.util.setForegroundHighlight
import ch.talronor.tv.entities.remote.Show
import ch.talronor.tv.entities.remote.ShowMore
import ch.talronor.tv.entities.remote.ShowSerie

open class ShowPresenter(
    context: Context,
    listener: CardListener,
    private val compact: Boolean = false,
    leanback: Boolean = false
) : BaseShowCardPresenter(context, listener, leanback) {

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        return ViewHolder(ShowSeriesListElement(context, compact)).apply {
            setForegroundHighlight(context, isLeanback)
        }
    }

    override fun onBindViewHolder(
        viewHolder: ViewHolder,
        item: Any
    ) {
        val show = item as Show
        val view = viewHolder.view as ShowCardView

        // The same episode count feeds both getCleanShow and bindSubtitle, so the two agree within
        // one bind.
        val nbEpisodes = show.getNbEpisodes(context, layoutMode)
        val newShow = show.getCleanShow(layoutMode, nbEpisodes, extras)

        super.bindShow(newShow, view)

        if (newShow.id == "SHOW_FAKE_LOADING")
            return
        else if (newShow is ShowMore) {
            val cardView = view as ShowSeriesListElement

            // Recycled cards keep visibility from earlier items, so each per-show widget is hidden
            // here.
            cardView.serieImageView.visibility = View.GONE
            cardView.recIndicatorImageView.visibility = View.GONE
            cardView.srecIndicatorImageView.visibility = View.GONE
            cardView.subtitleTextView.visibility = View.GONE
            cardView.seasonEpisodeTextView.visibility = View.GONE
            cardView.serieImageView.visibility = View.GONE

            return
        } else {
            val cardView = view as ShowSeriesListElement

            ShowFormatter.bindSeasonEpisode(cardView.context, cardView.seasonEpisodeTextView, newShow)
            ShowFormatter.updateRecordingIndicators(
                cardView.context,
                cardView.recIndicatorImageView,
                cardView.srecIndicatorImageView,
                newShow.id,
                newShow.showSerieId
            )
            ShowFormatter.bindSubtitle(cardView.context, cardView.subtitleTextView, newShow, nbEpisodes)

            cardView.serieImageView.visibility = if (newShow is ShowSerie) View.VISIBLE else View.GONE

            // The overlay shows only when layoutMode is 1 and the show reports it has not started.
            // Otherwise it is set to GONE, which also resets recycled cards.
            cardView.futureOverlayView.visibility =
                if (layoutMode == 1 && !newShow.isStarted()) View.VISIBLE else View.GONE
        }
    }
}
