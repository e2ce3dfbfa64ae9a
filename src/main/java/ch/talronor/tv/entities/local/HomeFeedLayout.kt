package ch.talronor.tv.entities.local

import android.widget.ImageView
import androidx.appcompat.widget.c0_2
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.leanback.widget.HorizontalGridView
import androidx.leanback.widget.a_2
import androidx.leanback.widget.w_2

/**
 * Holds the views of a home feed row: its icon, title, "see more" text and horizontal grid.
 *
 */
class HomeFeedLayout {
    /**
     * Every field is null until the caller assigns it.
     */
    var adapter: a_2? = null
    var presenter: w_2? = null
    var iconImageView: ImageView? = null
    var titleTextView: c0_2? = null
    var seeMoreTextView: c0_2? = null
    var horizontalGridView: HorizontalGridView? = null

    /**
     * Only detaches the four views from the layout. The adapter and presenter references are left
     * in place.
     */
    fun removeView(homeConstraintLayout: ConstraintLayout) {
        homeConstraintLayout.removeView(titleTextView)
        homeConstraintLayout.removeView(seeMoreTextView)
        homeConstraintLayout.removeView(iconImageView)
        homeConstraintLayout.removeView(horizontalGridView)
    }
}
