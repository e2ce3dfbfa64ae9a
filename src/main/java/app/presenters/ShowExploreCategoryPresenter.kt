/*
 * Binds explore categories into ExploreListElementView cards. A ShowMore item shows only a count
 * of further items. Any other show gets a background image, resolved from the current profile by
 * the show's id, plus its category name. A SHOW_FAKE_LOADING id instead clears the card and
 * returns early. Clicks and focus changes go to the optional listener, and focus also raises the
 * card's parent.
 */
package app.presenters

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.core.view.ancestors
import androidx.leanback.widget.Presenter
import app.listeners.CardListener
import app.profile.ProfileRepository
import app.cyneren.views.ExploreListElementView
import app.util.applyElevation
import app.util.setForegroundHighlight
import app.util.setTextSafe
import ch.talronor.tv.entities.remote.Show
import ch.talronor.tv.entities.remote.ShowExploreCategory
import ch.talronor.tv.entities.remote.ShowMore
import coil.Coil
import coil.request.ImageRequest
import coil.util.CoilUtils
import com.talronor.player.R.drawable as DrawableIds
import com.talronor.player.R.string as RecordingStringIds

class ShowExploreCategoryPresenter(
    private val context: Context,
    private var listener: CardListener?,
    private val showTitle: Boolean = false,
    private val showSubtitle: Boolean = false
) : Presenter() {

    override fun onCreateViewHolder(parent: ViewGroup?): ViewHolder {
        val viewHolder = ViewHolder(ExploreListElementView(context, showTitle))
        // The showSubtitle flag is passed here in the position where the other presenters pass
        // their leanback flag.
        viewHolder.setForegroundHighlight(context, showSubtitle)

        return viewHolder
    }

    override fun onBindViewHolder(
        viewHolder: ViewHolder,
        item: Any?
    ) {
        val show = item as Show

        val view = viewHolder.view as ExploreListElementView

        // A loading placeholder clears the image, title and listeners left by a previous item, and
        // the early return skips attaching the click and focus listeners below.
        if (show.id == "SHOW_FAKE_LOADING") {
            // Pending Coil work for the image view is cleared first, so a late load cannot fill
            // the view after the clear below.
            CoilUtils.clear(view.backgroundImageView)
            view.backgroundImageView.setImageDrawable(null)
            view.titleTextView.text = ""
            view.setOnClickListener(null)
            view.setOnFocusChangeListener(null)
            return
        }

        if (show is ShowMore) {
            view.backgroundImageView.visibility = View.GONE
            view.moreTextView.visibility = View.VISIBLE
            // Image and title are hidden rather than cleared, since the count is the only content.
            view.moreTextView.text = context.getString(RecordingStringIds.more_items_count, show.nbItems)
            view.titleTextView.visibility = View.GONE
        } else {
            view.backgroundImageView.visibility = View.VISIBLE
            view.moreTextView.visibility = View.GONE
            view.titleTextView.visibility = View.VISIBLE

            // A missing profile gives a null URL, which Coil treats as a failed request, so the
            // error drawable set below is shown.
            val imageUrl = ProfileRepository.getInstance(context)
                .getProfile()?.getCategoryImageUrl(show.id)

            val backgroundImageView = view.backgroundImageView
            val imageLoader = Coil.imageLoader(backgroundImageView.context)
            val request = ImageRequest.Builder(backgroundImageView.context)
                .data(imageUrl)
                .target(backgroundImageView)
            request.error(DrawableIds.default_category_image)
            imageLoader.enqueue(request.build())

            // Any show that is not ShowMore must be a ShowExploreCategory at this point, or this
            // cast throws.
            val showCat = show as ShowExploreCategory

            view.titleTextView.setTextSafe(showCat.name)
        }

        view.setOnClickListener { v ->
            if (show.id != "SHOW_FAKE_LOADING")
                listener?.onShowClick(v, show)
        }

        view.setOnFocusChangeListener { v, hasFocus ->
            listener?.onShowFocusChange(v, show, hasFocus)

            // the elevation is applied to the card's direct parent
            (view.ancestors.first() as View).applyElevation(hasFocus, false)
        }
    }

    override fun onUnbindViewHolder(viewHolder: ViewHolder?) {}
}
