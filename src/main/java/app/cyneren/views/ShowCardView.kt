package app.cyneren.views

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import app.R

/**
 * Base of the show cards: holds the views every show layout has, while each subclass picks the
 * layout. The non-null views stay unset until inflateLayout runs, and reading one earlier throws.
 * The channel logo, download indicator and "more" views exist only in some layouts.
 */
open class ShowCardView(context: Context) : FrameLayout(context) {

    var showId: String? = null

    lateinit var rootLayoutView: ViewGroup
    lateinit var showImageView: ImageView
    lateinit var lockImageView: ImageView
    lateinit var titleTextView: AppCompatTextView
    lateinit var ageImageView: ImageView
    lateinit var evolutionProgressBar: ProgressBar
    var channelLogoImageView: ImageView? = null
    var downloadIndicatorImageView: ImageView? = null
    var moreTextView: TextView? = null

    /**
     * Inflates layoutId into root; when it is not attached there, it is added to this card, so the
     * lookups below always find its views.
     */
    fun inflateLayout(layoutId: Int, root: ViewGroup, attachToRoot: Boolean) {
        val view = LayoutInflater.from(context).inflate(layoutId, root, attachToRoot)
        if (!attachToRoot) addView(view)

        rootLayoutView = findViewById(R.id.show_list_element_layout_root)
        showImageView = findViewById(R.id.show_list_element_imageview_show)
        lockImageView = findViewById(R.id.show_list_element_imageview_lock)
        titleTextView = findViewById(R.id.show_list_element_textview_title)
        ageImageView = findViewById(R.id.show_list_element_imageview_age)
        evolutionProgressBar = findViewById(R.id.show_list_element_progressbar_evolution)
        channelLogoImageView = findViewById(R.id.show_list_element_imageview_channellogo)
        downloadIndicatorImageView = findViewById(R.id.show_list_element_imageview_downloadindicator)
        moreTextView = findViewById(R.id.show_list_element_textview_more)
    }
}
