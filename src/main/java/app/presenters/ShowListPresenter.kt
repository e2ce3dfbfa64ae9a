/*
 * Binds Show items to list rows: a SimpleShowListElement in compact layout, otherwise a
 * ShowPreviewListElement that also shows a description. Binding fills the title, season and
 * episode, and the recording and archive indicators. It also sets a start time that becomes an
 * expiration text in the expiring_soon color when the recording is about to expire. When
 * hasFocusHighlight is set, gaining focus hands the row to PipService.onFocusGained and losing it
 * removes the row's preview view, and only then does the focus change reach the listener.
 */
package app.presenters

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import app.R
import app.listeners.CardListener
import app.cyneren.views.ShowCardView
import app.cyneren.views.ShowListElementBase
import app.cyneren.views.ShowPreviewListElement
import app.cyneren.views.SimpleShowListElement
import app.services.PipService
import app.util.ShowFormatter
import app.util.setForegroundHighlight
import app.util.setTextSafe
import ch.talronor.tv.entities.remote.Show

class ShowListPresenter(
    context: Context,
    listener: CardListener,
    private val compactLayout: Boolean,
    private var previewEnabled: Boolean = false
) :
    BaseShowCardPresenter(context, listener, previewEnabled) {

    /**
     * isLeanback follows previewEnabled, which is also passed to the base constructor.
     */
    override val isLeanback: Boolean
        get() = previewEnabled

    override fun onBindViewHolder(
        viewHolder: ViewHolder,
        item: Any
    ) {
        val show = item as Show
        val listElement = viewHolder.view as ShowCardView
        super.bindShow(show, listElement)
        // title and subtitle
        var show_text  = show.showSubTitle
        // A null or empty subtitle falls back to the title; if both are null, the title view gets
        // an empty string.
        if (show_text.isNullOrEmpty()) {
            show_text = show.title
        }
        listElement.titleTextView.setTextSafe(show_text ?: "")

        val elementBase = listElement as ShowListElementBase
        ShowFormatter.bindSeasonEpisode(elementBase.context,
            elementBase.seasonEpisodeTextView,
            show

        )

        // description if preview is enabled
        if (!compactLayout) {
            // Only the non-compact layout creates ShowPreviewListElement, so this cast matches the
            // view built in onCreateViewHolder.
            val descriptionPreview = listElement as ShowPreviewListElement
            var description_text = show.showShortDescription
            // The short description is used whenever it is non-null, even if empty; only a null
            // one falls back to the full description.
            if (description_text == null) {
                description_text = show.showDescription
            }
            descriptionPreview.descriptionTextView.setText(description_text)
        }

        // show rec icon, except in layout modes 6, 7 and 8
        elementBase.recIndicatorImageView.visibility = if (layoutMode != 6
                && layoutMode != 7
            && layoutMode != 8
                && extras?.isRecorded(show) == true) View.VISIBLE else View.GONE

        // archive indicator
        elementBase.archiveIndicatorImageView.visibility = if (extras?.isArchived(show) == true) View.VISIBLE else View.GONE

        // start time
        val context = elementBase.context
        // Both branches set the color, because a recycled row could otherwise keep the color from
        // its previous show.
        if (show.recordingSoonExpired(context)) {
            elementBase.startTimeTextView.setTextColor(ContextCompat.getColor(elementBase.context, R.color.expiring_soon))
            elementBase.startTimeTextView.setTextSafe(show.expirationString(context))

        } else {
            elementBase.startTimeTextView.setTextColor(ContextCompat.getColor(elementBase.context, R.color.start_time))
            elementBase.startTimeTextView.setTextSafe(show.showDateTimeFormatted)
        }

        // for preview only
        // highlight
        if (hasFocusHighlight) {
            val previewCardView = listElement as ShowPreviewListElement
            // Each bind replaces the previous focus listener, so preview and callback always refer
            // to the show bound last.
            previewCardView.setOnFocusChangeListener { view: View, hasFocus: Boolean ->
                if (hasFocus) {
                    PipService.getInstance().onFocusGained(this@ShowListPresenter.context, previewCardView,
                        previewCardView.previewLayout, show
                    )
                } else {
                    PipService.getInstance().removePipView(previewCardView.previewLayout)
                }
                listener?.onShowFocusChange(view, show, hasFocus)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        // The row type is chosen once per holder from compactLayout, and the casts in
        // onBindViewHolder depend on that choice.
        val showListElement: View = if (compactLayout) SimpleShowListElement(context) else ShowPreviewListElement(context)
        val viewHolder = ViewHolder(showListElement)
        viewHolder.setForegroundHighlight(context, isLeanback)
        return viewHolder
    }
}
