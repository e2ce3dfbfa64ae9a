package app.cyneren.views

import android.content.Context
import androidx.constraintlayout.widget.ConstraintLayout
import app.res.ResourceIds
import app.res.ResourceLayouts
import app.util.DimensionCache
import app.util.RoundedOutlineProvider

class ChannelElementPlainView(context: Context): ChannelElementView(context) {

    init {
        inflateElementLayout(ResourceLayouts.channelListElement, this)
        // Fetched again because the base keeps its root private. The rounded provider replaces the
        // outline the base already clips to.
        val rootLayout = findViewById<ConstraintLayout>(ResourceIds.channelListRoot)
        val dimensions = DimensionCache.getInstance(context)
        val outlineProvider = RoundedOutlineProvider(dimensions.iconSize,
            horizontalInset = dimensions.barHeight, verticalInset = dimensions.barHeight)
        rootLayout.outlineProvider = outlineProvider
        rootLayout.clipToOutline = true
    }
}
