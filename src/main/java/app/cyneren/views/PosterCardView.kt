/*
 * Inflates the poster layout into itself, clips the card frame to a rounded outline, tags itself,
 * then finds its child views. The child fields are nullable and stay null until `initViews` runs
 * from `init`.
 */
package app.cyneren.views

import android.content.Context
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatTextView
import app.R
import app.util.RoundedOutlineProvider

internal class PosterCardView(context: Context) : RelativeLayout(context) {
	var cardView: FrameLayout? = null
	var nameTextView: AppCompatTextView? = null
	var castingImageView: ImageView? = null
	var typeImageView: ImageView? = null
	var moreTextView: AppCompatTextView? = null

	init {
		initViews()
	}

	private fun initViews() {
		// Root is this view and the layout is attached, so the layout's children become children
		// of this `RelativeLayout`.
		inflate(context, R.layout.component_poster, this)
		cardView = findViewById(R.id.component_poster_card_view)

		// Create a rounded providor and set it as the outlineProvider
		cardView?.outlineProvider = RoundedOutlineProvider(
			context.resources.getDimensionPixelSize(R.dimen.epg_poster_current_height) / 2f
		)

		// Clip the view to the outline
		cardView?.clipToOutline = true

		tag = "CARDVIEW_NO_STANDARD_FOCUS"

		castingImageView = findViewById(R.id.component_poster_casting_indicator)
		typeImageView = findViewById(R.id.component_poster_type)
		nameTextView = findViewById(R.id.component_poster_channel_name)
		moreTextView = findViewById(R.id.component_poster_more)
	}
}
