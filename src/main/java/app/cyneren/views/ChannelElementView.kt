/*
 * Holds the shared base for channel rows. A subclass inflates a layout from its init block, and
 * the base then finds each named child view and keeps it in a public property for callers to fill.
 * Every property stays unset until that inflation runs, so reading one earlier throws
 * UninitializedPropertyAccessException.
 */
package app.cyneren.views

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.talronor.player.R.id as ResourceIds

/**
 * It is open so each row variant can choose its own layout and still keep the same property set,
 * and its constructor inflates nothing.
 */
open class ChannelElementView(context: Context): ConstraintLayout(context) {

    lateinit var previewLayout: View
    lateinit var startTimeTextView: AppCompatTextView
    lateinit var subtitleTextView: AppCompatTextView
    lateinit var showImageView: ImageView
    lateinit var evolutionProgressBar: ProgressBar
    lateinit var lockImageView: ImageView
    lateinit var recIndicatorImageView: ImageView
    lateinit var titleTextView: AppCompatTextView
    lateinit var replayIndicatorImageView: ImageView
    lateinit var durationTextView: AppCompatTextView
    lateinit var ageImageView: ImageView
    lateinit var descriptionTextView: AppCompatTextView
    lateinit var futureOverlayView: View
    private lateinit var rootLayoutView: View

    /**
     * Call this once, before any property is read. Lookups go through this view, so root should be
     * this view or a view inside it. Every listed id must exist in the layout, or the null lookup
     * makes the assignment to a non-null property throw.
     */
    fun inflateElementLayout(layoutId: Int, root: ViewGroup) {
        inflate(context, layoutId, root)
        rootLayoutView = findViewById(ResourceIds.channelListRoot)
        rootLayoutView.clipToOutline = true
        previewLayout = findViewById(ResourceIds.channelListPreview)
        previewLayout.clipToOutline = true
        startTimeTextView = findViewById(ResourceIds.channelListStartTime)
        showImageView = findViewById(ResourceIds.channelListShow)
        evolutionProgressBar = findViewById(ResourceIds.channelListEvolution)
        lockImageView = findViewById(ResourceIds.channelListLock)
        recIndicatorImageView = findViewById(ResourceIds.channelListRecIndicator)
        titleTextView = findViewById(ResourceIds.channelListTitle)
        replayIndicatorImageView = findViewById(ResourceIds.channelListReplayIndicator)
        durationTextView = findViewById(ResourceIds.channelListDuration)
        ageImageView = findViewById(ResourceIds.channelListAge)
        subtitleTextView = findViewById(ResourceIds.channelListSubtitle)
        descriptionTextView = findViewById(ResourceIds.channelListDescription)
        futureOverlayView = findViewById(ResourceIds.showListOverlay)
    }

}
