/*
 * Groups the views, adapter and presenter of one home feed row so the row can be torn down in one
 * call. Every field starts null and is filled by the caller.
 */
package ch.talronor.tv.entities.local

import android.widget.ImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.leanback.widget.HorizontalGridView
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.Presenter

/**
 * Holds the views of a home feed row: its icon, title, "see more" text and horizontal grid.
 *
 */
class HomeFeedLayout {
    var adapter: ArrayObjectAdapter? = null
    var presenter: Presenter? = null
    var iconImageView: ImageView? = null
    var titleTextView: AppCompatTextView? = null
    var seeMoreTextView: AppCompatTextView? = null
    var horizontalGridView: HorizontalGridView? = null

    /**
     * Detaches only the four views; adapter and presenter are left as they are. The fields still
     * reference the detached views after this call.
     */
    fun removeView(homeConstraintLayout: ConstraintLayout) {
        homeConstraintLayout.removeView(titleTextView)
        homeConstraintLayout.removeView(seeMoreTextView)
        homeConstraintLayout.removeView(iconImageView)
        homeConstraintLayout.removeView(horizontalGridView)
    }
}
