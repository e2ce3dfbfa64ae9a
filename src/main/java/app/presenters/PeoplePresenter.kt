/*
 * Binds Show items into PosterCardView cards for a row of people. A ShowMore item gets a fixed
 * image and a count of further items. A ShowPeople item gets the person's name, a circle-cropped
 * picture loaded with Coil, and a role icon tinted by favorite status. Click, long-click and focus
 * events go to the CardListener, and focus also toggles selection and card elevation. Items that
 * are neither type only get the listeners and a hidden more-count text.
 */
package app.presenters

import android.content.Context
import android.graphics.PorterDuff
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.leanback.widget.Presenter
import app.listeners.CardListener
import app.cyneren.views.PosterCardView
import app.repository.PeopleRepository
import app.util.ImageViewHelper
import app.util.applyElevation
import app.util.setTextSafe
import ch.talronor.tv.entities.remote.Show
import ch.talronor.tv.entities.remote.ShowMore
import ch.talronor.tv.entities.remote.ShowPeople
import coil.Coil
import coil.request.ImageRequest
import coil.transform.CircleCropTransformation
import com.talronor.player.R.color as ColorIds
import com.talronor.player.R.drawable as DrawableIds
import com.talronor.player.R.string as RecordingStringIds

class PeoplePresenter(
    private val context: Context,
    private var listener: CardListener,
    private val showName: Boolean = false
) : Presenter() {

    override fun onCreateViewHolder(parent: ViewGroup?): ViewHolder {
        return ViewHolder(PosterCardView(context))
    }

    override fun onBindViewHolder(
        viewHolder: ViewHolder,
        item: Any?
    ) {
        val show = item as Show

        val posterCardView = viewHolder.view as PosterCardView

        // Listeners are reassigned on each bind, so a recycled card reports the show it currently
        // holds.
        posterCardView.setOnClickListener { view ->
            listener.onShowClick(view, show)
        }

        posterCardView.setOnLongClickListener { view ->
            listener.onShowLongClick(view, show)

            // Returning true marks the long click as consumed.
            true
        }

        posterCardView.setOnFocusChangeListener { view, hasFocus ->
            posterCardView.isSelected = hasFocus

            listener.onShowFocusChange(view, show, hasFocus)

            posterCardView.cardView?.apply {
                applyElevation(hasFocus, false)
            }
        }

        if (show is ShowMore) {
            posterCardView.castingImageView?.apply {
                visibility = View.VISIBLE

                // The view is reset through ImageViewHelper before the fixed image is set, because
                // the same view also receives Coil loads for people.
                ImageViewHelper.reset(this)

                setImageResource(DrawableIds.more_people_image)
            }

            posterCardView.typeImageView?.visibility = View.GONE

            posterCardView.nameTextView?.text = ""

            posterCardView.moreTextView?.visibility = View.VISIBLE
            posterCardView.moreTextView?.text = context.getString(RecordingStringIds.more_items_count, show.nbItems)

            return
        } else
            posterCardView.moreTextView?.visibility = View.GONE

        if (show is ShowPeople) {
            posterCardView.nameTextView?.apply {
                setTextSafe(show.name)
            }

            // The checks run in order and the first match wins. For example, a function text
            // containing both Actor and Director gets the actor icon. No match, or a null
            // function, gives no icon.
            val drawable = when {
                show.function?.contains("Actor") == true -> DrawableIds.actor_icon
                show.function?.contains("Author") == true -> DrawableIds.author_icon
                show.function?.contains("Composer") == true -> DrawableIds.composer_icon
                show.function?.contains("Director") == true -> DrawableIds.director_icon
                show.function?.contains("Presenter") == true -> DrawableIds.presenter_icon
                else -> null
            }

            val url = show.getPictureUrl(context)

            posterCardView.castingImageView?.visibility = View.VISIBLE
            posterCardView.typeImageView?.visibility = View.VISIBLE

            posterCardView.castingImageView?.apply {
                val imageLoader = Coil.imageLoader(this.context)
                val request = ImageRequest.Builder(this.context)
                    .data(url)
                    .target(this)
                // The circle crop is added to the builder before build(), so every people picture
                // is drawn round.
                request.transformations(CircleCropTransformation())
                imageLoader.enqueue(request.build())
            }

            if (drawable != null) {
                posterCardView.typeImageView?.setImageResource(drawable)
            } else {
                // Clearing the icon explicitly keeps a recycled card from showing the previous
                // person's role.
                posterCardView.typeImageView?.setImageDrawable(null)
            }

            tintTypeIcon(posterCardView.typeImageView, show.name)
        }
    }

    override fun onUnbindViewHolder(viewHolder: ViewHolder?) {}

    /**
     * Favorite status is looked up by name through PeopleRepository on each bind. SRC_IN then
     * replaces the icon's colors with one flat tint while keeping its shape.
     */
    private fun tintTypeIcon(typeImageView: ImageView?, showName: String) {
        val peopleRepository = PeopleRepository.obtain(context)

        val colorRes =
            if (peopleRepository.isFavorite(showName)) ColorIds.favoritePeopleTint else ColorIds.defaultPeopleTint

        typeImageView?.setColorFilter(
            ContextCompat.getColor(
                context,
                colorRes
            ),
            PorterDuff.Mode.SRC_IN
        )
    }
}
