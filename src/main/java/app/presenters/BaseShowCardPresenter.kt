/*
 * Binds a Show to a recycled ShowCardView. It picks and loads the card image with Coil, then sets
 * the parental lock, channel logo, title, age badge, progress bar and the click, long-click and
 * focus listeners. Subclasses call bindShow from onBindViewHolder and then add their own binding.
 * The card's showId is written on each bind, and image results and the focus refire are checked
 * against it. Focus changes drive PipService previews, the delayed title marquee and the listener
 * callbacks.
 */
package app.presenters

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Build
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.leanback.widget.Presenter
import app.listeners.CardListener
import app.profile.ProfileRepository
import app.cyneren.views.ShowCardView
import app.repository.DetailsRepository
import app.repository.DownloadRepository
import app.repository.ParentalControlRepository
import app.services.ParentalControlService
import app.services.PipService
import app.util.CommonUtils
import app.util.ShowFormatter
import app.util.applyElevation
import app.util.setTextSafe
import ch.talronor.tv.entities.local.MediaAsset
import ch.talronor.tv.entities.remote.Extras
import ch.talronor.tv.entities.remote.Show
import ch.talronor.tv.entities.remote.ShowDownload
import ch.talronor.tv.entities.remote.ShowEvent
import ch.talronor.tv.entities.remote.ShowLive
import ch.talronor.tv.entities.remote.ShowMore
import ch.talronor.tv.entities.remote.ShowRecProgram
import ch.talronor.tv.entities.remote.ShowSerie
import ch.talronor.tv.entities.remote.ShowWatchNext
import coil.Coil
import coil.request.CachePolicy
import coil.request.ImageRequest
import coil.target.Target
import coil.util.CoilUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import com.talronor.player.R.drawable as DrawableIds
import com.talronor.player.R.string as RecordingStringIds

/**
 * hasFocusHighlight defaults to isLeanback. Both are open, so subclasses may override them.
 */
@Suppress("RedundantVisibilityModifier", "RedundantExplicitType")
abstract class BaseShowCardPresenter(
	val context: Context,
	val listener: CardListener?,
	open val isLeanback: Boolean,
	open val hasFocusHighlight: Boolean = isLeanback
) : Presenter() {

	/**
	 * Reset on every bindShow from whether this presenter is a ShowListPresenter. Focus handling
	 * reads it to choose the second applyElevation argument.
	 */
	private var isSpecialLayout: kotlin.Boolean = false

	var layoutMode: kotlin.Int = 1
	/**
	 * Supplies the bookmarks used for the progress bar whenever no download entry gives one; when
	 * this is null, null bookmarks are passed on.
	 */
	var extras: Extras? = Extras()

	public fun bindShow(show: Show, cardView: ShowCardView) {
		isSpecialLayout = this is ShowListPresenter
		// Computed before showId is overwritten. It is true only when a recycled view now holds a
		// different show, and it lets an already focused card refire focus for the new show.
		val haveToCallSetFocusChange = show.id != cardView.showId
		// This must be set before the ShowLive request below, because ShowImageTarget captures
		// showId when it is built.
		cardView.showId = show.id
		val isMore = show is ShowMore

		var imagePath: kotlin.String? = null
		// imagePath stays null for a more card, for the loading card and for a blank id. A serie
		// with a non-empty showSerieId uses the serie image instead of the show image.
		if (!isMore && show.id != "SHOW_FAKE_LOADING") {
			if (show is ShowSerie && !show.showSerieId.isNullOrEmpty()) {
				imagePath = ProfileRepository.getInstance(context).getProfile()?.getSerieImageUrl(show.showSerieId!!)
			} else {
				imagePath = if (!show.id.isBlank())
					ProfileRepository.getInstance(context).getProfile()?.getShowImageUrl(show.id)
				else
					null
			}
		}

		// The loading card gets only a placeholder and focus reporting, and loses the long click
		// of a show it held before. It returns before the lock, progress and click handling are
		// bound, and subclasses must repeat this check.
		if (show.id == "SHOW_FAKE_LOADING") {
			cardView.showImageView.setImageResource(DrawableIds.show_placeholder)
			cardView.setOnClickListener { onFakeLoadingClick(it) }
			cardView.setOnLongClickListener(null)
			cardView.setOnFocusChangeListener { v, hasFocus ->
				handleFakeLoadingFocus(this@BaseShowCardPresenter, show, v, hasFocus)
			}
			return
		}

		// An event or a null path clears the image. A live show loads a channelEpg-based URL and
		// ignores imagePath. Any other show loads imagePath with a placeholder, and an empty path
		// leaves the previous drawable in place.
		if (imagePath == null || show is ShowEvent) {
            cardView.showImageView.setImageDrawable(null)
        } else if (show is ShowLive) {
            val profile = ProfileRepository.getInstance(context).getProfile()
            // Live images skip the memory cache and crossfade, so every bind requests the image
            // again. ShowImageTarget drops results that arrive after the card was rebound.
            val imageRequest = ImageRequest
                .Builder(context)
				.data(
					if (profile != null)
						profile.getShowLiveImageUrl((show).channelEpg)
					else
						null
				)
				.crossfade(0)
                .memoryCachePolicy(CachePolicy.DISABLED)
                .target(ShowImageTarget(cardView))
                .build()
			Coil.imageLoader(context).enqueue(imageRequest)
		} else if (!imagePath.isEmpty()) {
            Coil.imageLoader(cardView.showImageView.context).enqueue(
                ImageRequest.Builder(cardView.showImageView.context)
                    .data(imagePath)
                    .placeholder(DrawableIds.show_placeholder)
                    .target(cardView.showImageView)
                    .build()
            )
        }

		// Leanback asks the service and sets the lock in a callback. Other modes check the
		// repository synchronously.
		if (isLeanback) {
			ParentalControlService.getInstance().checkAuthorized(context, show.showAge) { isAuthorized ->
				if (isAuthorized) {
					cardView.lockImageView.visibility = View.GONE
				} else {
					cardView.lockImageView.visibility = View.VISIBLE
				}
			}
		} else {
			if (!ParentalControlRepository.obtain(context).isAgeAllowed(show.showAge)) {
				cardView.lockImageView.visibility = View.VISIBLE
			} else {
				cardView.lockImageView.visibility = View.GONE
			}
		}

		val channelImage = CommonUtils.getChannelImageUrl(context, show.channelEpg, false)
		// Without a logo URL the logo is cleared, so a recycled card never keeps the previous
		// channel's logo.
		if (channelImage == null || cardView.channelLogoImageView == null) {
			cardView.channelLogoImageView?.setImageDrawable(null)
		} else {
			val channelLogoImageView = cardView.channelLogoImageView
			if (channelLogoImageView != null) {
				Coil.imageLoader(channelLogoImageView.context).enqueue(
					ImageRequest.Builder(channelLogoImageView.context)
						.data(channelImage)
						.target(channelLogoImageView)
						.build()
				)
			}
		}

		cardView.titleTextView.setTextSafe(show.title)
		// Off leanback the title is selected at once so it can scroll. On leanback this happens
		// only after focus is held, as handled below.
		if (!isLeanback) {
			cardView.titleTextView.isSelected = true
		}

		val ageImage = ShowFormatter.getAgeRatingResId(show)
		if (ageImage != null) {
			cardView.ageImageView.visibility = View.VISIBLE
			cardView.ageImageView.setImageResource(ageImage)
		} else {
			cardView.ageImageView.visibility = View.GONE
		}

		// Off leanback, a download entry for this show supplies both the badge state and the
		// bookmark, and it wins over the extras bookmarks. Without a download, a null state is
		// passed to the badge.
		val bookmarktime: kotlin.Int
		if (! isLeanback) {
			val items: List<ShowDownload>? = DownloadRepository.getInstance(context).getDownloads().value as List<ShowDownload>?
			val download = items?.find { it.id == show.id }
			CommonUtils.setBadgeImage(cardView.downloadIndicatorImageView, download?.downloadState)
			
			if (download != null) {
				bookmarktime = download.lastBookmark
			} else {
				bookmarktime = show.getBookmarkInSeconds(extras?.bookmarks)
			}
		} else {
			bookmarktime = show.getBookmarkInSeconds(extras?.bookmarks)
		}
		val percentage = ShowFormatter.getProgressPercent(
			context,
			show,
			bookmarktime
		)
		// At 0 percent the bar still shows for a current show that is not a serie, with its
		// progress left unchanged.
		if (percentage != 0) {
			cardView.evolutionProgressBar.visibility = View.VISIBLE
			cardView.evolutionProgressBar.progress = percentage
		} else {
			cardView.evolutionProgressBar.visibility = if (show.isCurrent() && show !is ShowSerie) View.VISIBLE else View.GONE
		}

		// Each bind replaces the listeners, so the closures always refer to the show bound last.
		cardView.setOnClickListener { handleCardClick(this@BaseShowCardPresenter, cardView, show, it) }
		cardView.setOnLongClickListener { handleCardLongClick(this@BaseShowCardPresenter, show, it) }
		if (isLeanback) {
			cardView.setOnFocusChangeListener { v, hasFocus ->
				handleCardFocusChange(cardView, this@BaseShowCardPresenter, show, v, hasFocus)
			}

			// Only a focused card that was rebound to another show refires, so PiP and the
			// listener see the new show.
			if (cardView.hasFocus()) {
				if (haveToCallSetFocusChange) {
					cardView.onFocusChangeListener.onFocusChange(cardView, true)
				}
			}

		}

		// If it's a card for a "more" button; render with a specific layout instead of the basic one
		if (isMore) {
			// Clearing cancels any pending Coil request on this view, so it cannot overwrite the
			// more background set next.
			CoilUtils.clear(cardView.showImageView)
			cardView.showImageView.setImageResource(DrawableIds.more_background)
			cardView.ageImageView.visibility = View.GONE
			cardView.channelLogoImageView?.visibility = View.GONE
			cardView.evolutionProgressBar.visibility = View.GONE

			cardView.titleTextView.visibility = View.GONE
			cardView.moreTextView?.visibility = View.VISIBLE
			cardView.moreTextView?.text = context.getString(RecordingStringIds.more_items_count, (show as ShowMore).nbItems)

			// View.foreground exists only from API 23, so older devices skip it.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				cardView.showImageView.foreground = null
			}
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				// The foreground is set only when absent, which restores it on a view a more card
				// had cleared. A LiveShowCardPresenter with hasFocusHighlight gets the highlight
				// drawable.
				if (cardView.showImageView.foreground == null) {
					cardView.showImageView.foreground = ContextCompat.getDrawable(context,
						if (this is LiveShowCardPresenter && hasFocusHighlight)
							DrawableIds.card_foreground_highlight
						else
							DrawableIds.card_foreground)
				}
			}
			// Restores the views a more card hid when the same view was bound before.
			cardView.channelLogoImageView?.visibility = View.VISIBLE

			cardView.titleTextView.visibility = View.VISIBLE
			cardView.moreTextView?.visibility = View.GONE
		}
	}

	override fun onUnbindViewHolder(viewHolder: Presenter.ViewHolder) {}

	private fun onFakeLoadingClick(view: View) {}

	/**
	 * The loading card only forwards focus to the listener.
	 */
	private fun handleFakeLoadingFocus(presenter: BaseShowCardPresenter, show: Show, v: View, hasFocus: Boolean) {
		presenter.listener?.onShowFocusChange(v, show, hasFocus)
	}

	/**
	 * On leanback any PiP preview on the card is removed before the click is reported. Series go
	 * to onSerieClick, and all other shows go to onShowClick.
	 */
	private fun handleCardClick(presenter: BaseShowCardPresenter, cardView: ShowCardView, show: Show, v: View) {
		if (presenter.isLeanback) {
			PipService.getInstance().removePipView(cardView.rootLayoutView)
		}
		if (show is ShowSerie) {
			presenter.listener?.onSerieClick(v, show)
		} else {
			presenter.listener?.onShowClick(v, show)
		}
	}

	private fun handleCardLongClick(presenter: BaseShowCardPresenter, show: Show, v: View): Boolean {
		presenter.listener?.onShowLongClick(v, show)
		// Returning true consumes the long click.
		return true
	}

	private fun handleCardFocusChange(cardView: ShowCardView, presenter: BaseShowCardPresenter, show: Show, v: View, hasFocus: Boolean) {
		// Elevation is applied to the card's first child view.
		cardView.children.first().applyElevation(hasFocus, ! presenter.isSpecialLayout)
		if (hasFocus) {
			if (show is ShowWatchNext) {
				// A watch-next item from this package is reloaded through DetailsRepository on the
				// IO dispatcher before its PiP starts. Items from other packages get no preview.
				if (show.packageName == "ch.talronor.tv") {
					CoroutineScope(Dispatchers.IO)
						.launch {
							val showFromApi = DetailsRepository.getInstance(presenter.context)
								.getShow(show.showId, null)
							PipService.getInstance()
								.onFocusGained(presenter.context, cardView, cardView.rootLayoutView, showFromApi)
						}
				}
			} else if (show is ShowRecProgram) {
				// A recorded program previews only when it has a previewVideoUrl, which is wrapped
				// in a MediaAsset.
				if (show.previewVideoUrl != null) {
					PipService.getInstance()
						.startPipForAsset(
							presenter.context,
							cardView,
							cardView.rootLayoutView,
							MediaAsset().apply { this.url = show.previewVideoUrl.toString() })
				}
			} else {
				PipService.getInstance().onFocusGained(presenter.context, cardView, cardView.rootLayoutView, show)
			}
		} else {
			// Losing focus always removes the PiP view.
			PipService.getInstance().removePipView(cardView.rootLayoutView)
		}
		if (hasFocus) {
			CoroutineScope(Dispatchers.Main)
				.launch {
					// The title is selected for scrolling only if the card still has focus after
					// 500 ms.
					delay(500)
					if (cardView.isFocused) {
						cardView.titleTextView.isSelected = true
					}
				}
		} else if (cardView.titleTextView.isSelected) {
			cardView.titleTextView.isSelected = false
		}
		presenter.listener?.onShowFocusChange(v, show, hasFocus)
	}

	/**
	 * Captures showId when the request is built. If a card bound to show A is rebound to show B
	 * before A's image arrives, onSuccess ignores A's image.
	 */
	class ShowImageTarget(val cardView: ShowCardView) : Target {
		private val requestedShowId = cardView.showId

		override fun onSuccess(result: Drawable) {
			if (cardView.showId == requestedShowId) {
				cardView.showImageView.setImageDrawable(result)
			}
		}

		fun currentDrawable(): Drawable? {
			return cardView.showImageView.drawable
		}
	}
}
