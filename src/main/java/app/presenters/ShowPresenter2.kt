package app.presenters

import android.content.Context
import android.view.ViewGroup
import app.cyneren.views.ShowCardView
import app.cyneren.views.ShowSeriesListElement
import app.listeners.CardListener
import app.util.setTextSafe
import ch.talronor.tv.entities.remote.Show
import ch.talronor.tv.entities.remote.ShowMore

/**
 * Series card of ShowPresenter for the explore grids: isSquarePoster makes the poster as high as it
 * is wide, and hasDesc shows the short description in place of the subtitle.
 */
class ShowPresenter2(
    context: Context,
    listener: CardListener,
    private val isSquarePoster: Boolean = false,
    private val hasDesc: Boolean = false
) : ShowPresenter(context, listener) {

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        val viewHolder = super.onCreateViewHolder(parent)
        if (isSquarePoster) {
            val showImageView = (viewHolder.view as ShowCardView).showImageView
            showImageView.layoutParams.height = showImageView.layoutParams.width
        }
        return viewHolder
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any) {
        super.onBindViewHolder(viewHolder, item)
        val show = item as Show
        if (hasDesc && show !is ShowMore && show.id != "SHOW_FAKE_LOADING") {
            (viewHolder.view as ShowSeriesListElement).subtitleTextView.setTextSafe(show.showShortDescription ?: "")
        }
    }
}
