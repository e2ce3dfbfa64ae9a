/*
 * Describes one dashboard row, built only through Builder because the constructor is private. The
 * builder collects an optional title, logo, presenter, adapter and position for a fixed feedId,
 * and build() passes them to a new Dashboard. Afterwards only position and horizontalGridView can
 * change; the grid view starts null and must be attached by the caller.
 */
package ch.talronor.tv.entities.local

import android.graphics.drawable.Drawable
import androidx.leanback.widget.HorizontalGridView
import androidx.leanback.widget.ItemBridgeAdapter
import androidx.leanback.widget.Presenter

/**
 * A home feed has a title, an icon and a list (grid) and is included in the home dashboard.
 *
 */
class Dashboard private constructor(val feedId: Int, val title: String?,
                                    val logo: Drawable?, val presenter: Presenter?, val adapter: ItemBridgeAdapter?,
                                    var position: Int?) {

    var horizontalGridView: HorizontalGridView? = null

    class Builder(val feedId: Int) {
        private var title: String? = null
        private var logo: Drawable? = null
        private var presenter: Presenter? = null
        private var adapter: ItemBridgeAdapter? = null
        private var position: Int? = null

        fun setTitle(title: String?): Builder {
            this.title = title
            return this
        }

        fun setLogo(logo: Drawable?): Builder {
            this.logo = logo
            return this
        }

        fun setPresenter(presenter: Presenter?): Builder {
            this.presenter = presenter
            return this
        }

        fun setAdapter(adapter: ItemBridgeAdapter): Builder {
            this.adapter = adapter
            return this
        }

        fun setPosition(integer: Int?): Builder {
            // A position of -1 counts as unset and is stored as null, so a built Dashboard never
            // holds -1. Other values, including null, pass through unchanged.
            position = if (integer != null && integer == -1) null else integer
            return this
        }

        /**
         * Each call returns a new Dashboard that references the same logo, presenter and adapter
         * instances held by the builder.
         */
        fun build(): Dashboard {
            return Dashboard(feedId, title, logo, presenter, adapter, position)
        }
    }

}
