/*
 * Binds Show items into event cards for a Leanback row. The constructor blocks once to load a
 * channel map keyed by EPG id. Each bind then takes one of three paths: the SHOW_FAKE_LOADING
 * placeholder, a ShowMore tile with an item count, or a full ShowEvent card with channel logo,
 * progress, recording marker, team or genre logos and language flag. Card views are recycled, so
 * the two short paths hide the event-only views through hideEventDetails and the event path
 * switches them back on. Bookmark and recording state come from extras, which setExtras must
 * supply before a bind for it to show.
 */
package app.presenters

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.core.view.ancestors
import androidx.leanback.widget.Presenter
import app.channel.ChannelRepository
import app.listeners.CardListener
import app.repository.ParentalControlRepository
import app.services.ParentalControlService
import app.util.CommonUtils
import app.util.ShowFormatter
import app.util.applyElevation
import app.util.setForegroundHighlight
import app.util.setTextSafe
import ch.talronor.tv.entities.remote.Channel
import ch.talronor.tv.entities.remote.Extras
import ch.talronor.tv.entities.remote.Show
import ch.talronor.tv.entities.remote.ShowEvent
import ch.talronor.tv.entities.remote.ShowMore
import ch.talronor.tv.entities.remote.ShowSerie
import app.cyneren.views.ShowListElementView as EventCardView
import coil.Coil
import coil.request.ImageRequest
import coil.util.CoilUtils
import kotlinx.coroutines.runBlocking
import com.talronor.player.R.drawable as DrawableIds
import com.talronor.player.R.string as RecordingStringIds

/**
 * compact is passed to every card view this presenter creates; profileLock selects the synchronous
 * parental check, unsized team logos, and is passed to the foreground highlight setup.
 */
class EventCardPresenter(
    val context: Context,
    private var listener: CardListener?,
    private val compact: Boolean = false,
    private val profileLock: Boolean = false
) : Presenter() {

    /**
     * Read on every bind and replaced as a whole by setExtras, so cards already bound keep their
     * old bookmark and recording state until they are bound again.
     */
    private var extras: Extras? = null

    /**
     * Assigned only in init, so a channel missing from the map at construction shows the buy icon
     * for this presenter's whole lifetime.
     */
    private var channelsMap: Map<String, Channel>?

    private class EventLockVisibilityCallback(
        private val cardView: EventCardView
    ) : (Boolean) -> Unit {
        override fun invoke(allowed: Boolean) {
            cardView.lockImageView.visibility = if (allowed) View.GONE else View.VISIBLE
        }
    }

    init {
        // runBlocking holds the constructing thread until the repository returns the map.
        channelsMap = runBlocking {
            ChannelRepository.getInstance(context).channelsByEpgMap
        }
    }

    /**
     * item is cast to Show, so any other type, or null, throws.
     */
    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any?) {
        val show = item as Show
        val cardView = viewHolder.view as EventCardView

        // Listeners are attached before the early returns, so placeholder and ShowMore cards also
        // report long clicks and focus changes.
        cardView.setOnClickListener { listener?.onShowClick(it, show) }
        cardView.setOnLongClickListener { listener?.onShowLongClick(it, show); true }
        // The focus handler expects the card to be attached, because ancestors.first() throws on a
        // view with no parent.
        cardView.setOnFocusChangeListener { v, hasFocus ->
            listener?.onShowFocusChange(v, show, hasFocus)
            cardView.titleTextView.isSelected = hasFocus
            // Elevation is applied to the card's parent view
            (cardView.ancestors.first() as View).applyElevation(hasFocus)
        }

        // The loading placeholder gets a no-op click listener and a placeholder image, and every
        // other view is hidden; the long-click and focus listeners set above stay in place.
        if (show.id == "SHOW_FAKE_LOADING") {
            cardView.setOnClickListener { }
            // Clearing cancels any request left from a previous bind, so it cannot overwrite the
            // placeholder image later.
            CoilUtils.clear(cardView.showImageView)
            cardView.showImageView.visibility = View.VISIBLE
            cardView.showImageView.setImageResource(DrawableIds.show_placeholder)
            hideEventDetails(cardView)
            cardView.moreTextView.visibility = View.GONE
            return
        }

        if (show is ShowMore) {
            // Cancel any pending image request before showing the static image
            CoilUtils.clear(cardView.showImageView)
            cardView.showImageView.setImageResource(DrawableIds.more_background)
            hideEventDetails(cardView)
            cardView.futureOverlayView.visibility = View.GONE
            cardView.moreTextView.visibility = View.VISIBLE
            cardView.moreTextView.text = context.getString(RecordingStringIds.more_items_count, (show as ShowMore).nbItems)
            return
        }

        // With profileLock the age is checked synchronously against ParentalControlRepository;
        // otherwise the lock's visibility is set only when the service invokes the callback.
        if (profileLock) {
            cardView.lockImageView.visibility = if (ParentalControlRepository.obtain(context).isAgeAllowed(show.showAge)) {
                View.GONE
            } else {
                View.VISIBLE
            }
        } else {
            ParentalControlService.getInstance().checkAuthorized(context, show.showAge, EventLockVisibilityCallback(cardView))
        }
        // These restore views that the placeholder and ShowMore paths hid on an earlier bind of
        // this recycled view.
        cardView.moreTextView.visibility = View.GONE
        cardView.showImageView.visibility = View.VISIBLE
        cardView.titleTextView.visibility = View.VISIBLE
        cardView.subtitleTextView.visibility = View.VISIBLE
        cardView.languageImageView.visibility = View.VISIBLE
        cardView.channelImageView.visibility = View.VISIBLE

        // Any Show that reaches this point without being a ShowEvent throws ClassCastException.
        val event = show as ShowEvent

        val channelLogoUrl = CommonUtils.getChannelImageUrl(context, event.channelEpg, false)
        if (channelLogoUrl != null) {
            Coil.imageLoader(cardView.channelImageView.context).enqueue(
                ImageRequest.Builder(cardView.channelImageView.context)
                    .data(channelLogoUrl)
                    .target(cardView.channelImageView)
                    .build()
            )
        }

        // The buy icon shows when the event's EPG id has no entry in channelsMap, and also when
        // the map itself is null.
        val hasChannel = channelsMap?.get(event.channelEpg) != null
        cardView.buyImageView.visibility = if (hasChannel) View.GONE else View.VISIBLE

        cardView.titleTextView.setTextSafe(event.title)

        val showBookmark = event.getBookmarkInSeconds(extras?.bookmarks)
        val progressPercent = ShowFormatter.getProgressPercent(context, show, showBookmark)
        // A progress of 0 hides the bar; a progress of 45, for example, shows it filled to 45.
        if (progressPercent != 0) {
            cardView.evolutionProgressBar.visibility = View.VISIBLE
            cardView.evolutionProgressBar.progress = progressPercent
        } else {
            cardView.evolutionProgressBar.visibility = View.GONE
        }

        cardView.subtitleTextView.setTextSafe(event.showDateTimeFormatted)

        // Series never get the recording marker, and a null extras counts as not recorded.
        val isRecorded = show !is ShowSerie && extras?.isRecorded(show) == true
        cardView.recIndicatorImageView.visibility = if (isRecorded) View.VISIBLE else View.GONE

        Coil.imageLoader(cardView.showImageView.context).enqueue(
            ImageRequest.Builder(cardView.showImageView.context)
                .data(event.eventBackground)
                .target(cardView.showImageView)
                .build()
        )

        // Both team logos must be present; a host logo with a null vs logo falls back to the genre
        // layout.
        val hasTeams = event.eventTeamVsLogo != null && event.eventTeamHostLogo != null
        if (!hasTeams) {
            cardView.teamHostImageView.visibility = View.GONE
            cardView.vsImageView.visibility = View.GONE
            cardView.teamVsImageView.visibility = View.GONE
            cardView.genreImageView.visibility = View.VISIBLE

            // The league logo takes precedence over the genre logo when both exist.
            val logoUrl = event.eventLeagueLogo ?: event.eventGenreLogo

            Coil.imageLoader(cardView.genreImageView.context).enqueue(
                ImageRequest.Builder(cardView.genreImageView.context)
                    .data(logoUrl)
                    .target(cardView.genreImageView)
                    .build()
            )
        } else {
            cardView.teamHostImageView.visibility = View.VISIBLE
            cardView.vsImageView.visibility = View.VISIBLE
            cardView.teamVsImageView.visibility = View.VISIBLE
            cardView.genreImageView.visibility = View.GONE

            // With profileLock the logos load at Coil's default size; otherwise size(250) asks
            // Coil for a 250 by 250 pixel decode.
            if (profileLock) {
                Coil.imageLoader(cardView.teamHostImageView.context).enqueue(
                    ImageRequest.Builder(cardView.teamHostImageView.context)
                        .data(event.eventTeamHostLogo)
                        .target(cardView.teamHostImageView)
                        .build()
                )
                Coil.imageLoader(cardView.teamVsImageView.context).enqueue(
                    ImageRequest.Builder(cardView.teamVsImageView.context)
                        .data(event.eventTeamVsLogo)
                        .target(cardView.teamVsImageView)
                        .build()
                )
            } else {
                Coil.imageLoader(cardView.teamHostImageView.context).enqueue(
                    ImageRequest.Builder(cardView.teamHostImageView.context)
                        .data(event.eventTeamHostLogo)
                        .target(cardView.teamHostImageView)
                        .size(250)
                        .build()
                )
                Coil.imageLoader(cardView.teamVsImageView.context).enqueue(
                    ImageRequest.Builder(cardView.teamVsImageView.context)
                        .data(event.eventTeamVsLogo)
                        .target(cardView.teamVsImageView)
                        .size(250)
                        .build()
                )
            }
        }

        val languageResId = ShowFormatter.getLanguageResId(event)
        // A resource id of 0 means there is no language flag, so the view is hidden.
        if (languageResId != 0) {
            cardView.languageImageView.visibility = View.VISIBLE
            cardView.languageImageView.setImageResource(languageResId)
        } else {
            cardView.languageImageView.visibility = View.GONE
        }
    }

    /**
     * Used by the placeholder and ShowMore paths; showImageView, moreTextView and
     * futureOverlayView are left for the caller to set.
     */
    private fun hideEventDetails(cardView: EventCardView) {
        cardView.evolutionProgressBar.visibility = View.GONE
        cardView.titleTextView.visibility = View.GONE
        cardView.subtitleTextView.visibility = View.GONE
        cardView.vsImageView.visibility = View.GONE
        cardView.teamVsImageView.visibility = View.GONE
        cardView.teamHostImageView.visibility = View.GONE
        cardView.recIndicatorImageView.visibility = View.GONE
        cardView.languageImageView.visibility = View.GONE
        cardView.genreImageView.visibility = View.GONE
        cardView.channelImageView.visibility = View.GONE
        cardView.buyImageView.visibility = View.GONE
        cardView.lockImageView.visibility = View.GONE
    }

    /**
     * parent is not used; the card is built from the presenter's own context.
     */
    override fun onCreateViewHolder(parent: ViewGroup?): ViewHolder {
        val holder = ViewHolder(EventCardView(context, compact))
        holder.setForegroundHighlight(context, profileLock)
        return holder
    }

    /**
     * Nothing is released on unbind; the next bind replaces the listeners and image requests.
     */
    override fun onUnbindViewHolder(viewHolder: ViewHolder?) {}

    /**
     * Only later binds see the new value; cards already on screen are not refreshed.
     */
    fun setExtras(extras: Extras?) {
        this.extras = extras
    }
}
