/*
 * Builds the views of a home-screen row inside a ConstraintLayout: an icon, a title beside it, a
 * see-all label and a horizontal card grid. It also builds the Leanback presenter that fills the
 * grid for a row type code. Dimensions are read once from resources when the factory is built and
 * reused for every view. Each creator gives its view a new id, and those ids are what the other
 * creators take as constraint anchors. An anchor view therefore has to be created before any view
 * that refers to it.
 */
package app.util

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.leanback.widget.HorizontalGridView
import androidx.core.content.ContextCompat
import androidx.leanback.widget.Presenter
import app.listeners.CardListener
import app.presenters.ChannelCardPresenter
import app.presenters.EventCardPresenter
import app.presenters.LiveShowCardPresenter
import app.presenters.PeoplePresenter
import app.presenters.ShowCardPresenter
import app.presenters.ShowExploreCategoryPresenter
import app.presenters.ShowPresenter
import app.presenters.WatchNextShowCardPresenter
import com.talronor.player.R

class HomeRowFactory(private val context: Context) {

    /**
     * Skips 100 values of View.generateViewId before taking the next one, so each call uses up 101
     * ids from the process-wide counter.
     */
    private fun generateUniqueViewId(): Int {
        for (i in 0 until 100) {
            View.generateViewId() // force l'incrément interne
        }
        return View.generateViewId()
    }

    /**
     * getDimension returns pixels as a Float, and these layout values are truncated to Int, e.g.
     * 12.75 px becomes 12.
     */
    private val horizontalMargin = context.resources.getDimension(R.dimen.home_horizontal_margin).toInt()
    private val textHorizontalPadding = context.resources.getDimension(R.dimen.home_textview_horizontal_padding).toInt()
    private val cardPadding = context.resources.getDimension(R.dimen.card_padding_width).toInt()
    private val iconSize = context.resources.getDimension(R.dimen.home_icon_size).toInt()
    private val verticalMargin = context.resources.getDimension(R.dimen.home_vertical_margin).toInt()
    private val hgvTopMargin = context.resources.getDimension(R.dimen.home_hgv_top_margin).toInt()
    /**
     * The text sizes stay Float because they are applied in raw pixels through COMPLEX_UNIT_PX.
     */
    private val textNormalSize = context.resources.getDimension(R.dimen.text_normal)
    private val textSmallSize = context.resources.getDimension(R.dimen.text_small)
    private val channelCardHeight = context.resources.getDimension(R.dimen.card_channel_height).toInt()
    private val peopleCardHeight = context.resources.getDimension(R.dimen.card_people_height).toInt()
    private val exploreCardHeight = context.resources.getDimension(R.dimen.card_explore_height).toInt()
    private val standardCardHeight = context.resources.getDimension(R.dimen.card_standard_height).toInt()

    // type : identifiant interne de la rangée de l'accueil
    fun createPresenter(context: Context, type: Int, listener: CardListener): Presenter {
        // Maps a row type code to its card presenter, using the context argument rather than the
        // factory's own. Codes not listed fall back to LiveShowCardPresenter, the same as 101 and
        // 114. For example, 107 gets a live-show presenter here even though createGridRow gives it
        // the channel height.
        return when (type) {
            101, 114 -> {
                LiveShowCardPresenter(context, listener)
            }

            102 -> {
                ChannelCardPresenter(context, listener)
            }

            111 -> {
                PeoplePresenter(context, listener)
            }

            106 -> {
                EventCardPresenter(context, listener)
            }

            103, 113 -> {
                val presenter = ShowCardPresenter(context, listener)
                // Codes 103 and 113 (ShowCardPresenter) and 105 and 110 (ShowPresenter) set
                // layoutMode to 2. Every other presenter keeps its default.
                presenter.layoutMode = 2
                presenter
            }

            105, 110 -> {
                val presenter = ShowPresenter(context, listener)
                presenter.layoutMode = 2
                presenter
            }

            104 -> {
                WatchNextShowCardPresenter(context, listener)
            }

            115 -> {
                ShowExploreCategoryPresenter(context, listener)
            }

            else -> {
                LiveShowCardPresenter(context, listener)
            }
        }
    }

    /**
     * Creates a square icon of iconSize on the parent's start edge, inset by horizontalMargin plus
     * half of cardPadding, e.g. 48 + 20/2 = 58 px. A null drawable makes it GONE, but its id and
     * constraints are still set, so other views can still anchor to it.
     */
    fun createIcon(id: Int?, drawable: Drawable?): ImageView {
        return AppCompatImageView(context).apply {
            setId(generateUniqueViewId())
            scaleType = ImageView.ScaleType.CENTER_INSIDE
            if (drawable != null) {
                visibility = View.VISIBLE
                setImageDrawable(drawable)
            }
            else {
                visibility = View.GONE
            }

            val layoutParams = ConstraintLayout.LayoutParams(iconSize, iconSize)
            // With an id, the icon sits below that view with verticalMargin above it. With null,
            // it is pinned to the parent's top with no top margin.
            layoutParams.setMargins(horizontalMargin + cardPadding / 2, if (id == null) 0 else verticalMargin, 0, 0)
            // 0 = parent
            layoutParams.startToStart = 0
            if (id != null) {
                layoutParams.topToBottom = id
            }
            else {
                layoutParams.topToTop = 0
            }
            setLayoutParams(layoutParams)
        }
    }

    /**
     * Builds the card strip, stretched between the parent's start and end (width 0 means match
     * constraints) and placed below the view with id constraintStart. The height comes from the
     * row type: 102 and 107 use the channel card height, 111 the people height, 115 the explore
     * height and every other code the standard height.
     */
    fun createGridRow(type: Int, constraintStart: Int): HorizontalGridView {
        return HorizontalGridView(context).apply {
            setId(generateUniqueViewId())
            // Children and padding are not clipped, so anything a card draws past the grid's
            // bounds stays visible.
            clipChildren = false
            clipToPadding = false
            windowAlignment = HorizontalGridView.WINDOW_ALIGN_BOTH_EDGE
            horizontalSpacing = cardPadding
            // The grid's own size does not depend on its adapter contents, since the height is
            // fixed above.
            setHasFixedSize(true)

            val hgvHeight = when (type) {
                102, 107 -> {
                    channelCardHeight
                }

                111 -> {
                    peopleCardHeight
                }

                115 -> {
                    exploreCardHeight
                }

                else -> {
                    standardCardHeight
                }
            }

            // largeur 0 = contrainte, 0 = parent
            val layoutParams = ConstraintLayout.LayoutParams(0, hgvHeight)
            layoutParams.endToEnd = 0
            layoutParams.startToStart = 0
            layoutParams.topToBottom = constraintStart

            // The top padding of hgvTopMargin separates the cards from the anchor view. The side
            // padding insets the first and last cards by horizontalMargin.
            setPadding(horizontalMargin, hgvTopMargin, horizontalMargin, 0)

            setLayoutParams(layoutParams)
        }
    }

    /**
     * Places the title at the end of the view with id constraintBottomToTopOf, bottom-aligned with
     * it and stretched to the parent's end. Its text size is the normal size in pixels.
     */
    fun createTitle(constraintBottomToTopOf: Int, title: String): AppCompatTextView {
        return AppCompatTextView(context).apply {
            setId(generateUniqueViewId())
            setTextSize(TypedValue.COMPLEX_UNIT_PX, textNormalSize)

            val layoutParams = ConstraintLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT)
            layoutParams.setMargins(textHorizontalPadding, verticalMargin, 0, 0)
            layoutParams.startToEnd = constraintBottomToTopOf
            layoutParams.endToEnd = 0
            layoutParams.bottomToBottom = constraintBottomToTopOf
            setLayoutParams(layoutParams)

            setText(title)
        }
    }

    /**
     * Builds the see-all label at the parent's end: full parent height with bottom text gravity,
     * bottom-aligned with the view id, and an end padding of horizontalMargin that matches the
     * grid's side inset. It is made clickable, but no click listener is attached here.
     */
    fun createSeeAllButton(id: Int): AppCompatTextView {
        return AppCompatTextView(context).apply {
            setId(generateUniqueViewId())
            setTextSize(TypedValue.COMPLEX_UNIT_PX, textSmallSize)
            setTextColor(ContextCompat.getColor(context, R.color.gray_6))
            gravity = Gravity.BOTTOM
            isClickable = true
            setPadding(0, 0, horizontalMargin, 0)

            val layoutParams = ConstraintLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT)
            layoutParams.endToEnd = 0
            layoutParams.bottomToBottom = id
            setLayoutParams(layoutParams)

            setText(context.getString(R.string.home_see_all))
        }
    }
}
