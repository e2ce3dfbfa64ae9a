/*
 * Inflates the shared channel row layout through the base class, then gives its root a rounded
 * outline sized from cached dimensions.
 */
package app.cyneren.views

import android.content.Context
import androidx.constraintlayout.widget.ConstraintLayout
import com.talronor.player.R.id as ResourceIds
import com.talronor.player.R.layout as ResourceLayouts
import app.util.DimensionCache
import app.util.RoundedOutlineProvider

class ChannelElementPlainView(context: Context): ChannelElementView(context) {

    init {
        inflateElementLayout(ResourceLayouts.channel_list_element, this)
        val rootLayout = findViewById<ConstraintLayout>(ResourceIds.channelListRoot)
        val dimensions = DimensionCache.getInstance(context)
        val outlineProvider = RoundedOutlineProvider(dimensions.iconSize,
            insetX = dimensions.barHeight, insetY = dimensions.barHeight)
        // The base class has already turned clipping on, so this outline is the shape the row's
        // children are cut to.
        rootLayout.outlineProvider = outlineProvider
        rootLayout.clipToOutline = true
    }
}
