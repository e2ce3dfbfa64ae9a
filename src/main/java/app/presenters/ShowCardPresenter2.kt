/*
 * Binds Show items into cards on a single channel's schedule row, using a compact plain layout or
 * an expanded live layout chosen by the compact flag. onCreateViewHolder and onBindViewHolder both
 * branch on that flag, and binding casts the view to the class that creation built. Each bind
 * loads the profile poster and sets the lock, age, progress, time, duration, recording, replay and
 * live markers. It then colours the text according to CommonUtils.isHighlighted for the fixed
 * channel and currentOnly. Expanded cards also start and stop a PipService preview as focus moves.
 */
package app.presenters

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.leanback.widget.Presenter
import app.listeners.CardListener
import app.profile.ProfileRepository
import app.repository.ParentalControlRepository
import app.services.ParentalControlService
import app.services.PipService
import app.util.CommonUtils
import app.util.ShowFormatter
import app.util.setTextSafe
import ch.talronor.tv.entities.remote.Channel
import ch.talronor.tv.entities.remote.Extras
import ch.talronor.tv.entities.remote.Show
import ch.talronor.tv.entities.remote.ShowSerie
import app.cyneren.views.ChannelElementView
import app.cyneren.views.ChannelElementPlainView as ChannelShowCompactShowCardView
import app.cyneren.views.LiveChannelElementView as ChannelShowExpandedShowCardView
import coil.Coil
import coil.request.ImageRequest
import coil.util.CoilUtils
import com.talronor.player.R.color as ColorIds
import com.talronor.player.R.drawable as DrawableIds

/**
 * channel is fixed for the presenter's lifetime and feeds both the highlight check and the
 * startover check.
 */
class ShowCardPresenter2(
    private val context: Context,
    private var listener: CardListener?,
    private var channel: Channel,
    private val compact: Boolean,
    private val currentOnly: Boolean
) : Presenter() {

    /**
     * Replaced by setExtras and read on each bind for bookmarks and recording state.
     */
    private var extras: Extras? = null

    /**
     * Invoked by ParentalControlService with the age decision for expanded cards.
     */
    private class LockVisibilityCallback(
        private val cardView: ChannelElementView
    ) : (Boolean) -> Unit {
        override fun invoke(allowed: Boolean) {
            cardView.lockImageView.visibility = if (allowed) View.GONE else View.VISIBLE
        }
    }

    /**
     * viewHolder must be non-null and item must be a Show, or the casts throw.
     */
    override fun onBindViewHolder(viewHolder: ViewHolder?, item: Any?) {
        val show = item as Show
        val cardView = if (compact) {
            viewHolder!!.view as ChannelShowCompactShowCardView
        } else {
            viewHolder!!.view as ChannelShowExpandedShowCardView
        }
        val profile = ProfileRepository.getInstance(context).getProfile()
        // A null profile and a null image URL both lead to the blank-image branch.
        val posterUrl = profile?.getShowImageUrl(show.id)

        if (posterUrl != null) {
            Coil.imageLoader(cardView.showImageView.context).enqueue(
                ImageRequest.Builder(cardView.showImageView.context)
                    .data(posterUrl)
                    .target(cardView.showImageView)
                    .error(DrawableIds.show_placeholder)
                    .build()
            )
        } else {
            // Clearing cancels a request from a previous bind, so another show's poster cannot
            // land in this recycled view.
            CoilUtils.clear(cardView.showImageView)
            cardView.showImageView.setImageDrawable(null)
        }

        // Compact cards check the age synchronously and set the title directly; expanded cards
        // wait for the service callback and use setTextSafe.
        if (compact) {
            cardView.lockImageView.visibility = if (ParentalControlRepository.obtain(context).isAgeAllowed(show.showAge)) {
                View.GONE
            } else {
                View.VISIBLE
            }
            cardView.titleTextView.text = show.title
        } else {
            ParentalControlService.getInstance().checkAuthorized(context, show.showAge, LockVisibilityCallback(cardView))
            cardView.titleTextView.setTextSafe(show.title)
        }

        // A null resource id means the show has no age icon.
        val ageResId = ShowFormatter.getAgeRatingResId(show)
        if (ageResId != null) {
            cardView.ageImageView.visibility = View.VISIBLE
            cardView.ageImageView.setImageResource(ageResId)
        } else {
            cardView.ageImageView.visibility = View.GONE
        }

        cardView.descriptionTextView.setTextSafe(show.showShortDescription ?: "")

        val currentBookmark = show.getBookmarkInSeconds(extras?.bookmarks)
        val progressPercent = ShowFormatter.getProgressPercent(context, show, currentBookmark)
        // A progress of 30, for example, shows the bar at 30; a progress of 0 still shows the bar
        // for a current show and hides it otherwise.
        if (progressPercent != 0) {
            cardView.evolutionProgressBar.visibility = View.VISIBLE
            cardView.evolutionProgressBar.progress = progressPercent
        } else {
            cardView.evolutionProgressBar.visibility = if (show.isCurrent()) View.VISIBLE else View.GONE
        }

        cardView.startTimeTextView.setTextSafe(show.showStartTimeFormatted)

        val seasonEpisode = ShowFormatter.formatSeasonEpisode(context, show)
        cardView.subtitleTextView.setTextSafe(seasonEpisode ?: "")

        // Resource 0 removes the background for shows that are not current.
        cardView.startTimeTextView.setBackgroundResource(
            if (show.isCurrent()) DrawableIds.current_show_time_background else 0
        )

        cardView.durationTextView.setTextSafe(ShowFormatter.formatDuration(context, show.duration))

        val isRecorded = show !is ShowSerie && extras?.isRecorded(show) == true
        cardView.recIndicatorImageView.visibility = if (isRecorded) View.VISIBLE else View.GONE

        // The overlay marks shows that have not started yet.
        cardView.futureOverlayView.visibility = if (show.isStarted()) View.GONE else View.VISIBLE

        if (!compact) {
            (cardView as ChannelShowExpandedShowCardView).liveTextView.visibility =
                if (show.isCurrent()) View.VISIBLE else View.GONE
        }

        // When isHighlighted returns true, every text colour below uses textHighlighted; the start
        // time of a current show uses textCurrent instead.
        val isExpired = CommonUtils.isHighlighted(context, currentOnly, show, channel)
        val colorNormal = ContextCompat.getColor(context, if (isExpired) ColorIds.textHighlighted else ColorIds.textRegular)

        cardView.startTimeTextView.setTextColor(
            if (show.isCurrent()) ContextCompat.getColor(context, ColorIds.textCurrent) else colorNormal
        )
        cardView.titleTextView.setTextColor(colorNormal)
        // Titles here are always selected, while EventCardPresenter selects them only while
        // focused.
        cardView.titleTextView.isSelected = true
        cardView.subtitleTextView.setTextColor(colorNormal)
        cardView.durationTextView.setTextColor(colorNormal)
        cardView.descriptionTextView.setTextColor(colorNormal)

        cardView.replayIndicatorImageView.visibility =
            if (show.isStartoverable(context, channel)) View.VISIBLE else View.GONE

        cardView.setOnClickListener { listener?.onShowClick(it, show) }
        cardView.setOnLongClickListener { listener?.onShowLongClick(it, show); true }

        // Only expanded cards get a focus listener; focus gain starts a preview in previewLayout,
        // focus loss removes it, and the listener is notified after PipService in both cases.
        if (!compact) {
            cardView.setOnFocusChangeListener { v, hasFocus ->
                if (hasFocus) {
                    PipService.getInstance().onFocusGained(context, cardView, cardView.previewLayout, show)
                } else {
                    PipService.getInstance().removePipView(cardView.previewLayout)
                }
                listener?.onShowFocusChange(v, show, hasFocus)
            }
        }
    }

    /**
     * Only the expanded card gets the card background and is made focusable; compact cards keep
     * the view's defaults.
     */
    override fun onCreateViewHolder(parent: ViewGroup?): ViewHolder {
        val holder = if (compact) {
            ViewHolder(ChannelShowCompactShowCardView(context))
        } else {
            val cardView = ViewHolder(ChannelShowExpandedShowCardView(context))
            cardView.view.background = ContextCompat.getDrawable(context, DrawableIds.card_background)
            cardView.view.isFocusable = true
            cardView
        }
        return holder
    }

    override fun onUnbindViewHolder(viewHolder: ViewHolder?) {
    }

    /**
     * Only later binds see the new value; cards already bound are not refreshed.
     */
    fun setExtras(extras: Extras?) {
        this.extras = extras
    }
}
