/*
 * Binds a card from each presenter to a show, then rebinds the same view holder to the loading
 * placeholder and clicks and long-clicks it. The shared opened list records the id of every show
 * or serie the listener is asked to open. An empty list therefore proves that the recycled card no
 * longer acts on its former show.
 */
package app.presenters

import android.view.ContextThemeWrapper
import android.view.View
import android.widget.FrameLayout
import app.listeners.CardListener
import ch.talronor.tv.entities.remote.Show
import ch.talronor.tv.entities.remote.ShowSerie
import com.talronor.player.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.Host

/** Cards that a list recycles: what a card shows now is what its taps act on. */
@RunWith(RobolectricTestRunner::class)
class CardPresentersTest {
    private val opened = ArrayList<String>()

    private val listener = object : CardListener {
        override fun onSerieClick(view: View, serie: ShowSerie) { opened.add(serie.id) }
        override fun onShowClick(view: View, show: Show) { opened.add(show.id) }
        override fun onShowLongClick(view: View, show: Show) { opened.add(show.id) }
        override fun onShowFocusChange(view: View, show: Show, hasFocus: Boolean) {}
    }

    @Test
    fun aCardRecycledForTheLoadingPlaceholderNoLongerOpensItsFormerShow() {
        // The cards are inflated with the app theme.
        val context = ContextThemeWrapper(Host.app, R.style.Theme_Talronor)
        for (presenter in listOf(ChannelCardPresenter(context, listener, showPreview = true), ShowCardPresenter(context, listener))) {
            val row = FrameLayout(context)
            val holder = presenter.onCreateViewHolder(row)
            // The card sits in a parent view, as it would inside a list row.
            row.addView(holder.view)
            presenter.onBindViewHolder(holder, Show().apply { showId = "show-1"; channelEpg = "ch-news" })
            presenter.onBindViewHolder(holder, Show().apply { showId = "SHOW_FAKE_LOADING" })
            holder.view.performClick()
            holder.view.performLongClick()
        }
        assertEquals(emptyList<String>(), opened)
    }
}
