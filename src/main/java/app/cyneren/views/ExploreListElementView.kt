/*
 * Builds an explore tile in code. Its layout is inflated into itself, and the root is rounded and
 * clipped using cached dimensions. The root can be stretched to full width, and the background,
 * title and more views are exposed for callers to fill.
 */
package app.cyneren.views

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.talronor.player.R.id as ResourceIds
import com.talronor.player.R.layout as ResourceLayouts
import app.util.DimensionCache
import app.util.RoundedOutlineProvider

/**
 * Lint's constructor check is silenced because the extra flag means this view can only be created
 * in code, not from XML.
 */
@SuppressLint("ViewConstructor")
class ExploreListElementView(context: Context, widthFill: Boolean) : ConstraintLayout(context) {

    var backgroundImageView: ImageView
    var titleTextView: AppCompatTextView
    var moreTextView: AppCompatTextView

    init {
        inflate(context, ResourceLayouts.explore_list_element,this)
        val rootLayout = findViewById<View>(ResourceIds.listElementRoot)
        val dimensions = DimensionCache.getInstance(context)
        val outlineProvider = RoundedOutlineProvider(dimensions.iconSize,
            insetX = dimensions.barHeight, insetY = dimensions.barHeight)
        rootLayout.outlineProvider = outlineProvider
        rootLayout.clipToOutline = true
        // The width is edited in place before the first layout pass, and when the flag is false
        // the width from the layout file is kept.
        if(widthFill)
            rootLayout.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        backgroundImageView = findViewById(ResourceIds.exploreListBackground)
        titleTextView  = findViewById(ResourceIds.exploreListTitle)
        moreTextView  = findViewById(ResourceIds.showListMore)
    }
}
