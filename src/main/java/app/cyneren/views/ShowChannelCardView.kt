/*
 * Builds a show-channel card in code. Its layout is inflated into itself, and the root gets a
 * rounded, clipped outline sized from cached dimensions and can be stretched to full width. The
 * background, logo and more views are then looked up and kept for callers to fill.
 */
package app.cyneren.views

import android.annotation.SuppressLint
import android.content.Context
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.talronor.player.R.id as ResourceIds
import com.talronor.player.R.layout as ResourceLayouts
import app.util.DimensionCache
import app.util.RoundedOutlineProvider

@SuppressLint("ViewConstructor")
class ShowChannelCardView(context: Context, widthFill: Boolean) : ConstraintLayout(context) {

    var backgroundImageView: ImageView
    var logoImageView: ImageView
    var moreTextView: AppCompatTextView

    init {
        inflate(context, ResourceLayouts.show_channel_list_element,this)
        val rootLayout = findViewById<ConstraintLayout>(ResourceIds.listElementRoot)
        val dimensions = DimensionCache.getInstance(context)
        val outlineProvider = RoundedOutlineProvider(dimensions.iconSize,
            insetX = dimensions.barHeight, insetY = dimensions.barHeight)
        rootLayout.outlineProvider = outlineProvider
        rootLayout.clipToOutline = true
        // The width is edited in place during construction, before any layout pass, and when
        // widthFill is false the layout's own width is kept.
        if(widthFill)
            rootLayout.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        backgroundImageView = findViewById(ResourceIds.showChannelListBackground)
        logoImageView = findViewById(ResourceIds.showChannelListLogo)
        // This uses the same more-label id as the other list elements, so each of those layouts
        // must define a view with it.
        moreTextView  = findViewById(ResourceIds.showListMore)
    }
}
