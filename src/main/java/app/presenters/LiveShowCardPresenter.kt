/*
 * Binds Show items into ShowChannelListElement cards, adding a date-time subtitle, season/episode
 * text, recording indicators and, in leanback mode, a channel number. The shared bindShow step in
 * the base class runs first. A SHOW_FAKE_LOADING id then stops binding, and a ShowMore item hides
 * the per-show widgets. Channel numbers come from a channel map that is read once, when the
 * presenter is built.
 */
package app.presenters

import android.content.Context
import android.view.View
import android.view.ViewGroup
import app.channel.ChannelRepository
import app.listeners.CardListener
import app.cyneren.views.ShowCardView
import app.cyneren.views.ShowChannelListElement
import app.util.ShowFormatter
import app.util.setForegroundHighlight
import app.util.setTextSafe
import ch.talronor.tv.entities.remote.Channel
import ch.talronor.tv.entities.remote.Show
import ch.talronor.tv.entities.remote.ShowMore
import kotlinx.coroutines.runBlocking

class LiveShowCardPresenter(
    context: Context,
    listener: CardListener,
    private val showDescription: Boolean = false,
    private val showSubtitle: Boolean = false,
    private var leanback: Boolean = false
) : BaseShowCardPresenter(context, listener, leanback, showSubtitle) {

    /**
     * Loaded synchronously at construction by blocking on the repository call, so each later bind
     * only does a map lookup keyed by the show's channelEpg. The map itself may be null, and it
     * may hold null channels.
     */
    private var channelsMap: Map<String, Channel?>? = runBlocking {
        ChannelRepository.getInstance(context).channelsByEpgMap
    }

    override val isLeanback: Boolean
        get() = leanback

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        return ViewHolder(ShowChannelListElement(context, showDescription)).apply {
            setForegroundHighlight(context, isLeanback)
        }
    }

    override val hasFocusHighlight: Boolean get() = showSubtitle

    override fun onBindViewHolder(
        viewHolder: ViewHolder,
        item: Any
    ) {
        val show = item as Show
        val view = viewHolder.view as ShowCardView

        super.bindShow(show, view)

        if (show.id == "SHOW_FAKE_LOADING")
            return
        else if (show is ShowMore) {
            val cardView = view as ShowChannelListElement

            // Cards are reused, so every widget that a normal show may have made visible is hidden
            // here explicitly.
            cardView.channelNumberTextView.visibility = View.GONE
            cardView.recIndicatorImageView.visibility = View.GONE
            cardView.srecIndicatorImageView.visibility = View.GONE
            cardView.subtitleTextView.visibility = View.GONE
            cardView.seasonEpisodeTextView.visibility = View.GONE

            return
        }

        val cardView = view as ShowChannelListElement

        cardView.subtitleTextView.visibility = View.VISIBLE

        cardView.subtitleTextView.setTextSafe(show.showDateTimeFormatted)

        ShowFormatter.bindSeasonEpisode(cardView.context, cardView.seasonEpisodeTextView, show)
        ShowFormatter.updateRecordingIndicators(
            cardView.context,
            cardView.recIndicatorImageView,
            cardView.srecIndicatorImageView,
            show.id,
            show.showSerieId
        )

        if (isLeanback) {
            cardView.channelNumberTextView.visibility = View.VISIBLE

            // A missing map, key, channel or number yields an empty string rather than leaving the
            // previous card's number.
            val channel = channelsMap?.get(show.channelEpg)

            cardView.channelNumberTextView.setTextSafe(channel?.number?.toString() ?: "")
        }
    }
}
