/*
 * Binds Show items into ShowSeriesCompactListElement cards, cleaning each show through
 * getCleanShow like ShowPresenter but with no loading or ShowMore early exit. After the shared
 * bindShow, it replaces the title with the show's subtitle when one exists. It then fills
 * season/episode text, recording indicators, the subtitle and the series icon.
 */
package app.presenters

import android.content.Context
import android.view.View
import android.view.ViewGroup
import app.listeners.CardListener
import app.cyneren.views.ShowCardView
import app.cyneren.views.ShowSeriesCompactListElement
import app.util.ShowFormatter
import app.util.setForegroundHighlight
import ch.talronor.tv.entities.remote.Show
import ch.talronor.tv.entities.remote.ShowSerie

class TitleShowPresenter(
    context: Context,
    listener: CardListener,
    leanback: Boolean = false
) : BaseShowCardPresenter(context, listener, leanback) {

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        return ViewHolder(ShowSeriesCompactListElement(context)).apply {
            setForegroundHighlight(context, isLeanback)
        }
    }

    override fun onBindViewHolder(
        viewHolder: ViewHolder,
        item: Any
    ) {
        val show = item as Show
        val view = viewHolder.view as ShowCardView

        val nbEpisodes = show.getNbEpisodes(context, layoutMode)
        val newShow = show.getCleanShow(layoutMode, nbEpisodes, extras)

        super.bindShow(newShow, view)

        // This runs after bindShow, so it overrides whatever title that step set. A null or empty
        // subtitle falls back to the show title; for example, a subtitle of "" gives the title.
        view.titleTextView.text =
            if (newShow.showSubTitle.isNullOrEmpty()) newShow.title else newShow.showSubTitle ?: ""

        val cardView = view as ShowSeriesCompactListElement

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
    }
}
