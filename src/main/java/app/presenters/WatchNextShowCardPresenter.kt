/*
 * Presents watch-next cards. It creates ShowWatchNextCardView holders with a foreground highlight
 * and binds each show through bindShow first. It then sizes the card by aspect ratio and adds the
 * channel logo or the other app's icon, the season and episode, the subtitle and the show's own
 * image. The loading card and series stop after the base binding.
 */
package app.presenters

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import androidx.leanback.widget.Presenter
import app.listeners.CardListener
import app.cyneren.views.ShowCardView
import app.cyneren.views.ShowWatchNextCardView
import app.util.CommonUtils
import app.util.ShowFormatter
import app.util.setForegroundHighlight
import app.util.setTextSafe
import ch.talronor.tv.entities.remote.Show
import ch.talronor.tv.entities.remote.ShowSerie
import ch.talronor.tv.entities.remote.ShowWatchNext
import coil.Coil
import coil.request.ImageRequest
import app.logging.Logger
import com.talronor.player.R.dimen as DimenIds
import com.talronor.player.R.drawable as DrawableIds

/**
 * isLeanback defaults to false, and hasFocusHighlight then follows it through the base default.
 */
@Suppress("RedundantExplicitType")
class WatchNextShowCardPresenter(
	context: Context,
	listener: CardListener,
	isLeanback: Boolean = false
) : BaseShowCardPresenter(context, listener, isLeanback) {

	override fun onBindViewHolder(viewHolder: Presenter.ViewHolder, item: Any) {
		val show = item as Show
		val cardView = viewHolder.view as ShowCardView

		super.bindShow(show, cardView)

		// The base returned early for the loading card, so none of the views below were prepared
		// for it.
		if (show.id == "SHOW_FAKE_LOADING") {
			return
		}

		// A serie is logged and keeps only the base binding.
		if (show is ShowSerie) {
			Logger.logMessage("WatchNextShowCardPresenter: show is ShowSerie and it shouldn't " + show.id + " - " + show.title)
			return
		}

		val imageId: kotlin.Int
		if (isLeanback) {
			// Known aspectRatio values 0 to 5 pick matching width dimens. A null value, which
			// includes shows that are not ShowWatchNext, and any other value fall back to
			// cardWidthDefault.
			imageId = when ((show as? ShowWatchNext)?.aspectRatio) {
				0 -> DimenIds.cardWidthAspectRatio0
				3 -> DimenIds.cardWidthAspectRatio3
				4 -> DimenIds.cardWidthAspectRatio4
				1 -> DimenIds.cardWidthAspectRatio1
				2 -> DimenIds.cardWidthAspectRatio2
				5 -> DimenIds.cardWidthAspectRatio5
				else -> DimenIds.cardWidthDefault
			}
		} else {
			// Off leanback every card uses the compact width, whatever its ratio.
			imageId = DimenIds.cardWidthCompact
		}

		// The root and the title get the same width, so the title ends at the card's edge.
		var layoutParams = cardView.rootLayoutView.layoutParams
		layoutParams.width = context.resources.getDimension(imageId).toInt()
		cardView.rootLayoutView.layoutParams = layoutParams

		layoutParams = cardView.titleTextView.layoutParams
		layoutParams.width = context.resources.getDimension(imageId).toInt()
		cardView.titleTextView.layoutParams = layoutParams

		// Additional customization for WatchNext cards
		val watchNextShowCardView = cardView as ShowWatchNextCardView

		if (watchNextShowCardView.channelLogoImageView != null) {
			// Items from this package show the channel logo from channelEpg. Other items show the
			// icon of the app named by packageName.
			if ((show as ShowWatchNext).packageName == watchNextShowCardView.context.packageName) {
				val channelImage = CommonUtils.getChannelImageUrl(watchNextShowCardView.context, show.channelEpg, false)
				if (channelImage != null) {
					val channelLogoImageView = watchNextShowCardView.channelLogoImageView
					if (channelLogoImageView != null) {
						Coil.imageLoader(channelLogoImageView.context).enqueue(
							ImageRequest.Builder(channelLogoImageView.context)
								.data(channelImage)
								.target(channelLogoImageView)
								.build()
						)
					}
				}
			} else {
				var drawable: Drawable? = null
				try {
					val packageName = (show as ShowWatchNext).packageName
					if (packageName != null) {
						// getApplicationIcon throws for a package that is not installed. The catch
						// logs it, and the logo keeps what the base bound.
						drawable = watchNextShowCardView.context.packageManager.getApplicationIcon(packageName)
					}
					val channelLogoImageView = watchNextShowCardView.channelLogoImageView
					if (channelLogoImageView != null) {
						Coil.imageLoader(channelLogoImageView.context)
							.enqueue(
								ImageRequest.Builder(channelLogoImageView.context)
									.data(drawable)
									.target(channelLogoImageView)
									.build())
					}
				} catch (e: Exception) {
					Logger.logException(e)
				}

			}
		}

		// Season, episode and subtitle views exist only on the watch-next card view.
		ShowFormatter.bindSeasonEpisode(watchNextShowCardView.context, watchNextShowCardView.seasonEpisodeTextView, show)

		watchNextShowCardView.subtitleTextView.setTextSafe(show.showDateTimeFormatted)
		watchNextShowCardView.subtitleTextView.visibility = View.VISIBLE

		// A non-empty show image is enqueued after the base request for the same view and replaces
		// the base image.
		if (!(show as ShowWatchNext).image.isNullOrEmpty()) {
			Coil.imageLoader(cardView.showImageView.context).enqueue(
				ImageRequest.Builder(cardView.showImageView.context)
					.data(show.image)
					.placeholder(DrawableIds.show_placeholder)
					.target(cardView.showImageView)
					.build()
			)
		}
	}

	override fun onCreateViewHolder(parent: ViewGroup): Presenter.ViewHolder {
		val viewHolder = Presenter.ViewHolder(ShowWatchNextCardView(context))

		// The highlight is applied according to isLeanback.
		viewHolder.setForegroundHighlight(context, isLeanback)
		return viewHolder
	}
}
