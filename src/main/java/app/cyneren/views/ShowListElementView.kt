/*
 * Builds a show tile in code. The layout is inflated into this view, and its root gets a rounded,
 * clipped outline sized from cached dimensions and may be stretched to full width. Then fifteen
 * child views are looked up and kept in properties for callers to fill.
 */
package app.cyneren.views

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.talronor.player.R.id as ResourceIds
import com.talronor.player.R.layout as ResourceLayouts
import app.util.DimensionCache
import app.util.RoundedOutlineProvider

/**
 * Lint is silenced because the extra widthFill argument rules out creation from XML, so build this
 * view in code.
 */
@SuppressLint("ViewConstructor")
class ShowListElementView(context: Context, widthFill: Boolean) : ConstraintLayout(context) {

    var showImageView: ImageView
    var lockImageView: ImageView
    var titleTextView: AppCompatTextView
    var evolutionProgressBar: ProgressBar
    var teamHostImageView: ImageView
    var vsImageView: ImageView
    var teamVsImageView: ImageView
    var genreImageView: ImageView
    var recIndicatorImageView: ImageView
    var subtitleTextView: AppCompatTextView
    var languageImageView: ImageView
    var buyImageView: ImageView
    var channelImageView: ImageView
    var moreTextView: AppCompatTextView
    var futureOverlayView: View

    init {
        inflate(context, ResourceLayouts.show_list_element,this)
        // All lookups below depend on the layout inflated just above, so that call must stay
        // first.
        val rootLayout = findViewById<ConstraintLayout>(ResourceIds.listElementRoot)
        val dimensions = DimensionCache.getInstance(context)
        val outlineProvider = RoundedOutlineProvider(dimensions.iconSize,
            insetX = dimensions.barHeight, insetY = dimensions.barHeight)
        rootLayout.outlineProvider = outlineProvider
        rootLayout.clipToOutline = true
        // The width is changed in place on the params the inflation attached, and this runs before
        // the first layout, so no relayout request is made.
        if(widthFill)
            rootLayout.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        showImageView = findViewById(ResourceIds.showListPreview)
        lockImageView = findViewById(ResourceIds.showListLock)
        titleTextView = findViewById(ResourceIds.showListTitle)
        evolutionProgressBar = findViewById(ResourceIds.showListEvolution)
        teamHostImageView = findViewById(ResourceIds.showListTeamHost)
        vsImageView = findViewById(ResourceIds.showListVs)
        teamVsImageView = findViewById(ResourceIds.showListTeamVs)
        genreImageView = findViewById(ResourceIds.showListGenre)
        recIndicatorImageView = findViewById(ResourceIds.showListRecIndicator)
        subtitleTextView = findViewById(ResourceIds.showListSubtitle)
        languageImageView = findViewById(ResourceIds.showListLanguage)
        buyImageView = findViewById(ResourceIds.showListBuyIndicator)
        channelImageView = findViewById(ResourceIds.showListChannelLogo)
        moreTextView  = findViewById(ResourceIds.showListMore)
        // This shares the overlay id with the channel rows, so each layout must define a view with
        // that id or construction throws.
        futureOverlayView = findViewById(ResourceIds.showListOverlay)
    }
}
