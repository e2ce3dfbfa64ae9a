/*
 * Binds Show items to ShowChannelCardView cards and forwards user input on them to an optional
 * CardListener. Unless showPreview is set, the constructor loads a channel map keyed by EPG id,
 * and each bind looks up the show's channel there to pick a background color. Each bind clears
 * both images first, then handles one of three cases. Placeholder items stop early with their
 * listeners removed. ShowMore items get a count card, and other shows get a channel card with a
 * logo loaded through Coil. Click, long-click and focus listeners are set on every bind that is
 * not a placeholder, and the click handlers again filter out placeholder ids.
 */
package app.presenters

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.core.view.children
import androidx.leanback.widget.Presenter
import app.R
import app.channel.ChannelRepository
import app.listeners.CardListener
import app.cyneren.views.ShowChannelCardView
import app.util.CommonUtils
import app.util.applyElevation
import app.util.setForegroundHighlight
import ch.talronor.tv.entities.remote.Channel
import ch.talronor.tv.entities.remote.Show
import ch.talronor.tv.entities.remote.ShowMore
import coil.load
import coil.util.CoilUtils
import kotlinx.coroutines.runBlocking

/**
 * The listener is nullable, and every forwarding call uses a safe call, so a null listener
 * silently drops events.
 */
class ChannelCardPresenter(
    val context: Context,
    private var listener: CardListener?,
    private val compactMode: Boolean = false,
    private val showPreview: Boolean = false) : Presenter() {


    // load channels
    private var channelsMap = if(!showPreview) runBlocking { ChannelRepository.getInstance(context).channelsByEpgMap } else null

    /**
     * Every card uses the compactMode fixed at construction, and showPreview decides how the
     * foreground highlight is set up.
     */
    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        val channelCardView = ShowChannelCardView(context, compactMode)
        val viewHolder = ViewHolder(channelCardView)
        viewHolder.setForegroundHighlight(
            context, showPreview)
        return viewHolder
    }

    override fun onBindViewHolder(
        viewHolder: ViewHolder,
        item: Any
    ) {
        // The item must be a Show; any other type throws ClassCastException here.
        val show = item as Show
        val showChannelCardView = viewHolder.view as ShowChannelCardView
        // reset images
        showChannelCardView.backgroundImageView.setImageDrawable(null)
        showChannelCardView.logoImageView.setImageDrawable(null)

        // Placeholder items get cleared images and no listeners, so a recycled card no longer acts
        // for the show it held before.
        if (show.id == "SHOW_FAKE_LOADING") {
            showChannelCardView.setOnClickListener(null)
            showChannelCardView.setOnLongClickListener(null)
            showChannelCardView.setOnFocusChangeListener(null)
            return
        }

        // check if more
        if (show is ShowMore) {
            // A ShowMore card shows its item count over a fixed background, e.g. nbItems 12 is
            // formatted into more_items_count as 12.
            showChannelCardView.moreTextView.visibility = View.VISIBLE
            showChannelCardView.moreTextView.text =
                context.getString(R.string.more_items_count, (show as ShowMore).nbItems)
            // Clearing Coil first stops a load still pending from an earlier bind of this recycled
            // view from replacing the fixed background or refilling the logo.
            CoilUtils.clear(showChannelCardView.backgroundImageView)
            showChannelCardView.backgroundImageView.setImageResource(R.drawable.more_background)

            CoilUtils.clear(showChannelCardView.logoImageView)

        } else { // normal show
            // Hides the count text a recycled card may still show from an earlier ShowMore bind.
            showChannelCardView.moreTextView.visibility = View.GONE
            val c: Channel? = channelsMap?.get(show.channelEpg)
            // Without a map (preview mode) the color is always channel_background. With a map, a
            // show whose channel is missing (c is null) or whose mobilePlayable is not true gets
            // channel_background_disabled.
            val background = channelsMap?.let {
                if(c?.mobilePlayable == true) R.color.channel_background else R.color.channel_background_disabled
            } ?: R.color.channel_background

            showChannelCardView.backgroundImageView.setImageResource(background)

            // The logo is only loaded when a URL comes back; the logo image was already reset
            // above.
            val logoUrl =  CommonUtils.getChannelImageUrl(context, show.channelEpg, false)
            if (logoUrl != null) {
                showChannelCardView.logoImageView.load(logoUrl)
            } else {
                if (show.id == "SHOW_FAKE_LOADING") {
                    showChannelCardView.backgroundImageView.setImageResource(R.drawable.loading_background)
                } else {
                    showChannelCardView.logoImageView.setImageDrawable(null)
                }

            }
        }
        // set listener
        // click
        showChannelCardView.setOnClickListener { view: View -> handleClick(show, this, view) }
        // long click
        showChannelCardView.setOnLongClickListener { view: View ->
            handleLongClick(show, this, view)
        }
        // force highlight
        showChannelCardView.setOnFocusChangeListener { v: View, hasFocus: Boolean ->
            handleFocusChange(this, show, showChannelCardView, v, hasFocus)
        }
    }

    /**
     * Placeholder shows never reach the listener. The presenter argument is the presenter that set
     * the listener, because the lambdas pass this.
     */
    private fun handleClick(rawShow: Show, presenter: ChannelCardPresenter, view: View) {
        if (rawShow.id != "SHOW_FAKE_LOADING") {
            presenter.listener?.onShowClick(view, rawShow)
        }
    }

    /**
     * Returns true even for placeholders, so the long press is always consumed and does not also
     * count as a click.
     */
    private fun handleLongClick(rawShow: Show, presenter: ChannelCardPresenter, view: View): Boolean {
        if (rawShow.id != "SHOW_FAKE_LOADING") {
            presenter.listener?.onShowLongClick(view, rawShow)
        }
        return true
    }

    /**
     * Unlike the click handlers, this forwards focus changes for every show, then passes hasFocus
     * to applyElevation on the card's first child.
     */
    private fun handleFocusChange(presenter: ChannelCardPresenter,
        rawShow: Show, showChannelCardView: ShowChannelCardView, v: View, hasFocus: Boolean) {
        presenter.listener?.onShowFocusChange(v, rawShow, hasFocus)
        showChannelCardView.children.first().applyElevation(hasFocus, false)
    }

    /**
     * Listeners stay attached after unbinding and are only replaced on the next bind.
     */
    override fun onUnbindViewHolder(viewHolder: ViewHolder) {
        // nothing
    }
}
